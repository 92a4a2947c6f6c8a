/*
 * Edits the text, size, boldness, colors, alignment and padding of a MixItemText.TextInfo in a
 * dialog. The constructor copies the info's style into working fields and shows that style on a
 * multi-line input. Each tool button in the bottom ButtonLayout changes one working field and
 * restyles the input at once. Only the confirm button writes the working values and the input's
 * text back into the same info object, hands it to onReady and dismisses, so closing the dialog
 * any other way leaves the info untouched.
 */
package torsalor.up.media.mix;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.media.MixColor;
import torsalor.up.media.finger.ColorPicker;
import torsalor.up.media.finger.PaddingPicker;
import torsalor.up.standard.Custom;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.LineInput;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;

public class TextInputer extends UpDialog {
	
	/**
	 * The caller's own object; confirm mutates it in place.
	 */
	final MixItemText.TextInfo info;
	/**
	 * May be null; confirm then only stores the edits and dismisses.
	 */
	final MixItemText.OnTextInfoReady onReady;
	
	public TextInputer(NozaLayout upLayout, final MixItemText.TextInfo info, final MixItemText.OnTextInfoReady onReady) {
		super(upLayout, true);
		frame.title.setText(R.string.hint_content);		
		this.info = info;
		this.onReady = onReady;
		// Working copies of the style; the tool buttons change these and confirm copies them back
		// into info. Padding has no such copy and is read back from the input's own padding
		// instead.
		color = info.textColor;
		bg = info.textBg;
		size = info.textSize;
		bold = info.bold;
		gravity = info.gravity;
		final int padding = Noza.scale(15);
		message = new LineInput(context);
		message.paint.setColor(Skin.COLORFUL);
		message.setHint(R.string.hint_content);
		message.setSingleLine(false);
		// info.padding holds an unscaled number and goes through Noza.scale before being used as
		// pixels.
		final int infopadding = Noza.scale(info.padding);
		message.setPadding(infopadding, infopadding, infopadding, infopadding);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so info
		// must hold valid color strings for textBg and textColor.
		message.setBackgroundColor(Color.parseColor(info.textBg));
		message.setTextColor(Color.parseColor(info.textColor));
		message.setTextSize(info.textSize);
        message.setLineSpacing(Noza.scale(8), 1);
        // The literal comes first, so a null gravity falls through to LEFT, as does any value
        // other than "right" or "center" in any letter case. The align menu stores exactly these
        // lowercase words.
        if ("right".equalsIgnoreCase(info.gravity)) {
        	message.setGravity(Gravity.RIGHT);
        } else if ("center".equalsIgnoreCase(info.gravity)) {
        	message.setGravity(Gravity.CENTER);
        } else {
        	message.setGravity(Gravity.LEFT);
        }
        // Same typeface choice as the bold button makes, so the starting look matches what
        // toggling produces.
        if (bold) {
        	message.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
        } else {
        	message.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
        }
        message.setSelectAllOnFocus(false);
        message.setText(info.text);
        frame.content.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setOrientation(LinearLayout.VERTICAL);        
        // The input fills the dialog's width and grows in height with its text.
        frame.content.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final ButtonLayout buttonLayout = new ButtonLayout();
        frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT, Noza.scale(84)));	
	}
	
	/**
	 * Declared after the constructor but assigned there before any button callback can read them.
	 */
	String color;
	String bg;
	int size;
	boolean bold;
	String gravity;
	
	/**
	 * Holds the live text and the current padding in pixels; confirm reads both straight from it.
	 */
	final LineInput message;
	
	/**
	 * Horizontal toolbar with six square tool buttons separated by fixed spacers, then the confirm
	 * button. Each anonymous callback reads and writes the outer dialog's working fields and
	 * message.
	 */
	private class ButtonLayout extends LinearLayout {
    	public ButtonLayout() {
			super(context);
			final ResourceButton textSize = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_size, R.drawable.go_size_pressed), new Runnable() {
    			@Override
    			public void run() {
    				// Reuses PaddingPicker, starting from the current size; its result is both
    				// stored and applied as the input's text size.
    				new PaddingPicker(context, size, new Storage.IntRunnable() {
						@Override
						public void run(int rtn) {
							size = rtn;
							message.setTextSize(rtn);
						}    				
    				});
    			}    			
    		});
			final ResourceButton textBold = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_bold, R.drawable.go_bold_pressed), new Runnable() {
    			@Override
    			public void run() {
    				// Flips the flag and applies the matching typeface; only the flag is what
    				// confirm saves.
    				bold = !bold;
    				if (bold) {
    		        	message.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
    		        } else {
    		        	message.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
    		        }
    			}    			
    		});
			final ResourceButton textColor = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_pencil, R.drawable.go_pencil_pressed), new Runnable() {
    			@Override
    			public void run() {
    				// The picker returns an int color, which the view takes directly, while the
    				// field keeps the MixColor hex string, the string form info stores.
    				new ColorPicker(context, new Storage.IntRunnable() {
						@Override
						public void run(int rtn) {
							color = new MixColor(rtn).hex;
							message.setTextColor(rtn);
						}    					
    				});
    			}    			
    		});
			final ResourceButton textBg = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_fill, R.drawable.go_fill_pressed), new Runnable() {
    			@Override
    			public void run() {
    				new ColorPicker(context, new Storage.IntRunnable() {
						@Override
						public void run(int rtn) {
							bg = new MixColor(rtn).hex;
							message.setBackgroundColor(rtn);
						}    					
    				});
    			}    			
    		});
			final ResourceButton align = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_align, R.drawable.go_align_pressed), new Runnable() {
    			@Override
    			public void run() {
    				// Each entry calls Custom.hide first, then stores the same lowercase word the
    				// constructor parses and applies the matching Gravity.
    				final MenuList menu = new MenuList(context);
    				menu.addLine(R.string.align_left, new Runnable() {
						@Override
						public void run() {
							Custom.hide(context);
							gravity = "left";
	    					message.setGravity(Gravity.LEFT);
						}	    				
	    			});
    				menu.addLine(R.string.align_center, new Runnable() {
						@Override
						public void run() {
							Custom.hide(context);
							gravity = "center";
							message.setGravity(Gravity.CENTER);
						}	    				
	    			});
    				menu.addLine(R.string.align_right, new Runnable() {
						@Override
						public void run() {
							Custom.hide(context);
							gravity = "right";
							message.setGravity(Gravity.RIGHT);
						}	    				
	    			});
    				Custom.show(menu);    					
    			}    			
    		});
    		final ResourceButton mpadding = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_padding, R.drawable.go_padding_pressed), new Runnable() {
    			@Override
    			public void run() {
    				// Starts from the input's current top padding in pixels and applies the result
    				// to all four sides as pixels; the callback parameter is the padding, whatever
    				// its name.
    				new PaddingPicker(context, message.getPaddingTop(), new Storage.IntRunnable() {
						@Override
						public void run(int color) {
							message.setPadding(color, color, color, color);
						}    					
    				});
    			}    			
    		});
    		final ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
    			@Override
    			public void run() {
    				// Everything is copied into info before onReady runs, so the listener sees the
    				// edited values.
    				info.text = message.getText().toString();
    				info.textSize = size;
    				info.textBg = bg;
    				info.textColor = color;
    				// Converts the pixel padding back to the unscaled number, truncating: with a
    				// density of 2.0, a top padding of 31 px gives 15.5 and is stored as 15.
    				info.padding = (int) (message.getPaddingTop() / Noza.screenDensity);
    				info.gravity = gravity;
    				info.bold = bold;
    				if (onReady != null) onReady.run(info);
    				dismiss();
    			}    			
    		});
    		// s1 sizes the square tool buttons; s2 is the confirm button's height.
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
			// Unlike the fixed spacers above, this Blank gets MATCH_PARENT and a last argument of
			// 1, and it sits between the tools and the confirm button.
			addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
			addView(confirm, new LinearLayout.LayoutParams(Noza.scale(120), s2));
		}
    };

}
