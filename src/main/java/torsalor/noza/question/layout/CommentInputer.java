/*
 * Provides the comment bar under a question: an icon, a single-line text field, a send button and,
 * if a share action is given, a divider and share button. Sending posts the text through
 * QuestionUtil.answer either as a plain comment or, once setReplyComment has stored a target, as a
 * reply. A reply's text carries the quoted comment and its author fields between reply markers.
 * setReplyComment and clearReplyComment switch between the two modes through the public
 * replyComment field. The send handler reads that field only when its delayed step runs.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.up.standard.Alert;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.LineInput;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.VLine;

public class CommentInputer extends LinearLayout {
	
	/**
	 * The same layout as the constructor's nozaLayout; clearReplyComment uses its user to choose
	 * the owner or visitor icon.
	 */
	private final NozaLayout upLayout;
	private final Question question;
	private final Context context;
	
	private final ImageButton icon;
	public final LineInput edit;
	private final ResourceButton submit;
	
	public CommentInputer(final NozaLayout nozaLayout, final Question question, final Runnable onSubmit, final Runnable onShare) {
		super(nozaLayout.context);
		this.context = nozaLayout.context;
		this.upLayout = nozaLayout;
		this.question = question;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(Noza.scale(12), Noza.scale(8), Noza.scale(12), Noza.scale(8));
		// The icon depends on whether the current user owns the question, with ids compared
		// ignoring case; the same test picks the answer type when sending.
		icon = new ImageButton(context,
				nozaLayout.user.id.equalsIgnoreCase(question.userId) ? R.drawable.comment_me : R.drawable.comment_them,
				new Runnable() {
					@Override
					public void run() {
						clearReplyComment();
					}
				});
		
		edit = new LineInput(context);
		edit.setTextSize(14);
		edit.setSingleLine();
		edit.setHintTextColor(Color.LTGRAY);
		edit.setHint(context.getString(R.string.hint_comment_inputer));
		submit = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), new Runnable() {
			@Override
			public void run() {
				try {
					// Null, missing or whitespace-only text only shows the hint as a toast and
					// sends nothing; accepted text is sent untrimmed.
					if (edit == null || edit.getText() == null) {Alert.toast(context, context.getString(R.string.hint_comment_inputer)); return;}
					String text = edit.getText().toString();
					if (text == null) {Alert.toast(context, context.getString(R.string.hint_comment_inputer)); return;}
					if (text.trim().equals("")) {Alert.toast(context, context.getString(R.string.hint_comment_inputer)); return;}
					final String input = text;
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					// The send runs 100 ms later on this thread's looper, after the keyboard hide
					// request. replyComment is read at that moment, so setting or clearing a reply
					// within the delay changes what is sent.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							edit.setText("");
							// Callback handed to QuestionUtil.answer: it leaves reply mode and
							// runs onSubmit if one was given; the rating argument is not used.
							Storage.IntRunnable runnable = new Storage.IntRunnable() {
								@Override
								public void run(int rating) {
									clearReplyComment();
									if (onSubmit != null) onSubmit.run();
								}
							};
							// Plain comment: type -1 when the user owns the question, otherwise
							// -2, with an empty reply target.
							if (replyComment == null) QuestionUtil.answer(nozaLayout, question, "", nozaLayout.user.id.equalsIgnoreCase(question.userId) ? -1 : -2, input, "", runnable, null, true, true);
							else {
								// A reply is the quoted comment, then _REPLY_START_, then the id,
								// user id, sex, city and date joined by commas, then _REPLY_END_
								// and the new text. For example, quoting "hi" yields
								// "hi_REPLY_START_" followed by those five fields. The quoted text
								// may already hold markers, so replies to replies nest. The type
								// is -1 for the owner, otherwise -3, and the quoted author is the
								// target.
								String commentStr = replyComment.comment;
								commentStr += "_REPLY_START_";
								commentStr += replyComment.id + ",";
								commentStr += replyComment.user_id + ",";
								commentStr += replyComment.user_sex + ",";
								commentStr += replyComment.user_city + ",";
								commentStr += replyComment.answerDate;
								commentStr += "_REPLY_END_";
								commentStr += input;
								QuestionUtil.answer(nozaLayout, question, "", nozaLayout.user.id.equalsIgnoreCase(question.userId) ? -1 : -3, commentStr, replyComment.user_id, runnable, null, true, true);
							}
						}
					}, 100);
				} catch (Exception e) {
					Alert.toast(context, e.getLocalizedMessage());
				}
			}
		});
		
		this.addView(icon, Noza.scale(32), Noza.scale(32));
		this.addView(new Blank(context, Noza.scale(10), 10, 0));
		this.addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		this.addView(new Blank(context, Noza.scale(10), 10, 0));
		this.addView(submit, Noza.scale(48), Noza.scale(48));
		
		// The share button, its spacers and the two one-unit grey and white divider lines are
		// added only when onShare is given.
		if (onShare != null) {
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(new VLine(context, Color.GRAY, Noza.scale(1)), new LinearLayout.LayoutParams(Noza.scale(1), Noza.scale(32)));
			this.addView(new VLine(context, Color.WHITE, Noza.scale(1)), new LinearLayout.LayoutParams(Noza.scale(1), Noza.scale(32)));
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			
			ResourceButton share = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_share, R.drawable.button_share_pressed),
					new Runnable() {
						@Override
						public void run() {onShare.run();}
					});
			this.addView(share, Noza.scale(48), Noza.scale(48));
		}
	}
	
	/**
	 * Null means a plain comment; setReplyComment and clearReplyComment change it, and the send
	 * handler reads it.
	 */
	public Answer replyComment = null;
	/**
	 * Puts the bar in reply mode: the reply icon (whose click cancels the reply), an emptied
	 * field, and a hint quoting the target.
	 */
	public void setReplyComment(Answer comment) {
		this.icon.setImageResource(R.drawable.comment_reply);
		this.icon.setClickRunnable(new Runnable() {
			@Override
			public void run() {
				clearReplyComment();
			}
		});
		replyComment = comment;
		edit.setText("");
		String hint = comment.comment;
		// Only the text after the last _REPLY_END_ is quoted, and it is cut to six characters. For
		// example, "a_REPLY_END_hello world" becomes "hello " plus "...", so the hint is the reply
		// string followed by that text in quotes.
		if (hint.contains("_REPLY_END_")) hint = hint.substring(hint.lastIndexOf("_REPLY_END_") + "_REPLY_END_".length());
		if (hint.length() > 6) hint = hint.substring(0, 6) + "...";
		hint = getContext().getString(R.string.reply) + "\"" + hint + "\"";
		edit.setHint(hint);
		// The field takes focus before the implicit show request, which targets that field.
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Back to plain mode: the owner-based icon as in the constructor, a null click runnable since
	 * there is no reply left to cancel, an empty field and the default hint.
	 */
	public void clearReplyComment() {
		this.icon.setImageResource(upLayout.user.id.equalsIgnoreCase(question.userId) ? R.drawable.comment_me : R.drawable.comment_them);
		this.icon.setClickRunnable(null);
		replyComment = null;
		edit.setText("");
		edit.setHint(getContext().getString(R.string.hint_comment_inputer));
	}
}
