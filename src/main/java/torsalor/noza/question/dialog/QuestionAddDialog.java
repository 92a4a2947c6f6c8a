/*
 * Builds a dialog for composing a question from a content inputer and an option inputer,
 * optionally prefilled from a QuestionContent. The OK button checks the options and then the
 * content, and passes title, content, attachments and options to QuestionUtil.setupAndUpload. Its
 * callback dismisses the dialog and opens the user's own questions through
 * QuestionModeDialog.openMy. A blank title goes ahead only after the user accepts a confirmation,
 * and then an empty string is sent as the title.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.ContentInputer;
import torsalor.noza.question.layout.OptionInputer;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class QuestionAddDialog extends UpDialog {

	private final ContentInputer contentInputer;
	private final OptionInputer options;

	public QuestionAddDialog(final NozaLayout upLayout) {
		// Delegates with no preload content.
		this(upLayout, null);
	}

	public QuestionAddDialog(final NozaLayout upLayout, final QuestionContent preload) {
		super(upLayout, true);

		frame.title.setText(R.string.question_add);

		contentInputer = new ContentInputer(upLayout);
		options = new OptionInputer(upLayout);

		// Vertical order gives content, separator, option hint, separator, options from top to
		// bottom.
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(contentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Line(context));
		frame.content.addView(new ContentInputer.HintLine(context, R.string.option, null));
		frame.content.addView(new Line(context));
		frame.content.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
			@Override
			public void run() {
				// A null list from getOptions ends the submit with no further action in this
				// method.
				final ArrayList<String> optionList = options.getOptions();
				if (optionList == null) { return; }
				// Reached only when the options passed; a content inputer that is not ready also
				// ends the submit silently.
				if (!contentInputer.isReady()) { return; }
				if (contentInputer.isNullTitle()) {
					// The upload runs only if the user confirms; the null last argument means
					// cancelling runs nothing from here.
					Confirm.confirm(context, R.string.question_title_blank_hint, new Runnable() {
						@Override
						public void run() {
							// The title is forced to the empty string instead of being read back
							// from the inputer; the other arguments match the titled branch.
							QuestionUtil.setupAndUpload(upLayout, "", contentInputer.getContent(), contentInputer.getAttachments(), optionList, null, null, new QuestionUtil.QuestionRunnable() {
								@Override
								public void run(Question rtnQuestion) {
									// Dismissal happens only in this callback, so the dialog stays
									// open until setupAndUpload reports a question.
									dismiss();
									QuestionModeDialog.openMy(upLayout);
								}
							});

						}
					}, null);
				} else {
					QuestionUtil.setupAndUpload(upLayout, contentInputer.getTitle(), contentInputer.getContent(), contentInputer.getAttachments(), optionList, null, null, new QuestionUtil.QuestionRunnable() {
						@Override
						public void run(Question rtnQuestion) {
							dismiss();
							QuestionModeDialog.openMy(upLayout);
						}
					});
				}
			}
		}), new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));

		// Records an analytics event each time this dialog is constructed.
		MobclickAgent.onEvent(getContext(), "dialog_question_add");

		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

			}
		});

		// The preload is applied after all views are attached.
		contentInputer.set(preload);

		// Content is hidden and then shown 150 ms later by a Handler; the delay is fixed and not
		// tied to any layout event.
		frame.content.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				frame.content.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
}
