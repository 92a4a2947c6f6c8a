package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class VLine extends FrameLayout {
	
	public VLine(Context context) {
		this(context, Color.GRAY);
	}
	public VLine(Context context, int lineColor) {
		this(context, lineColor, 1);
	}
	/**
	 * lineWidth is the line's width in pixels. The LinearLayout params fill the parent's
	 * height, giving a vertical rule.
	 */
	public VLine(Context context, int lineColor, int lineWidth) {
		super(context);
    	this.setBackgroundColor(lineColor);
    	this.setLayoutParams(new LinearLayout.LayoutParams(lineWidth, LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
