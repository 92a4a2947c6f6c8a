/*
 * Makes a text view with a vertical bar in the skin's accent colour at its left edge, under the
 * text, with black text on the pressed-background colour.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class TextViewBorderLeft extends CnTextView {

    /**
     * Static, so it is computed once by Noza.scale and shared by every instance; changing it
     * affects only views built afterwards.
     */
    public static int itemPadding = Noza.scale(12);
    private final Paint paint;

    public TextViewBorderLeft(final Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Skin.COLORFUL);
        paint.setStrokeWidth(itemPadding);
        paint.setStyle(Paint.Style.STROKE);
        this.setBackgroundColor(Skin.BG_PRESSED);
        this.setTextSize(14);
        this.setLineSpacing(Noza.scale(6), 1);
        this.setTextColor(Color.BLACK);
        // Left padding is twice itemPadding so the text clears the bar; for 12 pixels, the visible
        // bar is about 6 pixels wide and the text starts at 24.
        this.setPadding(itemPadding * 2, itemPadding, itemPadding, itemPadding);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int h = canvas.getHeight();
        // The line at x = 0 is centred on the edge, so only half its stroke width is visible; it
        // is drawn before super so the text paints over it.
        canvas.drawLine(0, 0, 0, h, paint);
        super.onDraw(canvas);
    }

}
