/*
 * Holds an ordered list of mixed content items (text, image, link), shows it in a ListView and
 * writes it back out as text. set parses CRLF-separated lines of key=value pairs into MixItem
 * subclasses. The adapter binds each item to a recycled MixItemView, and getXML, getText,
 * getAttachment, upload and destroy walk the same items list in order. In editable mode, rows get
 * edit and delete buttons, and a footer button and the per-item menu open an insert menu that adds
 * new items at a captured index. The adapter is refreshed after every change to items, and also
 * when a fling ends, because rows bound during a fling get the fling flag and no buttons.
 */
package torsalor.up.media.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageSelector;
import torsalor.up.media.finger.FingerDrawing;
import torsalor.up.media.mix.MixItemLink.LinkInfo;
import torsalor.up.media.mix.MixItemLink.OLinkInfoReady;
import torsalor.up.media.mix.MixItemText.TextInfo;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.MenuList;

public class MixList extends ListView {
	
	final NozaLayout upLayout;
	final Context context;
	final boolean editable;
	
	final BaseAdapter adapter;
	
	/**
	 * stat holds the current scroll state and preStat the one before it; getView reads stat.
	 */
	private int preStat = 0;
	private int stat = 0;
	/**
	 * The list position of an item is both its adapter position and its serialization order.
	 */
	private final ArrayList<MixItem> items = new ArrayList<MixItem>();
	public MixList(final NozaLayout upLayout, View header, View footer, boolean editable) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.editable = editable;
		setBackgroundColor(Skin.BG);

		setFadingEdgeLength(0);
		setDividerHeight(0);
		setCacheColorHint(Color.TRANSPARENT);
		
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				preStat = stat;
				stat = scrollState;
				// A refresh happens only on a direct change from fling to idle, so that rows bound
				// during the fling are rebound normally.
				if (stat == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		
		// Header and footers are added before setAdapter, which ListView requires on older Android
		// releases.
		if (header != null) {
			addHeaderView(header);
		}
		
		if (editable) {
			LinearLayout add = new LinearLayout(context);
			add.setBackgroundColor(Skin.BG);
			add.setPadding(0, Noza.scale(15), 0, Noza.scale(15));
			add.setGravity(Gravity.CENTER);
			add.addView(new ImageButton(getContext(), R.drawable.chat_attachment, new Runnable(){
				@Override
				public void run() {
					// items.size() is read at click time, so this button always inserts at the
					// current end.
					insert(items.size());
				}
			}), new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
			addFooterView(add);
		}
		
		// The caller's footer is added after the add button, so the button sits directly under the
		// items.
		if (footer != null) {
			addFooterView(footer);
		}
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}
			@Override
			public Object getItem(int position) {
				// getItem returns the position, not the MixItem; getView reads items itself.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A recycled view is cast to MixItemView; any failure here or in binding is shown
				// as a toast instead of being thrown.
				if (convertView == null) convertView = new MixItemView(upLayout);
				try {
					final MixItemView view = (MixItemView)convertView;
					final MixItem item = items.get(position);
					// While flinging, the item is laid out with its flag set to true, and touch
					// handling and buttons are cleared.
					if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						item.setLayout(upLayout, view, true);
						view.setOnTouchListener(null);
						view.setEdit(null, null);
					} else {
						item.setLayout(upLayout, view, false);
						if (editable) {
							// The callbacks capture item and position at bind time; since every
							// change refreshes the adapter, rows are rebound with current
							// positions.
							view.setEdit(new Runnable(){
								@Override
								public void run() {
									edit(item, position);
								}
							}, new Runnable(){
								@Override
								public void run() {
									remove(item);
								}
							});
						} else {
							view.setEdit(null, null);
						}
					}
				} catch (Error e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
		};
		setAdapter(adapter);
	}
	
	public void set(String xml) {
		// Null or empty input returns before clearing, so the existing items stay.
		if (xml == null || xml.length() == 0) return;
		items.clear();
		// For example, getXML output "\r\nA\r\nB" splits into "", "A", "B". The empty first line
		// is skipped whether parsing gives null, no type, or an exception.
		final String[] lines = xml.split("\r\n");
		for (int i=0;i<lines.length;i++) {
			try {
				final HashMap<String, String> map = Utilities.string2map(lines[i], ";", "=", false);
				if (map == null) continue;
				final String type = map.get("type");
				// type is matched ignoring case; lines with other types or bad content are dropped
				// silently.
				if ("image".equalsIgnoreCase(type)) {
					final MixItem item = new MixItemImage(new LinkInfo(map));
					items.add(item);
				} else if ("link".equalsIgnoreCase(type)) {
					final MixItem item = new MixItemLink(new LinkInfo(map));
					items.add(item);
				} else if ("text".equalsIgnoreCase(type)) {
					final MixItem item = new MixItemText(new MixItemText.TextInfo(map));
					items.add(item);
				}
			} catch (Exception e) { }
		}
		adapter.notifyDataSetChanged();
	}
	
