/*
 * Builds a one-line comment bar from an icon, a spacer, an input widget and an optional share
 * button. When the runnable passed to the input widget fires, it opens an image-and-emoji prompt
 * and composes the chosen content on a background thread. It then hands non-blank results to
 * submit on the UI thread. setReplyComment switches the bar into reply mode and sets the comment
 * that submit receives; clearReplyComment switches it back.
 */
package torsalor.up.doc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.InputerCleanable;
import torsalor.up.util.layout.ResourceButton;

public class CommentInputer extends LinearLayout {
	private Comment replyComment = null;
	private final ResourceButton share;
	private final InputerCleanable edit;
	private final ImageView icon;
	private final Context context;
	
	/**
	 * Both methods are empty hooks. Subclasses override submit to send the text, and must run
	 * onSuccess so that reply mode is cleared afterwards.
	 */
	protected void share() { }
	protected void submit(final Comment replyComment, final String comment, final Runnable onSuccess) { }
	
	public CommentInputer(final UpLayout upLayout, final boolean showShare, final boolean canAddImage, final boolean canAddOther) {
		super(upLayout.context);
		context = upLayout.context;
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		icon = new ImageView(context);
		icon.setImageResource(R.drawable.comment_them);
		edit = new InputerCleanable(context, R.string.hint_alarm_message, new Runnable() { public void run() {
			// Forbidden users get no prompt at all.
			if (upLayout.user.isForbidden()) return;
			new PromptImagesAndEmoji(upLayout, context.getString(R.string.hint_content), canAddImage, canAddOther, true, false, new PromptImagesAndEmoji.OnImagesAndEmojiReady() { public void run(final ArrayList<String> images, final String option) {
			Progress.show(context, context.getString(R.string.uploading));
			new Thread() { public void run() { try {
				final String rtn;
				// The progress dialog is hidden in finally, so it also closes when composing
				// throws; the exception then reaches the outer catch and is shown as a toast.
				try { rtn = Option.composeOptionData(upLayout.user, images, option, true); } finally { Progress.hide(upLayout.context); }
				// A null result sends nothing and shows nothing; a blank result only shows the
				// hint toast.
				if (rtn != null) {
					if (rtn.trim().equals("")) {
						Alert.toast(context, context.getString(R.string.hint_comment_inputer));
					} else {
						((Activity)upLayout.context).runOnUiThread(new Runnable() { public void run() {
							// replyComment is read at this moment, not when the prompt opened, so
							// a reply target changed in the meantime is the one submitted.
							submit(replyComment, rtn, new Runnable() { public void run() {
								clearReplyComment();
							}});
						}});
					}
				}
			} catch (final Exception e) { Alert.toast(context, e.getLocalizedMessage()); }}}.start();
			}});
		}}, null);
		edit.edit.setTextColor(Color.LTGRAY);
		edit.edit.setTextSize(14);
		edit.edit.setText(context.getString(R.string.hint_comment_inputer));
		share = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_share, R.drawable.button_share_pressed), new Runnable() { public void run() {
			share();
		}});
		addView(icon, UpLayout.scale(32), UpLayout.scale(32));
		addView(new Blank(context, UpLayout.scale(10), 10, 0));
		addView(edit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		// With the share button, right padding is zero so the button reaches the edge; without it,
		// the right side gets the same 12 as the left.
		if (showShare) {
			addView(share, UpLayout.scale(135), UpLayout.scale(45));
			setPadding(UpLayout.scale(12), UpLayout.scale(8), 0, UpLayout.scale(8));
		} else {
			setPadding(UpLayout.scale(12), UpLayout.scale(8), UpLayout.scale(12), UpLayout.scale(8));
		}
	}
	
	public final void setReplyComment(final Comment comment) {
		if (comment == null) {
			clearReplyComment();
		} else {
			replyComment = comment;
			// The hint uses only the newest text of the chain, not the quoted replies.
			String hint = replyComment.getLastUnitString();
			icon.setImageResource(R.drawable.comment_reply);
			// Text from the "[images:" marker onward is cut off, and at most six characters are
			// kept. For example, "Hello world" becomes "Hello ..." and is shown after the reply
			// label in quotes.
			if (hint.contains("[images:")) hint = hint.substring(0, hint.indexOf("[images:"));
			if (hint.length() > 6) hint = hint.subSequence(0, 6) + "...";
			hint = getContext().getString(R.string.reply) + "\"" + hint + "\"";
			// The hint is written as real text in the light-gray field, not as a placeholder.
			edit.edit.setText(hint);
			edit.requestFocus();
		}
	}
	
	public final void clearReplyComment() {
		replyComment = null;
		icon.setImageResource(R.drawable.comment_them);
		edit.edit.setText(getContext().getString(R.string.hint_comment_inputer));
	}
}
