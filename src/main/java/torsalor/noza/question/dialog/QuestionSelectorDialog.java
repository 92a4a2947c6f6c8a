/*
 * Lets the user pick questions in a QSelector, with the OnQuestionKeysSelected callback supplying
 * the mode, label, title, min/max limits, cancelability and the receiver of the final selection.
 * After the selector reports its questions, the dialog shows either the "no question" hint or the
 * list with an OK button, then passes itself to onCreate. Each selection change reruns
 * refreshTitle to update the count. OK checks the selection size against the limits and only
 * dismisses the dialog and hands over the selection when the size fits.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.QSelector;
import torsalor.up.standard.Alert;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.ResourceButton;

public class QuestionSelectorDialog extends UpDialog {

	private final QuestionUtil.OnQuestionKeysSelected onSelected;
	public final QSelector questionSelector;
	
	public QuestionSelectorDialog(final NozaLayout upLayout, final QuestionUtil.OnQuestionKeysSelected onSelected) {
		super(upLayout, false);
		this.onSelected = onSelected;
				
		// The first callback switches between the empty hint and the list with its button,
		// depending on whether any questions were loaded. The second callback keeps the title
		// count current.
		questionSelector = new QSelector(upLayout, onSelected.getMode(), onSelected.getLabel(), new Runnable() {
			@Override
			public void run() {
				if (questionSelector.questions.size() > 0) {
					frame.header.setVisibility(View.GONE);
					frame.buttons.setVisibility(View.VISIBLE);
					questionSelector.setVisibility(View.VISIBLE);					
				} else {
					frame.header.setVisibility(View.VISIBLE);
					frame.buttons.setVisibility(View.GONE);
					questionSelector.setVisibility(View.GONE);		
				}
				onSelected.onCreate(QuestionSelectorDialog.this);
			}
		}, new Runnable() {
			@Override
			public void run() {
				refreshTitle();
			}
		});
		frame.content.addView(questionSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		NothingHint noHistory = new NothingHint(context, R.string.no_question);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The header starts hidden until the selector callback decides which view to show.
		frame.header.setVisibility(View.GONE);
		
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		
		buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
			@Override
			public void run() {
				// A min or max of zero or less means no limit. The checks run in order: for
				// example, min = max = 3 with 2 picked gives the "must" message, min 2 with 1
				// picked gives the min message, and max 5 with 6 picked gives the max message.
				final int max = onSelected.getMax();
				final int min = onSelected.getMin();
				final int size = questionSelector.selection.size();
				if (size == 0) {
					Alert.toast(upLayout.context, R.string.hint_selectquestion);
				} else if (max > 0 && min == max && size != max) {
					Alert.toast(upLayout.context, context.getString(R.string.hint_selectquestion_must).replace("{max}", "" + max));
				} else if (min > 0 && size < min) {
					Alert.toast(upLayout.context, context.getString(R.string.hint_selectquestion_min).replace("{min}", "" + min));
				} else if (max > 0 && size > max) {
					Alert.toast(upLayout.context, context.getString(R.string.hint_selectquestion_max).replace("{max}", "" + max));
				} else {
					// The dialog is dismissed before onSelected.run receives the selection.
					dismiss();
					onSelected.run(questionSelector.selection);
				}
			}
		}), new LinearLayout.LayoutParams(Noza.scale(135), Noza.scale(56)));
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);		
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		
		// Non-cancelable selectors install a do-nothing dismiss runnable in place of the default.
		if (!onSelected.isCancelable()) {
			setDismissRunnable(new Runnable() {
				@Override
				public void run() {}
			});
		}
				
		// Refresh runs before refreshTitle, so the first title already reflects the selector's
		// state.
		questionSelector.refresh();
    	
		refreshTitle();
		
		MobclickAgent.onEvent(getContext(), "dialog_question_selector");
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}		
		});
	}
	
	public void answerQuestion() {
		
	}
	
	/**
	 * In exact-count mode the title shows the required count first, then the picked count: max =
	 * min = 3 with 1 picked gives "Title(3/1)". Otherwise it shows only the picked count, for
	 * example "Title(2)".
	 */
	public void refreshTitle() {
		final int count = questionSelector.selection.size();
		final int max = onSelected.getMax();
		final int min = onSelected.getMin();
		if (max > 0 && min == max) {
			frame.title.setText(onSelected.getTitle() + "(" + max + "/" + count + ")");
		} else {
			frame.title.setText(onSelected.getTitle() + "(" + count + ")");
		}
	}
	
}
