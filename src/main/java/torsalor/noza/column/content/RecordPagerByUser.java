/*
 * Shows one user's activity as a dialog with three swipeable pages: a paged list of their actions,
 * a list of only those actions whose data contains images, and a pie-chart report. The slider tab
 * header and the ViewPager are kept in step both ways, since tapping a tab moves the pager and
 * swiping the pager moves the tab highlight. Both lists fetch newline-separated records from the
 * user's own server domain and page backwards with a lastid argument. The pie report is fetched
 * once, 750 ms after construction, and gets a button that snapshots and shares the chart.
 */
package torsalor.noza.column.content;

import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.ColumnViewer;
import torsalor.up.doc.Doc;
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

public class RecordPagerByUser extends UpDialog {

	/**
	 * The user whose records are shown; its domain, id and profile name go into every request URL
	 * and into both list headers.
	 */
	private final UserItem userItem;
	
	/**
	 * Pages 0 and 1 of the pager; each keeps its own item list and paging cursor.
	 */
	private final CnListFrame actionList, actionMemory;
	
	/**
	 * Filled by loadPie with the first pie category plus the share row; it is wrapped in
	 * pieScroller, which is the pager's page 2.
	 */
	private final LinearLayout pieChart;
	private final ScrollView pieScroller;
	
	private final ViewPager pager;
	private final SliderTabHeader header;
	
	@SuppressWarnings("deprecation")
	public RecordPagerByUser(UpLayout upLayout, UserItem userItem) {
        super(upLayout, false);
        this.userItem = userItem;
        
        frame.content.setBackgroundColor(Color.DKGRAY);
        frame.title.setVisibility(View.GONE);
        header = new SliderTabHeader(context, Skin.BG);
        header.addTab(R.string.action_record, 14, new Runnable() { public void run() { header.setCurrent(0); pager.setCurrentItem(0, true); } });
        header.addTab(R.string.task_memory, 14, new Runnable() { public void run() { header.setCurrent(1); pager.setCurrentItem(1, true); } });
        header.addTab(R.string.task_pies, 14, new Runnable() { public void run() { header.setCurrent(2); pager.setCurrentItem(2, true); } });
        header.setCurrent(0);
        // The header is inserted at child index 1 of the title bar with weight 1, so it takes the
        // space left beside the title bar's other children.
        frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        
        actionList = new CnListFrame(upLayout, R.string.noaction, false, false, true) {
			
        	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        	
			@Override
			protected View getHeaderView() {
				TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
				textHelp.setText(Html.fromHtml(context.getString(R.string.userandcolumn).replace("{user}", userItem.profile.getUserName(context)).replace("{column}", context.getString(R.string.allcolumn))));
				
				LinearLayout  container = new LinearLayout(context);
				container.setBackgroundColor(Skin.BG);
				container.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
				container.addView(textHelp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				return container;
			}
			
			@Override
			public int getItemCount() {
				return items.size();
			}
		
			@Override
			public View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ActionItemView(upLayout, null, null);
				}
				try {
					final ActionItem item = items.get(position);
					ActionItemView itemView = (ActionItemView) convertView;
					itemView.set(item, item.column_icon, new Runnable() {
						public void run() { ColumnViewer.open(upLayout, item.column_id, new Runnable() {
							public void run() { list.refreshList(); } }); }
					}, item.content_title, new Runnable() {
						public void run() {
							Content.retrieve(upLayout.user, item.column_id, item.src_domain, item.content_id, new Doc.OnDocReady() {
								public void run(Doc doc) { TaskDialog.open(upLayout, (Content) doc, null); }
							});
						}
					}, list.isScrolling());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
			
			// A "newest" load replaces the list, while any other load appends the page that comes
			// after the current last item.
			@Override
			protected final void loadItems(final int loadMode) {
				final boolean getNewest = list.shouldGetLatest(loadMode);
				// "domain" is replaced by the user's own server domain
				String url = "http://domain.sample.example/actions/list.php".replace("domain", userItem.domain);
				url += "?user_id=" + userItem.id;
				url += "&" + upLayout.user.getUrlArgu();
				// The cursor is the id of the last kept item, so the server returns the rows after
				// it; lines that parse with a null id are never kept and so can never become the
				// cursor.
				if (items.size() > 0 && !getNewest) url += "&lastid=" + items.get(items.size() - 1).id;
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					public void run(String rtn) { list.showError(rtn); }
				}, new Utils.StringListRunnable() {
					public void run(ArrayList<String> lines) {
						if (getNewest) items.clear();
						if (lines != null && lines.size() > 0) {
							for (int i = 0; i < lines.size(); i++) {
								ActionItem item = new ActionItem(lines.get(i));
								if (item.id != null) items.add(item);
							}
						}
						list.setHeaderLastUpdate();
						list.refreshList();
					}
				});
			}
        	
        };
        
