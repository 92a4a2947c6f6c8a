/*
 * Shows the entries of upLayout.blackList in a dialog as a pull-to-refresh list whose rows open
 * the user's profile when tapped. The constructor adds a BlackList view to the dialog content and
 * calls refresh. refresh asks upLayout.refreshFriend to reload, and its callback redraws the rows.
 * The adapter reads upLayout.blackList by position each time it draws, so rows always reflect that
 * shared list's current contents. Pulling down calls refresh again, and scrolling down shows a
 * go-top button.
 */
package torsalor.up.sns;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.ListItemView;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class ListOfBlack extends UpDialog {

	public ListOfBlack(final NozaLayout upLayout) {
		super(upLayout, false);
		frame.title.setText(R.string.blacklist);

		final BlackList list = new BlackList();
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		list.refresh();
	}

	private class BlackList extends FrameLayout {

		/**
		 * preStat and stat hold the previous and current scroll state; onScrollStateChanged shifts
		 * stat into preStat before storing the new value.
		 */
		private int preStat = 0;
		private int stat = 0;

		private final PulldownRefreshListView listView;
		private final BaseAdapter mAdapter;

		public BlackList() {
			super(context);
			setBackgroundColor(Skin.BG);

			listView = new PulldownRefreshListView(context) {
				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
					super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					// The go-top button appears only once the third row or a later one is at the
					// top: firstVisibleItem 2 shows it, while 0 or 1 hides it.
					if (firstVisibleItem > 1) {
						frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
							@Override
							public void run() {
								listView.setSelection(0);
							}
						});
					} else {
						frame.surprise.hideGoTop();
					}
				}

				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					preStat = stat;
					stat = scrollState;
					// Rows are rebound once a fling ends, meaning the state just left was
					// SCROLL_STATE_FLING.
					if (preStat == OnScrollListener.SCROLL_STATE_FLING) {
						mAdapter.notifyDataSetChanged();
					}
				}
			};
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setFadingEdgeLength(0);
			listView.setBackgroundColor(Color.TRANSPARENT);
			listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
			listView.setDividerHeight(1);
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			mAdapter = new BaseAdapter() {
				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					if (convertView == null) {
						convertView = new ListItemView(upLayout);
					}
					final ListItemView item = (ListItemView) convertView;
					// f is captured per bind, so the tap action opens the profile of the friend in
					// this row even when the view is recycled.
					final Friend f = upLayout.blackList.get(position);
					final Runnable r = new Runnable() {
						@Override
						public void run() {
							UserProfile.open(upLayout, f.id);
						}
					};
					// The same runnable is passed for both callbacks, so either action opens the
					// profile; the last callback is null.
					item.setFriend(f, r, r, null);
					return convertView;
				}

				@Override
				public int getCount() {
					return upLayout.blackList.size();
				}

				@Override
				public Object getItem(final int position) {
					// Returns the boxed position, not the Friend.
					return position;
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}
			};
			listView.setAdapter(mAdapter);
			addView(listView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});
		}

		public void refresh() {
			// The callback hides the pull-down header before redrawing, records the update time,
			// then scrolls back to the first row.
			upLayout.refreshFriend(false, new Runnable() {
				@Override
				public void run() {
					listView.hideRefresh();
					mAdapter.notifyDataSetChanged();
					listView.setLastUpdate();
					listView.setSelection(0);
				}
			});
		}
	}
}
