/*
 * A horizontal divider: a FrameLayout filled with one color, spanning the parent's width and
 * `width` pixels tall. It defaults to the skin's line color at 1 pixel.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.standard.Skin;

public class Line extends FrameLayout {
	
	public Line(Context context) {
		this(context, Skin.LINE);
	}
	
	public Line(Context context, int color) {
		this(context, color, 1);
	}
	
	public Line(Context context, int color, int width) {
		super(context);
		this.setBackgroundColor(color);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, width));
	}
	
}