        actionMemory = new CnListFrame(upLayout, R.string.nomemory, false, false, true) {
			
        	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
			// This one map is handed to every MemoryItemView this list creates, so all recycled
			// rows share it.
			private final HashMap<String, LinearLayout.LayoutParams> firstParams = new HashMap<String, LinearLayout.LayoutParams>();
			// Paging cursor for this list, kept apart from items because items is filtered: it
			// tracks the last fetched line that had an id, whether or not that line was kept.
			private ActionItem lastFetched = null;

			@Override
			protected View getHeaderView() {
				TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
				textHelp.setText(Html.fromHtml(context.getString(R.string.userandcolumn).replace("{user}", userItem.profile.getUserName(context)).replace("{column}", context.getString(R.string.allcolumn))));
				
				LinearLayout  container = new LinearLayout(context);
				container.setBackgroundColor(Skin.BG);
				container.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
				container.addView(textHelp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				return container;
			}
			
			@Override
			public int getItemCount() {
				return items.size();
			}
		
			@Override
			public View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new MemoryItemView(upLayout, list.bitmapCache, firstParams, new Runnable() {
						public void run() { list.refreshList(); }
					});
				}
				try {
					final ActionItem item = items.get(position);
					MemoryItemView itemView = (MemoryItemView) convertView;
					itemView.set(item, item.column_icon, new Runnable() {
						public void run() { ColumnViewer.open(upLayout, item.column_id, new Runnable() {
							public void run() { list.refreshList(); } }); }
					}, list.isScrolling());
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
			
			@Override
			protected final void loadItems(final int loadMode) {
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://domain.sample.example/actions/memory.php".replace("domain", userItem.domain);
				url += "?user_id=" + userItem.id;
				url += "&" + upLayout.user.getUrlArgu();
				// Using lastFetched rather than the last shown item lets paging move past rows the
				// image filter dropped. For example, if a page returns ids a, b and c and only a
				// has an image, items gains a, but the next request sends lastid=c.
				if (lastFetched != null && !getNewest) url += "&lastid=" + lastFetched.id;
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					public void run(String rtn) { list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					public void run(ArrayList<String> lines) {
						if (getNewest) {
							items.clear();
							// The cursor is reset together with the list, so a refresh starts
							// again from the newest rows.
							lastFetched = null;
						}
						if (lines != null && lines.size() > 0) {
							for (int i = 0; i < lines.size(); i++) {
								ActionItem item = new ActionItem(lines.get(i));
								if (item.id != null) lastFetched = item;
								// A line is kept only when its action_data is non-null and passes
								// Option.hasImageInside; the id check above does not affect
								// whether a line is shown.
								if (item.action_data != null && Option.hasImageInside(item.action_data)) items.add(item);
							}
						}
						list.setHeaderLastUpdate();
						list.refreshList();
					}
				});
			}
        	
        };
        // A zero divider height lets the memory rows sit directly against each other.
        actionMemory.list.setDividerHeight(0);
        
        pieChart = new LinearLayout(context);
        pieScroller = new ScrollView(context);
        pieScroller.setFadingEdgeLength(0);
		pieScroller.addView(pieChart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		pieScroller.setBackgroundColor(Skin.BG);
        
        pager = new ViewPager(context);
        pager.setBackgroundColor(Skin.BG);
		// The adapter never creates views. It hands out the three long-lived page views from
		// getView, and because they are held in fields, a page removed in destroyItem can be added
		// again later.
		pager.setAdapter(new PagerAdapter() {

			@Override public void destroyItem(View container, int position, Object object) { ((ViewPager) container).removeView(getView(position)); }
			@Override public void finishUpdate(View view) { }
			@Override public int getCount() { return 3; }

			@Override
			public Object instantiateItem(View container, int position) {
				View view = getView(position);
				((ViewPager) container).addView(view, 0);
				return view;
			}

			@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
			@Override public void restoreState(Parcelable state, ClassLoader loader) { }
			@Override public Parcelable saveState() { return null; }
			@Override public void startUpdate(View view) { }
			
		});
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override public void onPageScrollStateChanged(int state) { }
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}

