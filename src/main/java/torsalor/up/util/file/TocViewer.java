/*
 * Shows a table of contents, read from XML, as a dialog with category tabs along the bottom,
 * section tabs across the top and a list of items. view() or start() loads the XML, parses it into
 * a Toc tree, and opens the dialog on the UI thread only when the parse gives a non-blank id and
 * at least one category. The dialog keeps the chosen category and section in two fields that are
 * shared by the tab handlers, the list adapter and loadMore(). loadMore() fetches the section's
 * "more" address, merges the new Toc into the current one by title, and rebuilds both tab bars.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.sns.user.User;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.OnMotionEvent;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.Xml;
import torsalor.up.util.Xml.XmlElement;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.FrameButton;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ImageHeader;
import torsalor.up.util.layout.LineProgress;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RatingView;

public class TocViewer extends UpDialog {

	/**
	 * The parsed tree behind the dialog. It is final, but loadMore() grows it in place through
	 * merge().
	 */
	private final Toc parser;

	private ListView listView;
	private LinearLayout listFooter;
	private LineProgress listProgress;
	private FrameButton listLoadMore;
	
	/**
	 * currentCategory and currentSection are set together. The adapter, the tab handlers and
	 * loadMore() all read currentSection, so it must belong to currentCategory.
	 */
	private Toc.TocCategory currentCategory = null;
	private Toc.TocSection currentSection = null;
	private BaseAdapter mAdapter;
	
	public static void view(final UpLayout upLayout, final String path) {
		if (path == null) return;
		else if (path.toLowerCase().startsWith("file://")) {
			start(upLayout, path);
		} else if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
			// Remote files are first saved to a cache. The callback gets a path and passes it to
			// start() on the UI thread, because start() shows a progress dialog.
			Network.saveCacheAndRun(upLayout.getContext(), path, new StringRunnable() {
				@Override
				public void run(final String path) {
					((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							start(upLayout, path);
						}
					});
				}
			}, upLayout.user.id);
		} else {
			Alert.toast(upLayout.getContext(), "Invalid scheme!");
		}
	}
	
	/**
	 * Reads and parses off the UI thread. The dialog is built back on the UI thread because its
	 * constructor creates views.
	 */
	public static void start(final UpLayout upLayout, final String path) {
		Progress.show(upLayout.getContext(),upLayout.getContext().getString(R.string.waiting));
		new Thread() {
			public void run() {
				byte[] bytes = Utils.getFileContent(path);
				if (bytes == null) {
					Progress.hide(upLayout.getContext());
					Alert.toast(upLayout.getContext(), "Null content.");
				} else {
					String content = new String(bytes);
					final Toc parser = new Toc(upLayout.user);
					parser.parse(content);
					Progress.hide(upLayout.getContext());
					// A blank or missing id is rejected here because merge() later needs a
					// matching id.
					if (parser.id == null || parser.id.trim().length() == 0 || parser.categories.size() == 0) {
						Alert.toast(upLayout.getContext(), "List has no id or category!");
					} else {
						((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new TocViewer(upLayout, parser);
							}
						});
					}
				}
			}
		}.start();
	}
	
	/**
	 * Builds the header, list, footer and bottom bar in a fixed order. The adapter must exist
	 * before setCategoryBar() and setSectionBar() run, since both call notifyDataSetChanged() on
	 * it.
	 */
	TocViewer(final UpLayout upLayout, final Toc tocParser) {
		super(upLayout, false);
				
		frame.setBackgroundColor(Color.WHITE);
		frame.header.setBackgroundColor(Color.WHITE);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		
		frame.header.setBackgroundColor(Skin.BG_LIGHT);
		
		frame.footer.setBackgroundColor(Color.WHITE);
		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.footer.setPadding(0, 0, 0, UpLayout.scale(3));
		
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		
		parser = tocParser;
		
		String title = parser.title;
		if (title == null || title.trim().equals(""))
			title = "";
		else {
			title = title.trim();
			// Titles longer than 12 characters are cut to 11 characters plus "...". For example, a
			// 15-character title becomes 14 characters.
			if (title.length() > 12) title = title.substring(0, 11) + "...";
		}
		frame.title.setText(title);

		// start() already rejects an empty category list. This guard covers direct construction.
		if (parser.categories.size() == 0) {
			Alert.toast(context, "No category found.");
			dismiss();
			return;
		}
		
		currentCategory = parser.categories.get(0);
		// The first category can be link-only with no sections, because TocCategory.parse() keeps
		// a category that has an href even when it has none. Such a tree closes the dialog here.
		if (currentCategory.sections.size() == 0) {
			Alert.toast(context, "No section found in category 0.");
			dismiss();
			return;
		} else
			currentSection = currentCategory.sections.get(0);

		frame.footer.removeAllViews();

		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// A header image is shown as the first list row and replaces the dialog's title bar. The
		// truncated title is passed to it.
		if (tocParser.header != null) {
			final ImageHeader listHeader = new ImageHeader(upLayout, tocParser.header, title);
			listView.addHeaderView(listHeader);
			
			frame.titleLayout.setVisibility(View.GONE);
		}

		// The list footer holds a progress line, hidden until loading starts, and a "read more"
		// button that triggers loadMore().
		listFooter = new LinearLayout(context);
		listFooter.setOrientation(LinearLayout.VERTICAL);
		listFooter.setGravity(Gravity.CENTER);
		listFooter.setBackgroundColor(Color.WHITE);
		final int fp = UpLayout.scale(15);
		listFooter.setPadding(fp, fp, fp, fp);
		
		listProgress = new LineProgress(context);
		listProgress.setRunning(context.getString(R.string.waiting_refresh));
		listProgress.hide();
		listFooter.addView(listProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		listLoadMore = new FrameButton(context, context.getString(R.string.readmore), Skin.COLOR_DARK, Color.WHITE, 0.5f, new Runnable(){
			@Override
			public void run() {
				loadMore();
			}
		});
		listFooter.addView(listLoadMore, new LayoutParams(UpLayout.scale(160), UpLayout.scale(60)));
						
		listView.addFooterView(listFooter);
		frame.content.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mAdapter = new BaseAdapter() {
	
			@Override
			public View getView(int position, View convertView,	ViewGroup parent) {
				// Rows are recycled, so set() must reset every field of a reused ToiItemView.
				if (convertView == null) convertView = new ToiItemView(upLayout);
				ToiItemView view = (ToiItemView)convertView;
				// When the section has no items, getCount() returns 0. This guard only matters if
				// getView() is still called.
				if (currentSection == null || currentSection.items.size() == 0) return convertView;
				final Toc.ToiItem item = currentSection.items.get(position);
				view.set(item);
				
				// A tap opens the item URL. The second callback shows a menu offering to add the
				// item to favorites or open it.
				view.setOnTouchListener(new TouchListener(view, new Runnable() { 
					@Override
					public void run() {
						Url.open(upLayout, item.url);
					}
				}, new OnMotionEvent() {
					@Override
					public void run(MotionEvent e) {
						final MenuList menu = new MenuList(context);
						menu.addLine(context.getString(R.string.favorite), new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								MyFavorite.addFavorite(upLayout, item.url, item.title, item.description, item.icon);
							}
						});
						menu.addLine(context.getString(R.string.open), new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								Url.open(upLayout, item.url);
							}
						});
						Menu.show(menu);
					}
				}).setBg(Color.WHITE, Skin.BG));
				return convertView;
			}
	
			@Override
			public int getCount() {
				// Row count follows currentSection, so after switching sections a
				// notifyDataSetChanged() is needed for the list to change.
				return currentSection == null ? 0 : currentSection.items.size();
			}
	
			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the item. Rows read currentSection.items
				// directly.
				return position;
			}
	
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(mAdapter);
		
		setCategoryBar();
		setSectionBar();

		// The "read more" button is shown only when the section has a non-blank "more" address.
		// This same check is repeated after every section change.
		if (currentSection.more == null || currentSection.more.trim().length() == 0) {
			listLoadMore.setVisibility(View.GONE);
		} else {
			listLoadMore.setVisibility(View.VISIBLE);
		}
		
		//Refresh
		if (currentSection.refresh) {
			currentSection.refresh = false;
			loadMore();
		}
	}

	
	/**
	 * Switches to a section given by category and section titles. Unknown or blank titles leave
	 * the view unchanged.
	 */
	public void setCurrent(final String categoryTitle, final String sectionTitle) {
		final Toc.TocCategory c = parser.getByTitle(categoryTitle);
		if (c == null) return;
		final Toc.TocSection s = c.getByTitle(sectionTitle);
		if (s == null) return;
		currentCategory = c;
		currentSection = s;
		setCategoryBar();
		setSectionBar();

		if (currentSection.more == null || currentSection.more.trim().length() == 0) {
			listLoadMore.setVisibility(View.GONE);
		} else {
			listLoadMore.setVisibility(View.VISIBLE);
		}

		//Refresh
		if (currentSection.refresh) {
			currentSection.refresh = false;
			loadMore();
		}
	}	
	
	/**
	 * Rebuilds the bottom category bar. With one category no bar is shown.
	 */
	private void setCategoryBar() {
		frame.buttons.removeAllViews();

		if (parser.categories.size() > 1) {
			
			final TocTabFooter tabBar = new TocTabFooter(context, true);
			for (int i = 0; i < parser.categories.size(); i++) {
				final Toc.TocCategory c = parser.categories.get(i);
				// A tab whose category has an href opens that link instead of switching. It is
				// passed as non-selectable so it returns to its normal look after release.
				tabBar.addTab(c.title, new Runnable(){
					@Override
					public void run() {
						if (c.href != null && c.href.trim().length() > 0) {
							Url.open(upLayout, c.href);
						} else {
							currentCategory = c;
							// A category without an href always has at least one section, because
							// TocCategory.parse() returns null otherwise, so get(0) is valid here.
							currentSection = currentCategory.sections.get(0);
							// Only the section bar is rebuilt. The category tab has already marked
							// itself selected in its own touch handler.
							setSectionBar();

							if (currentSection.more == null || currentSection.more.trim().length() == 0) {
								listLoadMore.setVisibility(View.GONE);
							} else {
								listLoadMore.setVisibility(View.VISIBLE);
							}
							
							//Refresh
							if (currentSection.refresh) {
								currentSection.refresh = false;
								loadMore();
							}
						}
					}
				}, (c.href == null || c.href.trim().length() == 0), c.equals(currentCategory));
			}
			// More than five tabs scroll sideways, each about width/5.5 wide. For example, at
			// width 1080 with 7 categories, (int)(1080/5.5) is 196, and 196 × 7 gives a bar 1372
			// wide.
			if (parser.categories.size() > 5) {
				final int w = (int)(upLayout.getWidth()/5.5) * parser.categories.size();
				final HorizontalScrollView scroller = new HorizontalScrollView(context);
				tabBar.setMinimumWidth(w);
				scroller.addView(tabBar, w, LayoutParams.WRAP_CONTENT);
				scroller.setHorizontalScrollBarEnabled(false);
				frame.buttons.addView(scroller, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else {
				frame.buttons.addView(tabBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
		}
	}

	/**
	 * Rebuilds the top section bar for currentCategory. The bar is shown only when there are two
	 * or more sections. It always ends by refreshing the list.
	 */
	private void setSectionBar() {
		frame.header.removeAllViews();

		final int count = currentCategory.sections.size();
		if (count > 1) {
			
			final TocTabHeader tabLine = new TocTabHeader(context, true);
			for (int i = 0; i < count; i++) {
				final Toc.TocSection s = currentCategory.sections.get(i);
				final int index = i;
				tabLine.addTab(s.title, new Runnable(){
					@Override
					public void run() {
						// A section with an href is a link: tapping it opens the URL and keeps the
						// current section.
						if (s.href != null && s.href.trim().length() > 0) {
							Url.open(upLayout, s.href);
						} else {
							currentSection = s;
							if (currentSection.more == null || currentSection.more.trim().length() == 0) {
								listLoadMore.setVisibility(View.GONE);
							} else {
								listLoadMore.setVisibility(View.VISIBLE);
							}
							
							//Refresh
							if (currentSection.refresh) {
								currentSection.refresh = false;
								loadMore();
							}

							// Header tabs do not select themselves on touch, so the selection
							// highlight is moved here by index.
							tabLine.selectTab(index);
							mAdapter.notifyDataSetChanged();
						}
					}
				}, (s.href == null || s.href.trim().length() == 0), s.equals(currentSection));
			}
		
			final HorizontalScrollView scroller = new HorizontalScrollView(context) {
				@Override
				public int getSolidColor() {
					return Color.LTGRAY;
				}
			};
			// The minimum width of one screen width lets a few tabs spread out, while many tabs
			// extend past it and scroll.
			tabLine.setMinimumWidth(upLayout.getWidth());
			scroller.addView(tabLine, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			scroller.setHorizontalScrollBarEnabled(false);
			frame.header.addView(scroller, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing without a "more" address. Otherwise it swaps the button for the progress line
	 * until the request ends.
	 */
	private void loadMore() {
		if (currentSection.more == null || currentSection.more.trim().length() == 0) return;
		listLoadMore.setVisibility(View.GONE);
		listProgress.setRunning(context.getString(R.string.waiting_refresh));
		listProgress.show();
		Network.getResult(upLayout.user, currentSection.more, new StringRunnable() {
			@Override
			public void run(final String rtn) {
				// On failure the progress line shows the message with a retry action that calls
				// loadMore() again. The button stays hidden until a retry succeeds.
				listProgress.setFailed(rtn, new Runnable() {
					@Override
					public void run() {
						loadMore();
					}
				}, false);
			}
		}, new StringRunnable() {
			@Override
			public void run(String rtn) {
				final Toc newParser = new Toc(upLayout.user);
				newParser.parse(rtn);
				// merge() matches by title and appends new items to existing sections. It also
				// replaces the section's "more" address, so a page without one ends paging. It
				// does nothing if the new id differs.
				parser.merge(newParser);
				listProgress.hide();

				listLoadMore.setVisibility(View.VISIBLE);
				// Both bars are rebuilt because the merge may add categories or sections.
				setCategoryBar();
				setSectionBar();

				if (currentSection.more == null || currentSection.more.trim().length() == 0) {
					listLoadMore.setVisibility(View.GONE);
				} else {
					listLoadMore.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	//Inner classes -----------------------------------------------------------
	
	public static class Toc {
		
		/**
		 * Tag and attribute names expected in the XML. Tag names are compared ignoring case;
		 * attribute names are looked up as written.
		 */
		public  static final String TAG_ROOT = "toc";
		public  static final String TAG_CATEGORY = "category";
		public  static final String TAG_SECTION = "section";
		
		public  static final String ATTR_ID = "id";
		public  static final String ATTR_TITLE = "title";
		public  static final String ATTR_HEADER = "header";
		public static final String ATTR_HREF = "href";
		public static final String ATTR_HINT = "hint";
		public  static final String ATTR_MORE = "more";
		public  static final String ATTR_REFRESH = "refresh";
		
		public String id = null;
		public String title = null;
		public String header = null;
		public String href = null;
		public String hint = null;
		public ArrayList<TocCategory> categories = new ArrayList<TocCategory>();

		public final User user;
		public Toc(User user) {
			this.user = user;
		}
		
		/**
		 * Parses a document whose root tag is "toc". Root attributes are read before the children,
		 * so sections can copy the Toc id and title into each item. Returns null, after reporting
		 * an error, when no root element is found.
		 */
		public Toc parse(final String mXmlContent) {
			XmlElement xmlElement = Xml.string2XmlElement(mXmlContent, Toc.TAG_ROOT, new StringRunnable() {
				@Override
				public void run(String rtn) {
					error(rtn);
				}
			});
			if (xmlElement == null) {error("Null xmlElement."); return null;}
			if (xmlElement.attributes != null) {
				this.id = xmlElement.attributes.get(ATTR_ID);
				this.title = xmlElement.attributes.get(ATTR_TITLE);
				this.header = xmlElement.attributes.get(ATTR_HEADER);
				// A blank header or href is stored as null, so callers only need to test for null.
				if (this.header!=null && this.header.trim().length() == 0) this.header = null;
				this.href = xmlElement.attributes.get(ATTR_HREF);
				if (this.href!=null && this.href.trim().length() == 0) this.href = null;
				this.hint = xmlElement.attributes.get(ATTR_HINT);
			}
			for (int i = 0; i < xmlElement.childs.size(); i++) {
				XmlElement child = xmlElement.childs.get(i);
				// Each child that is not a category tag is reported through error(), which logs it
				// and shows a toast, and is then skipped. Categories that fail to parse are
				// dropped without a message.
				if (child == null) {error("Null child element.");}
				else if (child.tagName.equalsIgnoreCase(TAG_CATEGORY)) {
					TocCategory category = new TocCategory().parse(child);
					if (category!=null) categories.add(category);
				} else error("Error tag name: " + child.tagName);
			}
			return this;
		}
		
		/**
		 * Returns the "toc" folder under the SD card root, with a trailing slash, creating it if
		 * missing. Uri.parse(...).getPath() strips any scheme before the File is built.
		 */
		public static String getRoot() {
			final String root = Utils.getSdCardRoot() + "/toc/";
			File file = new File(Uri.parse(root).getPath());
			if (!file.exists() || !file.isDirectory()) file.mkdirs();
			return root;
		}
		
		/**
		 * Returns root plus the id with no trailing slash, for example ".../toc/abc" for id "abc",
		 * and creates that folder. A null id returns null.
		 */
		public static String getDir(String tocId) {
			if (tocId == null) return null;
			final String dir = getRoot() + tocId;
			File file = new File(Uri.parse(dir).getPath());
			if (!file.exists() || !file.isDirectory()) file.mkdirs();
			return dir;
		}
		
		/**
		 * Categories are matched by exact title. Unmatched ones are appended after the existing
		 * ones, so tab order is first-seen order.
		 */
		public void merge(final Toc newParser) {
			if (newParser.id == null || !newParser.id.equals(this.id)) {
				Alert.toast(user.context, "Invalid toc id.");
				return;
			}
			for (int i = 0; i < newParser.categories.size(); i++) {
				final TocCategory c = newParser.categories.get(i);
				final TocCategory exists = getByTitle(c.title);
				if (exists != null) {
					exists.merge(c);
				} else {
					categories.add(c);
				}
			}
		}
		
		/**
		 * Flattens every item into one list in category, then section, then item order.
		 */
		public ArrayList<ToiItem> getAllItems() {
			final ArrayList<ToiItem> rtn = new ArrayList<ToiItem>();
			for (int i = 0; i < categories.size(); i++) {
				final TocCategory c = categories.get(i);
				c.getAllItems(rtn);
			}
			return rtn;
		}
		
		/**
		 * Exact, case-sensitive match. The first match wins when titles repeat, and a blank title
		 * never matches.
		 */
		public TocCategory getByTitle(final String title) {
			if (title == null || title.trim().length() == 0) return null;
			for (int i = 0; i < categories.size(); i++) {
				final TocCategory c = categories.get(i);
				if (title.equals(c.title)) return c;
			}
			return null;
		}
		
		final void error(final String message) {
			LogList.logError("TocParser", message);
			Alert.toast(user.context, message);
		}
		
		//Members -------------------------------------------------------------
		
		public class TocCategory {
			
			public String title = null;
			public String href = null;
			public ArrayList<TocSection> sections = new ArrayList<TocSection>();
			
			/**
			 * Returns null without a title, or when it has neither an href nor any section.
			 * Children other than section tags are skipped without a message.
			 */
			public TocCategory parse(XmlElement element) {
				if (element.attributes == null) return null;
				title = element.attributes.get(ATTR_TITLE);
				if (title == null) return null;
				
				href = element.attributes.get(ATTR_HREF);
				if (element.childs != null && element.childs.size() > 0) {
					for (int i =0 ; i < element.childs.size() ; i++) {
						XmlElement child = element.childs.get(i);
						if (child!=null && child.tagName.equalsIgnoreCase(TAG_SECTION)) {
							TocSection section = new TocSection().parse(child, title);
							if (section!=null) this.sections.add(section);
						}
					}
				}
				
				if ((this.href==null || this.href.trim().length()==0) && this.sections.size()==0) return null;
				
				return this;
			}
			
			/**
			 * Same title-based merge as Toc.merge(), one level down.
			 */
			public void merge(final TocCategory newCategory) {
				for (int i = 0; i < newCategory.sections.size(); i++) {
					final TocSection s = newCategory.sections.get(i);
					final TocSection exists = getByTitle(s.title);
					if (exists != null) {
						exists.merge(s);
					} else {
						this.sections.add(s);
					}
				}
			}
			
			public TocSection getByTitle(final String title) {
				if (title == null || title.trim().length() == 0) return null;
				for (int i = 0; i < sections.size(); i++) {
					final TocSection s = sections.get(i);
					if (title.equals(s.title)) return s;
				}
				return null;
			}
			
			public void getAllItems(final ArrayList<ToiItem> rtn) {
				for (int i = 0; i < sections.size(); i++) {
					final TocSection s = sections.get(i);
					s.getAllItems(rtn);
				}
			}
		}
		
		public class TocSection {
			
			public String title = null;
			public String href = null;
			public String more = null;
			public boolean refresh = false;
			
			public String categoryTitle = null;
			public ArrayList<ToiItem> items = new ArrayList<ToiItem>();
			
			/**
			 * The category title is passed in and stored on the section and on each item.
			 */
			public TocSection parse(XmlElement element, String categoryTitle) {
				if (element.attributes == null) return null;
				
				this.categoryTitle = categoryTitle;
				
				title = element.attributes.get(ATTR_TITLE);
				if (title == null) return null;
				
				href = element.attributes.get(ATTR_HREF);

				more = element.attributes.get(ATTR_MORE);
				// A blank "more" becomes null. refresh is true only for "true" in any case; any
				// other value, or none, gives false.
				if (more != null && more.trim().length() == 0) more = null;

				final String refresh_temp = element.attributes.get(ATTR_REFRESH);
				refresh = "true".equalsIgnoreCase(refresh_temp);

				if (element.childs != null && element.childs.size() > 0) {
					for (int i =0 ; i < element.childs.size() ; i++) {
						XmlElement child = element.childs.get(i);
						if (child!=null && child.tagName.equalsIgnoreCase(ToiItem.TAG)) {
							// Items receive the Toc id and title, which Toc.parse() has already
							// set before parsing children.
							ToiItem item = new ToiItem().parse(child, Toc.this.id, Toc.this.title, categoryTitle, title);
							if (item!=null) items.add(item);
						}
					}
				}

				return this;
			}

			/**
			 * An empty page is ignored completely, including its "more" value, so the section
			 * keeps its previous address in that case.
			 */
			public void merge(final TocSection newSection) {
				if (newSection == null || newSection.items.size()==0) return;
				this.more = newSection.more;
				for (int i = 0; i < newSection.items.size(); i++) {
					this.items.add(newSection.items.get(i));
				}
			}
			
			public void getAllItems(final ArrayList<ToiItem> rtn) {
				for (int i = 0; i < items.size(); i++) {
					rtn.add(items.get(i));
				}
			}
		
		}
			
		public static class ToiItem {
			
			public static final String TAG = "item";
			
			public static final String ATTR_TITLE = "title";
			public static final String ATTR_ICON = "icon";
			public static final String ATTR_URL = "url";
			public static final String ATTR_STAR = "star";
			public static final String ATTR_DESCRIPTION = "description";
			public static final String ATTR_FOOTER = "footer";
			
			public Xml.XmlElement me = null;
			public String tocId = null;
			public String tocTitle = null;
			public String categoryTitle = null;
			public String sectionTitle = null;
			
			public String id = null;
			public String url = null;
			public String title = null;
			public String icon = null;
			public String description = null;
			public String footer = null;
			public int star = -1;
			
			/**
			 * Returns null unless both title and url are present. Blank icon, description or
			 * footer become null.
			 */
			public ToiItem parse(final Xml.XmlElement element, final String tocId, final String tocTitle, final String categoryTitle, final String sectionTitle) {
				if (element == null) return null;
				if (element.attributes == null) return null;
				
				// Keeps the source element so callers can read attributes not copied into fields.
				me = element;
				
				this.tocId = tocId;
				this.tocTitle = tocTitle;
				this.categoryTitle = categoryTitle;
				this.sectionTitle = sectionTitle;

				id = element.attributes.get("id");
				title = element.attributes.get(ATTR_TITLE);
				url = element.attributes.get(ATTR_URL);
				if (title == null || url == null) return null;
				
				icon = element.attributes.get(ATTR_ICON);
				if (icon != null && icon.trim().length() == 0) icon = null;

				description = element.attributes.get(ATTR_DESCRIPTION);
				if (description != null && description.trim().length() == 0) description = null;
				
				footer = element.attributes.get(ATTR_FOOTER);
				if (footer != null && footer.trim().length() == 0) footer = null;
				
				final String star_temp = element.attributes.get(ATTR_STAR);
				// A missing or blank star keeps -1, which hides the rating. The result is clamped
				// to -1..5, so "9" becomes 5 and "-3" becomes -1.
				if (star_temp!=null && star_temp.trim().length()>0) star = Utils.getInt(star_temp, -1);
				if (star < -1) star = -1;
				if (star > 5) star = 5;
				
				return this;
			}
		}
	}

	/**
	 * One list row: an icon on the left, and on the right a title with a rating, then a
	 * description and a footer.
	 */
	public static class ToiItemView extends LinearLayout {
		
		private final UpLayout upLayout;
		public final ImageButton icon;
		public final LinearLayout titleLine;
		public final CnTextView title;
		public final RatingView star;
		public final CnTextView description;
		public final CnTextView footer;
		
		public ToiItemView(UpLayout upLayout) {
			super(upLayout.getContext());
			this.upLayout = upLayout;
			
			final Context context = upLayout.getContext();
			
			final int lp = UpLayout.scale(12);
			final int lp1 = UpLayout.scale(9);
			final int lp3 = UpLayout.scale(3);
			
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(lp, lp1, lp, lp1);
			setBackgroundColor(Color.WHITE);
			
			icon = new ImageButton(context, Drawables.getDrawable(context, R.drawable.file_video), null);
			icon.setRoundRect(UpLayout.scale(10));
			// The icon is 96 scaled units square, with corners rounded at 10.
			addView(icon, new LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
			
			final LinearLayout box = new LinearLayout(context);
			box.setBackgroundColor(Color.TRANSPARENT);
			box.setOrientation(LinearLayout.VERTICAL);
			box.setPadding(lp1, 0, lp1, lp3 * 2);
			
			titleLine = new LinearLayout(context);
			titleLine.setBackgroundColor(Color.TRANSPARENT);
			titleLine.setOrientation(LinearLayout.HORIZONTAL);
			titleLine.setGravity(Gravity.CENTER_VERTICAL);
			title = new CnTextView(context);
			title.setTextColor(Color.DKGRAY);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setPadding(0, 0, lp3, 0);
			// The title takes weight 1 so the rating stays at the right end of the line.
			titleLine.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

			star = new RatingView(context, 0, 24, false, null);
			titleLine.addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			box.addView(titleLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			description = new CnTextView(context);
			description.setTextColor(Color.GRAY);
			description.setBackgroundColor(Color.TRANSPARENT);
			description.setTextSize(13);
			box.addView(description, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			footer = new CnTextView(context);
			footer.setTextColor(Color.GRAY);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(12);
			footer.setPadding(0, 0, lp1, 0);
			box.addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
		
		/**
		 * Each field is made visible or gone according to the item, so a recycled row never shows
		 * the previous item's values. Title, description and footer are rendered as HTML.
		 */
		public void set(final Toc.ToiItem item) {
			try {
				//Icon
				if (item.icon == null || item.icon.trim().equals("")) {
					icon.setVisibility(View.GONE);
				} else {
					Cacher.setRectIcon(upLayout.user, icon, item.icon);
					icon.setVisibility(View.VISIBLE);
				}
				//Title
				if (item.title == null || item.title.trim().equals("")) {
					title.setVisibility(View.GONE);
				} else {
					title.setText(Html.fromHtml(item.title));
					title.setVisibility(View.VISIBLE);
				}
				//Star
				if (item.star < 0) {
					star.setVisibility(View.GONE);
				} else {
					star.setRating(item.star);
					star.setVisibility(View.VISIBLE);
				}
				//Description
				if (item.description == null || item.description.trim().equals("")) {
					description.setVisibility(View.GONE);
				} else {
					description.setText(Html.fromHtml(item.description));
					description.setVisibility(View.VISIBLE);
				}
				//Footer
				if (item.footer == null || item.footer.trim().equals("")) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setText(Html.fromHtml(item.footer));
					footer.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * A bottom-bar tab: a small colored bar above a label of up to two lines, in normal, pressed
	 * or selected colors.
	 */
	static class TocFooterTab extends LinearLayout {
		
		public static final String NORMAL_COLOR = "#888888";
		public static final String PRESSED_COLOR = "#3FA5D6";
		public static final String SELECTED_COLOR = "#FFFFFF";

		private final Drawable normalDrawable;
		private final Drawable pressedDrawable;
		private final Drawable selectedDrawable;
		
		private final ImageView tab;
		public final CnTextView text;
		
		public TocFooterTab(Context context, String label, final Runnable onClick, final boolean selectable, final boolean isSelected) {
			super(context);
			
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(UpLayout.scale(12), UpLayout.scale(18), UpLayout.scale(12), UpLayout.scale(12));
			setGravity(Gravity.CENTER_HORIZONTAL);
			
			// The three drawables are built once from color spec strings and swapped on touch.
			normalDrawable = Drawables.getDrawable(context, "#000000+"+NORMAL_COLOR+"+#000000/2");
			pressedDrawable = Drawables.getDrawable(context, "#000000+"+PRESSED_COLOR+"+#000000/2");
			selectedDrawable = Drawables.getDrawable(context, "#000000+"+SELECTED_COLOR+"+#000000/2");

			tab = new ImageView(context);
			tab.setImageDrawable(normalDrawable);
			
			text = new CnTextView(context);
			text.setTextSize(13);
			text.setTextColor(Color.GRAY);
			text.setGravity(Gravity.CENTER);
			text.setMaxLines(2);
			text.setText(label);
			text.setPadding(0, UpLayout.scale(5), 0, 0);
		
			addView(tab, new LayoutParams(UpLayout.scale(36), UpLayout.scale(7)));
			addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			setClickable(true);
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// An already selected selectable tab consumes the event, so tapping it again
					// does nothing.
					if (selectable && v.isSelected()) return true;
					
					final int action = event.getAction();
					final float x = event.getX();
					final float y = event.getY();
					if (action == MotionEvent.ACTION_DOWN) {
						press();
					} else if (action == MotionEvent.ACTION_UP) {
						// Counts as a click only if the finger lifts strictly inside the view's
						// bounds.
						if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
							if (selectable) {
								// Clears every sibling before selecting this one. It casts each
								// child, so the parent must hold only TocFooterTab views, as
								// TocTabFooter ensures.
								final LinearLayout parent = (LinearLayout)v.getParent();
								for (int i = 0; i < parent.getChildCount(); i++) {
									TocFooterTab view = (TocFooterTab)parent.getChildAt(i);
									view.normal();
									view.setSelected(false);
								}
								setSelected(true);
								select();
							} else {
								normal();
							}
							if (onClick != null) {
								v.playSoundEffect(SoundEffectConstants.CLICK);
								onClick.run();
							}
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						// Dragging outside the bounds drops the pressed look. Lifting there then
						// fails the bounds check, so no click runs.
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) normal();
					} else if (action == MotionEvent.ACTION_CANCEL) {
						normal();
					}
					// Returning false lets the view's own clickable handling still receive the
					// event.
					return false;
				}
			});
			
			if (isSelected) { select(); setSelected(true); }
		}
		
		public void normal() {
			tab.setImageDrawable(normalDrawable);
			text.setTextColor(Color.parseColor(NORMAL_COLOR));
		}
		public void press() {
			tab.setImageDrawable(pressedDrawable);
			text.setTextColor(Color.parseColor(PRESSED_COLOR));
		}
		public void select() {
			tab.setImageDrawable(selectedDrawable);
			text.setTextColor(Color.parseColor(SELECTED_COLOR));
		}
	
	}
	
	/**
	 * A top-bar tab that draws a colored bar under the text when selected, plus a bottom rule
	 * line. Unlike the footer tab, touching it does not change selection.
	 */
	static class TocHeaderTab extends CnTextView {

		int signHeight = UpLayout.scale(6);

		Paint p = new Paint();

		public TocHeaderTab(Context context, final String text, final Runnable runnable, final boolean selectable, final boolean isSelected) {
			super(context);
			
			setBackgroundColor(Skin.BG);
			setSelected(isSelected);
			setTextColor(isSelected?Skin.COLOR:Skin.COLOR_DARK);
			setTextSize(14);
			setGravity(Gravity.CENTER);
			setMaxLines(1);
			setText(text);
			final int lp = UpLayout.scale(5);
			final int tp = UpLayout.scale(15);
			// The bottom padding includes signHeight so the selection bar does not overlap the
			// text.
			setPadding(lp, tp, lp, tp+signHeight);

			setClickable(true);
			setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					if (selectable && TocHeaderTab.this.isSelected()) return true;
					
					final int action = event.getAction();
					final float x = event.getX();
					final float y = event.getY();
					if (action == MotionEvent.ACTION_DOWN) {
						TocHeaderTab.this.setBackgroundColor(Skin.BG_PRESSED);
					} else if (action == MotionEvent.ACTION_UP) {
						TocHeaderTab.this.setBackgroundColor(Skin.BG);
						if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
							if (runnable != null) {
								v.playSoundEffect(SoundEffectConstants.CLICK);
								runnable.run();
							}
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) TocHeaderTab.this.setBackgroundColor(Skin.BG);
					} else if (action == MotionEvent.ACTION_CANCEL) {
						TocHeaderTab.this.setBackgroundColor(Skin.BG);
					}
					return false;
				}
			});
		}
		
		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			final int w = this.getWidth();
			final int h = this.getHeight();
			if (isSelected()) {
				p.setStyle(Style.FILL);
				p.setColor(Skin.COLORFUL);
				// The bar fills the last signHeight pixels, ending one pixel above the bottom
				// where the rule line is drawn.
				canvas.drawRect(new Rect(0, h-signHeight, w, h-1), p);
			}
			p.setColor(Skin.LINE);
			p.setStrokeWidth(2);
			p.setStyle(Style.STROKE);
			canvas.drawLine(0, h-1, w, h-1, p);
		}
	}
	
	/**
	 * Equal-weight row of footer tabs.
	 */
	private static class TocTabFooter extends LinearLayout {

		public TocTabFooter(Context context, final boolean selectable) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Skin.TITLE_BG);
			setGravity(Gravity.CENTER_VERTICAL);
		}
		public void addTab(String text, Runnable runnable, boolean selectable, boolean isSelected) {
			final TocFooterTab button = new TocFooterTab(getContext(), text, runnable, selectable, isSelected);
			addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		}
	}
	
	private static class TocTabHeader extends LinearLayout {
		
		public TocTabHeader(Context context, final boolean selectable) {
			super(context);
			setBackgroundColor(Skin.TITLE_BG);
			setOrientation(LinearLayout.HORIZONTAL);
		}
		
		public void addTab(String text, Runnable runnable, boolean selectable, boolean isSelected) {
			final TocHeaderTab button = new TocHeaderTab(getContext(), text, runnable, selectable, isSelected);
			addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		}
		
		/**
		 * Selects the tab at index and restores the others' colors. An index with no child, or an
		 * already selected tab, returns early, and onDraw() draws the selection bar from
		 * isSelected().
		 */
		public void selectTab(int index) {
			try {
				TocHeaderTab button = ((TocHeaderTab)getChildAt(index));
				if (button == null || button.isSelected()) return;
				for (int i = 0; i < getChildCount(); i++) {
					TocHeaderTab tab = (TocHeaderTab)getChildAt(i);
					tab.setSelected(index==i);
					tab.setTextColor(index==i?Skin.COLOR:Skin.COLOR_DARK);
				}
			} catch (Exception ex) {}
		}
	}

}
