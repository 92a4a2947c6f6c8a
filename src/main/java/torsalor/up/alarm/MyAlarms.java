package torsalor.up.alarm;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.ChatContent;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserProfile;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ListItemView;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

/**
 * Dialog listing the user's stored alarms, loaded once from AlarmDB when it opens.
 */
public class MyAlarms extends UpDialog {

	private PulldownRefreshListView listView;
	private int preStat = 0;
	private int stat = 0;
	private BaseAdapter adapter;
	
	public MyAlarms(final NozaLayout upLayout) {
		super(upLayout, false);
		
		frame.title.setText(R.string.alarm);
		
		final ArrayList<Alarm> alarms = AlarmDB.getAll(upLayout.user);
		
		final NothingHint noHistory = new NothingHint(context, R.string.noalarm);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The empty hint shows only while the list has no alarms. It is re-evaluated after every
		// refresh and removal.
		frame.header.setVisibility((alarms.size() == 0) ? LinearLayout.VISIBLE : LinearLayout.GONE);
		
		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// The go-to-top button appears once the list has scrolled past its first rows.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override public void run() { listView.setSelection(0); }
					});
				} else frame.surprise.hideGoTop();
			}
	        @Override
	        public void onScrollStateChanged(AbsListView view, final int scrollState) {
	        	// Rows are rebound once a fling ends.
	        	preStat = stat;
	        	stat = scrollState;
	        	if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	        		adapter.notifyDataSetChanged();
	        	}
	        }
		};
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() { return alarms.size(); }
			@Override
			public Object getItem(final int position) { return position; }
			@Override
			public long getItemId(final int position) { return position; }
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View view = convertView;
				// Recycled rows get every text, listener and icon set again, so they reflect only
				// the alarm at this position.
				if (view == null) view = new ListItemView(upLayout);
				final ListItemView item = (ListItemView)view;
				final Alarm alarm = alarms.get(position);
				Friend friend = upLayout.findFriend(alarm.fromid);
				// If the sender is not a friend, a Friend is built from the sender fields stored
				// on the alarm, so the name and photo still resolve.
				if (friend == null) {
					friend = new Friend();
					friend.id = alarm.fromid;
					friend.domain = alarm.fromdomain;
					friend.sex = alarm.fromsex;
					friend.nickname = alarm.fromname;
				}
				item.name.setText(alarm.time);
				item.status.setText(friend.nickname);
				item.setOnTouchListener(new TouchListener(item, new Runnable() {
					@Override public void run() {
						// Refusing deletes the alarm from the database at once, then sends the
						// sender a chat message. The row leaves the in-memory list only in the
						// send callback.
						AlarmViewer.open(upLayout, alarm, new Runnable() {
							@Override public void run() {
								AlarmDB.remove(upLayout.user, alarm);
								final ChatContent content = new ChatContent(upLayout.user);
								content.fromId = upLayout.user.id;
								content.fromDomain = upLayout.user.domain;
								content.fromSex = upLayout.user.sex;
								content.toId = alarm.fromid;
								content.toDomain = alarm.fromdomain;
								content.toSex = alarm.fromsex;
								content.message = context.getString(R.string.hint_alarm_refuse_message);
								content.message += "\n[";
								// The message ends with "\n[<label>: <time>]", where the label
								// follows alarm.preview.
								content.message += context.getString(alarm.preview ? R.string.alarm : R.string.alarmsecret) + ": ";
								content.message += alarm.time;
								content.message += "]";
								content.send(new ChatContent.OnShare() {
									@Override public void run(final ChatContent rtnContent) {
										alarms.remove(position);
										adapter.notifyDataSetChanged();
										frame.header.setVisibility((alarms.size() == 0) ? LinearLayout.VISIBLE : LinearLayout.GONE);
									}
								});
							}
						});
					}
				}, null));
				item.icon.setClickRunnable(new Runnable() {
					@Override public void run() {
						UserProfile.open(upLayout, alarm.fromid);
					}
				});
				// The icon keeps its current image when no photo comes back.
				friend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
					@Override public void run(final Bitmap rtn) {
						if (rtn != null) item.icon.setImageBitmap(rtn);
					}
				}, 128, true, R.drawable.file_unknown);
				return view;
			}
		};
		listView.setAdapter(adapter);
		frame.content.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Pull-to-refresh only redraws the list loaded at open and does not read AlarmDB again.
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override public void onRefresh() {
				adapter.notifyDataSetChanged();
				frame.header.setVisibility((alarms.size() == 0) ? LinearLayout.VISIBLE : LinearLayout.GONE);
				listView.hideRefresh();
			}
		});
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(final DialogInterface dialog) {
				System.gc();
			}
		});

	}

}
