/*
 * Makes a text view whose text runs vertically, top to bottom when topDown is true and bottom to
 * top otherwise. onMeasure and setFrame swap width and height, so the text lays out in unrotated
 * form while the parent sees the rotated size. draw then rotates the canvas to fit the unrotated
 * frame into the rotated slot.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;

public class TextViewVertical extends CnTextView {

    final boolean topDown;

    public TextViewVertical(final Context context, final boolean topDown) {
        super(context);
        this.topDown = topDown;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure with swapped dimensions since the text is drawn rotated
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Example: if the parent offers at most 30 wide and 200 tall, the text is measured within
        // 200 by 30, say 150 by 20, and reported as 20 by 150.
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // The internal frame takes the parent's height as its width and the parent's width as its
        // height, so getWidth and getHeight describe the unrotated text.
        return super.setFrame(l, t, l + (b - t), t + (r - l));
    }

    @Override
    public void draw(final Canvas canvas) {
        if (this.topDown) {
            // With height 30 and width 200, a point (x, y) becomes (30 − y, x), so the 200-long
            // text runs downward inside a slot 30 wide.
            canvas.translate(this.getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, this.getWidth());
            // The point (x, y) becomes (y, width − x), so the text runs upward from the bottom of
            // the slot.
            canvas.rotate(-90);
        }
        // Replaces the inherited clip with the unrotated frame, in rotated coordinates, before the
        // text draws.
        canvas.clipRect(0, 0, this.getWidth(), this.getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }

}
