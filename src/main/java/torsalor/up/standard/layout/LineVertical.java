/*
 * A vertical divider: a FrameLayout filled with one color, spanning the parent's height and
 * `width` pixels wide. It defaults to the skin's line color at 1 pixel.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.standard.Skin;

public class LineVertical extends FrameLayout {
	
	public LineVertical(Context context) {
		this(context, Skin.LINE);
	}
	
	public LineVertical(Context context, int color) {
		this(context, color, 1);
	}
	
	public LineVertical(Context context, int color, int width) {
		super(context);
		this.setBackgroundColor(color);
		this.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
	}
	
}
