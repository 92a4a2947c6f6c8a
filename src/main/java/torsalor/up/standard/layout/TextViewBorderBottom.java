/*
 * Makes a text view that can draw a 2-pixel line in a chosen colour along its bottom edge. addLine
 * and removeLine flip the flag that onDraw checks and request a redraw.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class TextViewBorderBottom extends CnTextView {

    public boolean addLine = false;
    public final Paint paint = new Paint();

    public TextViewBorderBottom(final Context context, final int lineColor) {
        super(context);
        paint.setColor(lineColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
    }
    
    public void addLine() {
        addLine = true;
        // postInvalidate can be called from any thread; the line appears on the next draw.
        this.postInvalidate();
    }
    
    public void removeLine() {
        addLine = false;
        this.postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (addLine) {
            // Example: for a height of 40 the line sits at y = 38, and its 2-pixel stroke spans 37
            // to 39, inside the view.
            canvas.drawLine(0, this.getHeight() - 2, this.getWidth(), this.getHeight() - 2, paint);
        }
    }

}
