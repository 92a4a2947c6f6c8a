/*
 * Shows a single-line hint in a grey bar, optionally followed by a spacer and a caller-supplied
 * button on the right.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class HintWithButton extends LinearLayout {

	public final CnTextView textView;
	
	public HintWithButton(Context context, int hintResId, View button) {
		super(context);
		setBackgroundColor(Skin.BG_PRESSED);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		textView = new CnTextView(context);
		textView.setPadding(UpLayout.scale(20), UpLayout.scale(10), UpLayout.scale(20), UpLayout.scale(10));
		textView.setBackgroundColor(Skin.BG_PRESSED);
		textView.setSingleLine();
		textView.setTextSize(16);
		textView.setTextColor(Color.DKGRAY);
		// hintResId is a string resource id.
		textView.setText(hintResId);
		// Weight 1 lets the text take all the width the button leaves over.
		addView(textView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		// With no button the hint fills the whole row.
		if (button != null) {
			addView(new Blank(context, UpLayout.scale(10), 10, 0));
			addView(button);
		}
		// Fills the parent's width, so the bar spans its container.
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
}
