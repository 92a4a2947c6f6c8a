/*
 * Shows one column as a full-screen dialog: an image header with the coach line, join button,
 * status and intro, a scrolling mixed-content list, and a footer with member photos, paid phases,
 * labels, staff-only data and comments, plus a comment bar at the bottom. The static open methods
 * either fetch the column by id behind a progress dialog or use a column already at hand. The
 * constructor builds every view from fields already in the column, then posts a 150 ms delayed
 * runnable that starts the network loads for content, labels, members, follow status, coach
 * profile and comments. Joining goes through join, which filters by user and column state before
 * submitJoin sends the request. The shared follow field and the column's follow state then drive
 * refreshStatus and refreshButton, and dismissing the dialog saves the column and refreshes the
 * main layout.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.phase.PhaseList;
import torsalor.up.doc.Comment;
import torsalor.up.doc.CommentInputer;
import torsalor.up.doc.CommentsDialog;
import torsalor.up.doc.CommentsLayout;
import torsalor.up.doc.LabelsDialog;
import torsalor.up.doc.LabelsLayout;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixView;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.sns.user.UserPresetLabels;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ImageHeader;
import torsalor.up.util.layout.ImageTable;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.Splitter;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TextViewBorder;
import torsalor.up.util.layout.TextWithIcon;

/**
 * The constructor is private, so instances are created only through the static open methods.
 */
public class ColumnViewer extends UpDialog {
	/**
	 * Prefix of the internal links that openUrl accepts; any other link is ignored.
	 */
	public static final String SHORTCUT = "torsalor:column";

	/**
	 * Reads the query arguments of a link starting with SHORTCUT and opens the column named by its
	 * id argument with no dismiss callback; a null link, another prefix or a missing id does
	 * nothing.
	 */
	public static void openUrl(final UpLayout upLayout, String url) {
		if (url != null && url.startsWith(SHORTCUT)) {
			HashMap<String, String> map = Network.getUrlArguments(url);
			if (map.containsKey("id")) {
				final String columnId = map.get("id");
				open(upLayout, columnId, null);
			}
		}
	}

	/**
	 * Shows a waiting progress dialog first; the viewer is created only inside the retrieval
	 * callback, once the column object exists.
	 */
	public static void open(final UpLayout upLayout, final String columnId, final Runnable onDismiss) {
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		Column.retrieveColumn(upLayout.user, columnId, new Column.OnColumnReady() {
			@Override
			public void run(Column column) {
				new ColumnViewer(upLayout, column, onDismiss);
			}
		});
	}

	/**
	 * Opens directly with a column already loaded, skipping the fetch and the progress dialog.
	 */
	public static void open(final UpLayout upLayout, final Column column, final Runnable onDismiss) {
		new ColumnViewer(upLayout, column, onDismiss);
	}

	/**
	 * The one column shown; the join, refresh and dismiss handlers all read it, and submitJoin
	 * changes its follow state.
	 */
	final Column column;

	/**
	 * The coach's user record, null until the delayed sync returns; while it is null, the coach
	 * icon opens the profile by the column's user id instead.
	 */
	UserItem userItem = null;
	/**
	 * Latest follow record of the current user for this column, set by the follow-status fetch or
	 * by submitJoin and passed to each join chat; it can still be null when a chat opens.
	 */
	Follow follow = null;
	int myVote = -1;
	private final ImageHeader imageHeader;
	private final CnTextView coachIntro;
	private final ImageButton coachIcon;
	/**
	 * Header button whose label and action depend on coach status, the column's disabled flag and
	 * the follow state; refreshButton keeps the label and visibility in step with them.
	 */
	public final TextButton join;
	/**
	 * Wraps the header join button; refreshButton shows or hides the wrapper rather than the
	 * button.
	 */
	public final LinearLayout joinLayout;
	/**
	 * Wraps a second join button placed in the footer, above the member list.
	 */
	public final LinearLayout joinLayout2;
	private final CnTextView limitation;
	private final TextWithIcon status;
	/**
	 * Shows the current paid phase; refreshStatus calls its setPay again after the follow state
	 * changes.
	 */
	private final PhaseView phase;

	private final LinearLayout members;
	private final CnTextView intro;
	private final CLabels labels;
	private final CommentsLayout comments;

	protected final MixView mixList;
	private final CommentInputer commentInputer;

