/*
 * Text view that can draw a horizontal line near its bottom edge in the given colour. addLine and
 * removeLine switch the line on or off and schedule a redraw.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public class TextViewBorderBottom extends CnTextView {
	
	/**
	 * Public, but assigning it directly does not schedule a redraw, while addLine and removeLine
	 * do.
	 */
	public boolean addLine = false;
	public final Paint paint;
	
	public TextViewBorderBottom(Context context, int color) {
		super(context);
		paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(2);
		paint.setStyle(Style.STROKE);
	}
	
	public void addLine() {
		addLine = true;
		this.postInvalidate();
	}
	
	public void removeLine() {
		addLine = false;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (addLine) {
			// The line sits 2 px above the bottom, so the 2 px stroke stays inside the view.
			canvas.drawLine(0, getHeight()-2, getWidth(), getHeight()-2, paint);
		}
	}
}