	private void remove(MixItem item) {
		// remove(Object) drops the first element equal to item.
		items.remove(item);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the item's own menu, whose callback refreshes the list after an in-place change, then
	 * appends insert and move lines tied to position.
	 */
	private void edit(final MixItem item, final int position) {
		
		final MenuList menu = item.getMenuList(upLayout, new Runnable(){
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		
		menu.addLine(R.string.mixcontent_insertbefore, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				// Insert opens another menu, so it runs 100 ms after this one is hidden.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						insert(position);
					}
				}, 100);	
			}
		});
		
		menu.addLine(R.string.mixcontent_insertafter, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						insert(position+1);
					}
				}, 100);	
			}
		});
		
		// Each move option is offered only when a neighbour exists on that side, as checked when
		// the menu is built.
		if (position > 0) {
			menu.addLine(R.string.mixcontent_movebefore, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					// For example, an item at 3 is removed and re-added at 2, swapping it with the
					// item before it.
					items.remove(item);
					items.add(position-1, item);
					adapter.notifyDataSetChanged();
				}
			});
		}
		if (position < items.size() - 1) {
			menu.addLine(R.string.mixcontent_moveafter, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					items.remove(item);
					// Removing the item at 3 shifts the next item to 3, so adding at 4 places the
					// moved item after it.
					items.add(position+1, item);
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		Menu.show(menu);
	}
	
	/**
	 * Every choice inserts at the index captured here; the pickers call back later, after the menu
	 * is hidden.
	 */
	private void insert(final int index) {
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.text, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new InputerOfText(upLayout, new MixItemText.TextInfo(), new MixItemText.OnTextInfoReady(){
					@Override
					public void run(TextInfo rtn) {
						final MixItem item = new MixItemText(rtn);
						items.add(index, item);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		menu.addLine(R.string.image, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new ImageSelector(upLayout, new FileManager.OnFilesSelected(){
					@Override
					public void run(ArrayList<String> files) {
						for (int i=0;i<files.size();i++) {
							final LinkInfo info = new LinkInfo();
							info.icon = files.get(i);
							final MixItem item = new MixItemImage(info);
							// Selected images keep their order from index; for example, index 2
							// with three files fills 2, 3 and 4.
							items.add(index + i, item);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		menu.addLine(R.string.fingerdrawing, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new FingerDrawing(upLayout, new Storage.StringRunnable(){
					@Override
					public void run(String rtn) {
						final LinkInfo info = new LinkInfo();
						info.icon = rtn;
						final MixItem item = new MixItemImage(info);
						items.add(index, item);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		menu.addLine(R.string.link, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new InputerOfLink(upLayout, null, new OLinkInfoReady(){
					@Override
					public void run(LinkInfo rtn) {
						final MixItem item = new MixItemLink(rtn);
						items.add(index, item);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		menu.addLine(R.string.file, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new FileManager.OnFilesSelected(){
					@Override
					public void run(ArrayList<String> files) {
						for (int i=0;i<files.size();i++) {
							// Matching uses the lowercased, trimmed name. Image items keep the
							// original path, as do file links.
							final String file = files.get(i).toLowerCase().trim();
							// Only these four suffixes become image items; every other file
							// becomes a link item.
							if (file.endsWith(".jpg") || file.endsWith(".jpeg") || file.endsWith(".png") || file.endsWith(".gif")) {
								final LinkInfo info = new LinkInfo();
								info.icon = files.get(i);
								final MixItem item = new MixItemImage(info);
								items.add(index + i, item);
							} else {
								final LinkInfo info = new LinkInfo();
								// Non-image files use the icon marker "resource", the original
								// path as link, and a label made of the extension followed by the
								// localized file string; a null extension leaves only that string.
								info.icon = "resource";
								info.link = files.get(i);
								String ext = Utilities.getExtension(file);
								if (ext == null) ext = "";
								info.text = ext + context.getString(R.string.file);
								final MixItem item = new MixItemLink(info);
								items.add(index + i, item);
							}
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		Menu.show(menu);
	}
	
	/**
	 * Shows a progress dialog, then uploads each item one by one on a background thread; onReady
	 * is posted to the UI thread, which requires context to be an Activity.
	 */
	public void upload(final Runnable onReady){
		Progress.show(context, context.getString(R.string.waiting));
		new Thread(){
			@Override
			public void run(){
				// total is read once when the thread starts, before the loop.
				final int total = items.size();
				for (int i=0;i<total;i++) items.get(i).upload(upLayout);
				Progress.hide(context);
				if (onReady != null) ((Activity)context).runOnUiThread(onReady);
			}
		}.start();
	}
	
	public String getXML() {
		String rtn = "";
		// Every item is prefixed with CRLF, so the output begins with an empty line and is "" for
		// an empty list.
		for (int i=0;i<items.size();i++) rtn += "\r\n" + items.get(i).toXML();
		return rtn;
	}
	
	public String getText() {
		String rtn = "";
		// Item texts are joined with no separator.
		for (int i=0;i<items.size();i++) rtn += items.get(i).toText();
		return rtn;
	}
	
	public ArrayList<String> getAttachment() {
		final ArrayList<String> list = new ArrayList<String>();
		// Each item appends its own entries to the shared list.
		for (int i=0;i<items.size();i++) items.get(i).attach(list);
		return list;
	}
	
	/**
	 * Calls destroy on every item, then empties the list.
	 */
	public void destroy() {
		if (items.size() == 0) return;
		for (int i=0;i<items.size();i++) items.get(i).destroy();
		items.clear();
	}
}