	/**
	 * All views are built here synchronously from column fields; network data is only requested in
	 * the delayed runnable at the end, so every view it touches already exists when it runs.
	 */
	private ColumnViewer(final UpLayout upLayout, final Column column, final Runnable onDismiss) {
		super(upLayout, false);

		this.column = column;

		// The dialog's own title row is hidden; the column name appears in the image header
		// instead.
		frame.titleLayout.setVisibility(View.GONE);
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));

		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		final int padding = UpLayout.scale(30);
		final int smallPadding = UpLayout.scale(5);

		// The title may wrap onto several lines, and the 48-unit bottom padding keeps space at the
		// foot of the header where coachCover's row is drawn on top.
		imageHeader = new ImageHeader(upLayout, column.icon, column.name, null, false);
		imageHeader.setTitleSingleLine(false);
		imageHeader.setBackgroundColor(Color.TRANSPARENT);
		imageHeader.setPadding(0, 0, 0, UpLayout.scale(48));
		coachIntro = new CnTextView(context);
		coachIntro.setTextSize(12);
		coachIntro.setTextColor(Skin.COLOR_DARK);
		coachIntro.setGravity(Gravity.RIGHT);
		coachIntro.setPadding(smallPadding * 2, 0, smallPadding * 2, smallPadding * 2);
		coachIntro.setSingleLine();
		coachIntro.setEllipsize(TextUtils.TruncateAt.END);

		// Opens the synced userItem once it has arrived, otherwise the profile by user id;
		// coachIntro later reuses this same runnable.
		coachIcon = new ImageButton(context, R.drawable.sign_blank, new Runnable() {
			@Override
			public void run() {
				if (userItem == null) {
					UserProfile.open(upLayout, column.getUserId(), true, false, null);
				} else {
					UserProfile.open(upLayout, userItem, true, false, null);
				}
			}
		});
		coachIcon.setBackgroundColor(Color.TRANSPARENT);

		final LinearLayout coachCover = new LinearLayout(context);
		coachCover.setBackgroundColor(Color.TRANSPARENT);
		coachCover.setGravity(Gravity.BOTTOM);
		coachCover.setOrientation(LinearLayout.HORIZONTAL);
		coachCover.setPadding(0, 0, padding, 0);
		// Weight 1 lets the intro fill the width left beside the fixed 96-unit icon; it stays on
		// one line with an ellipsis.
		coachCover.addView(coachIntro, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		coachCover.addView(coachIcon, UpLayout.scale(96), UpLayout.scale(96));

		// The coach line and icon are laid over the bottom of the header image
		final FrameLayout headerCover = new FrameLayout(context);
		headerCover.setBackgroundColor(Color.TRANSPARENT);
		headerCover.addView(imageHeader, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		headerCover.addView(coachCover, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Checks run in this order: the coach opens the editor, a positive or negative disabled
		// flag shows the pending or denied alert, a pending or blacklisted follow opens the join
		// chat, an accepted follow only alerts, and anything else calls join(true). Because the
		// coach check comes first, the coach never reaches join from here.
		join = new TextButton(context, context.getString(column.isCoach() ? R.string.editcolumn : R.string.joincolumn), 15, Color.WHITE, Skin.COLORFUL, Skin.COLORFUL_DARK, new Runnable() {
			@Override
			public void run() {
				if (column.isCoach()) {
					// The editor is opened before this dialog closes; dismissing runs the dismiss
					// listener, which saves the column and runs onDismiss.
					new ColumnEditor(upLayout, column, column.type, onDismiss);
					ColumnViewer.this.dismiss();
				} else if (column.disabled > 0) {
					Alert.alert(context, R.string.join_column_pending);
				} else if (column.disabled < 0) {
					Alert.alert(context, R.string.join_column_denyed);
				} else if (column.isFollowed()) {
					if (column.isFollowPending()) {
						// Closing the chat refreshes status, button and members, since the chat
						// can change the follow state.
						new ColumnJoinChat(upLayout, column, follow, new Runnable() {
							@Override
							public void run() {
								refreshStatus();
								refreshButton();
								refreshMembers();
							}
						});
					} else if (column.isFollowBlack()) {
						new ColumnJoinChat(upLayout, column, follow, new Runnable() {
							@Override
							public void run() {
								refreshStatus();
								refreshButton();
								refreshMembers();
							}
						});
					} else {
						Alert.alert(context, R.string.hint_column_status_ok);
					}
				} else {
					join(true);
				}
			}
		});
		join.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));

		joinLayout = new LinearLayout(context);
		joinLayout.setBackgroundColor(Color.TRANSPARENT);
		joinLayout.setOrientation(LinearLayout.HORIZONTAL);
		joinLayout.setPadding(0, 0, 0, UpLayout.scale(15));
		joinLayout.addView(join, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Starts visible only when the user's column cache has no entry with this id;
		// refreshButton overrides this once the follow status is known.
		joinLayout.setVisibility(upLayout.user.columnCache.findById(column.id) == null ? View.VISIBLE : View.GONE);

		// Footer copy of the join button; it checks only the disabled flag and leaves the coach
		// and follow checks to join.
		final TextButton join2 = new TextButton(context, context.getString(R.string.joincolumn), 15, Color.WHITE, Skin.COLORFUL, Skin.COLORFUL_DARK, new Runnable() {
			@Override
			public void run() {
				if (column.disabled > 0) {
					Alert.alert(context, R.string.join_column_pending);
				} else if (column.disabled < 0) {
					Alert.alert(context, R.string.join_column_denyed);
				} else {
					join(true);
				}
			}
		});
		join2.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));
		joinLayout2 = new LinearLayout(context);
		joinLayout2.setBackgroundColor(Color.TRANSPARENT);
		joinLayout2.setOrientation(LinearLayout.HORIZONTAL);
		joinLayout2.setPadding(0, 0, 0, UpLayout.scale(15));
		joinLayout2.addView(join2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		joinLayout2.setVisibility(upLayout.user.columnCache.findById(column.id) == null ? View.VISIBLE : View.GONE);

		limitation = new CnTextView(context);
		limitation.setTextColor(Skin.COLORFUL);
		limitation.setTextSize(13);
		limitation.setLineSpacing(smallPadding, 1f);
		limitation.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
		// Tapping the limitation text also starts joining, with confirmation.
		limitation.setText(column.getLimitation(context));
		limitation.setOnTouchListener(new TouchListener(limitation, new Runnable() {
			@Override
			public void run() {
				join(true);
			}
		}, null).setBg(Skin.BG, Skin.BG_PRESSED));

		status = new TextWithIcon(context);
		status.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
		status.textView.setTextSize(14);
		// Hidden until refreshStatus finds a denied or pending column, or a pending or blacklisted
		// follow.
		status.setVisibility(View.GONE);

		phase = new PhaseView();

		members = new LinearLayout(context);
		members.setBackgroundColor(Color.TRANSPARENT);
		members.setOrientation(LinearLayout.HORIZONTAL);
		members.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
		members.setOnTouchListener(new TouchListener(members, new Runnable() {
			@Override
			public void run() {
				// Users who are not managers and not coach or assistant are refused when the
				// column has a non-blank company that differs, ignoring case, from their profile
				// company; for example, column "ACME" against profile "acme" is allowed. Otherwise
				// the member list opens and reloads this row when it closes.
				if (!upLayout.user.canManage && !column.isCoachOrAssistant() && column.company != null && column.company.trim().length() > 0 && !column.company.equalsIgnoreCase(upLayout.user.profile.company)) {
					Alert.alert(context, R.string.cant_view_company_user);
				} else {
					ColumnMembers.open(upLayout, column, null, ColumnMembers.MODE_OK, new Runnable() {
						@Override
						public void run() {
							refreshMembers();
						}
					});
				}
			}
		}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		members.setVisibility(View.GONE);

		final CnTextView followNumber = new CnTextView(context);
		followNumber.setTextColor(Skin.COLOR_DARK);
		followNumber.setTextSize(10);
		followNumber.setSingleLine();
		followNumber.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
		// Fills the {n} placeholder with the follow count; the row is added below only when the
		// count is positive.
		followNumber.setText(context.getString(R.string.column_status_member).replace("{n}", column.follow_number + ""));

		intro = new TextViewBorder(context);
		intro.setLineSpacing(smallPadding, 1f);
		intro.setText(column.intro);

		final LinearLayout headerInner = new LinearLayout(context);
		headerInner.setOrientation(LinearLayout.VERTICAL);
		headerInner.setBackgroundColor(Color.TRANSPARENT);
		headerInner.setPadding(padding, padding, padding, 0);
		// Header order is join button, limitation, status, then the intro between two spacers.
		headerInner.addView(joinLayout, param);
		headerInner.addView(limitation, param);
		headerInner.addView(status, param);
		headerInner.addView(new Blank(context, UpLayout.scale(15)));
		headerInner.addView(intro, param);
		headerInner.addView(new Blank(context, UpLayout.scale(15)));

		final LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(Skin.BG);
		header.addView(headerCover, param);
		header.addView(headerInner, param);

		labels = new CLabels(upLayout);

		final LinearLayout footerInner = new LinearLayout(context);
		footerInner.setOrientation(LinearLayout.VERTICAL);
		footerInner.setBackgroundColor(Color.TRANSPARENT);
		footerInner.setPadding(padding, padding, padding, smallPadding);
		footerInner.addView(joinLayout2, param);
		footerInner.addView(new Blank(context, UpLayout.scale(15)));
		footerInner.addView(new Splitter(context, R.string.members, Skin.COLOR_DARK));
		footerInner.addView(members, param);
		// A zero or negative follow count leaves the count line out.
		if (column.follow_number > 0) {
			footerInner.addView(followNumber, param);
		}

		footerInner.addView(new Blank(context, UpLayout.scale(15)));
		footerInner.addView(new Splitter(context, R.string.charge, Skin.COLOR_DARK));
		footerInner.addView(phase, param);

		footerInner.addView(labels, param);

		// Only managers and the coach or assistant see the column id and the status text built by
		// getStatus.
		if (upLayout.user.canManage || column.isCoachOrAssistant()) {
			footerInner.addView(new Splitter(context, R.string.data, Skin.COLOR_DARK));
			final CnTextView info = new CnTextView(context);
			info.setTextColor(Skin.COLOR_DARK);
			info.setTextSize(12);
			info.setLineSpacing(UpLayout.scale(7), 1f);
			info.setText(context.getString(R.string.column) + "ID: " + column.id + "\n" + column.getStatus(context, 1));
			footerInner.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// The third argument is true for managers and for the coach or assistant. A removed
		// comment leaves the list only after removeComment calls back, so a failed server removal
		// keeps it on screen.
		comments = new CommentsLayout(upLayout, column.getUserId(), upLayout.user.canManage || column.isCoachOrAssistant()) {
			@Override
			protected void remove(final Comment comment) {
				column.removeComment(comment, new Runnable() {
					@Override
					public void run() {
						removeFromList(comment);
					}
				});
			}

			@Override
			protected String getLoadUrl() {
				return column.getCommentsLoadUrl();
			}

			@Override
			protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
				return column.parseCommentLines(lines);
			}

			@Override
			protected void onCommentClicked(Comment comment) {
				// commentInputer is assigned later in the constructor, but this runs only on a
				// tap, after construction has finished.
				ColumnViewer.this.commentInputer.setReplyComment(comment);
			}

			@Override
			protected void openDialog() {
				// The full comments dialog gets the same load, parse and remove wiring; its
				// addComment posts through column.submitComment.
				new CommentsDialog(upLayout, column.getUserId(), (upLayout.user.canManage || column.isCoachOrAssistant()), column.name) {
					@Override
					protected void remove(final Comment comment) {
						column.removeComment(comment, new Runnable() {
							@Override
							public void run() {
								removeFromList(comment);
							}
						});
					}

					@Override
					protected String getLoadUrl() {
						return column.getCommentsLoadUrl();
					}

					@Override
					protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
						return column.parseCommentLines(lines);
					}

					@Override
					protected void addComment(Comment replyComment, final String newInput, final Runnable onLoaded) {
						column.submitComment(replyComment, newInput, onLoaded);
					}

					@Override
					protected void onDialogDismiss() {
						// When the dialog closes, the inline list reloads so that comments posted
						// there appear here.
						ColumnViewer.this.comments.refresh();
					}
				};
			}
		};
		comments.setPadding(UpLayout.scale(15), 0, UpLayout.scale(15), 0);

		final LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Skin.BG);
		footer.addView(footerInner, param);
		footer.addView(comments, param);

		// Header and footer wrap the mixed content, and frame.surprise is passed through to the
		// view.
		mixList = new MixView(upLayout, frame.surprise, header, footer, false, false, null, null) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				// Each touch-down in the list clears the reply target first; a tap on a comment
				// then sets it again through onCommentClicked, so tapping anywhere else cancels a
				// pending reply.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ColumnViewer.this.commentInputer.clearReplyComment();
				}
				return super.onInterceptTouchEvent(event);
			}
		};
		mixList.hideTitleAndHint();
		frame.content.addView(mixList, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		commentInputer = new CommentInputer(upLayout, true, true, false) {
			@Override
			protected void submit(Comment replyComment, String newInput, final Runnable onSuccess) {
				// After the server accepts the comment, the inline list reloads, the caller's
				// onSuccess runs if given, and a toast confirms.
				column.submitComment(replyComment, newInput, new Runnable() {
					@Override
					public void run() {
						ColumnViewer.this.comments.refresh();
						if (onSuccess != null) {
							onSuccess.run();
						}
						Alert.toast(upLayout.context, R.string.submit_ok);
					}
				});
			}

			@Override
			protected void share() {
				column.share(upLayout);
			}
		};
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Runs on every dismissal, including the one after opening the editor: the column is saved
		// for the user, the caller's callback runs if given, and the main layout refreshes.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Column.save(upLayout.user, column);
				if (onDismiss != null) {
					onDismiss.run();
				}
				upLayout.refreshMain();
			}
		});

		// Load the remote content shortly after the dialog is shown
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (column.mix.trim().toLowerCase().startsWith("http://")) {
					Mix.loadMix(upLayout.user, column.mix, new Mix.OnMixReady() {
						@Override
						public void run(final Mix rtn) {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mixList.set(rtn);
								}
							});
						}
					}, null);
				} else {
					Mix mix = new Mix();
					mixList.set(mix);
				}

				labels.retrieve(column);

				refreshMembers();
				// Stores the returned follow, which may be null, before refreshing, because the
				// join chats opened later receive this field.
				column.retrieveFollowStatus(upLayout, new Follow.OnFollowReady() {
					@Override
					public void run(Follow follow) {
						ColumnViewer.this.follow = follow;
						refreshStatus();
						refreshButton();
						// When the server reports an accepted follow but the cached column is not
						// yet marked as accepted, a full sync brings the cache up to date.
						if (follow != null && follow.isOk()) {
							Column c = upLayout.user.columnCache.findById(column.id);
							if (c != null && !c.isFollowOk()) {
								upLayout.sync();
							}
						}
					}
				});

				UserItem.syncWithServer(upLayout.user, column.getUserId(), null, new UserItem.OnUserItemReady() {
					@Override
					public void run(final UserItem userItem) {
						ColumnViewer.this.userItem = userItem;
						Cacher.setCycleIcon(upLayout.user, coachIcon, userItem.profile.photo);
						// The type name is added only for non-normal types, then the coach label.
						// When is_coach is 2, coach_name follows, plus coach_intro if non-blank;
						// otherwise username follows, plus slogan if non-blank. For example, a
						// normal column whose coach has is_coach 0, username "abc" and a blank
						// slogan gives the coach label followed by "abc".
						String intro = "";
						if (!column.isTypeNormal()) {
							intro += Column.getColumnTypeName(context, column.type);
						}
						intro += context.getString(R.string.coach_);
						if (userItem.profile.is_coach == 2) {
							intro += userItem.profile.coach_name;
							if (userItem.profile.coach_intro != null && userItem.profile.coach_intro.trim().length() > 0) {
								intro += ", " + userItem.profile.coach_intro;
							}
						} else {
							intro += userItem.profile.username;
							if (userItem.profile.slogan != null && userItem.profile.slogan.trim().length() > 0) {
								intro += ", " + userItem.profile.slogan;
							}
						}
						coachIntro.setText(intro);
						// The intro becomes tappable only now and reuses the icon's runnable,
						// which by then sees the synced userItem.
						coachIntro.setOnTouchListener(new TouchListener(coachIntro, coachIcon.getClickRunnable(), null));
					}
				});
				comments.refresh();
			}
		}, 150);

		// Records one analytics event for each viewer opened.
		MobclickAgent.onEvent(getContext(), "dialog_column_viewer");
	}

	/**
	 * Forbidden users get no response. Checks run in order: coach, existing follow (pending,
	 * blacklisted or accepted alerts), disabled flag, stopped joining, then the company, sex and
	 * location gates. Only when all of these pass does the column type and approval setting decide
	 * the next step.
	 */
	private void join(final boolean confrim) {
		if (!upLayout.user.isForbidden()) {
			if (column.isCoach()) {
				Alert.alert(context, R.string.join_column_me);
			} else if (column.isFollowed()) {
				if (column.isFollowPending()) {
					Alert.alert(context, R.string.hint_column_status_pending);
				} else if (column.isFollowBlack()) {
					Alert.alert(context, R.string.hint_column_status_denyed);
				} else {
					Alert.alert(context, R.string.hint_column_status_ok);
				}
			} else if (column.disabled > 0) {
				Alert.alert(context, R.string.join_column_pending);
			} else if (column.disabled < 0) {
				Alert.alert(context, R.string.join_column_denyed);
			} else if (column.isStopJoin()) {
				Alert.alert(context, R.string.column_stop_join);
			} else if (column.allowCompany(context, upLayout.user.profile.company)
					&& column.allowSex(context, upLayout.user.profile.sex)
					&& column.allowLocation(context, upLayout.user.profile)) {
				// Coach and organisation columns only accept approved coaches
				if ((("coach".equalsIgnoreCase(column.type)) || ("org".equalsIgnoreCase(column.type))) && (upLayout.user.profile.is_coach != 2)) {
					Confirm.confirm(upLayout.context, upLayout.context.getString(R.string.only_coach_can_join).replace("{name}", Column.getColumnTypeName(upLayout.context, column.type)), new Runnable() {
						@Override
						public void run() {
							new CoachEditor(upLayout, null);
						}
					}, null);
				} else {
					// A nonzero need_approval asks for a message, which is sent as the join chat;
					// this prompt replaces the separate confirmation.
					if (column.need_approval != 0) {
						new Prompt(context, context.getString(R.string.hint_leavemessage), null, "", InputType.TYPE_CLASS_TEXT, true, false, new Utils.StringRunnable() {
							@Override
							public void run(String input) {
								submitJoin(input);
							}
						});
					} else {
						// With confrim false, the request goes out with no dialog and an empty
						// message.
						if (confrim) {
							Confirm.confirm(context, R.string.hint_column_join_confirm, new Runnable() {
								@Override
								public void run() {
									submitJoin("");
								}

							}, null);
						} else {
							submitJoin("");
						}
					}
				}
			}
		}
	}

	private void submitJoin(final String input) {
		// Province, city and the message go through Encode.encode and the name through Uri.encode,
		// while id, domain, user, type and need_approval are appended as they are.
		String url = "http://follow.service.example/add.php?" + upLayout.user.getUrlArgu();
		url += "&province=" + Encode.encode(upLayout.user.profile.province);
		url += "&city=" + Encode.encode(upLayout.user.profile.city);
		url += "&column_id=" + column.id;
		url += "&column_name=" + Uri.encode(column.name);
		url += "&column_domain=" + column.domain;
		url += "&column_user=" + column.getUserId();
		url += "&column_type=" + column.type;
		url += "&need_approval=" + column.need_approval;
		url += "&joinchat=" + Encode.encode(input);
		// The first callback shows the returned text as a toast; the second parses it as a Follow.
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(final String rtn) {
				Alert.toast(context, rtn);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				follow = new Follow(input);
				// A null id means the reply did not yield a follow, so nothing is changed and an
				// error toast appears.
				if (follow.id == null) {
					Alert.toast(context, R.string.error_refresh);
				} else {
					// setFollow comes before both refreshes because they read the column's follow
					// state; sync then updates the cached column list.
					column.setFollow(follow);
					refreshButton();
					refreshStatus();
					upLayout.sync();
				}
			}
		});
	}

	/**
	 * disabled -1 (denied) takes precedence, then 1 (pending), then the follow state; any other
	 * disabled value falls through to the follow checks. A non-blank deny reason such as "full" is
	 * appended as a new line reading "<full>".
	 */
	private void refreshStatus() {
		if (column.disabled == -1) {
			String tmp = context.getString(R.string.hint_column_denyed);
			if (column.deny_reason != null && column.deny_reason.trim().length() > 0) {
				tmp += "\n<" + column.deny_reason + ">";
			}
			status.textView.setText(tmp);
			status.textView.setTextColor(Color.RED);
			status.iconView.setImageResource(R.drawable.sign_attention);
			status.setOnTouchListener(null);
			status.setVisibility(View.VISIBLE);
		} else if (column.disabled == 1) {
			status.textView.setText(R.string.hint_column_pending);
			status.textView.setTextColor(Skin.SIGN_ORANGE);
			status.iconView.setImageResource(R.drawable.sign_warning);
			status.setOnTouchListener(null);
			status.setVisibility(View.VISIBLE);
		} else if (column.isFollowed()) {
			if (column.isFollowPending()) {
				status.textView.setText(R.string.hint_column_status_pending);
				status.textView.setTextColor(Skin.SIGN_ORANGE);
				status.iconView.setImageResource(R.drawable.sign_warning);
				// Only pending and blacklisted follows make the status tappable, opening the join
				// chat, which refreshes everything on close.
				status.setOnTouchListener(new TouchListener(status, new Runnable() {
					@Override
					public void run() {
						new ColumnJoinChat(upLayout, column, follow, new Runnable() {
							@Override
							public void run() {
								refreshStatus();
								refreshButton();
								refreshMembers();
							}
						});
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				status.setVisibility(View.VISIBLE);
			} else if (column.isFollowBlack()) {
				status.textView.setText(R.string.hint_column_status_denyed);
				status.textView.setTextColor(Color.RED);
				status.iconView.setImageResource(R.drawable.sign_attention);
				status.setOnTouchListener(new TouchListener(status, new Runnable() {
					@Override
					public void run() {
						new ColumnJoinChat(upLayout, column, follow, new Runnable() {
							@Override
							public void run() {
								refreshStatus();
								refreshButton();
								refreshMembers();
							}
						});
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED));
				status.setVisibility(View.VISIBLE);
			} else {
				status.setOnTouchListener(null);
				status.setVisibility(View.GONE);
			}
			// The pay line is updated only when a follow exists.
			phase.setPay();
		} else {
			status.setOnTouchListener(null);
			status.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike refreshStatus, which tests for exactly -1 and 1, any nonzero disabled value hides
	 * both join buttons here. Only an unfollowed, enabled column shows both buttons, labelled with
	 * the join text plus the type name.
	 */
	private void refreshButton() {
		if (column.isCoach()) {
			join.setText(context.getString(R.string.editcolumn));
			joinLayout.setVisibility(View.VISIBLE);
			joinLayout2.setVisibility(View.GONE);
		} else if (column.disabled != 0) {
			joinLayout.setVisibility(View.GONE);
			joinLayout2.setVisibility(View.GONE);
		} else if (column.isFollowed()) {
			if (column.isFollowPending()) {
				join.setText(R.string.view_joinchat);
				joinLayout.setVisibility(View.VISIBLE);
				joinLayout2.setVisibility(View.GONE);
			} else if (column.isFollowBlack()) {
				join.setText(R.string.view_joinchat);
				joinLayout.setVisibility(View.VISIBLE);
				joinLayout2.setVisibility(View.GONE);
			} else {
				join.setText(R.string.joined);
				joinLayout.setVisibility(View.GONE);
				joinLayout2.setVisibility(View.GONE);
			}
		} else {
			join.setText(context.getString(R.string.join) + Column.getColumnTypeName(context, column.type));
			joinLayout.setVisibility(View.VISIBLE);
			joinLayout2.setVisibility(View.VISIBLE);
		}
	}

	// Shows the photos of at most ten members
	private void refreshMembers() {
		// A failed request hides the row. Each success rebuilds it from the first ten lines at
		// most; lines that throw while parsing or lack an id add nothing, so with 12 lines, two of
		// them in the first ten without an id, eight photos appear.
		String url = "http://follow.service.example/users.php?mode=3&" + upLayout.user.getUrlArgu() + "&column_id=" + column.id;
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				members.setVisibility(View.GONE);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> rtn) {
				// Old photos are cleared first, so repeated refreshes after a chat or member list
				// closes do not stack.
				members.removeAllViews();
				for (int i = 0; i < Math.min(rtn.size(), 10); i++) {
					try {
						addMember(new Follow(rtn.get(i)));
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
				// The row shows only if at least one photo was added.
				if (members.getChildCount() > 0) {
					members.setVisibility(View.VISIBLE);
				} else {
					members.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * A follow with no id adds nothing.
	 */
	private void addMember(final Follow item) {
		if (item.id == null) {
			return;
		}
		// The 72-unit frame is added at once, so photos keep the order of the server lines even
		// when the user lookups finish out of order.
		final ImageTable.BorderImage photo = new ImageTable.BorderImage(context, -1, Color.TRANSPARENT);
		members.addView(photo, UpLayout.scale(72), UpLayout.scale(72));
		UserItem.retrieve(upLayout.user, item.user_id, new UserItem.OnUserItemReady() {
			@Override
			public void run(UserItem userItem) {
				Cacher.setRectIcon(upLayout.user, photo.view, userItem.profile.photo);
			}
		});
	}

	/**
	 * Label row of a column: retrieve stores the column and reloads the list, add and remove send
	 * one change and reload, and open browses columns by label. add and remove read the stored
	 * column, so retrieve must have run first; until then it is null.
	 */
	public static class CLabels extends LabelsLayout {

		final UpLayout upLayout;

		public CLabels(UpLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
		}

		Column column = null;

		public void retrieve(Column column) {
			if (column != null) {
				this.column = column;
				String url = "http://column.service.example/label/list.php";
				url += "?" + upLayout.user.getUrlArgu();
				url += "&column_id=" + column.id;
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {

					}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> lines) {
						// The inherited list is cleared and refilled so it mirrors the server; a
						// failed request leaves the current labels in place.
						labels.clear();
						for (int i = 0; i < lines.size(); i++) {
							labels.add(lines.get(i));
						}
						setLabels(labels);
					}
				});
			}
		}

		@Override
		protected void open(String label) {
			// A null or blank label opens a dialog of all labels, loaded after 150 ms, where a
			// choice lists the columns carrying it; a real label lists those columns directly.
			if (label == null || label.trim().length() == 0) {
				new LabelsDialog(upLayout) {
					@Override
					protected void open(String label) {
						new ColumnList(upLayout, Column.MODE_LABEL, null, label, false);
					}

					@Override
					protected String getLoadUrl() {
						return "http://column.service.example/label/list.php";
					}
				}.refresh(150);
			} else {
				new ColumnList(upLayout, Column.MODE_LABEL, null, label, false);
			}
		}

		@Override
		protected void add(String label) {
			// A label already present is not sent again, which also covers duplicates from either
			// menu entry in onAddClicked.
			if (!labels.contains(label)) {
				String url = "http://column.service.example/label/add.php";
				url += "?" + upLayout.user.getUrlArgu();
				url += "&column_id=" + column.id;
				url += "&label=" + Encode.encode(label);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						retrieve(column);
					}
				});
			}
		}

		@Override
		protected void remove(String label) {
			// Only a label present in the loaded list is sent for removal.
			if (labels.contains(label)) {
				String url = "http://column.service.example/label/remove.php";
				url += "?" + upLayout.user.getUrlArgu();
				url += "&column_id=" + column.id;
				url += "&label=" + Encode.encode(label);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						retrieve(column);
					}
				});
			}
		}

		/**
		 * The user's manage permission is passed for both of the first two flags, so only managers
		 * get the editing controls.
		 */
		final void setLabels(ArrayList<String> labels) {
			set(labels, upLayout.user.canManage, upLayout.user.canManage, true);
		}

		@Override
		protected void onAddClicked() {
			// Both entries hide the menu before opening their picker, and both pass the result
			// through add, so the duplicate check applies.
			final MenuList menu = new MenuList(context);
			menu.addLine(R.string.label_preset, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new UserPresetLabels(upLayout, new Utils.StringRunnable() {
						@Override
						public void run(String rtn) {
							add(rtn);
						}
					});
				}
			});
			menu.addLine(R.string.repeat_select, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new Prompt(context, context.getString(R.string.hint_label_inputer), context.getString(R.string.message_label_inputer), "", new Utils.StringRunnable() {
						@Override
						public void run(String rtn) {
							add(rtn);
						}
					});
				}
			});
			Menu.show(menu);
		}
	}

	/**
	 * Inner class reading the outer column and context; it is built after column is assigned,
	 * which its constructor needs.
	 */
	private class PhaseView extends LinearLayout {
		public final CnTextView period;
		public final CnTextView intro;
		public final CnTextView pay;
		public final CnTextView hint;

		public PhaseView() {
			super(context);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, UpLayout.scale(10), 0, UpLayout.scale(15));
			period = new CnTextView(context);
			period.setTextColor(Skin.COLOR);
			period.setBackgroundColor(Color.TRANSPARENT);
			period.setTextSize(12);
			intro = new CnTextView(context);
			intro.setTextColor(Skin.COLOR);
			intro.setBackgroundColor(Color.TRANSPARENT);
			intro.setPadding(0, UpLayout.scale(5), 0, 0);
			intro.setTextSize(12);
			pay = new CnTextView(context);
			pay.setTextColor(Skin.COLOR);
			pay.setBackgroundColor(Color.TRANSPARENT);
			pay.setTextSize(12);
			pay.setPadding(0, UpLayout.scale(5), 0, 0);
			pay.setText(context.getString(R.string.phase_status_ok));
			hint = new CnTextView(context);
			hint.setTextColor(Skin.COLORFUL);
			hint.setBackgroundColor(Color.TRANSPARENT);
			hint.setTextSize(12);
			hint.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(5));

			addView(period, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(pay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(intro, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Period and intro show only for a positive current phase price; the period text is
			// parsed as HTML from the period string plus phase_post with {price} filled in.
			if (column.current_phase_price > 0) {
				period.setText(Html.fromHtml(column.getPhasePeriodStr(false) + context.getString(R.string.phase_post).replace("{price}", String.valueOf(column.getCurrentPhasePriceStr()))));
				intro.setEmojiText(column.current_phase_intro);
				period.setVisibility(View.VISIBLE);
				intro.setVisibility(View.VISIBLE);
			} else {
				period.setVisibility(View.GONE);
				intro.setVisibility(View.GONE);
			}

			// With phases, the hint shows their count and summed price and opens the phase list on
			// tap; without them, it shows phase_none and cannot be clicked.
			if (column.phase_total > 0) {
				hint.setText(context.getString(R.string.phase_total).replace("{n}", column.phase_total + "").replace("{total}", column.phase_price_total + ""));
				hint.setTextColor(Skin.COLORFUL);
				hint.setOnTouchListener(new TouchListener(hint, new Runnable() {
					@Override
					public void run() {
						new PhaseList(upLayout, null, column);
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED));
			} else {
				hint.setTextColor(Skin.COLOR_DARK);
				hint.setText(R.string.phase_none);
				hint.setOnTouchListener(null);
				hint.setClickable(false);
			}

			setPay();
		}

		/**
		 * A paid current phase shows the ok status only when the phase is ready, and hides the
		 * line otherwise. A free current phase with other phases shows now_free; for example,
		 * price 0 with phase_total 3 shows now_free, and price 0 with phase_total 0 hides the
		 * line.
		 */
		public void setPay() {
			if (column.current_phase_price > 0) {
				if (column.isPhaseReady()) {
					pay.setText(R.string.phase_status_ok);
					pay.setVisibility(View.VISIBLE);
				} else {
					pay.setVisibility(View.GONE);
				}
			} else if (column.phase_total > 0) {
				pay.setText(R.string.now_free);
				pay.setVisibility(View.VISIBLE);
			} else {
				pay.setVisibility(View.GONE);
			}
		}
	}
}
