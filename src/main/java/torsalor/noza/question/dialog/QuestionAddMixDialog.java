/*
 * Builds a question-compose dialog whose single content view is a MixList, which is given a
 * collapsible title section and an option section. Submitting requires a non-null option list and
 * at least 20 characters of trimmed mixed text. MixList.upload runs first, and only in its
 * callback is QuestionUtil.setupAndUpload called with the title, text, MixList attachment and XML.
 * When web resources are supplied, the delayed start fills in the title and seeds the MixList from
 * the URL. The title line starts hidden and is revealed by the show-title button or by a supplied
 * title.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.ContentInputer;
import torsalor.noza.question.layout.OptionInputer;
import torsalor.up.browser.WebResources;
import torsalor.up.media.mix.MixList;
import torsalor.up.standard.Alert;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;

public class QuestionAddMixDialog extends UpDialog {

	private final MixList mixList;
	private final OptionInputer options;
	/**
	 * Hidden until the show-title button is pressed or a title is supplied with web resources.
	 */
	private final ContentInputer.ContentInputLine title;
	/**
	 * Hides itself once the title line is revealed, so it acts at most once per reveal.
	 */
	private final TextButton showTitle;
	private final ContentInputer.HintLine contentTitleLine;

	public QuestionAddMixDialog(final NozaLayout upLayout) {
		this(upLayout, null, null, null);
	}

	/**
	 * The one-argument constructor passes null for all three values. urlStr and titleStr only take
	 * effect when webResources is non-null.
	 */
	public QuestionAddMixDialog(final NozaLayout upLayout, final String urlStr, final String titleStr, final WebResources webResources) {
		super(upLayout, false);

		// The dialog title joins the two strings with "--".
		frame.title.setText(context.getString(R.string.question_add) + "--" + context.getString(R.string.mixcontent));

		final LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		titleLayout.setBackgroundColor(Color.TRANSPARENT);

		title = new ContentInputer.ContentInputLine(context, R.string.title, R.string.question_title_hint);
		// GONE rather than INVISIBLE, so it takes no space until revealed.
		title.setVisibility(View.GONE);

		showTitle = new TextButton(context, context.getString(R.string.show_title), 12, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
			@Override
			public void run() {
				showTitle();
			}
		});
		showTitle.setPadding(Noza.scale(20), Noza.scale(5), Noza.scale(20), Noza.scale(5));

		// The show-title button sits inside the content hint line.
		contentTitleLine = new ContentInputer.HintLine(context, R.string.content, showTitle);

		titleLayout.addView(title);
		titleLayout.addView(new Line(context));
		titleLayout.addView(contentTitleLine);
		titleLayout.addView(new Line(context));

		options = new OptionInputer(upLayout);

		final LinearLayout optionLayout = new LinearLayout(context);
		optionLayout.setOrientation(LinearLayout.VERTICAL);
		optionLayout.setBackgroundColor(Color.TRANSPARENT);

		optionLayout.addView(new Line(context));
		optionLayout.addView(new ContentInputer.HintLine(context, R.string.option, null));
		optionLayout.addView(new Line(context));
		optionLayout.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Both prebuilt layouts are handed to MixList instead of frame.content, so MixList is the
		// only view added to the content area.
		mixList = new MixList(upLayout, titleLayout, optionLayout, true);
		frame.content.addView(mixList);

		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> optionList = options.getOptions();
				if (optionList == null) { return; }
				// The text is read before the check; trimming means "  abcd  " counts 4
				// characters, so 19 trimmed characters raise the alert and 20 pass.
				final String content = mixList.getText();
				if (content.trim().length() < 20) {
					Alert.alert(context, R.string.hint_content_mix_20);
					return;
				}

				// The media upload comes first; attachment and XML are read from MixList only
				// inside this callback, after it completes.
				mixList.upload(new Runnable() {
					@Override
					public void run() {
						// The title is read and trimmed even if its line was never shown.
						QuestionUtil.setupAndUpload(upLayout, title.input.getText().toString().trim(), content, mixList.getAttachment(), optionList, null, mixList.getXML(), new QuestionUtil.QuestionRunnable() {
							@Override
							public void run(Question rtnQuestion) {
								dismiss();
								QuestionModeDialog.openMy(upLayout);
							}
						});
					}
				});
			}
		}), new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));

		MobclickAgent.onEvent(getContext(), "dialog_question_add_mix");

		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

			}
		});

		// Content stays invisible until the delayed start below has seeded MixList.
		frame.content.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Without webResources, urlStr and titleStr are ignored and MixList.init is not
				// called.
				if (webResources != null) {
					// A supplied title gives the same visible end state as showTitle, but without
					// focus or the soft keyboard.
					if (titleStr != null) {
						title.setVisibility(View.VISIBLE);
						title.input.setText(titleStr);
						showTitle.setVisibility(View.GONE);
					}
					mixList.init(urlStr, webResources);
				}
				frame.content.setVisibility(View.VISIBLE);
			}
		}, 150);
	}

	/**
	 * Reveals the title line, focuses its input and asks for the soft keyboard; focus is requested
	 * first because the keyboard attaches to the focused view. The button is then hidden.
	 */
	private void showTitle() {
		title.setVisibility(View.VISIBLE);
		title.input.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(title.input, InputMethodManager.SHOW_IMPLICIT);
		showTitle.setVisibility(View.GONE);
	}
}
