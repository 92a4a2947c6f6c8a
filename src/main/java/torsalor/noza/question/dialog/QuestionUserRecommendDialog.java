/*
 * Shows, from its constructor, a dialog near the bottom of the screen that presents one user's
 * answer to a question. It contains a hint saying how long ago and by whom the answer was given,
 * the question itself, the chosen option, and a button that dismisses the dialog and opens that
 * user's info. The name shown is the friend's nickname when upLayout finds the answering user
 * among friends, and otherwise the answer's own user summary.
 */
package torsalor.noza.question.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.OptionView;
import torsalor.noza.question.layout.SimpleQuestionView;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserInfoDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class QuestionUserRecommendDialog extends Dialog {
	
	final NozaLayout upLayout;
	final Context context;
	
	@SuppressWarnings("deprecation")
	public QuestionUserRecommendDialog(final NozaLayout upLayout, final Question q, final Answer answer) {
		super(upLayout.context, android.R.style.Theme_Panel);
		
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		Border layout = new Border(context, Skin.BLOCK_LINE);
		layout.setBackgroundColor(Skin.BLOCK_BG);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = Noza.scale(15);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		String before = Storage.string2Before(context, answer.answerDate);
		String name = answer.getUserSummary(context);
		Friend friend = upLayout.findFriend(answer.user_id);
		if (null != friend) name = friend.nickname;
		// The template's {before} and {name} placeholders are replaced with the elapsed-time text
		// and the chosen name.
		String hintText = context.getString(R.string.answer_recommend_hint)
				.replace("{before}", before).replace("{name}", name);
		TextView hint = new TextView(context);
		hint.setTextSize(15);
		hint.setTextColor(Skin.COLORFUL);
		hint.setText(hintText);
		hint.setLineSpacing(Noza.scale(6), 1);
		hint.setPadding(Noza.scale(5),
				Noza.scale(5), Noza.scale(5), padding);
		hint.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		
		SimpleQuestionView questionView = new SimpleQuestionView(upLayout);
		questionView.set(q);
		
		OptionView optionView = new OptionView(context, answer.selection);
		optionView.setPadding(Noza.scale(10),
				Noza.scale(3), Noza.scale(10), Noza.scale(3));
		// answer.selection serves both as the OptionView's index and as the index into
		// q.body.options, so it must be a valid position in that list or get throws.
		optionView.set(q.body.options.get(answer.selection), null, false);
		
		layout.addView(hint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(questionView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(new Blank(context, padding));
		layout.addView(optionView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(new Blank(context, padding));
		layout.addView(new Line(context));
		layout.addView(new Blank(context, padding));
		layout.addView(new ResourceButton(context, new ResourceButton.ButtonResource(
				R.drawable.button_query, R.drawable.button_query_pressed),
				new Runnable() {
			public void run() {
				// Dismisses first so the user info dialog is not opened on top of this one.
				dismiss();
				UserInfoDialog.open(upLayout, answer.user_id);
			}	
		}), Noza.scale(54), Noza.scale(54));
		
		Window window = getWindow();
		// Must come before setContentView, as Android requires.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		// The window is shown before its attributes are set: it is anchored to the bottom and
		// raised 128 scaled units, made 60 scaled units narrower than the layout, and drawn at
		// 0.95 alpha.
		this.show();
		
		WindowManager.LayoutParams attrs = window.getAttributes(); 
		attrs.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attrs.windowAnimations = android.R.style.Animation_InputMethod;
		attrs.alpha = 0.95f;
		attrs.gravity = Gravity.BOTTOM | Gravity.CENTER;
		attrs.width = upLayout.getWidth() - Noza.scale(60);
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attrs.y = Noza.scale(128);
		window.setAttributes(attrs);
	}
}
