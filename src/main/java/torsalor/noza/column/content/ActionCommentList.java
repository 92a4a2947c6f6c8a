/*
 * Shows a dialog listing the comments on one action, with the action drawn as a list header and a
 * comment inputer pinned below. The public open takes a shortcut URL, fetches that action from the
 * column's server, and hands off to the private open. The private open loads the column and then
 * the content, each time re-entering itself, and checks access before building the dialog. Once
 * the dialog is built, loadItems, remove and addComment all work on the shared comments list and
 * refresh the list view after each change.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.doc.Comment;
import torsalor.up.doc.CommentInputer;
import torsalor.up.doc.CommentView;
import torsalor.up.doc.Doc;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.Line;

public class ActionCommentList extends UpListDialog {
	
	private final Column column;
	private final ActionItem action;
	/**
	 * Kept in server order; loadItems uses the id of the last element as the paging cursor, and
	 * remove deletes from it locally.
	 */
	private final ArrayList<Comment> comments;
	/**
	 * Handed to every CommentView so all rows share one map.
	 */
	protected final HashMap<String, UserItem> friends = new HashMap<String, UserItem>(); 
	private final ActionItemView titleView;
	private final CommentInputer commentInputer;
	
	/**
	 * Prefix that a link must start with for the public open to handle it.
	 */
	public static final String SHORTCUT = "torsalor:action";
	public static final void open(final UpLayout upLayout, final String url) {
		if ((url == null) || !url.startsWith(SHORTCUT)) return;
		final HashMap<String, String> map = Network.getUrlArguments(url);
		// Both id and domain arguments are required; otherwise the link is ignored without
		// feedback.
		if (!map.containsKey("id") || !map.containsKey("domain") ) return;
		final String columnDomain = map.get("domain");
		final String actionId = map.get("id");
		final String baseUrl = "http://domain.noza.cn/content/alarmaction_users.php".replace("domain", columnDomain);
		// The domain argument becomes part of the host, so the link is rejected unless the parsed
		// host equals the domain plus the fixed suffix, ignoring case. For example, domain "abc"
		// gives host "abc" plus the suffix and passes, while a domain containing "/" or "@" parses
		// to a different host and stops here.
		if (!(columnDomain + ".noza.cn").equalsIgnoreCase(Uri.parse(baseUrl).getHost())) return;
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		Network.getLines(upLayout.user, baseUrl + "?" + upLayout.user.getUrlArgu() + "&action_id=" + actionId,
			new Utils.StringRunnable() {
				public void run(final String rtn) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, rtn);
				}
			},
			new Utils.StringListRunnable() {
				// Only the first returned line is read as the action; an action whose line lacks
				// id is reported with a toast instead of opened.
				public void run(ArrayList<String> lines) {
					Progress.hide(upLayout.context);
					final ActionItem action = new ActionItem(lines.get(0));
					if (action.id != null) {
						// A null column and null content make the private open fetch both before
						// showing anything.
						ActionCommentList.open(upLayout, null, null, action);
					} else {
						Alert.toast(upLayout.context, "Null action id.");
					}
				}
			});
	}
	/**
	 * Resolves what is missing in stages, calling itself again from each async callback. A null
	 * column is fetched first, then a null content, and only when both are present are the access
	 * checks run.
	 */
	private static final void open(final UpLayout upLayout, final Column column, final Content doc, final ActionItem action) {
		try {
			if (column == null) {
				Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
				Column.retrieve(upLayout.user, action.column_id, new Column.OnColumnReady() {
					public void run(final Column column) {
						Progress.hide(upLayout.context);
						ActionCommentList.open(upLayout, column, doc, action);
					}
				});
			} else if (doc == null) {
				Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
				Content.retrieve(upLayout.user, column.id, column.domain, action.content_id, new Doc.OnDocReady() {
					public void run(final Doc doc) {
						final Content content = (Content)doc;
						ActionCommentList.open(upLayout, column, content, action);
					}
				});
			} else if ((!doc.isInScope(upLayout.user)) && !column.isCoachOrAssistant()) {
				Alert.alert(upLayout.context, upLayout.context.getString(R.string.task_scope_not_in));
			} else if ((column != null) && column.isRecordSecret() && !upLayout.user.id.equals(action.user_id)) {
				Alert.alert(upLayout.context, upLayout.context.getString(R.string.task_column_secret_task));
			} else {
				new ActionCommentList(upLayout, column, doc, action);
			}
		} catch (Error e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
	}
	private ActionCommentList(final UpLayout upLayout, final Column column, final Content doc, final ActionItem action) {
		super(upLayout, R.string.nocomment2, false, false, true);
		this.column = column;
		this.action = action;
		comments = new ArrayList<Comment>();
		frame.title.setText(R.string.actioncomment);
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(96));
		// The header draws a one-pixel dark line along its bottom edge, because list dividers are
		// set to zero height below.
		titleView = new ActionItemView(upLayout, column, doc) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				Paint p = new Paint();
				p.setColor(Skin.COLOR_DARK);
				p.setStyle(Paint.Style.STROKE);//设置空心
				p.setStrokeWidth(1);
				canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, p);
			};
		};
		titleView.setBackgroundColor(Color.WHITE);
		list.addHeaderView(titleView);
		commentInputer = new CommentInputer(upLayout, false, true, true) {
			// Routes submissions to addComment. On success the reply target is cleared, the list
			// is refreshed, the inputer's own callback runs, and a toast confirms.
			protected void submit(final Comment replyComment, final String newInput, final Runnable onSuccess) {
				ActionCommentList.this.addComment(replyComment, newInput, new Runnable() {
					public void run() {
						ActionCommentList.this.commentInputer.clearReplyComment();
						ActionCommentList.this.list.refreshData(150);
						if (onSuccess != null) onSuccess.run();
						Alert.toast(upLayout.context, R.string.submit_ok);
					}
				});
			}
		};
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		list.setDividerHeight(0);
		// After a 150 ms delay, looks up the action's author and fills the header with their photo
		// and display name, both of which open that profile. The touch listener that set installs
		// is then removed and the header made non-clickable, so the row itself does not react to
		// presses. The list refresh that follows loads the comments.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				UserItem.retrieve(upLayout.user, action.user_id, new UserItem.OnUserItemReady() {
					public void run(final UserItem userItem) {
						titleView.set(action, userItem.profile.photo, new Runnable() {
							@Override
							public void run() {
								UserProfile.open(upLayout, userItem.id);
							}
						}, userItem.getShownName(upLayout.user), new Runnable() {
							@Override
							public void run() {
								UserProfile.open(upLayout, action.user_id);
							}
						}, false);
						titleView.setOnTouchListener(null);
						titleView.setClickable(false);
						list.refreshData(150);
					}
				});
			}
		}, 150);
		
		// Records an analytics event each time the dialog is constructed.
		MobclickAgent.onEvent(super.getContext() ,"dialog_action_comment_list");
	}
	protected void remove(final Comment comment) {
		// The server host comes from the column's domain, so nothing is removed when there is no
		// column.
		if (column == null) return;
		String url = "http://domain.noza.cn/content/alarmaction_comment_remove.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&action_id=" + action.id;
		url += "&comment_id=" + comment.getId();
		// Only after the server call succeeds is the comment dropped locally and the list redrawn,
		// without reloading from the server.
		Network.exec(upLayout.user, url, new Runnable() {
			public void run() {
				comments.remove(comment);
				list.refreshList();
			}
		});
	}
	protected void addComment(final Comment replyComment, final String newInput, final Runnable onAdd) {
		if (column == null) return;
		String commentStr = null;
		// Comment type stays -1 when the poster is the action's author. It becomes -2 for a new
		// comment by someone else and -3 for someone else's reply. For example, user u1 replying
		// on an action by u2 sends -3.
		int commentType = -1; 
		if (replyComment == null) {
			commentStr = newInput;
			if (!upLayout.user.id.equalsIgnoreCase(action.user_id)) {
				commentType = -2;
			}
		} else {
			// A reply's text is built by the comment being replied to from the new input.
			commentStr = replyComment.getReplyStr(newInput);
			if (!upLayout.user.id.equalsIgnoreCase(action.user_id)) {
				commentType = -3;
			}
		}
		final User user = upLayout.user;
		String url = "http://domain.noza.cn/content/alarmaction_comment_add.php".replace("domain", column.domain);
		url += "?" + user.getUrlArgu();
		url += "&user_city=" + Encode.encode(user.profile.city);
		url += "&action_id=" + action.id;
		url += "&comment_type=" + commentType;
		HashMap<String, String> post = new HashMap<String, String>();
		// The comment text goes as an encoded POST field, while the city, action id and type
		// travel in the query string.
		post.put("comment", Encode.encode(commentStr));
		// Upload logs and progress messages hide the progress dialog and toast; the progress
		// listener acts only when a log message is present.
		final Uploader uploader = new Uploader(user.context, new LogList.OnLog() {
			public void run(final Context context, final int type, final String log) {
				Progress.hide(user.context);
				Alert.toast(user.context, log);
			}
		}, new Uploader.UploaderProgressListener() {
			public void run(final Context context, final long totalBytes, final long uploadedBytes, final int totalFiles, final int currentIndex, final String currentFile, final long currentFileBytes, final long currentFileUploadedBytes, final String log) {
				if (log != null) {
					Progress.hide(user.context);
					Alert.toast(user.context, log);
				}
			}
		}, new Utils.StringRunnable() {
			// Dispatches on the server reply: null, an "Error:" prefix (the rest is toasted), an
			// "Alert:" prefix (the rest is shown as a dialog), or "_OK_" for success. Anything
			// else is toasted as is. For example, "Error:too long" shows "too long".
			public void run(final String rtn) {
				Progress.hide(user.context);
				if (rtn == null) {
					Alert.toast(user.context, "Return null.");
				} else if (rtn.startsWith("Error:")) {
					Alert.toast(user.context, rtn.substring("Error:".length()));
				} else if (rtn.startsWith("Alert:")) {
					Alert.alert(user.context, rtn.substring("Alert:".length()));
				} else if (rtn.startsWith("_OK_")) {
					// Without onAdd, success triggers a list reload and a confirmation toast here
					// instead.
					if (onAdd != null) {
						onAdd.run();
					} else {
						list.refreshData(-1);
						Alert.toast(upLayout.context, R.string.submit_ok);
					}
				} else {
					Alert.toast(user.context, rtn);
				}
			}
		});
		// Progress is shown before the upload starts, so that every callback path above can hide
		// it.
		Progress.show(user.context, user.context.getString(R.string.waiting));
		uploader.start(post, null, url, null, true);
	}
	@Override
	protected void interceptTouchEvent(MotionEvent ev) {
		// Any press on the list clears the reply target, so the next submission becomes a new
		// top-level comment.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			commentInputer.clearReplyComment();
		}
	}
	@Override
	protected int getItemCount() {
		return comments.size();
	}
	@Override
	protected View getItemView(final int position, View v, ViewGroup parent) {
		// Recycled views are reused and assumed to be CommentView instances.
		if (v == null) {
			v = new CommentView(upLayout);
		}
		try {
			final Comment comment = comments.get(position);
			final CommentView itemView = (CommentView)v;
			// A comment is manageable by a user who can manage, by the action's author, or by the
			// comment's author. When a column is present, its coaches and assistants are added to
			// that set.
			boolean manageable = false;
			if (upLayout.user.canManage || upLayout.user.id.equals(action.user_id) || upLayout.user.id.equals(comment.getUserId())) {
				manageable = true;
			}
			if (column != null) {
				if (manageable || column.isCoachOrAssistant()) {
					manageable = true;
				} else {
					manageable = false;
				}
			}
			// Comments are shown against the column owner's id, or against the action author's id
			// when there is no column.
			itemView.set(comment, (column != null) ? column.getUserId() : action.user_id, manageable, new Runnable() {
				public void run() {
					remove(comment);
				}
			}, new Runnable() {
				public void run() {
					commentInputer.setReplyComment(comment);
				}
			}, new Runnable() {
				public void run() {
					list.refreshList();
				}
			}, friends);
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
		return v;
	}
	@Override
	protected final void loadItems(final int loadMode) {
		if (column == null) return;
		// A newest load replaces the whole list. Any other load appends the page that follows the
		// last loaded comment; for example, with 20 loaded and the last id 57, it sends lastid=57.
		final boolean getNewest = list.shouldGetLatest(loadMode); 
		String url = "http://domain.noza.cn/content/alarmaction_comment_list.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + action.column_id;
		url += "&content_id=" + action.content_id;
		url += "&action_id=" + action.id;
		if (!getNewest && (comments.size() > 0)) {
			url += "&lastid=" + comments.get(comments.size() - 1).getId();
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			public void run(final String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			public void run(final ArrayList<String> lines) {
				if (getNewest) comments.clear();
				for (int i = 0; i < lines.size(); i ++) {
					final ActionComment comment = new ActionComment().parse(lines.get(i));
					// Lines that do not parse to an action comment are skipped.
					if (comment.actionId != null) {
						comments.add(comment);
					}
				}
				list.refreshList();
				if (getNewest) {
					list.setHeaderLastUpdate();
					list.setSelection(0);
				}
				// The header is made visible once the first load returns.
				titleView.setVisibility(View.VISIBLE);
			}
		});
	}
	
}
