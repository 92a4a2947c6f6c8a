/*
 * Comment entry bar: a row with an icon, an emoji-capable text field and a submit or share button,
 * plus a hidden emoji selector below it. A TextWatcher switches between submit and share as the
 * field fills or empties. setReplyComment turns on reply mode: it stores the target Answer and
 * changes the icon and hint. clearReplyComment undoes this. On submit, the keyboard and selector
 * are hidden. After 100 ms the field is cleared and Answer.submit is called; in reply mode the
 * reply's metadata is placed between markers before the new text. The submit callback clears reply
 * mode and then runs the caller's submitRunnable.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.EmojiInputer;
import torsalor.up.standard.layout.EmojiSelectorLayout;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ResourceButton;

public class InputerOfComment extends LinearLayout {
	private final Context context;
	private final NozaLayout upLayout;
	private final Question question;
	
	private final EmojiSelectorLayout emojiSelector;
	private final ImageButton icon;
	public final EmojiInputer edit;
	private final ResourceButton submit;
	private final ResourceButton share;
	
	/**
	 * A null value means a plain comment. It is set by setReplyComment and reset by
	 * clearReplyComment, which also runs after every submit callback.
	 */
	public Answer replyComment = null;
	
	public InputerOfComment(NozaLayout upLayout, Question q, Runnable submitRunnable, Runnable shareRunnable) {
		super(upLayout.context);
		
		this.context = upLayout.context;
		this.upLayout = upLayout;
		this.question = q;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		
		// emoji selector
		emojiSelector = new EmojiSelectorLayout(upLayout, new Storage.StringRunnable() {
			@Override
			public void run(String s) {
                try{
                	// The emoji is inserted at the cursor, and the cursor moves to just after it.
                	// For example, with pos=3 and s of length 2, the cursor ends at 5.
                	final int pos = edit.input.getSelectionStart();
                    final Editable eb = edit.input.getText();
                    eb.insert(pos, s);
                    edit.input.setText(eb);
                    edit.input.setSelection(pos + s.length());
                }catch(Exception e){}
			}
		});
		emojiSelector.setVisibility(View.GONE);
		
		// icon
		icon = new ImageButton(context, 
				(upLayout.user.id.equalsIgnoreCase(q.userId)) ? R.drawable.comment_me : R.drawable.comment_them, new Runnable() {
					@Override
					public void run() {
						clearReplyComment();
					}
				});
		
		// inputer
		edit = new EmojiInputer(context, new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					// Any non-empty text, even whitespace, shows submit and hides share. Empty
					// text does the reverse.
					if (edit.input.getText().toString().length() > 0) {
						share.setVisibility(View.GONE);
						submit.setVisibility(View.VISIBLE);
					} else {
						submit.setVisibility(View.GONE);
						share.setVisibility(View.VISIBLE);
					}
				}
			},
			new Runnable() {
				@Override
				public void run() {
					hideEmojiSelector();
				}
			}, 
			new Runnable() {
				@Override
				public void run() {
					// When opening the selector, the soft keyboard is hidden first. The 150 ms
					// delay lets the hide request run before the panel becomes visible and the
					// smiley icon and line colour switch to their open state.
					if (emojiSelector.getVisibility() == View.GONE) {
						edit.requestFocus();
						InputMethodManager inputMethodManager = (InputMethodManager) InputerOfComment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
						inputMethodManager.hideSoftInputFromWindow(InputerOfComment.this.getWindowToken(),0);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								emojiSelector.setVisibility(View.VISIBLE);
								edit.smiley.setImageResource(R.drawable.chat_smiley_open);
								edit.paint.setColor(Skin.SMILEY_LINE);
							}
						}, 150);
					} else {
						hideEmojiSelector();
					}
				}
			});
		edit.input.setTextSize(14);
		edit.input.setHintTextColor(Color.LTGRAY);
		edit.input.setHint(context.getString(R.string.hint_comment_inputer));
		
		// submit
		submit = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), new Runnable() {
			@Override
			public void run() {
	            try {
	            	// Empty or whitespace-only input shows the hint as a toast and returns without
	            	// submitting anything.
	            	if(edit==null || edit.input.getText()==null){
	                    Alert.toast(context, context.getString(R.string.hint_comment_inputer));
	            		return;
	            	}
	            	
	                String input = edit.input.getText().toString();
	                if (input == null) {
	                    Alert.toast(context, context.getString(R.string.hint_comment_inputer));
	                    return;
	                } else if (input.trim().equals("")) {
	                    Alert.toast(context, context.getString(R.string.hint_comment_inputer));
	                    return;
	                }
	
	                hideEmojiSelector();
					final String submitString = input;
					InputMethodManager inputMethodManager = (InputMethodManager) InputerOfComment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(),0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							edit.input.setText("");
							// The int passed to the callback is ignored. The callback leaves reply
							// mode, then runs submitRunnable if one was given.
							Storage.IntRunnable postRunnable = new Storage.IntRunnable() {
								@Override
								public void run(int returnInt) {
									clearReplyComment();
					                if (submitRunnable != null) submitRunnable.run();
								}
							};
							if (replyComment == null) {
								int score = (!upLayout.user.id.equalsIgnoreCase(q.userId)) ? -2: -1;
								Answer.submit(upLayout, q, score, submitString, postRunnable, null, true, true);
							} else {
								// Reply format: quoted comment, "_REPLY_START_", then id, user_id,
								// user_sex, user_city and answerDate joined by commas, then
								// "_REPLY_END_" and the new text. A quoted comment that is itself
								// a reply keeps its own markers; setReplyComment reads only the
								// part after the last end marker.
								String replyString = replyComment.comment;
								replyString += "_REPLY_START_";
								replyString += replyComment.id + ",";
								replyString += replyComment.user_id + ",";
								replyString += replyComment.user_sex + ",";
								replyString += replyComment.user_city + ",";
								replyString += replyComment.answerDate;
								replyString += "_REPLY_END_";
								replyString += submitString;
								int score = (!upLayout.user.id.equalsIgnoreCase(q.userId)) ? -3: -1;
								Answer.submit(upLayout, q, score, replyString, postRunnable, null, true, true);
							}
						}
					}, 100);
	            } catch (Exception ex) {
	                // Exceptions thrown before the delayed post are shown as a toast. The posted
	                // Runnable runs later, outside this try block.
	                Alert.toast(context, ex.getLocalizedMessage());
	            }
			}
		});
		
		share = new ResourceButton(context,
				new ResourceButton.ButtonResource(R.drawable.button_share, R.drawable.button_share_pressed), new Runnable() {
					@Override
					public void run() {
						if (shareRunnable != null) shareRunnable.run();
					}
				});
		
		LinearLayout panel = new LinearLayout(context);
		panel.setBackgroundColor(Color.TRANSPARENT);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		
		panel.setPadding(Noza.scale(12), Noza.scale(8), Noza.scale(12), Noza.scale(8));
		
		panel.addView(icon, Noza.scale(32), Noza.scale(32));
		
		panel.addView(new Blank(context, Noza.scale(10), 10, 0));
		panel.addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		panel.addView(new Blank(context, Noza.scale(10), 10, 0));
		
		panel.addView(submit, Noza.scale(48), Noza.scale(48));
		// Share is added only when shareRunnable is given, and submit then starts hidden because
		// the field is empty. Without shareRunnable, submit starts visible.
		if (shareRunnable != null) {
			submit.setVisibility(View.GONE);
			panel.addView(share, Noza.scale(48), Noza.scale(48));
		}
		
		this.addView(panel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(emojiSelector, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Returns true only when the selector is VISIBLE, not when it is INVISIBLE.
	 */
	public boolean isEmojiSelectorShowing() {
		return (emojiSelector.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Restores the closed smiley icon and the dark line colour. postInvalidate schedules a redraw
	 * so the paint change shows.
	 */
	public void hideEmojiSelector() {
		emojiSelector.setVisibility(View.GONE);
		edit.smiley.setImageResource(R.drawable.chat_smiley_close);
		edit.paint.setColor(Skin.COLOR_DARK);
		edit.postInvalidate();
	}
	
	/**
	 * Switches to reply mode and clears any typed text. The hint uses the text after the last
	 * "_REPLY_END_", cut to 6 characters plus "...". For example, "hello world" becomes "hello
	 * ...", wrapped in quotes after the reply string. Focus then moves to the field and the
	 * keyboard is requested.
	 */
	public void setReplyComment(Answer score) {
		icon.setImageResource(R.drawable.comment_reply);
		icon.setClickRunnable(new Runnable() {
			@Override
			public void run() {
				clearReplyComment();
			}
		});
		replyComment = score;
		edit.input.setText("");
		String hint = score.comment;
		if (hint.contains("_REPLY_END_")) {
			hint = hint.substring(hint.lastIndexOf("_REPLY_END_") + "_REPLY_END_".length());
		}
		if (hint.length() > 6) hint = hint.substring(0, 6) + "...";
		hint = getContext().getString(R.string.reply) + "\"" + hint + "\"";
		edit.input.setHint(hint);
		edit.requestFocus();
		InputMethodManager inputMethodManager=(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Also called after each submit and on an icon click. It resets the icon by ownership, removes
	 * the icon's click action, and clears both the typed text and the reply hint.
	 */
	public void clearReplyComment() {
		icon.setImageResource((upLayout.user.id.equalsIgnoreCase(question.userId)) ? R.drawable.comment_me : R.drawable.comment_them);
		icon.setClickRunnable(null);
		replyComment = null;
		edit.input.setText("");
		edit.input.setHint(getContext().getString(R.string.hint_comment_inputer));
	}
}
