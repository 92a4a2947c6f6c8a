/*
 * A horizontal divider made from a FrameLayout filled with a color, full parent width and a given
 * height in raw pixels; defaults are Skin.LINE and 1.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;

public class Line extends FrameLayout {
	
	public Line(Context context) {
		this(context, Skin.LINE);
	}
	
	public Line(Context context, int color) {
		this(context, color, 1);
	}
	
	public Line(Context context, int color, int height) {
		super(context);
		this.setBackgroundColor(color);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height));
	}
	
}
