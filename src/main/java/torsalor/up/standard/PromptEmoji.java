/*
 * Shows a dialog with a multi-line emoji-capable text box under a title taken from the hint, and
 * hands the typed text to a callback. The dialog's button area (frame.buttons) holds the emoji
 * selector, so showing or hiding it opens or closes the emoji panel; the smiley icon and line
 * colour are switched along with it. Picking an emoji inserts it at the cursor, the OK footer
 * button returns the text, and a dismiss request closes an open emoji panel before it closes the
 * dialog.
 */
package torsalor.up.standard;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.layout.EmojiInputer;
import torsalor.up.standard.layout.EmojiSelectorLayout;
import torsalor.up.standard.layout.ResourceButton;

public class PromptEmoji extends UpDialog {
	
	final EmojiInputer message;
	final EmojiSelectorLayout emojiSelector;
	
	public PromptEmoji(final NozaLayout upLayout, final String hint, String defaultValue, final Storage.StringRunnable onPromptReturn){
		super(upLayout, true);
		
		frame.title.setText((hint == null)?context.getString(R.string.hint_content):hint);
		
		final int padding = Noza.scale(15);
		// The first runnable always closes the emoji panel, while the second toggles it; opening
		// hides the soft keyboard first.
		message = new EmojiInputer(context, null, new Runnable(){
			@Override
			public void run() {
				frame.buttons.setVisibility(View.GONE);
				message.smiley.setImageResource(R.drawable.chat_smiley_close);
				message.paint.setColor(Skin.COLORFUL);
			}
		}, new Runnable(){
			@Override
			public void run() {
				if (frame.buttons.getVisibility()==View.GONE){
					message.requestFocus();
					final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
					// The panel appears 150 ms after the keyboard hide request rather than at the
					// same moment.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							frame.buttons.setVisibility(View.VISIBLE);
							message.smiley.setImageResource(R.drawable.chat_smiley_open);
							message.paint.setColor(Skin.SMILEY_LINE);
						}
					}, 150);
				} else{
					frame.buttons.setVisibility(View.GONE);
					message.smiley.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				}
			}
		});
		
		message.paint.setColor(Skin.COLORFUL);
		message.input.setSingleLine(false);
		// A very large line cap together with setSingleLine(false) lets the box grow to any
		// practical number of lines.
		message.input.setMaxLines(10000);
        message.input.setLineSpacing(Noza.scale(8), 1.0f);
        message.input.setSelectAllOnFocus(false);
        message.input.setHint((hint==null)?context.getString(R.string.hint_content):hint);
        // A null default gives an empty box rather than the text "null".
        message.input.setText((defaultValue==null)?"":defaultValue);
        
        frame.content.setPadding(padding*2, padding*2, padding*2, padding*2);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.addView(message, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        
        setRectButtonInFooter(new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable(){
			@Override
			public void run() {
				// With a null callback the OK button does nothing at all, not even dismiss.
				if (onPromptReturn!=null) {
					try{
						final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(message.input.getWindowToken(), 0);
						// The dialog is dismissed and the text read 100 ms after the keyboard is
						// asked to hide.
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								dismiss();
								onPromptReturn.run(message.input.getText().toString());
							}
						}, 100);
					} catch (final Exception e){
						Alert.toast(context, e.getLocalizedMessage());
					}
				}
			}
        });
        
        emojiSelector = new EmojiSelectorLayout(upLayout, new Storage.StringRunnable(){
			@Override
			public void run(String smiley) {
				try{
					// Inserts at the cursor, then sets the cursor after the emoji; for example
					// "ab" with the cursor at 1 and ":)" gives "a:)b" with the cursor at 3. If
					// there is no cursor, the start is negative, insert throws, and the pick is
					// silently dropped.
					int start = message.input.getSelectionStart();
					Editable editable = message.input.getText();
					editable.insert(start, smiley);
					// setText resets the cursor, which is why setSelection must follow it.
					message.input.setText(editable);
					message.input.setSelection(start + smiley.length());
				} catch (final Exception e){}
			}
        });
        frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        // The emoji panel starts closed.
        frame.buttons.setVisibility(View.GONE);
        
        setDismissRunnable(new Runnable(){
			@Override
			public void run() {
				// With the panel open, a dismiss request only closes the panel, so a second
				// request is needed to close the dialog.
				if (frame.buttons.getVisibility()==View.VISIBLE) {
					frame.buttons.setVisibility(View.GONE);
					message.smiley.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				} else dismiss();
			}
        });
    }
	
}
