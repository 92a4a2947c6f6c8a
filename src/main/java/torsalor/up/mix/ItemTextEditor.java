/*
 * A dialog for editing a text item. It copies the item's text, colour, background, size, bold flag
 * and alignment into working fields and shows them live in an emoji-capable input box. A footer
 * toolbar changes each setting on the fields and the view only. Confirm writes everything back
 * into the item, hands it to the callback and closes the dialog. An emoji panel placed in
 * frame.buttons is toggled from the input. The dismiss action closes that panel first, and a
 * second dismiss closes the dialog.
 */
package torsalor.up.mix;

import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.finger.ColorPicker;
import torsalor.up.util.finger.PaddingPicker;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.EmojiSelectorLayout;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;

public class ItemTextEditor extends UpDialog{
	
	public ItemTextEditor(final UpLayout upLayout, final ItemText info, final Item.OnItemReady onReady) {
		super(upLayout, true);
		frame.title.setText(R.string.hint_content);
		// A null item is replaced by a fresh ItemText for the layout's user, so the editor also
		// creates new items. onReady may be null; confirm checks it before calling.
		this.info = (info == null) ? (new ItemText(upLayout.user)) :info;
		this.onReady = onReady;
		
		// Working copies. Toolbar edits change only these and the input view, so leaving without
		// confirm leaves info untouched. Padding has no working copy; confirm reads it back from
		// the input view.
		this.color = this.info.textColor;
		this.bg = this.info.textBg;
		this.size = this.info.textSize;
		this.bold = this.info.bold;
		this.gravity = this.info.gravity;
		
		int padding = UpLayout.scale(15);
		
		// The first runnable hides the emoji panel and shows the closed icon. The second toggles
		// the panel. When the panel is hidden, it focuses the input, hides the soft keyboard, and
		// shows the panel 150 ms later rather than at once.
		message = new EmojiInputer(context, null, new Runnable() {
			public void run() {frame.buttons.setVisibility(View.GONE);message.smiley.setImageResource(R.drawable.chat_smiley_close);message.paint.setColor(Skin.COLORFUL);
			}
		}, new Runnable() {
			public void run() {
				if (frame.buttons.getVisibility() == View.GONE) {
					message.requestFocus();Utils.hideSoftInput(message);
					new Handler().postDelayed(new Runnable() {public void run() {
						frame.buttons.setVisibility(View.VISIBLE);message.smiley.setImageResource(R.drawable.chat_smiley_open);message.paint.setColor(Skin.SMILEY_LINE);
					}},150);
				} else {frame.buttons.setVisibility(View.GONE);message.smiley.setImageResource(R.drawable.chat_smiley_close);message.paint.setColor(Skin.COLORFUL);}
			}
		});message.paint.setColor(Skin.COLORFUL);
		message.input.setHint(R.string.hint_content);
		message.input.setSingleLine(false);message.input.setMaxLines(10000);
		// The stored padding is in density-independent units and is scaled to pixels here. For
		// example, 10 at density 2 gives 20 px, and confirm divides by the density to get 10 back.
		int infopadding = UpLayout.scale(this.info.padding);message.input.setPadding(infopadding, infopadding, infopadding, infopadding);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so textBg
		// and textColor must hold valid colour strings.
		message.input.setBackgroundColor(Color.parseColor(this.info.textBg));
		message.input.setTextColor(Color.parseColor(this.info.textColor));
		message.input.setTextSize(this.info.textSize);
		message.input.setLineSpacing(UpLayout.scale(8), 1);
		// The comparison ignores case. Any other value, including null, falls through to left
		// alignment.
		if ("right".equalsIgnoreCase(this.info.gravity)) {message.input.setGravity(Gravity.RIGHT);}
		else if ("center".equalsIgnoreCase(this.info.gravity)) {message.input.setGravity(Gravity.CENTER);}
		else {message.input.setGravity(Gravity.LEFT);}
		message.input.setBold(bold);
		message.input.setSelectAllOnFocus(false);
		message.input.setText(this.info.text);
		
		frame.content.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(message, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		ButtonLayout buttonLayout = new ButtonLayout();
		frame.footer.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UpLayout.scale(84)));
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
		frame.surprise.setVisibility(View.GONE);
		
		emojiSelector = new EmojiSelectorLayout(upLayout, 
			new Utils.StringRunnable() {
				// Inserts the chosen emoji at the cursor, sets the edited text back, and places
				// the cursor just after the insertion. Any exception is swallowed, so a failed
				// insert leaves the text unchanged. One case is a selection start of -1, which
				// makes Editable.insert throw.
				public void run(String str) {
					try {
						int current = message.input.getSelectionStart();
						Editable editable = message.input.getText();
						editable.insert(current, str);
						message.input.setText(editable);
						message.input.setSelection(current + str.length());
					} catch (Exception e) {}
				}
			},
			new Runnable() {public void run() {message.input.del();}}
		);
		frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.buttons.setVisibility(View.GONE);
		
