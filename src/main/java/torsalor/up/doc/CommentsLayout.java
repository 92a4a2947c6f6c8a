/*
 * Renders a short, non-scrolling preview of comments directly inside a vertical layout: a
 * "comment" header, one view per comment, then a button that calls the openDialog hook. With no
 * comments, or when parsing yields null, only the header and an empty-state hint appear. refresh
 * fetches the whole list from the subclass's URL and rebuilds every child view from scratch.
 * Nothing is shown until refresh succeeds or a comment is removed, since the constructor adds no
 * views.
 */
package torsalor.up.doc;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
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
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.FrameButton;
import torsalor.up.util.layout.NothingHint;
import torsalor.up.util.layout.Splitter;

public class CommentsLayout extends LinearLayout {
	
	/**
	 * Shared by every CommentView built here.
	 */
	protected final HashMap<String, UserItem> friends = new HashMap<String, UserItem>();
	
	private final String ownerId;
	private final boolean manageable;
	private final UpLayout upLayout;
	private final Context context;
	
	/**
	 * Reassigned wholesale by each successful refresh, so it may become null if parseLines returns
	 * null.
	 */
	private ArrayList<Comment> comments = null;
	
	private final Splitter splitter;
	private final FrameButton more;
	private final NothingHint noComment;
	
	public CommentsLayout(UpLayout upLayout, String ownerId, boolean manageable) {
		super(upLayout.context);
		this.ownerId = ownerId;
		this.manageable = manageable;
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.comments = new ArrayList<Comment>();
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		final int padding = UpLayout.scale(15);
		splitter = new Splitter(context, R.string.comment, Color.GRAY);
		splitter.setPadding(padding, padding, padding, padding);
		more = new FrameButton(context,
				context.getString(R.string.morecomments),
				Skin.COLOR_DARK, Skin.BG, 0.5f,
				new Runnable() {
					@Override
					public void run() {
						openDialog();
					}
		});
		noComment = new NothingHint(context, R.string.nocomment);
		noComment.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(40));
	}
	
	/**
	 * Removes locally and rebuilds all views; the server is not contacted here.
	 */
	protected void removeFromList(Comment comment) {
		comments.remove(comment);
		refreshLayout();
	}
	
	protected void remove(Comment comment) {
		removeFromList(comment);
	}
	
	protected String getLoadUrl() {
		return null;
	}
	
	protected ArrayList<Comment> parseLines(ArrayList<String> lines) {
		return null;
	}
	
	/**
	 * Called from each comment's second callback; does nothing unless a subclass overrides it.
	 */
	protected void onCommentClicked(final Comment comment) {
	}
	
	protected void openDialog() {
	}
	
	/**
	 * Unlike the dialog, there is no paging: each call replaces the whole list. Errors only show a
	 * toast, and the current views are kept.
	 */
	public final void refresh() {
		String url = getLoadUrl();
		if (url == null) return;
		// Same query joining as the dialog: "?" when the URL has none yet, otherwise "&".
		if (url.contains("?")) url += "&" + upLayout.user.getUrlArgu();
		else url += "?" + upLayout.user.getUrlArgu();
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Alert.toast(upLayout.context, rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> rtn) {
				comments = parseLines(rtn);
				// A progress indicator is hidden here, on success only, before the views are
				// rebuilt.
				Progress.hide(context);
				refreshLayout();
			}
		});
	}
	
	private final void refreshLayout() {
		// Every child is discarded and recreated, so CommentView instances are never reused
		// between rebuilds.
		removeAllViews();
		addView(splitter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (comments != null && comments.size() != 0) {
			for (int i = 0; i < comments.size(); i++) {
				final CommentView item = new CommentView(upLayout);
				final Comment comment = comments.get(i);
				item.set(
						comment, ownerId, manageable, 
						new Runnable() {
							@Override
							public void run() {
								CommentsLayout.this.remove(comment);
							}
						}, 
						new Runnable() {
							@Override
							public void run() {
								onCommentClicked(comment);
							}
						},
						new Runnable() {
							@Override
							public void run() {
								// Lets a comment view ask for a full rebuild, for example after it
								// changes its own content.
								refreshLayout();
							}
				}, friends);
				addView(item, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// The "more" button appears only when at least one comment exists, spaced by fixed
			// blanks above and below.
			addView(new Blank(context, UpLayout.scale(15)));
			addView(more, new LinearLayout.LayoutParams(
					UpLayout.scale(150),
					UpLayout.scale(56)));
			addView(new Blank(context, UpLayout.scale(20)));
		} else {
			addView(noComment, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
}
