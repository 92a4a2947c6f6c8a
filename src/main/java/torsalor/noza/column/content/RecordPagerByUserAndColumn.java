/*
 * Shows one user's records for one column as a dialog with four swipeable pages: a paged list of
 * action records, a list of the records that contain images, a line chart and a pie chart. open
 * fetches the UserItem for the current user's id behind a progress dialog, then constructs the
 * dialog. The constructor builds the four page views once, keeps the tab header and the ViewPager
 * in step in both directions, and staggers loading so the initially selected page starts first.
 * Both lists fetch text lines page by page with a lastid cursor. Both charts fetch XML once and
 * parse it into a chart with a snapshot-and-share button.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import torsalor.up.doc.Doc.OnDocReady;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.sns.user.UserItem.OnUserItemReady;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils.StringListRunnable;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LineChart;
import torsalor.up.util.file.LineChart.PolyLines;
import torsalor.up.util.file.LineChart.PolyLines.PolyLineCategory;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.file.PieChart.Pies;
import torsalor.up.util.file.PieChart.Pies.PieCategory;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TextViewBorderLeft;

public class RecordPagerByUserAndColumn extends UpDialog{
	/**
	 * Fixed for the dialog's lifetime; every request URL and both list headers are built from
	 * these two values.
	 */
	final private Column column;
	final private UserItem userItem;
	
	/**
	 * Page 0 of the pager; actionMemory is page 1, and lineScroller and pieScroller wrap the chart
	 * containers for pages 2 and 3.
	 */
	final private CnListFrame actionList;
	final private CnListFrame actionMemory;
	/**
	 * Empty until loadLine's success callback draws into it; pieChart is filled the same way by
	 * loadPie.
	 */
	final private LinearLayout lineChart;
	final private LinearLayout pieChart;
	final private ScrollView lineScroller;
	final private ScrollView pieScroller;
	/**
	 * The pager and the header drive each other: tab clicks move the pager, and pager callbacks
	 * move the header.
	 */
	final private ViewPager pager;
	final private SliderTabHeader header;
	
	/**
	 * Any initIndex other than 0, 1 or 2 (negatives included) opens on the pie page. The progress
	 * dialog is hidden only in the retrieve callback, right before the dialog is built.
	 */
	public static void open(final UpLayout upLayout, final Column column, final int initIndex){
		final Context context = upLayout.context;
		Progress.show(context, context.getString(R.string.waiting));
		UserItem.retrieve(upLayout.user, upLayout.user.id, new OnUserItemReady(){
			@Override public void run(UserItem userItem) {
				Progress.hide(context);
				new RecordPagerByUserAndColumn(upLayout, column, userItem, initIndex);
			}
		});
	}
	
	public RecordPagerByUserAndColumn(final UpLayout upLayout, final Column column, final UserItem userItem, final int initIndex) {
		super(upLayout, false);
		this.column = column;
		this.userItem = userItem;
		
		frame.content.setBackgroundColor(Color.DKGRAY);
		frame.title.setVisibility(View.GONE);
		
		// Each tab's runnable sets the header and scrolls the pager with animation to the same
		// index. Tab order must match the index order in getView, or a tab would show the wrong
		// page.
		header = new SliderTabHeader(context, Skin.BG);
		header.addTab(R.string.action_record, 14, new Runnable(){
			@Override public void run() {
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.task_memory, 14, new Runnable(){
			@Override public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		header.addTab(R.string.task_lines, 14, new Runnable(){
			@Override public void run() {
				header.setCurrent(2);
				pager.setCurrentItem(2, true);
			}
		});
		header.addTab(R.string.task_pies, 14, new Runnable(){
			@Override public void run() {
				header.setCurrent(3);
				pager.setCurrentItem(3, true);
			}
		});
		header.setCurrent(0);
		// Inserted at child index 1 of the title layout with weight 1, so it takes the width left
		// over by the other title children; the title text itself was hidden just above.
		frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		actionList = new CnListFrame(upLayout, R.string.noaction, false, false, true) {
			// Accumulates every loaded page: a load-more appends to it, and a refresh clears it
			// inside the reply callback, so old rows stay visible until new data arrives.
			final protected ArrayList<ActionItem> items = new ArrayList<ActionItem>();
			@Override protected View getHeaderView() {
				final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
				// Fills the {user} and {column} placeholders of the resource string before
				// rendering it as HTML, so any markup in the column name is rendered too.
				textHelp.setText(Html.fromHtml(context.getString(R.string.userandcolumn).replace("{user}", userItem.profile.getUserName(context)).replace("{column}", column.name)));
				
				final LinearLayout container = new LinearLayout(context);
				container.setBackgroundColor(Skin.BG);
				container.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
				container.addView(textHelp, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				return container;
			}
			@Override public int getItemCount() {return items.size();}
			@Override public View getItemView(int position, View convertView, ViewGroup parent) {
				// A new ActionItemView is made only when there is no view to recycle. The cast
				// below relies on every recycled view being one created here.
				if (convertView == null){
					convertView = new ActionItemView(upLayout, column, null);
				}
				// An out-of-range position or a failed cast becomes a toast, and the recycled view
				// is returned without being updated.
				try {
					final ActionItem item = items.get(position);
					final ActionItemView itemView = (ActionItemView) convertView;
					// Passes the profile photo, a tap action opening the record's user profile,
					// the content title, a tap action that fetches the content and opens it in
					// TaskDialog, and the scrolling flag.
					itemView.set(item, userItem.profile.photo, new Runnable(){
						@Override public void run() {
							UserProfile.open(upLayout, item.user_id);
						}
					}, item.content_title, new Runnable(){
						@Override public void run() {
							// The fetched Doc is cast to Content. A failed cast, or any Error or
							// Exception from opening TaskDialog, is shown only as a toast.
							Content.retrieve(upLayout.user, item.column_id, item.src_domain, item.content_id, new OnDocReady(){
								@Override public void run(Doc doc) {
									try {
										TaskDialog.open(upLayout, (Content) doc, null);
									} catch (Error e) {
										Alert.toast(upLayout.context, e.getLocalizedMessage());
									} catch (Exception e) {
										Alert.toast(upLayout.context, e.getLocalizedMessage());
									}
								}
							});
						}
					}, list.isScrolling());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
			@Override final protected void loadItems(final int loadMode) {
				// True means a refresh that replaces the list; false means appending older
				// records.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				// String.replace swaps the literal word domain in the template host for
				// column.domain.
				String url = "http://domain.apphost.example/content/alarmaction_users.php".replace("domain", column.domain);
				url += "?column_id=" + column.id;
				url += "&user_id=" + userItem.id;
				url += "&" + upLayout.user.getUrlArgu();
				// When appending, the last shown record's id becomes the cursor. For example, if
				// the items end with id 57, the request gets &lastid=57. A refresh or an empty
				// list sends no cursor.
				if ((items.size() > 0) && (!getNewest)) url += "&lastid=" + items.get(items.size() - 1).id;
				// The first callback shows the error text inside the list; the second receives the
				// response split into lines.
				Network.getLines(upLayout.user, url, new StringRunnable(){
					@Override public void run(String rtn) {list.showError(rtn);}
				}, new StringListRunnable() {
					@Override public void run(ArrayList<String> lines) {
						if (getNewest) items.clear();
						if ((lines != null) && (lines.size() > 0)) {
							for (int i = 0; i < lines.size(); i++) {
								final ActionItem actionItem = new ActionItem(lines.get(i));
								// Lines that parse to an ActionItem with a null id are dropped.
								if (actionItem.id != null) items.add(actionItem);
							}
						}
					    // The timestamp and redraw happen even when no lines came back, so an
					    // empty reply still ends the loading state.
					    list.setHeaderLastUpdate();
					    list.refreshList();
				    }
			    });
			}
		};
		
		// Uses the memory endpoint and keeps only records with images, so its paging cursor cannot
		// come from the shown items.
		actionMemory = new CnListFrame(upLayout, R.string.nomemory, false, false, true) {
			final protected ArrayList<ActionItem> items = new ArrayList<ActionItem>();
			@Override protected View getHeaderView() {
				final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
				textHelp.setText(Html.fromHtml(context.getString(R.string.userandcolumn).replace("{user}", userItem.profile.getUserName(context)).replace("{column}", column.name)));
				
				final LinearLayout container = new LinearLayout(context);
				container.setBackgroundColor(Skin.BG);
				container.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
				container.addView(textHelp, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				return container;
			}
			@Override public int getItemCount() {return items.size();}
			// One map shared by every MemoryItemView this list creates, so layout params stored by
			// one item view are visible to the others.
			private final HashMap<String, LinearLayout.LayoutParams> firstParams = new HashMap<String, LinearLayout.LayoutParams>();
			// The last record with an id that the server returned, kept even if the image filter
			// dropped it. For example, a reply of ids 10, 9 and 8 where only 10 has an image
			// leaves items ending at 10 but the cursor at 8, so 9 and 8 are not fetched again.
			private ActionItem lastFetched;
			@Override public View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null){
					// The item view gets the list's shared bitmap cache and a runnable that
					// redraws the whole list.
					convertView = new MemoryItemView(upLayout, list.bitmapCache, firstParams, new Runnable(){
						@Override public void run() {list.refreshList();}
					});
				}
				try {
					final ActionItem item = items.get(position);
					final MemoryItemView itemView = (MemoryItemView) convertView;
					itemView.set(item, userItem.profile.photo, new Runnable(){
						@Override public void run() {
							UserProfile.open(upLayout, item.user_id);
						}
					}, list.isScrolling());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
			@Override final protected void loadItems(final int loadMode) {
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://domain.apphost.example/content/alarmaction_users_memory.php".replace("domain", column.domain);
				url += "?column_id=" + column.id;
				url += "&user_id=" + userItem.id;
				url += "&" + upLayout.user.getUrlArgu();
				// Pages by lastFetched rather than by the last shown item, for the reason given at
				// its declaration.
				if ((lastFetched != null) && (!getNewest)) url += "&lastid=" + lastFetched.id;
				Network.getLines(upLayout.user, url, new StringRunnable(){
					@Override public void run(String rtn) {list.showError(rtn);}
				}, new StringListRunnable() {
					@Override public void run(ArrayList<String> lines) {
						// A refresh resets the cursor together with the items, so the next
						// load-more starts from the newest reply.
						if (getNewest) {
							items.clear();
							lastFetched = null;
						}
						if ((lines != null) && (lines.size() > 0)) {
							for (int i = 0; i < lines.size(); i++) {
								final ActionItem item = new ActionItem(lines.get(i));
								// The cursor moves before the image filter is applied.
								if (item.id != null) lastFetched = item;
								// Only records that contain images count as memories
								if ((item.action_data != null) && Option.hasImageInside(item.action_data)){
									items.add(item);
								}
							}
						}
					    list.setHeaderLastUpdate();
					    list.refreshList();
				    }
			    });
			}
		};
		// Memory entries are drawn with no divider between them.
		actionMemory.list.setDividerHeight(0);
		
		lineChart = new LinearLayout(context);
		pieChart = new LinearLayout(context);
		
		lineScroller = new ScrollView(context);
		// A fading edge length of 0 turns off the scroll fade at the top and bottom.
		lineScroller.setFadingEdgeLength(0);
		lineScroller.setBackgroundColor(Skin.BG);
		lineScroller.addView(lineChart, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		pieScroller = new ScrollView(context);
		pieScroller.setFadingEdgeLength(0);
		pieScroller.addView(pieChart, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pieScroller.setBackgroundColor(Skin.BG);
		
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// Pages are never rebuilt; the four fixed views from getView are added and removed. Loaded
		// list items and drawn charts therefore survive being paged out of range.
		pager.setAdapter(new PagerAdapter() {
			@Override public void destroyItem(View viewPager, int index, Object object) {
				final View view = getView(index);
				((ViewPager) viewPager).removeView(view);
			}
			@Override public void finishUpdate(View arg0) {}
			// Must equal the number of header tabs and the number of cases in getView.
			@Override public int getCount() {return 4;}
			@Override public Object instantiateItem(View viewPager, int index) {
				final View view = getView(index);
				((ViewPager) viewPager).addView(view, 0);
				return view;
			}
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key.
			@Override public boolean isViewFromObject(View arg0, Object arg1) {return arg0 == arg1;}
			@Override public void restoreState(Parcelable arg0, ClassLoader arg1) {}
			// Returning null means no pager state is saved or restored.
			@Override public Parcelable saveState() {return null;}
			@Override public void startUpdate(View arg0) {}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Lets the header's indicator follow a drag between pages.
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}
			@Override public void onPageSelected(int position) {
				// Keeps the header in step when the page changes by swiping rather than by a tab
				// tap.
				header.setCurrent(position);
				System.gc();
			}
        });
		
		frame.content.setBackgroundColor(Color.WHITE);
		// The pager fills the content area, on the white background set just above.
		frame.content.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Load the selected page first, the other pages after a delay
		if (initIndex == 0){
			header.setCurrent(0);
			pager.setCurrentItem(0, false);
			// The selected list gets the smaller refresh argument and the other list the larger
			// one. Both charts are requested from a Handler 750 ms later.
			actionList.refreshData(150);
			actionMemory.refreshData(400);
			new Handler().postDelayed(new Runnable(){
				@Override public void run() {
					loadLine();
					loadPie();
				}
			}, 750);
		}else if (initIndex == 1){
			header.setCurrent(1);
			pager.setCurrentItem(1, false);
			actionList.refreshData(400);
			actionMemory.refreshData(150);
			new Handler().postDelayed(new Runnable(){
				@Override public void run() {
					loadLine();
					loadPie();
				}
			}, 750);
		}else if (initIndex == 2){
			header.setCurrent(2);
			pager.setCurrentItem(2, false);
			loadLine();
			actionList.refreshData(400);
			actionMemory.refreshData(750);
			new Handler().postDelayed(new Runnable(){
				@Override public void run() {loadPie();}
			}, 750);
		}else{
			header.setCurrent(3);
			pager.setCurrentItem(3, false);
			loadPie();
			actionList.refreshData(400);
			actionMemory.refreshData(750);
			new Handler().postDelayed(new Runnable(){
				@Override public void run() {loadLine();}
			}, 750);
		}
		
		// Logs one analytics event each time the dialog is constructed.
		MobclickAgent.onEvent(getContext(), "dialog_record_pager_by_userandcolumn");
	}
	
	/**
	 * Maps pager indexes to the four fixed page views; 0 to 2 map exactly, and every other index
	 * maps to pieScroller.
	 */
	private View getView(final int index){
		View view;
		if (index == 0) view = actionList;
		else if (index == 1) view = actionMemory;
		else if (index == 2) view = lineScroller;
		else view = pieScroller;
		return view;
	}
	
	/**
	 * Builds the report URL, fetches one result string and parses it as polyline XML. Only the
	 * first category is drawn, followed by a snapshot-and-share button. The error callback turns a
	 * null error into a generic refresh message.
	 */
	private void loadLine(){
		Progress.hide(context);
		String url = "http://domain.apphost.example/content/alarmaction_report_polyline.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;
		// Names are percent-encoded with Encode.encode; the ids are appended as they are.
		url += "&column_name=" + Encode.encode(column.name);
		url += "&user_id=" + userItem.id;
		url += "&user_name=" + Encode.encode(userItem.profile.getUserName(context));
		Network.getResult(upLayout.user, url, new StringRunnable() {
			@Override public void run(String error) {
				Progress.hide(upLayout.context);
				if (error == null){
					Alert.toast(upLayout.context, context.getString(R.string.task_lines) + ":" + upLayout.context.getString(R.string.error_refresh));
				}else if (error.startsWith("Alert:")){
					Alert.alert(upLayout.context, context.getString(R.string.task_lines) + ":" + error.substring(("Alert:").length()));
				}else{
					Alert.toast(upLayout.context, context.getString(R.string.task_lines) + ":" + error);
				}
			}
		}, new StringRunnable() {
			@Override public void run(final String xml) {
				try {
					final PolyLines units = (new PolyLines(upLayout.user)).parse(xml);
					Progress.hide(upLayout.context);
					// A null or empty parse result gives a toast, and the chart container stays as
					// it was.
					if (units == null || units.categories.size() == 0) {
						Alert.toast(upLayout.context, "Load line: Null polyline items.");
						return;
					}
					final PolyLineCategory category = units.categories.get(0);
					// Any categories after the first are ignored.
					LineChart.addPolyLines(upLayout, lineChart, category);
					final LinearLayout cutLayout = new LinearLayout(context);
					cutLayout.setBackgroundColor(Color.TRANSPARENT);
					cutLayout.setGravity(Gravity.RIGHT);
					cutLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					final TextButton cut = new TextButton(context, context.getString(R.string.cut_and_share), 12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
						@Override public void run() {
							// Hide the button so it is not part of the snapshot
							cutLayout.setVisibility(View.INVISIBLE);
							// INVISIBLE rather than GONE keeps the button's space, so the chart
							// layout does not shift for the snapshot. The button reappears as soon
							// as this call returns.
							ImageViewer.createLayoutSnapshotAndShare(upLayout, lineChart);
							cutLayout.setVisibility(View.VISIBLE);
						}
					});
					cutLayout.addView(cut, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					// Inserted at child index 1, right after the first child added by
					// addPolyLines. This needs at least one child already present; otherwise
					// addView throws and the Exception branch below reports it.
					lineChart.addView(cutLayout, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				} catch (Error e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Error on load line:" + e.getLocalizedMessage());
					Alert.alert(upLayout.context, xml);
				} catch (Exception e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Exception on load line:" + e.getLocalizedMessage());
					Alert.alert(upLayout.context, xml);
				}
			}
		});
	}
	
	/**
	 * Follows the same steps as loadLine with the pie report endpoint and the Pies parser, except
	 * that it does not hide the progress dialog before sending the request.
	 */
	private void loadPie(){
		String url = "http://domain.apphost.example/content/alarmaction_report.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;
		url += "&column_name=" + Encode.encode(column.name);
		url += "&user_id=" + userItem.id;
		url += "&user_name=" + Encode.encode(userItem.profile.getUserName(context));
		Network.getResult(upLayout.user, url, new StringRunnable() {
			@Override public void run(String error) {
				Progress.hide(upLayout.context);
				if (error == null){
					Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + upLayout.context.getString(R.string.error_refresh));
				}else if (error.startsWith("Alert:")){
					// Uses the same Alert: prefix rule as the line chart, labelled with the pie
					// tab's title.
					Alert.alert(upLayout.context, context.getString(R.string.task_pies) + ":" + error.substring(("Alert:").length()));
				}else{
					Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + error);
				}
			}
		}, new StringRunnable() {
			@Override public void run(final String xml) {
				try {
					final Pies pies = (new Pies(upLayout.user)).parse(xml);
					Progress.hide(upLayout.context);
					if (pies == null || pies.categories.size() == 0) {
						Alert.toast(upLayout.context, "Load pie: Null pie items.");
						return;
					}
					final PieCategory category = pies.categories.get(0);
					// Only the first pie category is drawn.
					PieChart.addPies(upLayout, pieChart, category);
					final LinearLayout cutLayout = new LinearLayout(context);
					cutLayout.setBackgroundColor(Color.TRANSPARENT);
					cutLayout.setGravity(Gravity.RIGHT);
					cutLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					final TextButton cut = new TextButton(context, context.getString(R.string.cut_and_share), 12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
						@Override public void run() {
							// Hide the button so it is not part of the snapshot
							cutLayout.setVisibility(View.INVISIBLE);
							ImageViewer.createLayoutSnapshotAndShare(upLayout, pieChart);
							cutLayout.setVisibility(View.VISIBLE);
						}
					});
					cutLayout.addView(cut, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					// Like the line chart, this needs addPies to have added at least one child, so
					// the button lands at index 1 below it.
					pieChart.addView(cutLayout, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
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
		});
	}
	
}
