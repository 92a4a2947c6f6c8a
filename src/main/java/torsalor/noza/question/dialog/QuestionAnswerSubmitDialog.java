/*
 * Builds and immediately shows a confirmation dialog for one answer option of a question, with a
 * header, a preview of the chosen option, a one-line comment field and yes/no buttons. All the
 * work happens in the constructor, so creating the object is enough to display it. Confirming
 * reads the comment text, hides the keyboard and, 50 ms later, dismisses the dialog and passes the
 * question, option index and comment to the supplied callback. Cancelling hides the keyboard and
 * dismisses after 100 ms without calling back.
 */
package torsalor.noza.question.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.OptionView;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.layout.Blank;

public class QuestionAnswerSubmitDialog extends Dialog {
	
	/**
	 * optionIndex must be a valid index into question.body.options, or the get call below throws
	 * before anything is shown.
	 */
	public QuestionAnswerSubmitDialog(final NozaLayout upLayout, final Question question, final int optionIndex, final QuestionUtil.OnAnswerConfirm onAnswerConfirm) {
		super(upLayout.context, android.R.style.Theme_Panel);
		
		final Context context = upLayout.context;
		
		final Prompt.Header header = new Prompt.Header(context, context.getString(R.string.answer_confirm));
		
		final TextView confirmTitle = new TextView(context);
		confirmTitle.setBackgroundColor(Skin.TITLE_COLOR);
		confirmTitle.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
		confirmTitle.setTextColor(Skin.TITLE_BG);
		confirmTitle.setTextSize(14);
		confirmTitle.setText(R.string.answer_text);
		
		final OptionView confirmAnswer = new OptionView(context, optionIndex);
		confirmAnswer.set(question.body.options.get(optionIndex), null, false);
		// Overrides the option view's own text colour so the previewed answer matches the title
		// colour on the dialog background.
		confirmAnswer.text.setTextColor(Skin.TITLE_COLOR);
		
		final TextView addComment = new TextView(context);
		addComment.setBackgroundColor(Skin.TITLE_COLOR);
		addComment.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
		addComment.setTextColor(Skin.TITLE_BG);
		addComment.setTextSize(14);
		addComment.setText(R.string.answer_addcomment);
		
    	final LinearLayout inner = new LinearLayout(context);
    	inner.setBackgroundColor(Color.TRANSPARENT);
    	inner.setOrientation(LinearLayout.VERTICAL);
    	inner.setPadding(Noza.scale(30), Noza.scale(25), Noza.scale(30), Noza.scale(25));
    	{
    		inner.addView(confirmTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		inner.addView(new Blank(context, Noza.scale(15)));
    		inner.addView(confirmAnswer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		inner.addView(new Blank(context, Noza.scale(25)));
    		inner.addView(addComment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	}
		
		final Prompt.BottomLineInput commentInput = new Prompt.BottomLineInput(context, 1, true, "");
		commentInput.edit.setHintTextColor(Color.parseColor("#666666"));
		commentInput.edit.setHint(R.string.answer_addcomment_hint);
		
		final Prompt.YesNo buttons = new Prompt.YesNo(context, new Runnable() {
			public void run() {
				// Starts as an empty string, so a missing edit view or null text still gives the
				// callback a non-null comment.
				String input = "";
				if ((commentInput.edit != null) && (commentInput.edit.getText() != null)) {
					input = commentInput.edit.getText().toString();
					if (input == null) input = "";
				}
				
				// The keyboard is hidden before the dialog closes, so it does not stay open over
				// the screen underneath.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
				
				final String text = input;
				// Handler() binds to the current (UI) thread's looper, so dismiss and the callback
				// run on that thread after the delay. Dismiss comes first, so the callback runs
				// with the dialog already closing.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						dismiss();
						onAnswerConfirm.run(question, optionIndex, text);
					}
				}, 50);
			}
		}, new Runnable() {
			public void run() {
				// Cancel mirrors the confirm path but waits 100 ms and calls nothing back.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentInput.edit.getWindowToken(), 0);
				
				new Handler().postDelayed(new Runnable() {
					public void run() {
						dismiss();
					}
				}, 100);
				
			}
		}, true);
		
		final Prompt.VerticalLayout layout = new Prompt.VerticalLayout(context);
		layout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(commentInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Logs one analytics event each time the dialog is constructed.
		MobclickAgent.onEvent(getContext(), "dialog_question_answer");
		
		//Action
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		final Window window =getWindow();
		//Config
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setContentView(layout);
		// The dialog is shown before its window attributes are changed; the size below is applied
		// to the already visible window.
		this.show();
		
		//Size
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wl.windowAnimations = android.R.style.Animation_Dialog;
		wl.gravity = Gravity.CENTER;
		// Width is the screen width minus a scaled margin; for example, with a 1080 px screen and
		// scale(120) returning 180, the dialog is 900 px wide.
		wl.width = Noza.screenWidth - Noza.scale(120);
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wl);
	}
	
}
