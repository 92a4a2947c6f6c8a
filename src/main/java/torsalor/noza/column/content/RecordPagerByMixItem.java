/*
 * Shows a full-screen dialog with four swipeable pages about who acted on one mix item of a
 * content: the recorded actions, a user list with acting users marked, a choice pie chart and a
 * sex pie chart. The static open method checks for a "buttons" item, fetches the column, and
 * builds the dialog only when the column's records are not secret. A tab header and a ViewPager
 * stay in step: tab taps move the pager, and pager scrolls and selections move the header. The
 * constructor starts the action list load at once; 300 ms later it fetches the acting user ids
 * into the shared selection, refreshes the user list and loads the pie data.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import torsalor.noza.column.Follow;
import torsalor.up.mix.Item;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.ListItemView;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.TextButton;

public class RecordPagerByMixItem extends UpDialog {
	
	/**
	 * User ids returned by retrieveActionUserIds; a row in the user list shows its selector only
	 * when its id is here. Ids are appended as they arrive, so rows drawn before the delayed fetch
	 * returns show no marks until the refreshData(-1) that follows it.
	 */
	protected final ArrayList<String> selection = new ArrayList<String>();
	
	private final Content doc;
	private final Item mixItem;
	
	private final SliderTabHeader header;
	private final CnListFrame actionList, actionUser;
	private final LinearLayout pieActions, pieSex;
	private final ScrollView pieActionsScroller, pieSexScroller;
	private final ViewPager pager;
	
	/**
	 * Precondition: the content's mix must hold at least one "buttons" item, otherwise a toast is
	 * shown and no dialog opens; only the first such item is used, cast to ItemButtons.
	 */
	public static void open(final UpLayout upLayout, final Content doc) {
		final Context context = upLayout.context;
		
		final ArrayList<Item> items = doc.getMix().getItems("buttons");
		if (items == null || items.size() == 0) {
			Alert.toast(context, "ItemButtons not found.");
			return;
		}
		final ItemButtons item = (ItemButtons)items.get(0);
		
		// The dialog is built only inside this callback, so nothing appears until the column is
		// retrieved.
		Column.retrieve(upLayout.user, doc.columnId, new Column.OnColumnReady() {
			@Override
			public void run(Column column) {
				if (column.isRecordSecret()) Alert.alert(context, R.string.task_column_secret_task);
				else new RecordPagerByMixItem(upLayout, column, doc, item);
			}
		});
	}
	
	RecordPagerByMixItem(final UpLayout upLayout, final Column column, final Content doc, final Item mixItem) {
		super(upLayout, false);
		this.doc = doc;
		this.mixItem = mixItem;
		
		frame.content.setBackgroundColor(Color.DKGRAY);
		frame.title.setVisibility(View.GONE);
		
		header = new SliderTabHeader(context, Skin.BG);
		
		// Each tab index equals the pager page index used by getView: 0 records, 1 users, 2 choice
		// pie, 3 sex pie; keep the two in the same order when adding or moving tabs.
		header.addTab(R.string.action_record, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(0); pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.action_users, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(1); pager.setCurrentItem(1, true);
			}
		});
		
		header.addTab(R.string.task_pie_choice, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(2); pager.setCurrentItem(2, true);
			}
		});
		header.addTab(R.string.task_pie_sex, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(3); pager.setCurrentItem(3, true);
			}
		});
		
		header.setCurrent(0);
		// Inserted at child index 1 of the title layout with weight 1, so the header takes the
		// width left over by the other title children.
		frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));
		actionList = new CnListFrame(upLayout, R.string.noaction, false, false, true) {
			protected final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
			@Override
			public int getItemCount() {return items.size();}
			
			@Override
			public View getItemView(int position, View convertView, ViewGroup parent) {
				// Each call starts a user lookup and, when it returns, fills the row with the
				// user's photo and name; tapping either opens that user's profile, and
				// list.isScrolling() is passed along with them.
				if (convertView == null) convertView = new ActionItemView(upLayout, column, null);
				try {
					final ActionItem item = items.get(position);
					final ActionItemView itemView = (ActionItemView)convertView;
					UserItem.retrieve(upLayout.user, item.user_id, new UserItem.OnUserItemReady() {
						@Override
						public void run(UserItem userItem) {
							itemView.set(item, userItem.profile.photo, new Runnable() {
								@Override
								public void run() {UserProfile.open(upLayout, item.user_id);}
							}, userItem.profile.getUserName(context), new Runnable() {
								@Override
								public void run() {UserProfile.open(upLayout, item.user_id);}
							}, list.isScrolling());
						}
					});
				} catch (Exception e) {Alert.toast(upLayout.context, e.getLocalizedMessage());
				} return convertView;
			}
			
			@Override
			protected final void loadItems(final int loadMode) {
				// getNewest chooses between replacing the list (refresh) and appending a further
				// page.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://domain.service.example/content/alarmaction_users.php".replace("domain", column.domain);
				url += "?column_id=" + column.id;
				url += "&content_id=" + doc.getId();
				url += "&mixitem=" + mixItem.getId();
				url += "&" + upLayout.user.getUrlArgu();
				// Paging by id: if the last loaded action has id 57, a load-more request carries
				// lastid=57; a refresh or an empty list sends no lastid.
				if (items.size() > 0 && !getNewest) url += "&lastid=" + items.get(items.size() - 1).id;
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {list.showError(rtn);}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> rtn) {
						// Clearing happens only once the response arrives, so old rows stay
						// visible during a refresh; lines that parse to an item without an id are
						// dropped.
						if (getNewest) items.clear();
						if (rtn != null && rtn.size() > 0) {
							for (int i = 0; i < rtn.size(); i++) {
								ActionItem item = new ActionItem(rtn.get(i));
								if (item.id != null) items.add(item);
							}
						} list.setHeaderLastUpdate();
						list.refreshList();
					}
				});
			}
		};
		
		// The last flag is true exactly when doc.scope is blank, the same test loadItems uses to
		// choose between the fixed scope list and the server.
		actionUser = new CnListFrame(upLayout, R.string.nomemory, false, false, doc.scope == null || doc.scope.trim().length() == 0) {
			protected final ArrayList<String> items = new ArrayList<String>();
			// Caches each fetched UserItem by user id, so rows that scroll back into view are
			// filled without another lookup; entries live as long as this list frame.
			private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();
			
			@Override
			public int getItemCount() {return items.size();}
			
			@Override
			public View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new ListItemView(upLayout);
				try {
					final ListItemView itemView = (ListItemView)convertView;
					final String userid = items.get(position);
					// The tag records which id the reused view currently shows; the async callback
					// applies its result only if the tag still matches, so a recycled row is not
					// overwritten with another user's data.
					itemView.setTag(userid);
					if (map.containsKey(userid)) {
						UserItem userItem = map.get(userid);
						itemView.setUserItem(userItem);
					} else {
						UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
							@Override
							public void run(UserItem userItem) {
								map.put(userid, userItem);
								if (userid.equals(itemView.getTag())) itemView.setUserItem(userItem);
							}
						});
					}
					itemView.selector.setVisibility(selection.contains(userid) ? View.VISIBLE : View.INVISIBLE);
				} catch (Exception e) {Alert.toast(upLayout.context, e.getLocalizedMessage());}
				return convertView;
			}
			
			@Override
			protected final void loadItems(final int loadMode) {
				// With a non-blank scope the list is fixed and local: e.g. "[12][34]" loses its
				// outer brackets to "12][34" and splits to "12" and "34". Every load mode replaces
				// the whole list and no request is sent.
				if (doc.scope != null && doc.scope.trim().length() > 0) {
					// scope holds the user ids as [id1][id2]...
					String[] arr = doc.scope.substring(1, doc.scope.length() - 1).split("\\]\\[");
					items.clear();
					for (int i = 0; i < arr.length; i++) items.add(arr[i]);
					list.setHeaderLastUpdate();
					list.refreshList();
					return;
				}
				
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://follow.service.example/users.php";
		    	url += "?" + upLayout.user.getUrlArgu();
		    	url += "&column_id=" + column.id;
		    	url += "&column_owner=" + column.getUserId();
		    	url += "&mode=0";
		    	url += "&sort=last";
		    	// total is the offset for the next page: 0 on refresh, or the count already
		    	// loaded, e.g. 20 when 20 users are shown.
		    	url += "&total=" + (getNewest ? 0 : items.size());
		    	
		    	Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {list.showError(rtn);}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> rtn) {
						try {
							if (getNewest) items.clear();
					    	// A null response throws inside the try and is reported through
					    	// showError like any parse failure.
					    	for (int i = 0; i < rtn.size(); i++) {
					    		Follow item = new Follow(rtn.get(i));
					    		if (item.id != null) items.add(item.user_id);
					    	} list.refreshList();
					    	// Only a refresh updates the last-update time and scrolls back to the
					    	// first row; appended pages keep the position.
					    	if (getNewest) {list.setHeaderLastUpdate(); list.setSelection(0);}
						} catch(Error e) {list.showError(e.toString());} catch(Exception e) {list.showError(e.toString());}
					}
				});
			}
		};
		
		// Both pie containers stay empty until loadPie's success callback fills them.
		pieActions = new LinearLayout(context);
		pieSex = new LinearLayout(context);
		pieActionsScroller = new ScrollView(context);
		pieActionsScroller.setFadingEdgeLength(0);
		pieActionsScroller.setBackgroundColor(Skin.BG);
		pieActionsScroller.addView(pieActions, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	pieSexScroller = new ScrollView(context);
    	pieSexScroller.setFadingEdgeLength(0);
    	pieSexScroller.addView(pieSex, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	pieSexScroller.setBackgroundColor(Skin.BG);
    	
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// All four page views are built once here; instantiateItem adds the prebuilt view for an
		// index and destroyItem removes it again, so list contents and scroll state survive
		// paging. isViewFromObject can compare identity because instantiateItem returns the view
		// itself.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public void destroyItem(View viewPager, int index, Object object) {
				View view = getView(index);
				((ViewPager)viewPager).removeView(view);
			}
			@Override
			public void finishUpdate(View container) {}
			@Override
			public int getCount() {return 4;}
			@Override
			public Object instantiateItem(View viewPager, int index) {
				View view = getView(index);
				((ViewPager)viewPager).addView(view, 0);
				return view;
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {return view == object;}
			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {}
			@Override
			public Parcelable saveState() {return null;}
			@Override
			public void startUpdate(View container) {}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Forwards swipe progress so the header indicator follows the finger between tabs.
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}
			@Override
			public void onPageSelected(int position) {
				header.setCurrent(position);
				System.gc();
			}
		});
		
		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		actionList.refreshData(150);
		
		// The user ids and the pie data are requested 300 ms after the action list;
		// refreshData(-1) runs only after all returned ids are in selection, so the redrawn rows
		// show their marks.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doc.retrieveActionUserIds(mixItem.getId(), new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> rtn) {
						for (int i = 0; i < rtn.size(); i++) selection.add(rtn.get(i));
						actionUser.refreshData(-1);
					}
				});
				loadPie();
			}
		}, 300);
		
		MobclickAgent.onEvent(getContext(), "dialog_record_pager_by_mixitem");
	}
	
	/**
	 * Maps pager index to page view; any index other than 0, 1 or 2 gives the sex pie page.
	 */
	private View getView(int index) {
		View view;
		if (index == 0) view = actionList;
		else if (index == 1) view = actionUser;
		else if (index == 2) view = pieActionsScroller;
		else view = pieSexScroller;
		return view;
	}
	
	/**
	 * Fetches both pie categories in one request; the first callback handles failures and the
	 * second parses and draws a successful result.
	 */
	private void loadPie() {
		String url = "http://domain.service.example/content/alarmaction_by_item.php".replace("domain", doc.columnDomain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&content_id=" + doc.getId();
		url += "&mixitem=" + mixItem.getId();
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(upLayout.context);
				// A null result means no usable reply and shows the generic refresh error; a reply
				// starting with "Alert:" is shown as a dialog without that prefix; any other text
				// is shown as a toast.
				if (rtn == null) Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + upLayout.context.getString(R.string.error_refresh));
				else if (rtn.startsWith("Alert:")) Alert.alert(upLayout.context, context.getString(R.string.task_pies) + ":" + rtn.substring("Alert:".length()));
				else Alert.toast(upLayout.context, context.getString(R.string.task_pies) + ":" + rtn);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				try {
					PieChart.Pies pies = new PieChart.Pies(upLayout.user).parse(rtn);
					Progress.hide(upLayout.context);
					// At least two categories are required: category 0 feeds the choice page and
					// category 1 the sex page; any further categories are ignored.
					if (pies == null || pies.categories.size() < 2) {
						Alert.toast(upLayout.context, "Load pie: items is not 2.");
						return;
					}
					
					PieChart.Pies.PieCategory choice = pies.categories.get(0);
					PieChart.addPies(upLayout, pieActions, choice);
					
					final LinearLayout cutChoice = new LinearLayout(context);
					cutChoice.setBackgroundColor(Color.TRANSPARENT);
					cutChoice.setGravity(Gravity.RIGHT);
					cutChoice.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					TextButton cutChoiceButton = new TextButton(context, context.getString(R.string.cut_and_share),
			    			12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
						@Override
						public void run() {
							// The cut button row is hidden while the snapshot of pieActions is
							// taken, so the button does not appear in the shared image, and is
							// shown again afterwards.
							cutChoice.setVisibility(View.INVISIBLE);
			    			ImageViewer.createLayoutSnapshotAndShare(upLayout, pieActions);
			    			cutChoice.setVisibility(View.VISIBLE);
						}
			    	});
					cutChoice.addView(cutChoiceButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					// Index 1 places the cut button right after the first child addPies put into
					// pieActions; this relies on addPies having added at least one child.
					pieActions.addView(cutChoice, 1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					
					PieChart.Pies.PieCategory sex = pies.categories.get(1);
					PieChart.addPies(upLayout, pieSex, sex);
					
					final LinearLayout cutSex = new LinearLayout(context);
					cutSex.setBackgroundColor(Color.TRANSPARENT);
					cutSex.setGravity(Gravity.RIGHT);
					cutSex.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					TextButton cutSexButton = new TextButton(context, context.getString(R.string.cut_and_share),
			    			12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
						@Override
						public void run() {
							// Hides the button row during the snapshot of pieSex, the same way as
							// for the choice page.
							cutSex.setVisibility(View.INVISIBLE);
			    			ImageViewer.createLayoutSnapshotAndShare(upLayout, pieSex);
			    			cutSex.setVisibility(View.VISIBLE);
						}
			    	});
					cutSex.addView(cutSexButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					pieSex.addView(cutSex, 1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					
				} catch(Error e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Error on load pie:" + e.getLocalizedMessage());
					Alert.alert(upLayout.context, rtn);
				} catch(Exception e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Exception on load pie:" + e.getLocalizedMessage());
					Alert.alert(upLayout.context, rtn);
				}
			}
		});
	}
}
