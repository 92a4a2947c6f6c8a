/*
 * Shows the signed-in user's chat sessions as a pull-to-refresh list under a row of four shortcut
 * buttons, with a go-to-top button laid over it. refresh() is the one loader: it first sets or
 * clears the new-item signs on two header buttons, then after 300 ms builds session summaries on a
 * worker thread and swaps them into the shared sessions list on the UI thread, where the adapter
 * reads them. Pull-down, a closed profile and outside callers all go through refresh(), and the
 * isRefreshing flag, cleared only in that UI step, makes calls during a running load do nothing.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.user.MyNotice;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ListItemView;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SignImageView;
import torsalor.up.standard.layout.SurpriseCover;

public class SessionList extends FrameLayout{
	
	/**
	 * The context must be an Activity, because refresh casts it to post the loaded list back with
	 * runOnUiThread.
	 */
	public SessionList(final NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
		
		setBackgroundColor(Skin.BG);
		
		surprise = new SurpriseCover(upLayout.context);
		
		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// The go-to-top button appears once the first visible row is past position 1 and
				// scrolls back to row 0 when tapped; at positions 0 and 1 it is hidden again.
				if (firstVisibleItem > 1) {
					surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							listView.setSelection(0);
						}
					});
				} else {
					surprise.hideGoTop();
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// The last two scroll states are kept so that when a fling ends, the adapter is
				// notified once and every visible row is rebound.
				preStat = stat;
				stat = scrollState;
				if (preStat == OnScrollListener.SCROLL_STATE_FLING) mAdapter.notifyDataSetChanged();
			}
		};
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Emptying the list before calling refresh clears the screen at once; if a load is
				// already running, refresh returns at once and the list stays empty until that
				// load fills it.
				sessions.clear();
				mAdapter.notifyDataSetChanged();
				refresh();
			}
		});
		
		// The header is added before setAdapter below, because older Android ListView versions
		// refuse header views added after the adapter is set.
		header = new HeaderView();
		listView.addHeaderView(header);
		
		// Rows are read by position straight from the sessions field, and getItem and getItemId
		// both just return the position. A recycled ListItemView is rebound with new tap callbacks
		// on every call, so a reused row never keeps an old session's counterpart.
		mAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new ListItemView(upLayout);
				final ListItemView listItemView = (ListItemView) convertView;
				final Session.SessionSummary session = sessions.get(position);
				listItemView.setSession(session, new Runnable() {
					@Override
					public void run() {
						// Passing refresh as the profile's callback reloads the whole list when
						// that callback fires.
						UserProfile.open(upLayout, session.counterpartId, new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}
				}, new Runnable() {
					@Override
					public void run() {
						Chat.start(upLayout, session.counterpartId, session.counterpartDomain, session.counterpartSex);
					}
				});
				return convertView;
			}
			@Override
			public int getCount() {return sessions.size();}
			@Override
			public Object getItem(int position) {return position;}
			@Override
			public long getItemId(int position) {return position;}
		};
		listView.setAdapter(mAdapter);
		addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added last, the surprise cover is drawn above the list in the FrameLayout, so its
		// go-to-top button sits over the rows.
		addView(surprise, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	private final NozaLayout upLayout;
	private final Context context;
	private PulldownRefreshListView listView;
	public final SurpriseCover surprise;
	private BaseAdapter mAdapter;
	private final HeaderView header;
	
	/**
	 * Both fields hold OnScrollListener state constants; the initial 0 is SCROLL_STATE_IDLE.
	 */
	private int preStat = 0;
	private int stat = 0;
	/**
	 * Shared by the adapter and refresh; it is cleared or replaced only on the UI thread, in the
	 * pull-down handler and in the runOnUiThread step of refresh.
	 */
	private final ArrayList<Session.SessionSummary> sessions = new ArrayList<Session.SessionSummary>();
	
	@SuppressWarnings("serial")
	private class HeaderView extends LinearLayout {
		FunctionView connector;
		FunctionView random;
		FunctionView newSession;
		FunctionView systemNotice;
		public HeaderView() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			final int padding = Noza.scale(10);
			setPadding(padding, padding, padding, padding);
			connector = new FunctionView(context, R.drawable.chating_connector, R.string.user_connect, new Runnable() {
				@Override
				public void run() {new ChatConnector(upLayout);}
			});
			random = new FunctionView(context, R.drawable.chating_random, R.string.randomchat, new Runnable() {
				@Override
				public void run() {new ChatMatcher(upLayout);}
			});
			newSession = new FunctionView(context, R.drawable.chating_friend, R.string.friend, new Runnable() {
				@Override
				public void run() {
					FriendSelector.open(upLayout, new Friend.OnFriendSelected() {
						@Override
						public void run(Friend friend) {
							// A selected entry that is not a friend starts no chat, and the
							// selector's choice is dropped.
							if (friend.isFriend()) Chat.start(upLayout, friend.id, friend.domain, friend.sex);
						}
					});
				}
			});
			systemNotice = new FunctionView(context, R.drawable.chating_system, R.string.systemnotice, new Runnable() {
				@Override
				public void run() {MyNotice.open(upLayout);}
			});
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			addView(newSession, params);
			addView(connector, params);
			addView(random, params);
			addView(systemNotice, params);
		}
	}
	
	@SuppressWarnings("serial")
	public static class FunctionView extends LinearLayout {
		private final SignImageView icon;
		public FunctionView(Context context, int res, int text, final Runnable runnable) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			int padding = Noza.scale(10);
			setPadding(padding, padding, padding, padding);
			icon = new SignImageView(context);
			icon.setImageResource(res);
			CnTextView textView = new CnTextView(context);
			textView.setTextColor(Skin.COLOR);
			textView.setTextSize(13);
			textView.setPadding(0, Noza.scale(10), 0, 0);
			textView.setText(text);
			textView.setGravity(Gravity.CENTER);
			addView(icon, Noza.scale(64), Noza.scale(64));
			addView(textView, new LayoutParams(Noza.scale(128), ViewGroup.LayoutParams.WRAP_CONTENT));
			setOnTouchListener(new TouchListener(this, runnable, null));
		}
		public void setSign() {
			icon.setSign(R.drawable.sign_new);
		}
		public void clearSign() {
			icon.clearSign();
		}
	}

	/**
	 * Set when a load starts and cleared only after the loaded list has been applied on the UI
	 * thread.
	 */
	private boolean isRefreshing = false;
	public void refresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			// Errors and exceptions from reading user state or hasUnAcceptRequest are swallowed,
			// so a failure there never stops the load from being scheduled.
			try {
				try {
					if (upLayout.user.signSystemNotice) {
						header.systemNotice.setSign();
					} else {
						header.systemNotice.clearSign();
					}
					if (upLayout.hasUnAcceptRequest()) {
						header.newSession.setSign();
					} else {
						header.newSession.clearSign();
					}
				} catch (Error e) {} catch (Exception e) {}
			} catch (Exception e) {}
			// new Handler() binds to the calling thread's Looper, so refresh must be called from a
			// thread that has one, normally the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new Thread() {
						@Override
						public void run() {
							try {
								// Summaries are built into a local list off the UI thread,
								// skipping null sessions and null summaries, so sessions is never
								// changed while the adapter may be reading it.
								final ArrayList<Session.SessionSummary> loaded = new ArrayList<Session.SessionSummary>();
								final ArrayList<Session> arr = Session.getAll(upLayout.user);
								for (int i=0;i<arr.size();i++) {
									if (arr.get(i) == null) continue;
									Session.SessionSummary summary = arr.get(i).createSummary(upLayout);
									if (summary != null) loaded.add(summary);
								}
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// The whole list is replaced rather than merged, so
											// after each load it matches exactly what getAll
											// returned.
											sessions.clear();
											sessions.addAll(loaded);
											listView.hideRefresh();
											listView.setLastUpdate();
											mAdapter.notifyDataSetChanged();
										} catch (Error e) {} catch (Exception e) {}
										// Reset outside the inner try, so a failed UI update still
										// lets the next refresh run.
										isRefreshing = false;
									}
								});
							} catch (Error e) {} catch (Exception e) {}
						}
					}.start();
				}
			}, 300);
		}
	}
	
}
