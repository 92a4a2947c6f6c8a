/*
 * Row of two small text views: the left one fills the remaining width and the right one sits at
 * the far end, sized to its content. setLeft and setRight change a label's text or hide it, and
 * both views are public for further styling.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;

public class TextDistributed extends LinearLayout {
	
	public final CnTextView leftText;
	public final CnTextView rightText;
	
	public TextDistributed(Context context) {
		super(context);
		leftText = new CnTextView(context);
		leftText.setTextColor(Skin.COLOR_DARK);
		leftText.setTextSize(12);
		
		rightText = new CnTextView(context);
		rightText.setTextColor(Skin.COLOR_DARK);
		rightText.setTextSize(12);
		rightText.setGravity(Gravity.RIGHT);
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		addView(leftText, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		// The right view wraps its content and the left view has weight 1, so the right text is
		// never squeezed by a long left text.
		addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setLeft(String left) {
		// Null hides the view with INVISIBLE, so it keeps its space in the row and its old text
		// stays set.
		if (left==null) {
			leftText.setVisibility(View.INVISIBLE);
		} else {
			leftText.setText(left);
			leftText.setVisibility(View.VISIBLE);
		}
	}
	
	public void setRight(String right) {
		if (right==null) {
			rightText.setVisibility(View.INVISIBLE);
		} else {
			rightText.setText(right);
			rightText.setVisibility(View.VISIBLE);
		}
	}
}
