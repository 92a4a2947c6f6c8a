/*
 * Shows a column's members (Follow rows) in a list dialog, optionally limited to one phase, with
 * data fetched page by page from a server. loadItems builds a query from the current mode, sort
 * and paging cursor, parses each returned line into `all`, and then calls refresh. refresh copies
 * into `items` the rows carrying the active label, and getItemCount and getItemView read only
 * `items`. A coach or assistant gets a title-bar dropdown that switches either the sort order
 * (when selecting or phase-scoped) or the member status mode, and each choice reloads the list.
 * With a selector, taps collect rows for a callback instead of opening profiles.
 */
package torsalor.noza.column;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.phase.Phase;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnListView;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.SignTextView;
import torsalor.up.util.layout.TextButton;

/**
 * The list dialog is reused in two ways: management (mode filters, profile and join-chat actions)
 * and selection (rows are ticked and handed to a Follow.OnFollowsReady).
 */
public class ColumnMembers extends UpListDialog {

	/**
	 * Opens the dialog for management in the given status mode with no selector; onRefresh runs
	 * after any local change to a member.
	 */
	public static void open(final UpLayout upLayout, final Column column, final Phase phase, final int mode, final Runnable onRefresh) {
		new ColumnMembers(upLayout, column, phase, mode, onRefresh, null, false);
	}

	/**
	 * Selection entry that yields a UserItem: only the first Follow delivered is used, a null or
	 * empty list is ignored, and a progress dialog covers the user lookup and is hidden before
	 * onSelected runs.
	 */
	public static void select(final UpLayout upLayout, final Column column, final Phase phase, final UserItem.OnUserItemReady onSelected, final boolean dismissWhenSelected) {
		new ColumnMembers(upLayout, column, phase, MODE_OK, null, new Follow.OnFollowsReady() {
					@Override
					public void run(final ArrayList<Follow> follows) {
						if (follows == null || follows.size() == 0) return;
						final Follow follow = follows.get(0);
						Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
						UserItem.retrieve(upLayout.user, follow.user_id, new UserItem.OnUserItemReady() {
							@Override
							public void run(final UserItem userItem) {
								Progress.hide(upLayout.context);
								onSelected.run(userItem);
							}
						});
					}
				}, dismissWhenSelected);
	}

	/**
	 * Selection entry that hands the Follow rows straight to the caller, always starting in
	 * MODE_OK.
	 */
	public static void select(final UpLayout upLayout, final Column column, final Phase phase, final Follow.OnFollowsReady onSelected, final boolean dismissWhenSelected) {
		new ColumnMembers(upLayout, column, phase, MODE_OK, null, onSelected, dismissWhenSelected);
	}

	private final Column column;
	private final Phase phase;
	private final Runnable onRefresh;

	/**
	 * Mode values are sent unchanged as the server's mode parameter, so they must stay aligned
	 * with what the server expects.
	 */
	public static final int MODE_OK = 0;
	public static final int MODE_PENDING = 1;
	private static final int MODE_BLACK = 2;
	public static final int MODE_SUMMARY = 3;
	private static final int MODE_DEAD = 4;

	/**
	 * Sort values are sent as the sort parameter, and getSortStr maps each one to its dropdown
	 * label.
	 */
	private static final int SORT_FOLLOW_INC = 0;
	private static final int SORT_FOLLOW_DESC = 1;
	private static final int SORT_ACTION_NUMBER_INC = 2;
	private static final int SORT_ACTION_NUMBER_DESC = 3;
	private static final int SORT_ACTION_LAST_INC = 4;
	private static final int SORT_ACTION_LAST_DESC = 5;

	/**
	 * Not final, because the status dropdown switches it and the next load sends the new value.
	 */
	private int mode;
	/**
	 * Thresholds for the dead-member mode, sent as dates and minaction and edited through
	 * DeadPrompt; defaults are 7 and 3.
	 */
	private int dates = 7;
	private int minActions = 3;

