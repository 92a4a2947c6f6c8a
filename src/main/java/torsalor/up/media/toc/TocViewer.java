/*
 * Shows a table-of-contents document as a list dialog. The document is opened from a local file or
 * an http(s) URL. view() downloads remote URLs to the cache. start() reads and parses the file on
 * a background thread, then builds the dialog on the UI thread. The parsed Toc holds categories,
 * each with sections of items. currentCategory and currentSection pick what the adapter shows.
 * Category tabs sit in the buttons area and section tabs in the header; both swap the current
 * selection and refresh the list. loadMore() fetches a section's "more" URL, merges the result
 * into the same Toc and rebuilds both bars.
 */
package torsalor.up.media.toc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.file.ImageSelector;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.FrameButton;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.LineProgress;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.RatingView;

public class TocViewer extends UpDialog {
	
	public static void view(final NozaLayout upLayout, final String url) {
		if (url == null) return;
		if (url.toLowerCase().startsWith("file://")) {
			start(upLayout, url);
		} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			Storage.saveCacheAndRun(upLayout.getContext(), url, new Storage.StringRunnable() {
				public void run(final String path) {
					((Activity)upLayout.getContext()).runOnUiThread(new Runnable() { public void run() {
						start(upLayout, path);
					}});
				}
			}, upLayout.user.id);
		} else {
			Alert.toast(upLayout.getContext(), "Invalid scheme!");
		}
	}
	
	/**
	 * File reading and parsing run on a new thread so they do not block the UI. The dialog is
	 * created only when the parsed document has a non-blank id and at least one category. For
	 * example, an id of "  " trims to empty and is rejected with a toast.
	 */
	public static void start(final NozaLayout upLayout, final String path) {
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		new Thread() { public void run() {
			final byte[] bytes = Storage.getFileContent(path);
			if (bytes == null) {
				// The waiting dialog is hidden on every exit path of this thread, the failure path
				// included.
				Progress.hide(upLayout.getContext());
				Alert.toast(upLayout.getContext(), "Null content.");
				return;
			}
			// Decodes the bytes with the platform's default charset.
			final String content = new String(bytes);
			final Toc parser = new Toc(upLayout.user);
			parser.parse(content);
			Progress.hide(upLayout.getContext());
			if (parser.id == null || parser.id.trim().length() == 0 || parser.categories.size() == 0) {
				Alert.toast(upLayout.getContext(), "List has no id or category!");
			} else {
				((Activity)upLayout.getContext()).runOnUiThread(new Runnable() { public void run() {
					new TocViewer(upLayout, parser);
				}});
			}
		}}.start();
	}
	
	/**
	 * The shared model for the whole dialog. loadMore merges later pages into this same object, so
	 * the tab bars and the adapter always read from it.
	 */
	private final Toc parser;
	/**
	 * These two fields are the current selection. The adapter reads currentSection on every
	 * getCount and getView, so changing it and then calling notifyDataSetChanged swaps the list
	 * contents.
	 */
	private Toc.TocCategory currentCategory = null;
	private Toc.TocSection currentSection = null;
	
	private ListView listView;
	private LinearLayout listFooter;
	private LineProgress listProgress;
	private FrameButton listLoadMore;
	private BaseAdapter mAdapter;
	
	TocViewer(final NozaLayout upLayout, final Toc tocParser) {
		super(upLayout, false);
		frame.setBackgroundColor(Color.WHITE);
		
		frame.header.setBackgroundColor(Color.WHITE);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.setBackgroundColor(Skin.BG_LIGHT);
		
		frame.footer.setBackgroundColor(Color.WHITE);
		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.footer.setPadding(0, 0, 0, Noza.scale(3));
		
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		
		parser = tocParser;
		// Blank titles become empty. Longer titles are cut: a title longer than 12 characters
		// keeps its first 11 and gets "...". For example, a 15-character title shows as 14
		// characters.
		String title = parser.title;
		if (title == null || title.trim().equals("")) {
			title = "";
		} else {
			title = title.trim();
			if (title.length() > 12) {
				title = title.substring(0, 11) + "...";
			}
		}
		frame.title.setText(title);
		// Both empty cases dismiss the dialog right away, before the list, footer and adapter are
		// created. Those fields stay null in that case.
		if (parser.categories.size() == 0) {
			Alert.toast(context, "No category found.");
			dismiss();
		} else {
			currentCategory = parser.categories.get(0);
			if (currentCategory.sections.size() == 0) {
				Alert.toast(context, "No section found in category 0.");
				dismiss();
			} else {
				currentSection = currentCategory.sections.get(0);
				
				//create layout
				frame.footer.removeAllViews();
				
				listView = new ListView(context);
				listView.setCacheColorHint(Color.TRANSPARENT);
				listView.setFadingEdgeLength(0);
				listView.setBackgroundColor(Color.TRANSPARENT);
				
				// When the document has a header, its value is used as a banner image path, the
				// truncated title is drawn over it, and the dialog's own title bar is hidden.
				if (tocParser.header != null) {
					final ListHeader listHeader = new ListHeader(title, tocParser.header, null);
					listView.addHeaderView(listHeader);
					frame.titleLayout.setVisibility(View.GONE);
				}
				
				// The list footer holds both the progress line and the "read more" button.
				// loadMore switches between them while a page is loading.
				listFooter = new LinearLayout(context);
				listFooter.setOrientation(LinearLayout.VERTICAL);
				listFooter.setGravity(Gravity.CENTER);
				listFooter.setBackgroundColor(Color.WHITE);
				final int fp = Noza.scale(15);
				listFooter.setPadding(fp, fp, fp, fp);
				
				listProgress = new LineProgress(context);
				listProgress.setRunning(context.getString(R.string.waiting_refresh));
				listProgress.hide();
				listFooter.addView(listProgress, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				listLoadMore = new FrameButton(context, context.getString(R.string.readmore), Skin.COLOR_DARK, Color.WHITE, 0.5f, new Runnable() { public void run() {
					loadMore();
				}});
				listFooter.addView(
						listLoadMore, 
						new LinearLayout.LayoutParams(
								Noza.scale(160), Noza.scale(60)));
				listView.addFooterView(listFooter);
				
				frame.content.addView(listView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				
				// Row positions index straight into currentSection.items. Rows are recycled
				// through convertView, so getView rebinds both the item data and the tap and
				// long-press actions on every call. A recycled row never keeps the previous item's
				// actions.
				mAdapter = new BaseAdapter() {
					public View getView(final int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = new TocViewerItem(upLayout);
						}
						TocViewerItem view = (TocViewerItem)convertView;
						if (currentSection != null && currentSection.items.size() != 0) {
							final Toc.ToiItem item = currentSection.items.get(position);
							view.set(item);
							// A tap opens the item URL. A long press opens a menu with two
							// entries: add the item to favorites, or open it. Each entry hides the
							// menu before acting.
							view.setRunnable(
									new Runnable() { public void run() {
										FileListeners.popup(upLayout, item.url);
									}},
									new Storage.OnMotionEvent() { public void run(final MotionEvent event) {
										final MenuList menu = new MenuList(context);
										menu.addLine(context.getString(R.string.favorite), new Runnable() { public void run() {
											Menu.hide(context);
											MyFavorite.addFavorite(upLayout, item.url, item.title, item.description, item.icon);
										}});
										menu.addLine(context.getString(R.string.open), new Runnable() { public void run() {
											Menu.hide(context);
											FileListeners.popup(upLayout, item.url);
										}});
										Menu.show(menu);
									}});
						}
						return convertView;
					}
					public int getCount() { return currentSection == null ? 0 : currentSection.items.size(); }
					// Returns the position itself rather than an item object.
					public Object getItem(int position) { return position; }
					public long getItemId(int position) { return position; }
				};
				listView.setAdapter(mAdapter);
				
				// The bars are built only after mAdapter is assigned, because setSectionBar always
				// ends with mAdapter.notifyDataSetChanged.
				setCategoryBar();
				setSectionBar();
				
				// The button shows only when the section has a non-blank "more" URL.
				if (currentSection.more != null && currentSection.more.trim().length() > 0) {
					listLoadMore.setVisibility(View.VISIBLE);
				} else {
					listLoadMore.setVisibility(View.GONE);
				}
				// The refresh flag is cleared before loading, so a flagged section fetches
				// automatically only once, even if it is selected again later.
				if (currentSection.refresh) {
					currentSection.refresh = false;
					loadMore();
				}
			}
		}
	}
	
	/**
	 * Selects a category and a section by their titles, then rebuilds both bars and the footer
	 * state the same way the constructor does. Nothing changes when either title is not found. It
	 * relies on the list widgets built by the constructor.
	 */
	public void setCurrent(final String categoryTitle, final String sectionTitle) {
		final Toc.TocCategory c = parser.getByTitle(categoryTitle);
		if (c != null) {
			final Toc.TocSection s = c.getByTitle(sectionTitle);
			if (s != null) {
				currentCategory = c;
				currentSection = s;
				setCategoryBar();
				setSectionBar();
				if (currentSection.more != null && currentSection.more.trim().length() > 0) {
					listLoadMore.setVisibility(View.VISIBLE);
				} else {
					listLoadMore.setVisibility(View.GONE);
				}
				if (currentSection.refresh) {
					currentSection.refresh = false;
					loadMore();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the category bar from scratch on each call. No bar is shown when there is only one
	 * category. A category with a non-blank href opens that href instead of switching, and its tab
	 * is created as non-selectable. The tab whose category equals currentCategory starts out
	 * selected.
	 */
	private void setCategoryBar() {
		frame.buttons.removeAllViews();
		if (parser.categories.size() > 1) {
			final TocTabFooter tabBar = new TocTabFooter(context, true);
			for (int i = 0; i < parser.categories.size(); i++) {
				Toc.TocCategory c = parser.categories.get(i);
				tabBar.addTab(
						c.title, 
						new Runnable() { public void run() {
							if (c.href != null && c.href.trim().length() > 0) {
								FileListeners.popup(upLayout, c.href);
							} else if (c.sections.size() == 0) {
								Alert.toast(context, "No section found.");
							} else {
								// Switching category always selects its first section.
								// setSectionBar then rebuilds the header tabs and refreshes the
								// list.
								currentCategory = c;
								currentSection = currentCategory.sections.get(0);
								setSectionBar();
								if (currentSection.more != null && currentSection.more.trim().length() > 0) {
									listLoadMore.setVisibility(View.VISIBLE);
								} else {
									listLoadMore.setVisibility(View.GONE);
								}
								if (currentSection.refresh) {
									currentSection.refresh = false;
									loadMore();
								}
							}
						}},
						(c.href == null || c.href.trim().length() == 0),
						c.equals(currentCategory));
			}
			// With more than five categories, each tab gets one 5.5th of the layout width inside a
			// horizontal scroller. For example, a width of 1080 gives tabs of 196 px, and seven
			// categories give a 1372 px bar, of which about five and a half tabs are visible.
			if (parser.categories.size() > 5) {
				int w = (int)(upLayout.getWidth()/5.5);
				w = w * parser.categories.size();
				final HorizontalScrollView scroller = new HorizontalScrollView(context);
				tabBar.setMinimumWidth(w);
				scroller.addView(tabBar, w, LinearLayout.LayoutParams.WRAP_CONTENT);
				scroller.setHorizontalScrollBarEnabled(false);
				frame.buttons.addView(scroller, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				frame.buttons.addView(
						tabBar, 
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	}
	
	/**
	 * Rebuilds the section tabs for currentCategory, but only when it has two or more sections.
	 * The adapter is notified even when no bar is built, so the list always reflects
	 * currentSection.
	 */
	private void setSectionBar() {
		frame.header.removeAllViews();
		final int count = currentCategory.sections.size();
		if (count > 1) {
			final TocTabHeader tabLine = new TocTabHeader(context, true);
			for (int i = 0; i < count; i++) {
				final Toc.TocSection s = currentCategory.sections.get(i);
				final int index = i;
				tabLine.addTab(
						s.title, 
						new Runnable() { public void run() {
							// A section with an href opens it elsewhere and leaves the current
							// section unchanged.
							if (s.href != null && s.href.trim().length() > 0) {
								FileListeners.popup(upLayout, s.href);
							} else {
								currentSection = s;
								if (currentSection.more != null && currentSection.more.trim().length() > 0) {
									listLoadMore.setVisibility(View.VISIBLE);
								} else {
									listLoadMore.setVisibility(View.GONE);
								}
								if (currentSection.refresh) {
									currentSection.refresh = false;
									loadMore();
								}
								// Only the selection marks move here; the bar is not rebuilt, so
								// the scroll position is kept.
								tabLine.selectTab(index);
								mAdapter.notifyDataSetChanged();
							}
						}},
						(s.href == null || s.href.trim().length() == 0),
						s.equals(currentSection));
			}
			// Overrides the solid color that the view uses for its fading edges, so the edges fade
			// to light gray.
			final HorizontalScrollView scroller = new HorizontalScrollView(context) {
				public int getSolidColor() { return Color.LTGRAY; }
			};
			// The bar is at least as wide as the layout, so a few weighted tabs stretch to fill
			// it, while many tabs overflow and scroll.
			tabLine.setMinimumWidth(upLayout.getWidth());
			scroller.addView(tabLine, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			scroller.setHorizontalScrollBarEnabled(false);
			frame.header.addView(scroller, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing without a "more" URL. Otherwise it swaps the button for the progress line and
	 * requests the URL. The first callback handles failure: it shows the error with a retry action
	 * that calls loadMore again. The second callback parses the reply into a new Toc and merges it
	 * into parser. It then rebuilds both bars and re-reads currentSection.more after the merge to
	 * decide whether the button stays visible.
	 */
	private void loadMore() {
		if (currentSection.more == null || currentSection.more.trim().length() == 0) return;
		listLoadMore.setVisibility(View.GONE);
		listProgress.setRunning(context.getString(R.string.waiting_refresh));
		listProgress.show();
		upLayout.getResult(
			currentSection.more,
			new Storage.StringRunnable() { public void run(final String rtn) {
				listProgress.setFailed(rtn, new Runnable() { public void run() {
					loadMore();
				}}, false);
			}},
			new Storage.StringRunnable() { public void run(final String rtn) {
				final Toc newParser = new Toc(upLayout.user);
				newParser.parse(rtn);
				parser.merge(newParser);
				listProgress.hide();
				listLoadMore.setVisibility(View.VISIBLE);
				setCategoryBar();
				setSectionBar();
				if (currentSection.more != null && currentSection.more.trim().length() > 0) {
					listLoadMore.setVisibility(View.VISIBLE);
				} else {
					listLoadMore.setVisibility(View.GONE);
				}
			}});
	}
	
	/**
	 * Banner shown as the list header. The image is a gray placeholder until it loads, and its
	 * height is 0.618 of the screen width; for example, 1080 px wide gives a 667 px banner. The
	 * text layout is stacked on top of the image with the same height.
	 */
	private class ListHeader extends FrameLayout {
		ImageView topicImage;
		CnTextView topicTitle;
		public ListHeader(final String text, String imagePath, final Runnable starRunnable) {
			super(context);
			setBackgroundColor(Color.GRAY);
			
			int height = (int)(Noza.screenWidth * 0.618);
			topicImage = new ImageView(context);
			topicImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			topicImage.setImageDrawable(new ColorDrawable(Color.GRAY));
			topicImage.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					height));
			addView(topicImage);
			
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setBackgroundColor(Color.TRANSPARENT);
			textLayout.setGravity(Gravity.BOTTOM);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			addView(textLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					height));
			
			// This weighted empty view takes all the free height, which pushes the dark title line
			// to the bottom of the banner.
			FrameLayout blank = new FrameLayout(context);
			blank.setBackgroundColor(Color.TRANSPARENT);
			textLayout.addView(blank, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT,
					1));
			
			LinearLayout line = new LinearLayout(context);
			line.setBackgroundColor(Skin.TRANSPARENT_DARK);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setGravity(Gravity.CENTER_VERTICAL);
			line.setClickable(true);
			final int padding = Noza.scale(20);
			line.setPadding(padding, padding, padding, padding);
			textLayout.addView(line, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			topicTitle = new CnTextView(context);
			topicTitle.setPadding(0, 0, padding, 0);
			topicTitle.setBackgroundColor(Color.TRANSPARENT);
			topicTitle.setTextColor(Color.WHITE);
			topicTitle.setTextSize(20); topicTitle.setBold(true);
			topicTitle.setSingleLine();
			topicTitle.setEllipsize(TextUtils.TruncateAt.END);
			topicTitle.setText(text);
			line.addView(topicTitle, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1));
			
			// The star button is added only when a runnable is given. The constructor in this
			// class passes null.
			if (starRunnable != null) {
				ImageButton talk = new ImageButton(context, R.drawable.star, starRunnable);
				line.addView(talk, Noza.scale(48), Noza.scale(48));
			}
			
			setImage(imagePath);
		}
		/**
		 * Resolves a per-user cache path for the URL and lets CachableImage fill it. The callback
		 * decodes the file into a bitmap bounded by 1024, then posts the fade-in to the UI thread.
		 * Nothing is shown when decoding yields null.
		 */
		public void setImage(final String url) {
			final String path = Storage.getCachePath(url, upLayout.user.id);
			new CachableImage(context, upLayout.user.id).run(url, path, new Runnable() { public void run() {
				final Bitmap b = Drawables.getBoundedBitmap(path, 1024);
				Progress.hide(context);
				if (b != null) {
					((Activity)upLayout.getContext()).runOnUiThread(new Runnable() { public void run() {
						ImageSelector.setEmergingImage(topicImage, new BitmapDrawable(b));
					}});
				}
			}});
		}
	}
	
	/**
	 * Text tab used in the section bar. The bottom padding includes signHeight so the selection
	 * strip drawn in onDraw never overlaps the text.
	 */
	static class TocHeaderTab extends CnTextView {

		int signHeight = Noza.scale(6);
		Paint p = new Paint();
		
		public TocHeaderTab(Context context, final String text, final Runnable runnable, final boolean selectable, final boolean isSelected) {
			super(context);
			setBackgroundColor(Skin.BG);
			setSelected(isSelected);
			setTextColor(isSelected ? Skin.COLOR : Skin.COLOR_DARK);
			setTextSize(14);
			setGravity(Gravity.CENTER);
			setMaxLines(1);
			setText(text);
			final int p1 = Noza.scale(5);
			final int p2 = Noza.scale(15);
			setPadding(p1, p2, p1, signHeight + p2);
			setClickable(true);
			setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) {
				// A selected, selectable tab consumes every touch, so tapping the current section
				// again does nothing.
				if (selectable && isSelected()) return true;
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					setBackgroundColor(Skin.BG_PRESSED);
				} else if (action == MotionEvent.ACTION_UP) {
					setBackgroundColor(Skin.BG);
					// The action fires only when the finger is released strictly inside the view's
					// bounds. A release at exactly x=0 or y=0 does not count.
					if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight() && runnable != null) {
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						runnable.run();
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						setBackgroundColor(Skin.BG);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					setBackgroundColor(Skin.BG);
				}
				// Returning false leaves the event to the view's normal touch handling.
				return false;
			}});
		}
		
		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			final int w = getWidth();
			final int h = getHeight();
			// A selected tab gets a filled strip of signHeight px at the bottom. Every tab,
			// selected or not, gets a 2 px separator line along its bottom edge.
			if (isSelected()) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(Skin.COLORFUL);
				canvas.drawRect(new Rect(0, h - signHeight, w, h - 1), p);
			}
			p.setColor(Skin.LINE);
			p.setStrokeWidth(2);
			p.setStyle(Paint.Style.STROKE);
			canvas.drawLine(0, h - 1, w, h - 1, p);
		}
		
	}
	
	private static class TocTabHeader extends LinearLayout {

		public TocTabHeader(final Context context, final boolean selectable) {
			super(context);
			setBackgroundColor(Skin.TITLE_BG);
			setOrientation(LinearLayout.HORIZONTAL);
		}
		/**
		 * Each tab has weight 1, so the tabs share the width equally.
		 */
		public void addTab(final String text, final Runnable runnable, final boolean selectable, final boolean isSelected) {
			TocHeaderTab button = new TocHeaderTab(getContext(), text, runnable, selectable, isSelected);
			addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT,
					1));
		}
		/**
		 * Returns early when the index has no child or that tab is already selected. Otherwise it
		 * moves the selected flag and the text color to the tab at the index. Any exception, such
		 * as a child that is not a TocHeaderTab, is swallowed.
		 */
		public void selectTab(final int index) {
			try {
				TocHeaderTab button = (TocHeaderTab)getChildAt(index);
				if (button == null || button.isSelected()) return;
				for (int i = 0; i < getChildCount(); i++) {
					TocHeaderTab tab = (TocHeaderTab)getChildAt(i);
					tab.setSelected(index == i);
					tab.setTextColor(index == i ? Skin.COLOR : Skin.COLOR_DARK);
				}
			} catch (Exception e) {}
		}
	}
	
	private static class TocTabFooter extends LinearLayout {
		public TocTabFooter(final Context context, final boolean selectable) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Skin.TITLE_BG);
			setGravity(Gravity.CENTER_VERTICAL);
		}
		public void addTab(final String text, final Runnable runnable, final boolean selectable, final boolean isSelected) {
			TocFooterTab tab = new TocFooterTab(getContext(), text, runnable, selectable, isSelected);
			addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT,
					1));
		}
	}
	
	/**
	 * Category tab made of a small indicator image over a label. It has three looks, normal,
	 * pressed and selected, and each pairs a drawable with the matching label color from the
	 * constants below.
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
		
		public TocFooterTab(Context context, final String label, final Runnable onClick, final boolean selectable, final boolean isSelected) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(
					Noza.scale(12), Noza.scale(18), 
					Noza.scale(12), Noza.scale(12));
			setGravity(Gravity.CENTER_HORIZONTAL);
			
			normalDrawable = torsalor.up.media.Drawables.getDrawable(context, "#000000+" + NORMAL_COLOR + "+#000000/2");
			pressedDrawable = torsalor.up.media.Drawables.getDrawable(context, "#000000+" + PRESSED_COLOR + "+#000000/2");
			selectedDrawable = torsalor.up.media.Drawables.getDrawable(context, "#000000+" + SELECTED_COLOR + "+#000000/2");
			
			tab = new ImageView(context);
			tab.setImageDrawable(normalDrawable);
			text = new CnTextView(context);
			text.setTextSize(13);
			text.setTextColor(Color.GRAY);
			text.setGravity(Gravity.CENTER);
			text.setMaxLines(2);
			text.setText(label);
			text.setPadding(0, Noza.scale(5), 0, 0);
			
			addView(tab, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(7)));
			addView(text, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			setClickable(true);
			setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) {
				// As in the header tabs, touches on an already selected, selectable tab are
				// consumed.
				if (selectable && v.isSelected()) return true;
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					press();
				} else if (action == MotionEvent.ACTION_UP) {
					if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						// Clears the selection on every sibling and then marks this tab. This
						// assumes every child of the parent is a TocFooterTab, otherwise the cast
						// fails.
						if (selectable) {
							LinearLayout parent = (LinearLayout)v.getParent();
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
							playSoundEffect(android.view.SoundEffectConstants.CLICK);
							onClick.run();
						}
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						normal();
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					normal();
				}
				return false;
			}});
			
			// The initial selection is applied after the listener is set, so the tab starts with
			// the selected look.
			if (isSelected) {
				select();
			}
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
	 * Row view for one item. The adapter recycles it, so the touch listener is created once and
	 * reads the runnable and longPressRunnable fields at event time. setRunnable replaces those
	 * fields on each bind.
	 */
	static class TocViewerItem extends LinearLayout {
		
		public final ImageButton icon;
		public final LinearLayout titleLine;
		public final CnTextView title;
		public final RatingView star;
		public final CnTextView description;
		public final CnTextView footer;
		Runnable runnable = null;
		Storage.OnMotionEvent longPressRunnable = null;

		private final NozaLayout upLayout;
		
		@SuppressWarnings("deprecation")
		public TocViewerItem(final NozaLayout upLayout) {
			super(upLayout.getContext());
			this.upLayout = upLayout;
			final Context context = upLayout.getContext();
			final int padding = Noza.scale(12);
			final int padding2 = Noza.scale(9);
			final int padding3 = Noza.scale(3);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding2, padding, padding2);
			setBackgroundColor(Color.WHITE);
			
			icon = new ImageButton(context, context.getResources().getDrawable(R.drawable.file_video), null);
			icon.setRoundRect(Noza.scale(10));
			addView(icon, new LinearLayout.LayoutParams(
					Noza.scale(96), Noza.scale(96)));
			
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(padding2, 0, padding2, padding3 * 2);
			
			titleLine = new LinearLayout(context);
			titleLine.setBackgroundColor(Color.TRANSPARENT);
			titleLine.setOrientation(LinearLayout.HORIZONTAL);
			titleLine.setGravity(Gravity.CENTER_VERTICAL);
			
			title = new CnTextView(context);
			title.setTextColor(Color.DKGRAY);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setPadding(0, 0, padding3, 0);
			titleLine.addView(title, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1));

			star = new RatingView(context, 0, 24, false, null);
			titleLine.addView(star, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			layout.addView(titleLine, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			description = new CnTextView(context);
			description.setTextColor(Color.GRAY);
			description.setBackgroundColor(Color.TRANSPARENT);
			description.setTextSize(13);
			layout.addView(description, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			footer = new CnTextView(context);
			footer.setTextColor(Color.GRAY);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(12);
			footer.setPadding(0, 0, padding2, 0);
			layout.addView(footer, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			addView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1));
			
			// The wrappers forward to whatever actions are current when the touch happens. This is
			// why rebinding a recycled row also rebinds its actions.
			setOnTouchListener(new TouchListener(this, 
					new Runnable() { public void run() {
						if (runnable != null) runnable.run();
					}},
					new Storage.OnMotionEvent() { public void run(final MotionEvent event) {
						if (longPressRunnable != null) longPressRunnable.run(event);
					}}).setBg(Color.WHITE, Skin.BG));
		}
		
		/**
		 * Each text field is hidden when it is blank, and otherwise rendered as HTML. The rating
		 * is hidden when star is negative. Any exception while binding is swallowed, which leaves
		 * the row partly filled.
		 */
		public void set(final Toc.ToiItem item) {
			try {
				if (item.icon == null || item.icon.trim().equals("")) {
					icon.setVisibility(View.GONE);
				} else {
					// Shows a placeholder first and tags the icon view with the item's icon URL.
					// The callback applies the bitmap only if the tag still matches, so a row
					// recycled for another item meanwhile keeps the newer icon.
					icon.setImageResource(R.drawable.favicon);
					icon.setTag(item.icon);
					final String cachePath = Storage.getCachePath(item.icon, upLayout.user.id);
					new CachableImage(getContext(), upLayout.user.id).run(item.icon, cachePath, new Runnable() { public void run(){
						final Bitmap b = Drawables.getBoundedBitmap(cachePath, Profile.PHOTO_BOUNDS);
						if (b != null) {
							((Activity)getContext()).runOnUiThread(new Runnable() { public void run() {
								if (item.icon.equals(icon.getTag())) {
									icon.setImageBitmap(Drawables.getBoundedBitmap(cachePath, Profile.PHOTO_BOUNDS));
								}
							}});
						}
					}});
					icon.setVisibility(View.VISIBLE);
				}
	
				if (item.title == null || item.title.trim().equals("")) {
					title.setVisibility(View.GONE);
				} else {
					title.setText(Html.fromHtml(item.title));
					title.setVisibility(View.VISIBLE);
				}
				// A negative rating hides the stars; a rating of zero still shows them.
				if (item.star < 0) {
					star.setVisibility(View.GONE);
				} else {
					star.setRating(item.star);
					star.setVisibility(View.VISIBLE);
				}
				
				if (item.description == null || item.description.trim().equals("")) {
					description.setVisibility(View.GONE);
				} else {
					description.setText(Html.fromHtml(item.description));
					description.setVisibility(View.VISIBLE);
				}
				
				if (item.footer == null || item.footer.trim().equals("")) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setText(Html.fromHtml(item.footer));
					footer.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {}
		}
		
		/**
		 * Called by the adapter on every bind. Both actions may be null, and the touch wrappers
		 * check for that.
		 */
		public void setRunnable(final Runnable runnable, final Storage.OnMotionEvent longPressRunnable) {
			this.runnable = runnable;
			this.longPressRunnable = longPressRunnable;
		}
	}

}
