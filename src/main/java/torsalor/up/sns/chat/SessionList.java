/*
 * Shows the user's chat sessions as a list dialog backed by upLayout.user.sessionCache. loadItems
 * rereads the cache on the UI thread and refreshes the list, while getItemCount and getItemView
 * read the cache by position. A static reference to the open instance lets refreshSign redraw the
 * rows from elsewhere; it is set once construction is done and cleared on dismiss, so the call
 * does nothing when no list is showing. Each row opens the counterpart's profile from its icon,
 * opens a chat on tap and offers deletion on long press, and the title menu leads to friends,
 * blacklist and user search.
 */
package torsalor.up.sns.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.BlackList;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendList;
import torsalor.up.sns.UserList;
import torsalor.up.sns.UserProfile;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.SignTextView;

public class SessionList extends UpListDialog {

	/**
	 * Holds the instance currently shown so refreshSign can reach it. Only one is tracked: opening
	 * a second list replaces the reference, and dismissing either one clears it.
	 */
	private static SessionList dialog = null;

	/**
	 * Lets other code redraw the open list's rows so the unread marks set in setSession are
	 * evaluated again; returns without effect when no list is open.
	 */
	public static void refreshSign() {
		if (dialog != null) {
			dialog.refresh();
		}
	}

	public SessionList(final UpLayout upLayout) {
		super(upLayout, R.string.nosession, false, false, false);
		frame.title.setText(R.string.chat);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_users, context
						.getString(R.string.friend), new Runnable() {
					@Override
					public void run() {
						// Only the first selected friend is used; a null or empty selection, or a
						// null first entry, opens no chat.
						FriendList.open(upLayout, new Friend.OnFriendsSelected() {
							@Override
							public void run(ArrayList<Friend> friends) {
								if (friends == null || friends.size() == 0) {
									return;
								}
								final Friend friend = friends.get(0);
								if (friend == null) {
									return;
								}
								Chat.chat(upLayout, friend.id, new Runnable() {
									@Override
									public void run() {
									}
								});
							}
						});
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_black, context
						.getString(R.string.blacklist), new Runnable() {
					@Override
					public void run() {
						new BlackList(upLayout);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_search, context
						.getString(R.string.searchuser), new Runnable() {
					@Override
					public void run() {
						new UserList(upLayout, UserList.MODE_NORMAL, false);
					}
				}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		// Fills the list from whatever the cache already holds, before any reload through
		// loadItems.
		list.refreshList();

		// Published after the menu and list are set up, so refreshSign only ever reaches a fully
		// built dialog.
		dialog = this;
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The static reference is cleared first so later refreshSign calls become no-ops,
				// then the list releases its resources.
				SessionList.dialog = null;
				list.destroy();
				System.gc();
			}
		});
		MobclickAgent.onEvent(this.getContext(), "feature_session_list");
	}

	private void refresh() {
		list.refreshData(0);
	}

	@Override
	protected int getItemCount() {
		// The row count follows the cache size directly, so any change to the cache must be
		// followed by a list refresh to keep positions in step.
		return upLayout.user.sessionCache.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are reused: a new SessionItemView is built only when the list offers none, and
		// setSession rebinds listeners and text every time.
		if (convertView == null) {
			convertView = new SessionItemView();
		}
		// Any Error or Exception while binding, such as a position beyond the cache end, is
		// swallowed and the view is returned as it was.
		try {
			final SessionItemView item = (SessionItemView) convertView;
			final SessionCache.Summary summary = upLayout.user.sessionCache.get(position);
			item.setSession(summary, new Runnable() {
				@Override
				public void run() {
					UserProfile.open(upLayout, summary.counterpartId, false, false,
							new Runnable() {
								@Override
								public void run() {
									// When the profile closes the list is refreshed, so changes
									// made there show in the row.
									list.refreshData(-1);
								}
							});
				}
			}, new Runnable() {
				@Override
				public void run() {
					Chat.chat(upLayout, summary.counterpartId, new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}, new Utils.OnMotionEvent() {
				@Override
				public void run(MotionEvent event) {
					final MenuList menu = new MenuList(context);
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete),
									new Runnable() {
										@Override
										public void run() {
											// Unread state is cleared before the session is
											// removed, so no unread mark is left for a counterpart
											// without a row; a failure is ignored and the list is
											// not refreshed.
											try {
												upLayout.user.removeUnRead(summary.counterpartId);
												upLayout.user.sessionCache.remove(summary.counterpartId);
												list.refreshData(-1);
											} catch (Exception e) {
											}
										}
									}, null);
						}
					});
					Menu.show(menu);
				}
			});
		} catch (Error e) {
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					upLayout.user.sessionCache.read();
					list.setHeaderLastUpdate();
					list.refreshList();
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * One session row: a fixed-size icon on the left, then a vertical stack of name, message
	 * summary and date.
	 */
	private class SessionItemView extends LinearLayout {

		public final ImageButton icon;
		public final SignTextView name;
		public final CnTextView message;
		public final CnTextView date;

		public SessionItemView() {
			super(context);
			final int padding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);

			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(padding, 0, 0, 0);

			this.name = new SignTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(16);
			name.setSingleLine();
			name.setEllipsize(TextUtils.TruncateAt.END);

			message = new CnTextView(context);
			message.setTextColor(Skin.COLOR);
			message.setBackgroundColor(Color.TRANSPARENT);
			message.setTextSize(12);
			message.setSingleLine();
			message.setEllipsize(TextUtils.TruncateAt.END);

			date = new CnTextView(context);
			date.setTextColor(Skin.COLOR_DARK);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(10);
			date.setSingleLine(true);
			date.setPadding(0, UpLayout.scale(5), 0, 0);

			layout.addView(name, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(message, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(date, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setBackgroundColor(Skin.BG);
			addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));

			// Weight 1 lets the text column take all width left after the 96-scaled icon.
			addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		public void setSession(final SessionCache.Summary session, final Runnable onIconClick,
				Runnable onClick, Utils.OnMotionEvent onLongPress) {
			// A null summary leaves the previous binding in place, including its listeners.
			if (session == null) {
				return;
			}
			try {
				icon.setClickable(true);
				icon.setClickRunnable(onIconClick);
				setOnTouchListener(new TouchListener(this, onClick, onLongPress));

				// The sign on the name marks a counterpart with unread messages; it is cleared
				// explicitly because row views are reused.
				if (upLayout.user.hasUnRead(session.counterpartId)) {
					name.setSign();
				} else {
					name.clearSign();
				}

				// The summary fills icon and name itself; message and date come from
				// session.content, the date converted to standard time and then passed through
				// string2Before.
				session.set(icon, name);
				message.setEmojiText(session.content.getSummary());
				date.setText(Utils.string2Before(context, Utils.getStandardTime(session.content.fromDate)));
			} catch (Exception e) {
			}
			// Requests a redraw even when binding failed part-way.
			this.postInvalidate();
		}
	}

}