		// Back or dismiss closes an open emoji panel and restores its icon and line colour. Only
		// when the panel is already hidden does it close the dialog.
		setDismissRunnable(new Runnable() {
			public void run() {
				if (frame.buttons.getVisibility() == View.VISIBLE) {
					frame.buttons.setVisibility(View.GONE);message.smiley.setImageResource(R.drawable.chat_smiley_close);message.paint.setColor(Skin.COLORFUL);
				} else {
					dismiss();
				}
			}
		});
	}
	
	private final ItemText info;
	private final Item.OnItemReady onReady;
	private String color;
	private String bg;
	private int size;
	private boolean bold;
	private String gravity;
	
	private final EmojiInputer message;
	private final EmojiSelectorLayout emojiSelector;
	
	private class ButtonLayout extends LinearLayout {
		public ButtonLayout() {
			super(context);
			ResourceButton textSize = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_size, R.drawable.go_size_pressed), new Runnable() {public void run() {
				// The picker field is assigned only after the PaddingPicker constructor returns.
				// The null check covers any callback that arrives before then; such a callback
				// still applies the new size but shows no hint.
				picker = new PaddingPicker(context, size, new Utils.IntRunnable() {public void run(int rtn) {
					size = rtn;
					message.input.setTextSize(rtn);
					if (picker != null) picker.showHint(String.valueOf(size));
				}});
			}});
			ResourceButton textBold = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_bold, R.drawable.go_bold_pressed), new Runnable() {public void run() {
				bold = !bold;
				message.input.setBold(bold);
			}});
			ResourceButton textColor = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_pencil, R.drawable.go_pencil_pressed), new Runnable() {
				// The picked int colour is applied to the view directly. It is stored as a hex
				// string through MixColor, because confirm writes strings into the item.
				public void run() {new ColorPicker(context, new Utils.IntRunnable() {public void run(int rtn) {color = new Drawables.MixColor(rtn).hex;message.input.setTextColor(rtn);}});
			}});
			ResourceButton textBg = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_fill, R.drawable.go_fill_pressed), new Runnable() {
				public void run() {new ColorPicker(context, new Utils.IntRunnable() {public void run(int rtn) {bg = new Drawables.MixColor(rtn).hex;message.input.setBackgroundColor(rtn);}});}
			});
			ResourceButton align = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_align, R.drawable.go_align_pressed), new Runnable() {
				public void run() {
					MenuList menu = new MenuList(context);
					menu.addLine(R.string.align_left, new Runnable(){public void run(){Menu.hide(context);gravity = "left";message.input.setGravity(Gravity.LEFT);}});
					menu.addLine(R.string.align_center, new Runnable(){public void run(){Menu.hide(context);gravity = "center";message.input.setGravity(Gravity.CENTER);}});
					menu.addLine(R.string.align_right, new Runnable(){public void run(){Menu.hide(context);gravity = "right";message.input.setGravity(Gravity.RIGHT);}});
					Menu.show(menu);
			}});
			ResourceButton mpadding = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_padding, R.drawable.go_padding_pressed), new Runnable() {
				public void run() {
					// Starts from the current top padding in pixels and applies the chosen value
					// to all four sides. The value is not kept in a field; confirm reads
					// getPaddingTop back.
					picker = new PaddingPicker(context, message.input.getPaddingTop(), new Utils.IntRunnable() {public void run(int padding) {
						message.input.setPadding(padding, padding, padding, padding);
						if (picker != null) {
							picker.showHint(String.valueOf(padding));
						}
					}});
				}
			});
			ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {public void run() {
				String rtn = message.input.getText().toString();
				// Empty or whitespace-only text shows a toast and keeps the dialog open, so
				// nothing is written to info.
				if (rtn == null || rtn.trim().length() == 0) {Alert.toast(context, R.string.hint_content);} else {
					info.text = rtn;
					info.textSize = size;
					info.textBg = bg;
					info.textColor = color;
					// The int cast truncates. For example, 25 px at density 1.5 gives 16.67, which
					// is stored as 16.
					info.padding = (int) (message.input.getPaddingTop() / UpLayout.SCREEN_DENSITY);
					info.gravity = gravity;
					info.bold = bold;
					// The callback runs before dismiss, and it receives the same info object that
					// was passed in, now changed in place.
					if (onReady != null) onReady.run(info);
					dismiss();
				}
			}});
			
			// This local size shadows the dialog's size field only from here on. The button
			// callbacks above still read and write the field.
			int size = UpLayout.scale(45);
			int height = UpLayout.scale(54);
			int padding = UpLayout.scale(15);
			setBackgroundColor(Skin.TITLE_BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(padding, padding, padding, padding);
			setGravity(Gravity.CENTER_VERTICAL);
			addView(textSize, size, size);
			addView(new Blank(context, UpLayout.scale(10), 10, 0));
			addView(textBold, size, size);
			addView(new Blank(context, UpLayout.scale(10), 10, 0));
			addView(textColor, size, size);
			addView(new Blank(context, UpLayout.scale(10), 10, 0));
			addView(textBg, size, size);
			addView(new Blank(context, UpLayout.scale(10), 10, 0));
			addView(align, size, size);
			addView(new Blank(context, UpLayout.scale(10), 10, 0));
			addView(mpadding, size, size);
			// The blank view has weight 1 and takes the leftover width, which pushes the confirm
			// button to the right end.
			addView(new Blank(context, LayoutParams.FILL_PARENT, 10, 1));
			addView(confirm, new LinearLayout.LayoutParams(UpLayout.scale(120), height));
		}
		
		/**
		 * Holds the most recently opened picker, whether for text size or padding, so its callback
		 * can show the current value as a hint.
		 */
		private PaddingPicker picker = null;
	}
}
