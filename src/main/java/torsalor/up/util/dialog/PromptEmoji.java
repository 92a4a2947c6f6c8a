/*
 * Collects multi-line text with emoji in a dialog, with an emoji panel in the button area that is
 * toggled against the soft keyboard. The panel lives in frame.buttons and starts hidden. One
 * runnable given to the inputer hides it, the other toggles it, and back closes the panel before
 * it closes the dialog. The footer OK button rejects blank text, then dismisses after a short
 * delay and passes the text to the callback. Emoji picked in the panel are inserted at the cursor.
 */
package torsalor.up.util.dialog;

import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.EmojiSelectorLayout;
import torsalor.up.util.layout.ResourceButton;

public class PromptEmoji extends UpDialog {

	final EmojiInputer message;
	final EmojiSelectorLayout emojiSelector;

	public PromptEmoji(final UpLayout upLayout, final String hint, 
			String defaultValue, final Utils.StringRunnable onPromptReturn) {
		super(upLayout, true);

		frame.title.setText(hint == null ? context.getString(R.string.hint_content) : hint);
		final int padding = UpLayout.scale(15);
		message = new EmojiInputer(context, null, new Runnable() {
			public void run() {
				// Hides the panel and restores the closed smiley icon and the normal underline
				// colour.
				frame.buttons.setVisibility(View.GONE);
				message.smiley.setImageResource(R.drawable.chat_smiley_close);
				message.paint.setColor(Skin.COLORFUL);
			}
		}, new Runnable() {
			public void run() {
				// Opening the panel first hides the keyboard, then shows the panel 150 ms later.
				// The open state is marked by the open smiley icon and the SMILEY_LINE colour.
				if (frame.buttons.getVisibility() == View.GONE) {
					message.requestFocus();
					Utils.hideSoftInput(message.input);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							frame.buttons.setVisibility(View.VISIBLE);
							message.smiley
									.setImageResource(R.drawable.chat_smiley_open);
							message.paint.setColor(Skin.SMILEY_LINE);
						}
					}, 150);
				} else {
					frame.buttons.setVisibility(View.GONE);
					message.smiley
							.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				}
			}
		});
		message.paint.setColor(Skin.COLORFUL);
		message.input.setSingleLine(false);
		message.input.setMaxLines(10000);
		message.input.setLineSpacing(UpLayout.scale(8), 1.0f);
		message.input.setSelectAllOnFocus(false);
		message.input.setHint(hint == null ? context.getString(R.string.hint_content) : hint);
		message.input.setText(defaultValue == null ? "" : defaultValue);
		frame.content.setPadding(padding*2, padding*2, padding*2, padding*2);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(message, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setRectButtonInFooter(new ResourceButton.ButtonResource(R.drawable.button_ok,
				R.drawable.button_ok_pressed), new Runnable() {
			public void run() {
				final String rtn = message.input.getText().toString();
				// Unlike Prompt, the text is returned as typed, quotes included. Whitespace-only
				// text is rejected with the hint shown as a toast.
				if (rtn == null || rtn.trim().length() == 0) {
					Alert.toast(context, hint == null ? context.getString(R.string.hint_content) : hint);
					return;
				}
				try {
					Utils.hideSoftInput(message.input);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							dismiss();
							if (onPromptReturn != null) 
								onPromptReturn.run(rtn);
						}
					}, 100);
				} catch (Exception e) {
					Alert.toast(context, e.getLocalizedMessage());
				}
			}
		});

		emojiSelector = new EmojiSelectorLayout(upLayout, new Utils.StringRunnable() {
			public void run(String smiley) {
				try {
					// Inserts at the selection start and puts the caret after the emoji. For
					// example, with the caret at 3 and a two-character emoji, the caret lands at
					// 5. Failures, such as a missing selection giving -1, are ignored.
					final int start = message.input.getSelectionStart();
					final Editable editable = message.input.getText();
					editable.insert(start, smiley);
					message.input.setText(editable);
					message.input.setSelection(start + smiley.length());
				} catch (Exception e) {
				}
			}
		}, new Runnable() {
			public void run() {
				message.input.del();
			}
		});
		frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.buttons.setVisibility(View.GONE);

		setDismissRunnable(new Runnable() {
			public void run() {
				// Back while the panel is open only closes the panel; a second back dismisses the
				// dialog.
				if (frame.buttons.getVisibility() == View.VISIBLE) {
					frame.buttons.setVisibility(View.GONE);
					message.smiley
							.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				} else {
					dismiss();
				}
			}
		});

		new Handler().postDelayed(new Runnable() {
			public void run() {
				message.input.requestFocus();
				Utils.showSoftInput(message.input);
			}
		}, 150);
	}
}
