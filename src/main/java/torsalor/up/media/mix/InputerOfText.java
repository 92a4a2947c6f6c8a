/*
 * Shows a dialog for editing a text block: a multi-line, emoji-capable input styled live from a
 * TextInfo, a footer row of style buttons, and an emoji panel shown in the frame's buttons area.
 * Size, bold, color, background and alignment are kept in working fields and applied to the input
 * at once, while padding lives only on the input itself. Only the footer's confirm button copies
 * these values back into the TextInfo and passes it to the callback. The dismiss action closes an
 * open emoji panel first and closes the dialog only when no panel is showing.
 */
package torsalor.up.media.mix;

import android.app.Service;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.Drawables.MixColor;
import torsalor.up.media.finger.ColorPicker;
import torsalor.up.media.finger.PaddingPicker;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage.IntRunnable;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.EmojiInputer;
import torsalor.up.standard.layout.EmojiSelectorLayout;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;

public class InputerOfText extends UpDialog {
	
	final EmojiInputer message;
	
	final MixItemText.TextInfo info;
	final MixItemText.OnTextInfoReady onReady;
	/**
	 * Working copies of the style, seeded from info in the constructor and changed by the footer
	 * buttons. info itself is untouched until confirm. Colors are kept as hex strings.
	 */
	String color, bg, gravity;
	int size;
	boolean bold;
	
	final EmojiSelectorLayout emojiSelector;
	
	public InputerOfText(final NozaLayout upLayout, final MixItemText.TextInfo info, final MixItemText.OnTextInfoReady onReady) {
		super(upLayout, true);
		frame.title.setText(R.string.hint_content);
		this.info = info;
		this.onReady = onReady;
		this.color = info.textColor;
		this.bg = info.textBg;
		this.size = info.textSize;
		this.bold = info.bold;
		this.gravity = info.gravity;
		
		final int padding = Noza.scale(15);
		// The first runnable closes the emoji panel and resets the smiley icon and paint color.
		// The second toggles the panel.
		message = new EmojiInputer(context, null, new Runnable() { public void run() {
			frame.buttons.setVisibility(View.GONE);
			message.smiley.setImageResource(R.drawable.chat_smiley_close);
			message.paint.setColor(Skin.COLORFUL);
		}}, new Runnable() { public void run() {
			// Opening the panel first hides the soft keyboard, then shows the panel 150 ms later,
			// so the panel does not appear while the keyboard is still up.
			if (frame.buttons.getVisibility() == View.GONE) {
				message.requestFocus();
				final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
				new Handler().postDelayed(new Runnable() { public void run() {
					frame.buttons.setVisibility(View.VISIBLE);
					message.smiley.setImageResource(R.drawable.chat_smiley_open);
					message.paint.setColor(Skin.SMILEY_LINE);
				}}, 150);
			} else {
				frame.buttons.setVisibility(View.GONE);
				message.smiley.setImageResource(R.drawable.chat_smiley_close);
				message.paint.setColor(Skin.COLORFUL);
			}
		}});
		
		message.paint.setColor(Skin.COLORFUL);
		message.input.setHint(R.string.hint_content);
		message.input.setSingleLine(false);
		message.input.setMaxLines(10000);
		// Stored padding is scaled to pixels here. Confirm turns it back by dividing the top
		// padding by Noza.screenDensity; for example, 20 px at density 2 is saved as 10.
		final int infopadding = Noza.scale(info.padding);
		message.input.setPadding(infopadding, infopadding, infopadding, infopadding);
		// Color.parseColor throws IllegalArgumentException on a string it can't parse, so textBg
		// and textColor must hold valid colors such as #RRGGBB.
		message.input.setBackgroundColor(Color.parseColor(info.textBg));
		message.input.setTextColor(Color.parseColor(info.textColor));
		message.input.setTextSize(info.textSize);
		message.input.setLineSpacing(Noza.scale(8), 1);
		// Any gravity other than right or center (case-insensitive), null included, falls back to
		// left.
		if ("right".equalsIgnoreCase(info.gravity)) {
			message.input.setGravity(Gravity.RIGHT);
		} else if ("center".equalsIgnoreCase(info.gravity)) {
			message.input.setGravity(Gravity.CENTER);
		} else {
			message.input.setGravity(Gravity.LEFT);
		}
		message.input.setBold(bold);
		message.input.setSelectAllOnFocus(false);
		message.input.setText(info.text);
		
		frame.content.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(message, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		final ButtonLayout buttonLayout = new ButtonLayout();
		// Footer height is the 54 confirm button plus 15 padding above and below, all scaled.
		frame.footer.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Noza.scale(54 + 15 + 15)));
		
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
		frame.surprise.setVisibility(View.GONE);
		
		// Inserts the chosen emoji at the cursor and puts the cursor right after it; a 2-char
		// emoji inserted at 5 leaves the cursor at 7. Errors, such as a -1 selection start, are
		// ignored and leave the text as it was.
		emojiSelector = new EmojiSelectorLayout(upLayout, new StringRunnable(){ public void run(String smiley) {
			try {
				final int start = message.input.getSelectionStart();
				final Editable editable = message.input.getText();
				editable.insert(start, smiley);
				message.input.setText(editable);
				message.input.setSelection(start + smiley.length());
			} catch (Exception e) { }
		}});
		
		frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.buttons.setVisibility(View.GONE);
		
		// The first dismiss closes a visible emoji panel and restores the smiley icon. Only a
		// dismiss with the panel hidden closes the dialog.
		setDismissRunnable(new Runnable() { public void run() {
			if (frame.buttons.getVisibility() == View.VISIBLE) {
				frame.buttons.setVisibility(View.GONE);
				message.smiley.setImageResource(R.drawable.chat_smiley_close);
				message.paint.setColor(Skin.COLORFUL);
			} else {
				dismiss();
			}
		}});
	}
	
	/**
	 * Footer toolbar whose buttons change the outer dialog's working fields and its input
	 * directly.
	 */
	private class ButtonLayout extends LinearLayout {
		
		/**
		 * The most recently opened picker, kept so its value callback can show the current number
		 * as a hint.
		 */
		PaddingPicker picker = null;
		
		public ButtonLayout() {
			super(context);
			final ResourceButton textSize = new ResourceButton(context, new ButtonResource(R.drawable.go_size, R.drawable.go_size_pressed), new Runnable() { public void run() {
				// Starts at the current size. Each change updates both the size field and the
				// input right away.
				picker = new PaddingPicker(context, size, new IntRunnable() { public void run(int value) {
					size = value;
					message.input.setTextSize(value);
					if (picker != null) picker.showHint(String.valueOf(size));
				}});
			}});
			final ResourceButton textBold = new ResourceButton(context, new ButtonResource(R.drawable.go_bold, R.drawable.go_bold_pressed), new Runnable() { public void run() {
				bold = !bold;
				message.input.setBold(bold);
			}});
			final ResourceButton textColor = new ResourceButton(context, new ButtonResource(R.drawable.go_pencil, R.drawable.go_pencil_pressed), new Runnable() { public void run() {
				new ColorPicker(context, new IntRunnable() { public void run(int value) {
					// The hex from MixColor is kept for saving, while the raw int goes straight to
					// the input.
					color = new MixColor(value).hex;
					message.input.setTextColor(value);
				}});
			}});
			final ResourceButton textBg = new ResourceButton(context, new ButtonResource(R.drawable.go_fill, R.drawable.go_fill_pressed), new Runnable() { public void run() {
				new ColorPicker(context, new IntRunnable() { public void run(int value) {
					bg = new MixColor(value).hex;
					message.input.setBackgroundColor(value);
				}});
			}});
			final ResourceButton align = new ResourceButton(context, new ButtonResource(R.drawable.go_align, R.drawable.go_align_pressed), new Runnable() { public void run() {
				final MenuList menu = new MenuList(context);
				menu.addLine(R.string.align_left, new Runnable() { public void run() {
					Menu.hide(context);
					gravity = "left";
					message.input.setGravity(Gravity.LEFT);
				}});
				menu.addLine(R.string.align_center, new Runnable() { public void run() {
					Menu.hide(context);
					gravity = "center";
					message.input.setGravity(Gravity.CENTER);
				}});
				menu.addLine(R.string.align_right, new Runnable() { public void run() {
					Menu.hide(context);
					gravity = "right";
					message.input.setGravity(Gravity.RIGHT);
				}});
				Menu.show(menu);
			}});
			final ResourceButton mpadding = new ResourceButton(context, new ButtonResource(R.drawable.go_padding, R.drawable.go_padding_pressed), new Runnable() { public void run() {
				// Starts from the input's top padding in pixels and sets all four sides to the
				// chosen value. No field stores it, so confirm reads it back from the input.
				picker = new PaddingPicker(context, message.input.getPaddingTop(), new IntRunnable() { public void run(int value) {
					message.input.setPadding(value, value, value, value);
					if (picker != null) picker.showHint(String.valueOf(value));
				}});
			}});
			final ResourceButton confirm = new ResourceButton(context, new ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() { public void run() {
				// Writes the working values into the TextInfo passed in, runs the callback, and
				// only then dismisses. Padding is truncated by the int cast: 25 px at density 2 is
				// saved as 12.
				info.text = message.input.getText().toString();
				info.textSize = size;
				info.textBg = bg;
				info.textColor = color;
				info.padding = (int) (message.input.getPaddingTop() / Noza.screenDensity);
				info.gravity = gravity;
				info.bold = bold;
				if (onReady != null) onReady.run(info);
				dismiss();
			}});
			final int s1 = Noza.scale(45);
			final int s2 = Noza.scale(54);
			final int padding = Noza.scale(15);
			setBackgroundColor(Skin.TITLE_BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(padding, padding, padding, padding);
			setGravity(Gravity.CENTER_VERTICAL);
			addView(textSize, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(textBold, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(textColor, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(textBg, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(align, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(mpadding, s1, s1);
			addView(new Blank(context, LayoutParams.MATCH_PARENT, 10, 1));
			addView(confirm, new LinearLayout.LayoutParams(Noza.scale(120), s2));
		}
	}
	
}
