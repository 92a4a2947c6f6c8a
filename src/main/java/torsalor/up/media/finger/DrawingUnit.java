/*
 * Holds one stroke as an ordered list of points with its own Paint, and draws it as straight
 * segments between consecutive points.
 */
package torsalor.up.media.finger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

public class DrawingUnit {
	
	public final ArrayList<PointF> points = new ArrayList<PointF>(); 
	public final Paint paint = new Paint();
	
	/**
	 * Copies only color and width from p, so later changes to the caller's Paint leave this stroke
	 * unchanged.
	 */
	public DrawingUnit(Paint p) {
		paint.setColor(p.getColor());
		paint.setStrokeWidth(p.getStrokeWidth());
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
	}
	
	public void addPoint(PointF point) {
		points.add(point);
	}
	
	public void draw(Canvas canvas) {
		try {
			if (points.size() == 0) return;
			// Each segment joins a point to the next one, so a stroke with a single point draws
			// nothing.
			for (int i = 0; i < points.size() - 1; i++) {
				final PointF curr = points.get(i);
				final PointF next = points.get(i + 1);
				canvas.drawLine(curr.x, curr.y, next.x, next.y, paint);
			}
		} catch (Exception e) {}
	}
	
}
