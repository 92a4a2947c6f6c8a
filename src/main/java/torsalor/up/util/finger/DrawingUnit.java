/*
 * Holds one freehand stroke as an ordered list of points with its own Paint, and draws it as
 * straight segments joining consecutive points.
 */
package torsalor.up.util.finger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

public class DrawingUnit {
    
    public final ArrayList<PointF> points = new ArrayList<PointF>();
    public final Paint paint = new Paint();
    
    public DrawingUnit(Paint p) {
        // Color and width are copied, so later changes to the drawing paint do not restyle a
        // finished stroke.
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
            // n points give n-1 segments, so a stroke with a single point draws nothing.
            for (int i = 0; i < points.size() - 1; i++) {
                final PointF curr = points.get(i);
                final PointF next = points.get(i + 1);
                canvas.drawLine(curr.x, curr.y, next.x, next.y, paint);
            }
        } catch (Exception e) {}
    }
    
}
