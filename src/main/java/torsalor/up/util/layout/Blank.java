/*
 * A transparent spacer that carries its own LinearLayout.LayoutParams, so it can be added to a
 * LinearLayout without further parameters. The short constructor spans the parent's width at the
 * given height with no weight, and the long one applies a weight only when it is positive.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Blank extends FrameLayout {
	
	public Blank(final Context context, final int height) {
		this(context, LinearLayout.LayoutParams.FILL_PARENT, height, 0);
	}
	
	public Blank(final Context context, final int width, final int height, final int weight) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		if (weight > 0) {
			this.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
		} else {
			this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
	}
}
