/*
 * The vertical counterpart of Line: a colored FrameLayout of a given width in raw pixels and full
 * parent height, with defaults Skin.LINE and 1.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;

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
		this.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.FILL_PARENT));
	}
	
}