	/**
	 * Active label filter; null shows every loaded row, and each completed load resets it to null.
	 */
	private String label = null;
	/**
	 * Default matches the fallback label in getSortStr.
	 */
	private int sort = SORT_ACTION_NUMBER_DESC;

	private final ArrayList<Follow> all, items;
	private final TextButton filter;
	private final TextButton deadDates;
	/**
	 * Non-null only in selection use; it also decides whether rows show tick marks and the labels
	 * line.
	 */
	private final Follow.OnFollowsReady selector;
	/**
	 * Either a fresh list or the selector's own list, so rows it already holds show as ticked and
	 * toggles change the caller's list directly.
	 */
	private final ArrayList<Follow> selection;
	private final boolean dismissWhenSelected;

	private ColumnMembers(final UpLayout upLayout, final Column column, final Phase phase, final int theMode, final Runnable onRefresh, final Follow.OnFollowsReady onSelected, final boolean dismissWhenSelected) {
		super(upLayout, R.string.nouser, false, false, true);
		this.column = column;
		this.phase = phase;
		mode = theMode;
		this.onRefresh = onRefresh;

		all = new ArrayList<Follow>(); // Latest value;
		items = new ArrayList<Follow>(); // For controller to show;
		selector = onSelected;
		selection = selector == null ? new ArrayList<Follow>() : selector.getSelected();
		this.dismissWhenSelected = dismissWhenSelected;

		// A phase-scoped title reads as the column name followed by the phase period in
		// parentheses.
		if (phase != null) {
			frame.title.setText(new StringBuilder(String.valueOf(column.name)).append("(").append(phase.getPeriodStr(context, false)).append(")").toString());
		} else {
			frame.title.setText(column.name);
		}

		// Only a coach or assistant gets a filter button; everyone else keeps filter null and sees
		// no dropdown.
		if (column.isCoachOrAssistant()) {
			// Selecting, or viewing one phase, offers sort orders; plain management offers status
			// modes instead.
			if (onSelected != null || phase != null) {
				filter = new TextButton(context, getSortStr(), 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
							@Override
							public void run() {
								final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();

								// Each entry is ticked when it equals the current sort. Choosing
								// one stores it, relabels the button and asks the list to refresh,
								// because sort only takes effect through the query loadItems
								// builds.
								commands.add(new Dropdown.Command(sort == SORT_FOLLOW_INC ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.active_follow_inc), new Runnable() {
											@Override
											public void run() {
												sort = SORT_FOLLOW_INC;
												filter.setText(getSortStr());
												list.refreshData(-1);
											}
										}));

								commands.add(new Dropdown.Command(sort == SORT_FOLLOW_DESC ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.active_follow_desc), new Runnable() {
											@Override
											public void run() {
												sort = SORT_FOLLOW_DESC;
												filter.setText(getSortStr());
												list.refreshData(-1);
											}
										}));

								commands.add(new Dropdown.Command(sort == SORT_ACTION_NUMBER_INC ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.active_action_number_inc), new Runnable() {
											@Override
											public void run() {
												sort = SORT_ACTION_NUMBER_INC;
												filter.setText(getSortStr());
												list.refreshData(-1);
											}
										}));

								commands.add(new Dropdown.Command(sort == SORT_ACTION_NUMBER_DESC ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.active_action_number_desc), new Runnable() {
											@Override
											public void run() {
												sort = SORT_ACTION_NUMBER_DESC;
												filter.setText(getSortStr());
												list.refreshData(-1);
											}
										}));

								commands.add(new Dropdown.Command(sort == SORT_ACTION_LAST_INC ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.active_action_last_inc), new Runnable() {
											@Override
											public void run() {
												sort = SORT_ACTION_LAST_INC;
												filter.setText(getSortStr());
												list.refreshData(-1);
											}
										}));

