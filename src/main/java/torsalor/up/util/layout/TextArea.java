/*
 * Multi-line text input with even padding, the skin background, dark grey text and a light grey
 * hint, taken from a string or a string resource id.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TextArea extends CnEditText {
	
	public TextArea(Context context, int hint) { this(context, context.getString(hint)); }
	public TextArea(Context context, String hint) {
		super(context);
		final int padding = UpLayout.scale(12);
		setPadding(padding, padding, padding, padding);
		setBackgroundColor(Skin.BG);
		// Top-left gravity keeps the text starting at the top corner of a tall box.
		setGravity(Gravity.TOP | Gravity.LEFT);
		setTextColor(Color.DKGRAY);
		setTextSize(16);
		setSingleLine(false);
		setHintTextColor(Color.LTGRAY);
		setHint(hint);
	}
}
