/*
 * Shows a scrollable, pageable list of comments in a dialog, with a reply/input box pinned under
 * the list. Subclasses supply the server URL, line parsing and comment posting through the empty
 * hooks at the end. Loading fills the shared comments list, the list pulls rows from it through
 * getItemCount and getItemView, and each row's callbacks feed back into remove, the reply target
 * or a redraw.
 */
package torsalor.up.doc;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Line;

public class CommentsDialog extends UpListDialog {
	
	/**
	 * One map instance handed to every CommentView, so all rows share whatever user entries the
	 * views put in it.
	 */
	protected final HashMap<String, UserItem> friends = new HashMap<String, UserItem>();
	
	private final String ownerId;
	private final boolean manageable;
	private final ArrayList<Comment> comments;
	private final CommentInputer commentInputer;
	
	public CommentsDialog(
			final UpLayout upLayout,
			String ownerId, boolean manageable, String title
			) {
		super(upLayout, R.string.nocomment, false, false, true);
		this.ownerId = ownerId;
		this.manageable = manageable;
		this.comments = new ArrayList<Comment>();
		frame.title.setText(title == null ? 
				context.getString(R.string.comment) : title);
		frame.surprise.setPadding(UpLayout.scale(40), 0,
				UpLayout.scale(40), UpLayout.scale(96));
		// A successful post only runs the follow-up if the subclass's addComment invokes its onAdd
		// runnable; it then drops the reply target and reloads the list.
		commentInputer = new CommentInputer(upLayout, false, true, false) {
			@Override
			protected void submit(
					Comment replyComment,
					String newInput, Runnable onSuccess) {
				addComment(replyComment,
						newInput, new Runnable() {
					@Override
					public void run() {
						commentInputer.clearReplyComment();
						list.refreshData(150);
						if (onSuccess != null) onSuccess.run();
						Alert.toast(upLayout.context, R.string.submit_ok);
					}
				});
			}
		};
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The subclass hook runs before the explicit garbage-collection request.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDialogDismiss();
				System.gc();
			}
		});
		list.setDividerHeight(0);
		list.refreshData(150);
	}
	
	/**
	 * Dropping the item from the backing list and redrawing keeps the list view's count in step
	 * with comments.
	 */
	protected void removeFromList(Comment comment) {
		comments.remove(comment);
		list.refreshList();
	}
	
	/**
	 * Overridable removal; by default it only updates local state, so a subclass deleting on the
	 * server should call removeFromList itself.
	 */
	protected void remove(Comment comment) {
		removeFromList(comment);
	}
	
	/**
	 * Any new touch on the list cancels a pending reply, so the next submission is a plain
	 * comment.
	 */
	protected void interceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			commentInputer.clearReplyComment();
		}
	}
	
	protected int getItemCount() {
		return comments.size();
	}
	
	/**
	 * Reuses the recycled row when given one; a failure while binding is shown as a toast rather
	 * than leaving the row unbound.
	 */
	protected View getItemView(int position, View itemView, ViewGroup parent) {
		if (itemView == null) {
			itemView = new CommentView(upLayout);
		}
		try {
			final Comment comment = comments.get(position);
			((CommentView)itemView).set(
					comment, ownerId, manageable, 
					new Runnable() {
						@Override
						public void run() {
							CommentsDialog.this.remove(comment);
						}
					},
					new Runnable() {
						@Override
						public void run() {
							commentInputer.setReplyComment(comment);
						}
					},
					new Runnable() {
						@Override
						public void run() {
							list.refreshList();
						}
				}, friends
			);
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
		return itemView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// True means replace everything with the latest page; false means append the next older
		// page after the last loaded comment.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = getLoadUrl();
		if (url == null) return;
		// The user arguments go after "?" or "&" depending on whether the URL already has a query,
		// e.g. "c/list" becomes "c/list?<args>", while "c/list?d=1" becomes "c/list?d=1&<args>".
		if (url.contains("?")) url += "&" + upLayout.user.getUrlArgu();
		else url += "?" + upLayout.user.getUrlArgu();
		// Paging asks the server for items after the id of the last comment held; an empty list
		// sends no lastid, so the first page is fetched.
		if (!getNewest && comments.size() > 0) {
			url += "&lastid=" + comments.get(comments.size() - 1).getId();
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> rtn) {
				// Clearing happens inside the success callback, so a failed refresh leaves the old
				// comments on screen.
				if (getNewest) comments.clear();
				final ArrayList<Comment> newComments = parseLines(rtn);
				if (newComments.size() > 0) {
					for (int i = 0; i < newComments.size(); i++) {
						comments.add(newComments.get(i));
					}
				}
				list.refreshList();
				if (getNewest) {
					list.setHeaderLastUpdate();
					list.setSelection(0);
				}
			}
		});
	}
	
	/**
	 * With this default of null, loadItems returns without requesting anything.
	 */
	protected String getLoadUrl() {
		return null;
	}
	
	protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
		return null;
	}
	
	protected void addComment(Comment replyComment, String comment, Runnable onAdd) {
	}
	
	protected void onDialogDismiss() {
	}

}
