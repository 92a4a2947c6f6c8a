/*
 * Shows the users who follow one column as a paged list with pull-to-refresh, a load-more footer
 * and an empty-state hint. The constructor builds the list, the footer and an adapter over the
 * shared items list, then starts the first load 150 ms later. loadMore either replaces items with
 * the newest page or appends the page after the last loaded id. It then toggles the hint and
 * footer and notifies the adapter. Each row fetches its friend data asynchronously and checks its
 * tag before filling the view.
 */
package torsalor.noza.question.column;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.UserProfile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.ListItemView;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class FollowsDialog extends UpDialog {
	
	/**
	 * Only constructs the dialog; no reference to it is kept here.
	 */
	public static void open(NozaLayout upLayout, Column column) {
		new FollowsDialog(upLayout, column);
	}
	
	private final Column column;
	/**
	 * Loaded follows in server order; the id of the last entry is the cursor for the next older
	 * page.
	 */
	private final ArrayList<Follow> items;
	private final PulldownRefreshListView listView;
	private final ListLoadMore loadMore;
	private final BaseAdapter adapter;
	
	/**
	 * Sits inside frame.header, and loadMore shows or hides the whole header rather than this
	 * view.
	 */
	private NothingHint noHistory;
	
	private FollowsDialog(final NozaLayout upLayout, final Column column) {
		super(upLayout, false);
		
		this.column = column;
		
		items = new ArrayList<Follow>();
		
		frame.title.setText(column.name);
		
		noHistory = new NothingHint(context, R.string.nouser);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);
		
		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Once the first visible row is index 2 or later, a go-to-top button appears and
				// jumps back to row 0; otherwise it is hidden.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed),
							new Runnable() {
						@Override
						public void run() {
							listView.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}			
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		listView.setFadingEdgeLength(0);
		
		// Tapping the footer loads the next older page, with progress shown in the footer.
		loadMore = new ListLoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(false, true);
			} 
		});
		listView.addFooterView(loadMore);
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new ListItemView(upLayout);
				
				final Follow item = items.get(position);
				
				final ListItemView itemView = (ListItemView)convertView;
				// The row is tagged with the item id before the async fetch. If the recycled view
				// has been rebound to another item when the callback runs, the tag no longer
				// matches and the stale friend data is dropped.
				itemView.setTag(item.id);
				item.retrieveFriend(upLayout, new Runnable(){
					@Override
					public void run() {
						if (item.id.equals(itemView.getTag())) {
							// Both click handlers open the same profile, that of the follow's
							// user_id.
							itemView.setFriend(item.friend, new Runnable() {
								@Override
								public void run() {
									UserProfile.open(upLayout, item.user_id);
								}
							}, new Runnable() {
								@Override
								public void run() {
									UserProfile.open(upLayout, item.user_id);
								}
							}, null);
						}
					}
				});
				
				return convertView;
			}
			
			@Override
			public int getCount() {
				return items.size();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		
		listView.setAdapter(adapter);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(listView);
		
		// A pull-down reloads the newest page, with progress shown in the refresh header rather
		// than the footer.
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				FollowsDialog.this.loadMore(true, false);
			}
		});
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		
		// The first load fetches the newest page with footer progress.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMore(true, true);
			}
		}, 150);
	}
	
	/**
	 * Callers use three flag pairs: (true, true) for the first load, (true, false) for
	 * pull-to-refresh and (false, true) for the footer.
	 */
	private void loadMore(final boolean getNewest, final boolean showLoadMoreProgress) {
		// Footer progress appears in every case except pull-to-refresh.
		if (!getNewest || showLoadMoreProgress) loadMore.showProgress();
		
		String url = "http://api.example/follow/list.php?" + upLayout.user.getUrlArgu() + "&column_id=" + column.id;
		// When appending, the id of the last loaded item is passed as lastid; with items ending at
		// id 42 the query gains "&lastid=42". With no items, the request is the same as a newest
		// fetch.
		if (!getNewest && items.size() > 0) {
			url += "&lastid=" + items.get(items.size() - 1).id;
		}
		
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(final String rtn) {
				// A pull-to-refresh failure closes the refresh header and toasts the message.
				// Other failures show the message in the footer and make the footer visible.
				if (getNewest && !showLoadMoreProgress) {
					listView.hideRefresh();
					Alert.toast(context, rtn);
				} else {
					loadMore.showError(rtn);
					loadMore.setVisibility(View.VISIBLE);
				}
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(final ArrayList<String> lines) {
				try {
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						Follow item = new Follow(lines.get(i));
						// Lines that parse to a Follow with a null id are skipped.
						if (item.id != null) items.add(item);
					}
					
					if (getNewest && !showLoadMoreProgress) listView.hideRefresh();
					else loadMore.hideProgress();
					
					// Empty list: the hint shows and the footer hides. Otherwise the reverse.
					frame.header.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
					loadMore.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
					adapter.notifyDataSetChanged();
					// After a newest fetch, the list scrolls back to the top.
					if (getNewest) listView.setSelection(0);
					
				} catch (Error e) {}
				catch (Exception e) {}
			}
		});
	}
}
