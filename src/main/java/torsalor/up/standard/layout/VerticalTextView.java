/*
 * TextView laid out and drawn a quarter turn round: clockwise when topDown is true,
 * counter-clockwise otherwise.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.widget.TextView;

public class VerticalTextView extends TextView {
	
	final boolean topDown;

	public VerticalTextView(Context context, boolean topDownAlignment) {
		super(context);
		this.topDown = topDownAlignment;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Measuring with swapped specs and then swapping the result makes the parent see the
	    // text's height as this view's width.
	    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
	    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
	    // The frame keeps the text-oriented size, so during draw getWidth() is the text's width
	    // and getHeight() its height.
	    return super.setFrame(l, t, l + (b - t), t + (r - l));
	}

	@Override
	public void draw(Canvas canvas) {
		if (topDown) {
			canvas.translate(getHeight(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, getWidth());
			canvas.rotate(-90);
		}
		canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
	    super.draw(canvas);
	}
}
