/*
 * Asks the user for text in a dialog and passes the entered string to a callback. The main
 * constructor adds an optional HTML help message and an input field with its hint, type and
 * default value. It then wires the OK, title-back and dismiss actions; back and dismiss both close
 * the dialog and run onCancel. OK validates the text, hides the keyboard and, after a short delay,
 * dismisses and delivers the value.
 */
package torsalor.up.util.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Inputer;
import torsalor.up.util.layout.TextViewBorderLeft;

public class Prompt extends UpDialog {

	/**
	 * Read only when the dialog is closed without OK, so it may be assigned after construction.
	 */
	public Runnable onCancel = null;
	final Inputer edit;

	public Prompt(final Context context, final String title, final String message,
			final String defaultValue, final int inputType,
			final boolean singleLine, final boolean allowBlank,
			final Utils.StringRunnable onPromptReturn) {
		super(context, null, false, false, false);
		frame.title.setText(title == null ? context.getString(R.string.input) : title);
		frame.titleLayout.setBack(new Runnable() {
			public void run() {
				Prompt.this.dismiss();
				if (onCancel != null)
					onCancel.run();
			}
		});

		final int padding = UpLayout.scale(30);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);

		if (message != null && message.trim().length() > 0) {
			TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
			textHelp.setText(Html.fromHtml(message));
			frame.content.addView(textHelp, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			frame.content.addView(new Blank(context, padding));
		}

		edit = new Inputer(context);
		edit.paint.setColor(Skin.COLORFUL);
		edit.setHint(title == null ? context.getString(R.string.input) : title);
		edit.setInputType(inputType);
		edit.setSingleLine(singleLine);
		edit.setText(defaultValue == null ? "" : defaultValue);
		
		frame.content.addView(edit, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setOk(new Runnable() {
			public void run() {
				// With no callback the OK button does nothing and the dialog stays open.
				if (onPromptReturn == null)
					return;
				try {
					if (edit == null || edit.getText() == null) {
						Alert.toast(context, title);
						return;
					}
					String rtn = edit.getText().toString();
					if (rtn == null) {
						Alert.toast(context, title);
						return;
					}
					// Single quotes are removed before the blank check, so "it's" is returned as
					// "its" and input made only of quotes counts as blank.
					rtn = rtn.replace("'", "");
					// Rejected input shows the title as a toast and keeps the dialog open.
					if (rtn.trim().equals("") && !allowBlank) {
						Alert.toast(context, title);
						return;
					}

					final String input = rtn;
					Utils.hideSoftInput(edit);
					// Dismissal and the callback run 100 ms after the keyboard is asked to hide,
					// on the Looper of the thread that pressed OK.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Prompt.this.dismiss();
							onPromptReturn.run(input);
						}
					}, 100);
				} catch (Exception e) {
					Alert.toast(context, e.getLocalizedMessage());
				}
			}
		});
		setDismissRunnable(new Runnable() {
			public void run() {
				Prompt.this.dismiss();
				if (onCancel != null)
					onCancel.run();
			}
		});

		// Focus and the keyboard are requested 150 ms after construction rather than at once.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				edit.requestFocus();
				Utils.showSoftInput(edit);
			}
		}, 150);
	}

	/**
	 * Convenience forms that use single-line plain text and reject blank input; this one takes
	 * string resource ids for the title and message.
	 */
	public Prompt(Context context, int title, int message, String defaultValue,
			Utils.StringRunnable onPromptReturn) {
		this(context, context.getString(title), context.getString(message),
				defaultValue, InputType.TYPE_CLASS_TEXT, true, false,
				onPromptReturn);
	}

	public Prompt(Context context, String title, String message,
			String defaultValue, Utils.StringRunnable onPromptReturn) {
		this(context, title, message, defaultValue,
				InputType.TYPE_CLASS_TEXT, true, false, onPromptReturn);
	}
}
