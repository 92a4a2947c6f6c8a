/*
 * Shows one column's alarm actions in a dialog with three swipeable pages: an action record list,
 * a memory list that keeps only actions whose data holds an image, and a pie chart report. The tab
 * header and the ViewPager are kept in step both ways: tapping a tab sets the header and moves the
 * pager, and swiping reports back to the header through the page listener. The constructor builds
 * all three page views, then starts both list loads. The pie report is fetched 750 ms later
 * through a Handler. Both lists fetch further pages by sending the id of the last row received as
 * lastid.
 */
package torsalor.noza.column.content;

import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.doc.Doc;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TextViewBorderLeft;

public class RecordPagerByColumn extends UpDialog {
	
	/**
	 * Column whose id, name and domain go into every request URL and into the header text of both
	 * lists.
	 */
	private final Column column;
	private final SliderTabHeader header;
	private final CnListFrame actionList;
	private final CnListFrame actionMemory;
	private final LinearLayout pieChart;
	private final ScrollView pieScroller;
	private final ViewPager pager;
	
	public RecordPagerByColumn(final UpLayout upLayout, final Column column) {
		super(upLayout, false);
		this.column = column;
		
		frame.content.setBackgroundColor(Color.DKGRAY);
		frame.title.setVisibility(View.GONE);
		this.header = new SliderTabHeader(context, Skin.BG);
		// Each tab action highlights its own tab and animates the pager to the same index, so tab
		// order must match the 0, 1, 2 order used by getView.
		this.header.addTab(R.string.action_record, 14, new Runnable() {
			public void run() {
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		this.header.addTab(R.string.task_memory, 14, new Runnable() {
			public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		this.header.addTab(R.string.task_pies, 14, new Runnable() {
			public void run() {
				header.setCurrent(2);
				pager.setCurrentItem(2, true);
			}
		});
		this.header.setCurrent(0);
		// Inserted at child index 1 of the title row with weight 1, so the tabs take the width
		// left over by the other title views.
		frame.titleLayout.addView(this.header, 1, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
		
		// Record list of every member's actions in this column; items holds the parsed rows in the
		// order the server sent them, and further pages are appended.
		this.actionList = new CnListFrame(upLayout, R.string.noaction, false, false, true) {
			protected final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
			
			@Override
			protected View getHeaderView() {
				final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
				String html = context.getString(R.string.userandcolumn);
				html = html.replace("{user}", context.getString(R.string.allmembers));
				html = html.replace("{column}", column.name);
				textHelp.setText(Html.fromHtml(html));
				LinearLayout container = new LinearLayout(context);
				container.setBackgroundColor(Skin.BG);
				container.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
				container.addView(textHelp, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				return container;
			}
			
			public int getItemCount() {
				return items.size();
			}
			
			public View getItemView(final int position, View view, final ViewGroup viewGroup) {
				// A new ActionItemView is built only when the list passes no view to reuse; each
				// bind then looks up the row's user asynchronously and fills the view once the
				// user is ready, passing the list's current scrolling state to set.
				if (view == null) view = new ActionItemView(upLayout, column, null);
				try {
					final ActionItem item = items.get(position);
					final ActionItemView itemView = (ActionItemView)view;
					UserItem.retrieve(upLayout.user, item.user_id,
						new UserItem.OnUserItemReady(){
							public void run(final UserItem user) {
								itemView.set(item, user.profile.photo, new Runnable() {
									public void run() {
										UserProfile.open(upLayout, item.user_id);
									}
								}, item.content_title, new Runnable() {
									public void run() {
										// Tapping the content title fetches the document for this
										// row's column, domain and content id and opens it in a
										// TaskDialog; a failed cast to Content or any other Error
										// or Exception shows only a toast.
										Content.retrieve(upLayout.user, item.column_id, item.src_domain, item.content_id,
											new Doc.OnDocReady() {
												public void run(final Doc doc) {
													try {
														TaskDialog.open(upLayout, (Content)doc, null);
													} catch (Error e) {
														Alert.toast(upLayout.context, e.getLocalizedMessage());
													} catch (Exception e) {
														Alert.toast(upLayout.context, e.getLocalizedMessage());
													}
												}
											}
										);
									}
								}, list.isScrolling());
							}
						}
					);
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return view;
			}
			
			protected final void loadItems(final int loadMode) {
				// A newest load sends no lastid and replaces the list; any other load sends the id
				// of the last stored item, e.g. 20 items whose last id is 57 give a URL ending in
				// &lastid=57.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://domain.service.example/content/alarmaction_users.php".replace("domain", column.domain);
				url = url + "?column_id=" + column.id;
				url = url + "&" + upLayout.user.getUrlArgu();
				if (items.size() > 0 && !getNewest) url = url + "&lastid=" + items.get(items.size() - 1).id;
				Network.getLines(upLayout.user, url,
					new Utils.StringRunnable() {
						public void run(final String rtn) {
							list.showError(rtn);
						}
					},
					new Utils.StringListRunnable() {
						public void run(final ArrayList<String> lines) {
							// The list is cleared only in the success callback, so if a newest
							// load fails the old rows stay on screen beside the error.
							if (getNewest) items.clear();
							if (lines != null && lines.size() > 0) {
								for (int i = 0; i < lines.size(); i ++) {
									final ActionItem item = new ActionItem(lines.get(i));
									// Lines whose parsed ActionItem has a null id are dropped and
									// never shown.
									if (item.id != null) items.add(item);
								}
							}
							list.setHeaderLastUpdate();
							list.refreshList();
						}
					}
				);
			}
		};
		
		// Memory list of actions that carry an image; the paging cursor is kept apart from the
		// shown items because most fetched rows may be filtered out.
		this.actionMemory = new CnListFrame(upLayout, R.string.nomemory, false, false, true) {
			protected final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
			// One map shared by every MemoryItemView this list creates.
			private final HashMap<String, LinearLayout.LayoutParams> firstParams = new HashMap<String, LinearLayout.LayoutParams>();
			// Last fetched row with a non-null id, whether or not it was shown; it is the lastid
			// for the next page and is reset on a newest load.
			private ActionItem lastLoaded = null;
			
			@Override
			protected View getHeaderView() {
				final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
				String html = context.getString(R.string.userandcolumn);
				html = html.replace("{user}", context.getString(R.string.allmembers));
				html = html.replace("{column}", column.name);
				textHelp.setText(Html.fromHtml(html));
				LinearLayout container = new LinearLayout(context);
				container.setBackgroundColor(Skin.BG);
				container.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
				container.addView(textHelp, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				return container;
			}
			
			public int getItemCount() {
				return items.size();
			}
			
			public View getItemView(final int position, View view, final ViewGroup viewGroup) {
				// Each new MemoryItemView gets a callback that redraws the whole list.
				if (view == null) view = new MemoryItemView(upLayout, list.bitmapCache, firstParams, new Runnable() {
					public void run() {
						list.refreshList();
					}
				});
				try {
					final ActionItem item = items.get(position);
					final MemoryItemView itemView = (MemoryItemView)view;
					UserItem.retrieve(upLayout.user, item.user_id,
						new UserItem.OnUserItemReady(){
							public void run(final UserItem user) {
								itemView.set(item, user.profile.photo, new Runnable() {
									public void run() {
										UserProfile.open(upLayout, item.user_id);
									}
								}, list.isScrolling());
							}
						}
					);
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return view;
			}
			
			protected final void loadItems(final int loadMode) {
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://domain.service.example/content/alarmaction_users_memory.php".replace("domain", column.domain);
				url = url + "?column_id=" + column.id;
				url = url + "&" + upLayout.user.getUrlArgu();
				if (lastLoaded != null && !getNewest) url = url + "&lastid=" + lastLoaded.id;
				Network.getLines(upLayout.user, url,
					new Utils.StringRunnable() {
						public void run(final String rtn) {
							list.showError(rtn);
						}
					},
					new Utils.StringListRunnable() {
						public void run(final ArrayList<String> lines) {
							if (getNewest) {
								items.clear();
								lastLoaded = null;
							}
							if (lines != null && lines.size() > 0) {
								for (int i = 0; i < lines.size(); i ++) {
									final ActionItem item = new ActionItem(lines.get(i));
									// The cursor moves past every fetched row with an id before
									// the image filter runs, e.g. a page of rows 10, 11, 12 where
									// only 10 has an image shows one item but asks for the next
									// page after 12.
									if (item.id != null) lastLoaded = item;
									// Only rows whose action_data is non-null and holds an image
									// per Option.hasImageInside are added to the list.
									if (item.action_data != null && Option.hasImageInside(item.action_data)) {
										items.add(item);
									}
								}
							}
							list.setHeaderLastUpdate();
							list.refreshList();
						}
					}
				);
			}
		};
		// Memory rows are drawn with no divider between them.
		actionMemory.list.setDividerHeight(0);
		
		// pieChart stays empty until loadPie fills it; the ScrollView lets a chart taller than the
		// page scroll.
		this.pieChart = new LinearLayout(context);
		this.pieScroller = new ScrollView(context);
		pieScroller.setFadingEdgeLength(0);
		pieScroller.addView(pieChart, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pieScroller.setBackgroundColor(Skin.BG);
		
		this.pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// The adapter always reports three pages and hands out the same prebuilt views, so
		// destroyItem only detaches a view and instantiateItem reattaches it, returning the view
		// itself as the key that isViewFromObject compares by identity.
		pager.setAdapter(new PagerAdapter() {
			public void destroyItem(final View viewPager, final int index, final Object object) {
				final View view = getView(index);
				((ViewPager) viewPager).removeView(view);
			}
			public void finishUpdate(final View arg0) { }
			public int getCount() { return 3; }
			public Object instantiateItem(final View viewPager, final int index) {
				final View view = getView(index);
				((ViewPager) viewPager).addView(view, 0);
				return view;
			}
			public boolean isViewFromObject(final View arg0, final Object arg1) { return arg0 == arg1; }
			public void restoreState(final Parcelable arg0, final ClassLoader arg1) { }
			// Returning null means the pager saves no adapter state, and restoreState ignores
			// whatever it is given.
			public Parcelable saveState() { return null; }
			public void startUpdate(final View arg0) { }
		});
		// While swiping, scroll offsets drive the header's slider, and once a page settles its tab
		// is marked current and a garbage collection is requested.
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(final int state) { }
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}
			public void onPageSelected(final int position) {
				header.setCurrent(position);
				System.gc();
			}
		});
		
		// Replaces the dark gray set at the start of the constructor once the pager fills the
		// content area.
		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Both list loads start here, after the pager is in place; each list is given its own
		// refreshData value.
		actionList.refreshData(100 + 50);
		actionMemory.refreshData(250 + 150);
		// The Handler posts to the thread that runs the constructor, and the pie load waits 250 +
		// 500 = 750 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loadPie();
			}
		}, 250 + 500);
		
		// Logs that this dialog was opened as a Umeng analytics event.
		MobclickAgent.onEvent(getContext(), "dialog_record_pager_by_column");
	}
	
	/**
	 * Maps a pager index to its prebuilt view; 0 gives the record list, 1 the memory list and any
	 * other index the pie scroller.
	 */
	private View getView(final int index) {
		final View view;
		if (index == 0) view = actionList;
		else if (index == 1) view = actionMemory;
		else view = pieScroller;
		return view;
	}
	
	/**
	 * Fetches the column's action report, sending the column name URL-encoded, and draws the first
	 * pie category into pieChart.
	 */
	private void loadPie() {
		String url = "http://domain.service.example/content/alarmaction_report.php".replace("domain", column.domain);
		url = url + "?" + upLayout.user.getUrlArgu();
		url = url + "&column_id=" + column.id;
		url = url + "&column_name=" + Encode.encode(column.name);
		
		Network.getResult(upLayout.user, url,
			new Utils.StringRunnable() {
				public void run(final String error) {
					Progress.hide(upLayout.context);
					// A null error gives a generic refresh message; an error such as "Alert:quota"
					// opens a dialog reading the pie label, a colon and quota; any other text is
					// shown as a toast.
					if (error == null) {
						Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + upLayout.context.getString(R.string.error_refresh));
					} else if (error.startsWith("Alert:")) {
						Alert.alert(upLayout.context, context.getString(R.string.task_pies) + ":" + error.substring("Alert:".length()));
					} else {
						Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + error);
					}
				}
			},
			new Utils.StringRunnable() {
				public void run(final String xml) {
					try {
						final PieChart.Pies pies = new PieChart.Pies(upLayout.user).parse(xml);
						Progress.hide(upLayout.context);
						// An empty or unparsable report only shows a toast, and the pie page stays
						// blank.
						if (pies == null || pies.categories.size() == 0) {
							Alert.toast(upLayout.context, "Load pie: Null pie items.");
						} else {
							// Only the first category is drawn even when the report holds more.
							final PieChart.Pies.PieCategory category = pies.categories.get(0);
							PieChart.addPies(upLayout, pieChart, category);
							final LinearLayout cutLayout = new LinearLayout(context);
							cutLayout.setBackgroundColor(Color.TRANSPARENT);
							cutLayout.setGravity(Gravity.RIGHT);
							cutLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
							final TextButton cut = new TextButton(context, context.getString(R.string.cut_and_share), 12,
								Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED,
								new Runnable() {
									public void run() {
										// Hide the button so it is not part of the snapshot
										cutLayout.setVisibility(View.INVISIBLE);
										ImageViewer.createLayoutSnapshotAndShare(upLayout, pieChart);
										// The button row is shown again as soon as the snapshot
										// call returns.
										cutLayout.setVisibility(View.VISIBLE);
									}
								}
							);
							cutLayout.addView(cut, new LinearLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							// The share row goes in at child index 1 of pieChart, after the first
							// child that addPies added.
							pieChart.addView(cutLayout, 1, new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						}
					} catch (Error e) {
						Progress.hide(upLayout.context);
						Alert.toast(upLayout.context, "Error on load pie:" + e.getLocalizedMessage());
						Alert.alert(upLayout.context, xml);
					} catch (Exception e) {
						Progress.hide(upLayout.context);
						Alert.toast(upLayout.context, "Exception on load pie:" + e.getLocalizedMessage());
						Alert.alert(upLayout.context, xml);
					}
				}
			}
		);
	}
}
