/*
 * Builds and immediately shows a centered panel dialog that presents another user's answer to a
 * question. It stacks the question summary, a sentence filled with the answer's relative date and
 * the answerer's name, and the option that answer chose. Two buttons either open the answerer's
 * profile or close the dialog; constructing the object is enough to display it.
 */
package torsalor.noza.question.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.QOption;
import torsalor.noza.question.layout.QSimpleView;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserProfile;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;

public class AnswerRecommendDialog extends Dialog {
	
	final NozaLayout upLayout;
	final Context context;
	
	public AnswerRecommendDialog(final NozaLayout upLayout, final Question question, final Answer answer) {
		super(upLayout.context, android.R.style.Theme_Panel);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		final String before = Storage.string2Before(context, answer.answerDate);
		// The name defaults to the answer's user summary and is replaced by the friend's nickname
		// when upLayout knows the user.
		String name = answer.getUserSummary(context);
		final Friend f = upLayout.findFriend(answer.user_id);
		if (f != null) name = f.nickname;
		// Fills the {before} and {name} placeholders of the hint string.
		final String desc = context.getString(R.string.answer_recommend_hint).replace("{before}", before).replace("{name}", name);
		final CnTextView descView = new CnTextView(context);
		descView.setTextSize(15);
		descView.setTextColor(Skin.COLORFUL);
		descView.setText(desc);
		descView.setLineSpacing(Noza.scale(6), 1);
		
		final QOption optionView = new QOption(context, answer.selection);
		optionView.setPadding(Noza.scale(10), Noza.scale(3), Noza.scale(10), Noza.scale(3));
		// answer.selection is used directly as an index into the question's options, so it must
		// lie within that list's range.
		optionView.set(question.body.options.get(answer.selection), null, false);
		
		final LinearLayout inner = new LinearLayout(context);
		inner.setBackgroundColor(Color.TRANSPARENT);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setPadding(Noza.scale(25), Noza.scale(25), Noza.scale(25), Noza.scale(25));
		inner.addView(descView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inner.addView(new Blank(context, Noza.scale(15)));
		inner.addView(optionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Border layout = new Border(context, Skin.LINE);
		layout.setBackgroundColor(Color.WHITE);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		QSimpleView questionView = new QSimpleView(upLayout);
		questionView.set(question);
		((Border)questionView.container).paint.setColor(Color.WHITE);
		questionView.setPadding(Noza.scale(15), Noza.scale(15), Noza.scale(15), Noza.scale(10));
		layout.addView(questionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(new Line(context));
		layout.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Each button dismisses the dialog first; the detail button then opens the answerer's
		// profile.
		layout.addView(new Confirm.DialogYesNo(context, context.getString(R.string.click_for_detail), new Runnable(){
			@Override
			public void run() {
				dismiss();
				UserProfile.open(upLayout, answer.user_id);
			}
		}, context.getString(android.R.string.cancel), new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		}, true));
		
		final Window window = getWindow();
		// The title feature is removed before setContentView, as Android requires window features
		// to be requested before content is set.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(layout);
		this.show();
		// Window attributes are changed after show: centered, full opacity, height wrapping
		// content, and width equal to the layout width minus 60 scaled units.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1;
		attr.gravity = Gravity.CENTER;
		attr.width = upLayout.getWidth() - Noza.scale(60);
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attr);
	}
}
