package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a rectangle outline in paint's colour around its children. The width
 * defaults to 2 px, like TextViewBorder's stroke.
 */
public class Border extends LinearLayout {
	
	public final Paint paint;
	
	public Border(Context context, int color) {
		this(context, color, 2);
	}
	
	public Border(Context context, int color, int width) {
		super(context);
		paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
		// Any background, even a transparent one, lets the view group draw.
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the outline stays on top. Inset by half the stroke so all
		// of it shows inside the view.
		final float half = paint.getStrokeWidth() / 2f;
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
	}
}
