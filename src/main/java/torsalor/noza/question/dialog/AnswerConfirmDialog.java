/*
 * Shows a centred modal panel confirming the chosen option of a question, with an optional comment
 * field and yes/no buttons. The constructor builds the views, calls show(), and only then resizes
 * the window. Confirming trims the comment, refuses an empty one when the option text equals the
 * "tell me" hint string (ignoring spaces and case), hides the keyboard, and after 50 ms dismisses
 * and passes question, option index and comment to onAnswerConfirm. Cancelling hides the keyboard
 * and dismisses after 100 ms without calling back.
 */
package torsalor.noza.question.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.QOption;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Inputer;
import torsalor.up.standard.layout.Line;

public class AnswerConfirmDialog extends Dialog {
	
	public AnswerConfirmDialog(
			final NozaLayout upLayout,
			final Question question,
			final int optionIndex,
			final Answer.OnAnswerConfirm onAnswerConfirm) {
		// Theme_Panel gives a bare window; the title, dim and size are set on the window further
		// down.
		super(upLayout.context, android.R.style.Theme_Panel);
		final Context context = upLayout.context;
		
		final CnTextView header = new CnTextView(context);
		header.setPadding(
				Noza.scale(30), Noza.scale(20), 
				Noza.scale(30), Noza.scale(20));
		header.setTextColor(Skin.COLOR);
		header.setTextSize(18);
		header.setText(R.string.answer_confirm);
		
		// optionIndex must be a valid index into the question's options; List.get throws on an
		// out-of-range value before any view exists.
		String optionText = question.body.options.get(optionIndex);
		// An option matching the "tell me" hint requires a comment
		boolean mustComment = context.getString(R.string.hint_optiontellme).equalsIgnoreCase(optionText.replace(" ", ""));
		
		final QOption confirmAnswer = new QOption(context, optionIndex);
		confirmAnswer.set(optionText, null, false);
		confirmAnswer.setTextColor(Skin.COLOR);
		
		final CnTextView addComment = new CnTextView(context);
		addComment.setBackgroundColor(Skin.TITLE_COLOR);
		addComment.setPadding(
				Noza.scale(5), 0, 
				Noza.scale(5), Noza.scale(2));
		addComment.setTextColor(Skin.TITLE_BG);
		addComment.setTextSize(12);
		addComment.setText(R.string.comment);
		
		final Inputer commentInput = new Inputer(context);
		commentInput.paint.setColor(Skin.COLORFUL);
		commentInput.setInputType(InputType.TYPE_CLASS_TEXT);
		commentInput.setSingleLine(false);
		commentInput.setTextSize(14);
		commentInput.setMaxLines(8);
		// The hint changes with mustComment, so the user sees the same text that the alert repeats
		// when a required comment is missing.
		if (mustComment) commentInput.setHint(R.string.hint_optiontellme_hint);
		else commentInput.setHint(R.string.answer_addcomment_hint);
		
		final LinearLayout inner = new LinearLayout(context);
		inner.setBackgroundColor(Color.TRANSPARENT);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setPadding(
				Noza.scale(30), Noza.scale(35), 
				Noza.scale(30), Noza.scale(35));
		inner.addView(confirmAnswer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inner.addView(new Blank(context, Noza.scale(35)));
		inner.addView(addComment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inner.addView(new Blank(context, Noza.scale(25)));
		inner.addView(commentInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Confirm.DialogYesNo buttons = new Confirm.DialogYesNo(
				context, 
				new Runnable() {
					public void run() {
						// Every null path collapses to an empty string before trimming, so a
						// comment of only spaces counts as empty when checking mustComment.
						String comment;
						if (commentInput == null) {
							comment = "";
						} else if (commentInput.getText() == null) {
							comment = "";
						} else {
							comment = commentInput.getText().toString();
							if (comment == null) comment = "";
						}
						comment = comment.trim();
						if (comment.equals("") && mustComment) {
							Alert.alert(context, R.string.hint_optiontellme_hint);
						} else {
							final String input = comment;
							final InputMethodManager imm = (InputMethodManager) AnswerConfirmDialog.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden first and dismissal waits 50 ms, and the
							// callback runs only after the dialog has been dismissed.
							imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
							new Handler().postDelayed(new Runnable(){
								public void run() {
									AnswerConfirmDialog.this.dismiss();
									onAnswerConfirm.run(question, optionIndex, input);
								}
							}, 50);
						}
					}
				}, 
				new Runnable() {
					public void run() {
						final InputMethodManager imm = (InputMethodManager) AnswerConfirmDialog.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
						// The cancel path waits 100 ms after hiding the keyboard and never calls
						// onAnswerConfirm.
						new Handler().postDelayed(new Runnable(){
							public void run() {
								AnswerConfirmDialog.this.dismiss();
							}
						}, 100);
					}
				}, true);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(new Line(context));
		layout.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		MobclickAgent.onEvent(getContext(), "dialog_question_answer");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { }
		});
		
		final Window window = getWindow();
		// Android requires requestFeature before setContentView, which is why the window flags
		// come ahead of the content here.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(true);
		setContentView(layout);
		show();
		
		// Attributes are changed after show(); the width leaves Noza.scale(120) of the screen
		// free, split evenly by the centre gravity, and FLAG_DIM_BEHIND with dimAmount 0.5 darkens
		// what lies behind by half.
		final LayoutParams attr = window.getAttributes();
		attr.type = LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.gravity = Gravity.CENTER;
		attr.width = Noza.screenWidth - Noza.scale(120);
		attr.height = LayoutParams.WRAP_CONTENT;
		attr.dimAmount = 0.5f;
		window.setAttributes(attr);
	}
	
}