								commands.add(new Dropdown.Command(sort == SORT_ACTION_LAST_DESC ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.active_action_last_desc), new Runnable() {
											@Override
											public void run() {
												sort = SORT_ACTION_LAST_DESC;
												filter.setText(getSortStr());
												list.refreshData(-1);
											}
										}));

								// The dropdown is placed using the title bar's current height.
								new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
							}
						});
			} else {
				// The initial label reads approved only when the starting mode is MODE_OK; every
				// other starting mode shows pending.
				filter = new TextButton(context, context.getString(mode == MODE_OK ? R.string.approved : R.string.pending), 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
							@Override
							public void run() {
								final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
								commands.add(new Dropdown.Command(mode == MODE_OK ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.approved), new Runnable() {
											@Override
											public void run() {
												mode = MODE_OK;
												// The footer bar is shown only in the dead-member
												// mode, so every other choice hides it again.
												frame.buttons.setVisibility(View.GONE);
												filter.setText(R.string.approved);
												list.refreshData(-1);
											}
										}));
								// The pending entry is offered only when the column has
								// need_approval set to 1.
								if (column.need_approval == 1) {
									commands.add(new Dropdown.Command(mode == MODE_PENDING ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.pending), new Runnable() {
												@Override
												public void run() {
													mode = MODE_PENDING;
													frame.buttons.setVisibility(View.GONE);
													filter.setText(R.string.pending);
													list.refreshData(-1);
												}
											}));
								}
								commands.add(new Dropdown.Command(mode == MODE_DEAD ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.members_dead), new Runnable() {
											@Override
											public void run() {
												mode = MODE_DEAD;
												frame.buttons.setVisibility(View.VISIBLE);
												filter.setText(R.string.members_dead);
												list.refreshData(-1);
											}
										}));
								commands.add(new Dropdown.Command(mode == MODE_BLACK ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.blacked), new Runnable() {
											@Override
											public void run() {
												mode = MODE_BLACK;
												frame.buttons.setVisibility(View.GONE);
												filter.setText(R.string.blacked);
												list.refreshData(-1);
											}
										}));
								new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
							}
						});
			}
		} else {
			filter = null;
		}
		if (filter != null) {
			final int padding = UpLayout.scale(12);
			filter.setPadding(padding, padding, padding * 2, padding);
			frame.titleLayout.addView(filter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Shared by the threshold text button and the settings icon. n1 is accepted only if above
		// zero and n2 only if zero or more; for example, entering 0 and 0 keeps dates at 7 and
		// sets minActions to 0. The label is then rebuilt and the list refreshed.
		final Runnable datesSelector = new Runnable() {
			@Override
			public void run() {
				new DeadPrompt(context, dates, minActions, new DeadPrompt.OnTwoIntReady() {
							@Override
							public void run(final int n1, final int n2) {
								if (n1 > 0) dates = n1;
								if (n2 >= 0) minActions = n2;
								deadDates.setText(context.getString(R.string.members_dead_title).replace("{n}", "" + minActions).replace("{date}", "" + dates));
								list.refreshData(-1);
							}
						});
			}
		};

		final int blank = UpLayout.scale(10);
		// The title template has {n} and {date} filled in; with the defaults, {n} becomes 3 and
		// {date} becomes 7.
		deadDates = new TextButton(context, context.getString(R.string.members_dead_title).replace("{n}", "" + minActions).replace("{date}", "" + dates), 12, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, datesSelector);
		deadDates.setPadding(blank, blank, blank, blank);
		// Clearing needs a confirmation first, then runs cleadDead with the current thresholds.
		final TextButton clearDead = new TextButton(context, context.getString(R.string.members_dead_clear), 14, Color.WHITE, Skin.COLORFUL, Skin.COLORFUL_DARK, new Runnable() {
					@Override
					public void run() {
						Confirm.confirm(context, context.getString(R.string.members_dead_clear_cfm), new Runnable() {
									@Override
									public void run() {
										cleadDead();
									}
								}, null);
					}
				});
		clearDead.setPadding(blank * 2, UpLayout.scale(8), blank * 2, UpLayout.scale(8));
		frame.buttons.setBackgroundColor(Skin.TITLE_BG);
		frame.buttons.setOrientation(LinearLayout.HORIZONTAL);
		frame.buttons.setGravity(Gravity.CENTER);
		frame.buttons.setPadding(blank, blank, blank, blank);
		frame.buttons.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		frame.buttons.addView(deadDates, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.buttons.addView(new ImageButton(context, R.drawable.settings__, datesSelector), UpLayout.scale(28), UpLayout.scale(28));
		frame.buttons.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		frame.buttons.addView(clearDead, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The bar starts hidden and appears only when the dead-member mode is picked.
		frame.buttons.setVisibility(View.GONE);

		// Only multiple selection needs an OK button, since single selection fires on the row tap.
		// An empty selection shows a toast instead of calling the selector.
		if (selector != null && selector.isMultipleSelection()) {
			setRectButtonInFooter(new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
						@Override
						public void run() {
							if (selection.size() == 0) {
								Alert.toast(context, R.string.choosefollow);
							} else {
								selector.run(selection);
								if (dismissWhenSelected) dismiss();
							}
						}
					});
		}

		// On dismissal the host layout is told to refresh its pending state, and garbage
		// collection is requested.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				upLayout.refreshPending();
				System.gc();
			}
		});
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_column_members");
	}

	/**
	 * Rebuilds `items` from `all` without fetching, so every local change to a row ends with this
	 * call to redraw. Without a phase, the title shows the active label in place of the column
	 * name.
	 */
	public void refresh() {
		if (phase != null) {
			frame.title.setText(new StringBuilder(String.valueOf(column.name)).append("(").append(phase.getPeriodStr(context, false)).append(")").toString());
		} else {
			frame.title.setText(label == null ? column.name : label);
		}
		items.clear();
		for (int i = 0; i < all.size(); i++) {
			final Follow f = all.get(i);
			if (label == null || containsLabel(f.labels, label)) items.add(f);
		}
		list.refreshList();
	}

	/**
	 * Splits on commas and compares each entry case-insensitively as a whole. Entries are not
	 * trimmed, so "a,B" matches "b" but "a, b" does not, because its entry is " b".
	 */
	private boolean containsLabel(final String ori, final String str) {
		final String[] arr = ori.split(",");
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equalsIgnoreCase(str)) return true;
		}
		return false;
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}

	/**
	 * Reuses convertView when one is given; otherwise it builds a new row. isMe marks the viewer's
	 * own membership row.
	 */
	@Override
	protected View getItemView(final int position, final View convertView, final ViewGroup parent) {
		final MemberItemView itemView = convertView == null ? new MemberItemView() : (MemberItemView) convertView;
		final Follow item = items.get(position);
		final boolean isMe = upLayout.user.id.equals(item.user_id);
		// The icon always opens the profile; the fourth argument is true only when the viewer
		// manages the column and this member is approved.
		itemView.setFollow(item, new Runnable() {
					@Override
					public void run() {
						UserProfile.open(upLayout, item.user_id, false, column.isCoachOrAssistant() && item.isOk(), null);
					}
				}, new Runnable() {
					@Override
					public void run() {
						// A row tap takes one of three paths: selection, manager actions, or a
						// plain member's actions.
						if (selector != null) {
							// Multiple selection toggles this row and refreshes to redraw the
							// ticks; single selection replaces the whole selection with this row
							// and fires at once.
							if (selector.isMultipleSelection()) {
								if (selection.contains(item)) {
									selection.remove(item);
								} else {
									selection.add(item);
								}
								refresh();
							} else {
								selection.clear();
								selection.add(item);
								selector.run(selection);
								if (dismissWhenSelected) dismiss();
							}
						} else if (column.isCoachOrAssistant()) {
							// A manager tapping an unapproved row gets ColumnJoinChat instead of
							// the profile.
							if (isMe) {
								UserProfile.open(upLayout, item.user_id);
							} else {
								if (item.isOk()) {
									UserProfile.open(upLayout, item.user_id, false, true, null);
								} else {
									new ColumnJoinChat(upLayout, column, item, new Runnable() {
												@Override
												public void run() {
													// After the chat, the row is dropped if its id
													// became "-1", or if it no longer fits the current
													// mode. For example, a pending row that was approved
													// while in MODE_PENDING no longer passes isPending,
													// so it is removed from both lists.
													if ("-1".equalsIgnoreCase(item.id)) {
														items.remove(item);
														all.remove(item);
													}
													if (mode == MODE_OK && !item.isOk()) {
														items.remove(item);
														all.remove(item);
													} else if (mode == MODE_PENDING && !item.isPending()) {
														items.remove(item);
														all.remove(item);
													} else if (mode == MODE_BLACK && !item.isBlack()) {
														items.remove(item);
														all.remove(item);
													}
													refresh();
													if (onRefresh != null) onRefresh.run();
												}
											});
								}
							}
						} else {
							// A plain member can reach ColumnJoinChat only from their own
							// unapproved row; any other row opens the profile.
							if (isMe) {
								if (item.isOk()) {
									UserProfile.open(upLayout, item.user_id);
								} else {
									new ColumnJoinChat(upLayout, column, item, new Runnable() {
												@Override
												public void run() {
													if ("-1".equalsIgnoreCase(item.id)) {
														items.remove(item);
														all.remove(item);
													}
													refresh();
													if (onRefresh != null) onRefresh.run();
												}
											});
								}
							} else {
								UserProfile.open(upLayout, item.user_id);
							}
						}
					}
				}, column.isCoachOrAssistant() && !isMe && item.isOk() ? new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						MenuList menu = new MenuList(context);
						menu.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								// Paid members cannot be deleted or blacklisted; an alert is shown
								// and no server call is made.
								if (item.isPayed(column)) {
									Alert.alert(context, R.string.member_payed_cant_delete);
								} else {
									column.removeFollow(upLayout, item.user_id, new Runnable() {
										@Override
										public void run() {
											// The row leaves both lists only in the server call's
											// completion callback.
											items.remove(item);
											all.remove(item);
											item.id = null;
											refresh();
											if (onRefresh != null) onRefresh.run();
										}
									});
								}
							}
						});
						menu.addLine(R.string.setblack, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								if (item.isPayed(column)) {
									Alert.alert(context, R.string.member_payed_cant_black);
								} else {
									column.denyFollow(upLayout, item.user_id, new Runnable() {
										@Override
										public void run() {
											// The row is marked black locally before removal,
											// matching the deny just sent to the server.
											item.setBlack();
											items.remove(item);
											all.remove(item);
											refresh();
											if (onRefresh != null) onRefresh.run();
										}
									});
								}
							}
						});
						Menu.show(menu);
					}
				} : null);
		
        // Reused views keep their tick state, so it is reset on every bind. INVISIBLE keeps the
        // tick's space in multiple selection, while GONE removes it for single selection.
        if (selector != null) {
            if (selector.isMultipleSelection()) {
                if (selection.contains(item)) itemView.selector.setVisibility(View.VISIBLE);
                else itemView.selector.setVisibility(View.INVISIBLE);
            } else {
                itemView.selector.setVisibility(View.GONE);
            }
        }

		return itemView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// getNewest decides both whether a paging cursor is sent and whether `all` is cleared when
		// the reply arrives.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "https://follow.example/users.php";
		url = new StringBuilder(url).append("?").append(upLayout.user.getUrlArgu()).toString();
		url = new StringBuilder(url).append("&column_id=").append(column.id).toString();
		url = new StringBuilder(url).append("&column_owner=").append(column.getUserId()).toString();
		url = new StringBuilder(url).append("&mode=").append(mode).toString();
		url = new StringBuilder(url).append("&sort=").append(sort).toString();
		if (phase != null) url = new StringBuilder(url).append("&phaseid=").append(phase.id).toString();
		// Load-more also sends how many rows are already held.
		if (loadMode == CnListView.LOAD_MORE) url = new StringBuilder(url).append("&total=").append(all.size()).toString();
		// The paging cursor comes from the last held row. MODE_OK and MODE_DEAD send its encoded
		// action_last, and the other modes send its id. For example, after 20 pending rows,
		// load-more sends total=20 and the 20th row's id.
		if (!getNewest) {
			if (all.size() > 0) {
				if (mode == MODE_OK || mode == MODE_DEAD) {
					url = new StringBuilder(url).append("&lastid=").append(Encode.encode(all.get(all.size() - 1).action_last)).toString();
				} else {
					url = new StringBuilder(url).append("&lastid=").append(all.get(all.size() - 1).id).toString();
				}
			}
		}
		// Only the dead-member mode sends the two thresholds.
		if (mode == MODE_DEAD) {
			url = new StringBuilder(url).append("&dates=").append(dates).toString();
			url = new StringBuilder(url).append("&minaction=").append(minActions).toString();
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(final String rtn) {
						list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(final ArrayList<String> lines) {
						try {
							// Clearing happens inside the callback, so the old rows stay visible
							// until the new ones arrive.
							if (getNewest) all.clear();
							for (int i = 0; i < lines.size(); i++) {
								final Follow item = new Follow(lines.get(i));
								// A line whose parsed Follow has no id is skipped.
								if (item.id != null) all.add(item);
							}
							// Any label filter is dropped after a load, so refresh shows every
							// row.
							label = null;
							refresh();
							if (getNewest) {
								list.setHeaderLastUpdate();
								list.setSelection(0);
							}
						} catch (Error | Exception e) {
							refresh();
							list.showError(String.valueOf(e));
						}
					}
				});
	}

	/**
	 * Row view holding the icon, a text column (name, status, optional company and labels) and a
	 * tick image. bound records which Follow the recycled view currently shows.
	 */
	private class MemberItemView extends LinearLayout {

		public final SignTextView name;
		public final CnTextView status;
		public final CnTextView labels;
		public final CnTextView company;
		public final ImageButton icon;
		public final ImageView selector;
		private Follow bound;

		public MemberItemView() {
			super(context);
			final int padding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, UpLayout.scale(32), padding);

			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(padding, 0, 0, 0);
			name = new SignTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(16);
			status = new CnTextView(context);
			status.setTextColor(Skin.COLOR);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setTextSize(10);
			status.setSingleLine();
			status.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(5));
			status.setEllipsize(TextUtils.TruncateAt.END);
			labels = new CnTextView(context);
			labels.setTextColor(Skin.COLORFUL);
			labels.setBackgroundColor(Color.TRANSPARENT);
			labels.setTextSize(10);
			company = new CnTextView(context);
			company.setTextColor(Skin.COLOR_DARK);
			company.setBackgroundColor(Color.TRANSPARENT);
			company.setTextSize(10);
			layout.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The company line is added only for a manager of a column with a non-blank company;
			// the labels line is added only for a manager in selection use.
			if (column.company != null && column.company.trim().length() > 0 && column.isCoachOrAssistant()) {
				layout.addView(company, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			if (ColumnMembers.this.selector != null && column.isCoachOrAssistant()) {
				layout.addView(labels, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
            
			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setBackgroundColor(Skin.BG);
			
			selector = new ImageView(context);
			selector.setBackgroundColor(Color.TRANSPARENT);
			selector.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
			selector.setImageResource(R.drawable.sign_ok);
			selector.setVisibility(View.GONE);

			// The icon is larger (96 instead of 72 scaled) when the extra labels line is present.
			final int size = ColumnMembers.this.selector != null && column.isCoachOrAssistant() ? UpLayout.scale(96) : UpLayout.scale(72);
			addView(icon, new LayoutParams(size, size));
			addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
			addView(selector, new LayoutParams(UpLayout.scale(48), UpLayout.scale(48)));
		}

		/**
		 * Own rows use the viewer's own profile. Other rows use the cached userItem, or else are
		 * blanked and fetched.
		 */
		public void setFollow(final Follow follow, final Runnable onIconClick, final Runnable onClick, final Utils.OnMotionEvent onLongPress) {
			bound = follow;
			if (upLayout.user.id.equals(follow.user_id)) {
				Cacher.setRectIcon(upLayout.user, icon, upLayout.user.profile.photo);
				name.setText(R.string.me);
			} else {
				if (follow.userItem != null) {
					Cacher.setRectIcon(upLayout.user, icon, follow.userItem.profile.photo);
					name.setText(follow.userItem.getShownName(upLayout.user));
					if (column.company != null && column.company.trim().length() > 0 && column.isCoachOrAssistant()) {
						company.setText(follow.userItem.getShownCompany(upLayout.user));
					}
				} else {
					name.setText("");
					company.setText("");
					UserItem.retrieve(upLayout.user, follow.user_id, new UserItem.OnUserItemReady(){
						@Override
						public void run(final UserItem userItem) {
							// The fetched user is stored on the Follow so later binds skip the
							// fetch. Painting happens only if this view still shows that Follow,
							// since a recycled view may have moved to another row before the reply
							// came.
							follow.userItem = userItem;
							if (bound != follow) return;
							Cacher.setRectIcon(upLayout.user, icon, follow.userItem.profile.photo);
							name.setText(follow.userItem.getShownName(upLayout.user));
							if (column.company != null && column.company.trim().length() > 0 && column.isCoachOrAssistant()) {
								company.setText(follow.userItem.getShownCompany(upLayout.user));
							}
						}
					});
				}
			}
			icon.setClickable(true);
	    	icon.setClickRunnable(onIconClick);
			setOnTouchListener(new TouchListener(this, onClick, onLongPress));
			// Status precedence is coach, then assistant, then blacked, then pending, then an
			// activity summary.
			if (column.isCoach(follow.user_id)) {
				status.setTextColor(Skin.COLOR_DARK);
				status.setText(R.string.coach);
			} else if (column.isCoachOrAssistant(follow.user_id)) {
				status.setTextColor(Skin.COLOR_DARK);
				status.setText(R.string.assistantcoach);
			} else {
				if (follow.isBlack()) {
					status.setTextColor(Color.RED);
					status.setText(R.string.blacked);
				} else if (follow.isPending()) {
					status.setTextColor(Skin.COLORFUL);
					status.setText(R.string.pending);
				} else {
					status.setTextColor(Skin.COLOR_DARK);
					// With no actions, only the join time fills the hint; otherwise {n}, the join
					// time and the last action time are all filled.
					if (follow.action_number <= 0) {
						String hint = context.getString(R.string.action_nothing);
						hint = hint.replace("{add}", Utils.string2Before(context, follow.create_date));
						status.setText(hint);
					} else {
						String hint = context.getString(R.string.action_summary);
						hint = hint.replace("{n}", "" + follow.action_number);
						hint = hint.replace("{add}", Utils.string2Before(context, follow.create_date));
						hint = hint.replace("{date}", Utils.string2Before(context, follow.action_last));
						status.setText(hint);
					}
				}
			}
			// Blank or null labels show an add prompt in place of text.
			labels.setText(follow.labels == null || follow.labels.trim().length() == 0 ? context.getString(R.string.nolabelandadd) : follow.labels);
			labels.setOnTouchListener(new TouchListener(labels, new Runnable() {
						@Override
						public void run() {
							// With labels, the menu lists each one as a filter, then show-all,
							// edit and delete. Without labels, a tap goes straight to editing.
							if (follow.labels != null && follow.labels.trim().length() > 0) {
								final String[] arr = follow.labels.split(",");
								final MenuList menu = new MenuList(context);
								for (int i = 0; i < arr.length; i++) {
									final String t = arr[i];
									menu.addLine(t, new Runnable() {
												@Override
												public void run() {
													Menu.hide(context);
													label = t;
													refresh();
												}
											});
								}
								menu.addLine(R.string.all, new Runnable() {
											@Override
											public void run() {
												Menu.hide(context);
												label = null;
												refresh();
											}
										});
								menu.addLine(R.string.label_edit, new Runnable() {
											@Override
											public void run() {
												Menu.hide(context);
												editLabels(follow);
											}
										});
								menu.addLine(R.string.label_delete, new Runnable() {
											@Override
											public void run() {
												Menu.hide(context);
												// Deleting sends an empty labels value, and local
												// labels are cleared in the call's callback.
												String url = "https://follow.example/labels.php?" + upLayout.user.getUrlArgu();
												url = new StringBuilder(url).append("&follow_id=").append(follow.id).toString();
												url = new StringBuilder(url).append("&labels=").toString();
												Progress.show(context, context.getString(R.string.waiting));
												Network.exec(upLayout.user, url, new Runnable() {
															@Override
															public void run() {
																follow.labels = "";
																refresh();
															}
														});
											}
										});
								Menu.show(menu);
							} else {
								editLabels(follow);
							}
						}
					}, null));
			postInvalidate();
		}

		/**
		 * Prompts for labels prefilled with the current ones, normalizes the input and sends it.
		 * Local labels change only in the server call's callback.
		 */
		public void editLabels(final Follow follow) {
			new Prompt(context, context.getString(R.string.label_edit), context.getString(R.string.message_label_inputer), follow.labels, new Utils.StringRunnable() {
						@Override
						public void run(final String theInput) {
							// Full-width comma, full-width semicolon, ideographic full stop,
							// period and semicolon become commas, runs of spaces collapse, and the
							// remaining spaces become commas. For example, "a; b  c" becomes "a, b
							// c", then "a, b c", then "a,b c", then "a,b,c".
							final String input = theInput.replace("，", ",").replace("；", ",").replace("。", ",").replace(".", ",").replace(";", ",").replace("   ", " ").replace("  ", " ").replace(", ", ",").replace(" ", ",");
							String url = "https://follow.example/labels.php?" + upLayout.user.getUrlArgu();
							url = new StringBuilder(url).append("&follow_id=").append(follow.id).toString();
							url = new StringBuilder(url).append("&labels=").append(Encode.encode(input)).toString();
							Progress.show(context, context.getString(R.string.waiting));
							Network.exec(upLayout.user, url, new Runnable() {
										@Override
										public void run() {
											follow.labels = input;
											refresh();
										}
									});
						}
					});
		}

	}

	/**
	 * Any value outside the six sort constants falls back to the action-number-descending label,
	 * the same as the default sort.
	 */
	private String getSortStr() {
		switch (sort) {
			case SORT_FOLLOW_INC:
				return context.getString(R.string.active_follow_inc);
			case SORT_FOLLOW_DESC:
				return context.getString(R.string.active_follow_desc);
			case SORT_ACTION_NUMBER_INC:
				return context.getString(R.string.active_action_number_inc);
			case SORT_ACTION_NUMBER_DESC:
				return context.getString(R.string.active_action_number_desc);
			case SORT_ACTION_LAST_INC:
				return context.getString(R.string.active_action_last_inc);
			case SORT_ACTION_LAST_DESC:
				return context.getString(R.string.active_action_last_desc);
		}
		return context.getString(R.string.active_action_number_desc);
	}

	/**
	 * Asks the server to clear members under the current thresholds, then reloads from the start
	 * with LOAD_REFRESH so the removed rows disappear.
	 */
	private void cleadDead() {
		String url = "https://follow.example/clear_dead.php";
		url = new StringBuilder(url).append("?").append(upLayout.user.getUrlArgu()).toString();
		url = new StringBuilder(url).append("&column_id=").append(column.id).toString();
		url = new StringBuilder(url).append("&column_owner=").append(column.getUserId()).toString();
		url = new StringBuilder(url).append("&dates=").append(dates).toString();
		url = new StringBuilder(url).append("&minaction=").append(minActions).toString();
		Progress.show(context, context.getString(R.string.waiting));
		Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						loadItems(CnListView.LOAD_REFRESH);
					}
				});
	}

}