			// This keeps the tab highlight right after a swipe, since a swipe does not go through
			// the tab runnables.
			@Override
			public void onPageSelected(int position) {
				header.setCurrent(position);
				Runtime.getRuntime().gc();
			}
			
		});
		
		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        // Both lists start loading as soon as the dialog is built, each with its own argument to
        // refreshData.
        actionList.refreshData(150);
		actionMemory.refreshData(400);
		
		// The pie report is requested later on a Handler created on this thread, so its result is
		// drawn after the dialog and lists have started.
		new Handler().postDelayed(new Runnable() { public void run() { loadPie(); } }, 750);
		
		MobclickAgent.onEvent(getContext(), "dialog_record_pager_by_user");
		
	}
	
	/**
	 * Maps a page index to its view: 0 gives the action list, 1 gives the memory list, and any
	 * other index gives the pie scroller, which matches the adapter's count of 3.
	 */
	private View getView(int index) {
		View view;
		if (index == 0) view = actionList;
		else if (index == 1) view = actionMemory;
		else view = pieScroller;
		return view;
	}
	
	/**
	 * Builds the report URL from the user's domain, the session arguments, the user id and the
	 * URL-encoded display name, then renders the first category of the parsed result into
	 * pieChart.
	 */
	private void loadPie() {
		String url = "http://domain.sample.example/actions/report.php".replace("domain", userItem.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&user_id=" + userItem.id;
		url += "&user_name=" + Encode.encode(userItem.profile.getUserName(context));
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			// A null error gets a generic refresh-failed toast. A message starting with "Alert:"
			// is shown as a dialog with that prefix cut off, so "Alert:quota" displays "quota".
			// Anything else becomes a toast, and every message is prefixed with the page title.
			public void run(String error) {
				Progress.hide(upLayout.context);
				if (error == null) Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + upLayout.context.getString(R.string.error_refresh));
				else if (error.startsWith("Alert:")) Alert.alert(upLayout.context, context.getString(R.string.task_pies) + ":" + error.substring("Alert:".length()));
				else Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + error);
			}
		}, new Utils.StringRunnable() {
			public void run(final String xml) {
				try {
					PieChart.Pies pies = new PieChart.Pies(upLayout.user).parse(xml);
					Progress.hide(upLayout.context);
					// A null parse result and a result with no categories are treated alike. Only
					// categories.get(0) is ever drawn, and any further categories are ignored.
					if (pies == null || pies.categories.size() == 0) {
						Alert.toast(upLayout.context, "Load pie: Null pie items.");
					} else {
						PieChart.Pies.PieCategory category = pies.categories.get(0);
						PieChart.addPies(upLayout, pieChart, category);
						final LinearLayout cutLayout = new LinearLayout(context);
						cutLayout.setBackgroundColor(Color.TRANSPARENT);
						cutLayout.setGravity(Gravity.RIGHT);
						// The bottom padding is 0, so the share button sits directly above the
						// chart content that follows it.
						cutLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
						TextButton cut = new TextButton(context, context.getString(R.string.cut_and_share), 12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
							// The row holding the button is hidden while the snapshot call runs,
							// so the button is left out of the captured pieChart. INVISIBLE keeps
							// the row's space, so the layout does not shift in between.
							public void run() { cutLayout.setVisibility(View.INVISIBLE); ImageViewer.createLayoutSnapshotAndShare(upLayout, pieChart); cutLayout.setVisibility(View.VISIBLE); }
						});
						cutLayout.addView(cut, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// Inserted as the second child of pieChart, after the first view added by
						// addPies.
						pieChart.addView(cutLayout, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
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
		});
	}
	
}
