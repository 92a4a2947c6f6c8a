/*
 * Makes a padded text view in the skin's text and pressed-background colours with a 2-pixel
 * outline in the skin's line colour around its whole bounds.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class TextViewBorder extends CnTextView {

    public final Paint paint;

    public TextViewBorder(final Context context) {
        super(context);
        this.setTextColor(Skin.COLOR);
        this.setTextSize(14);
        this.setBackgroundColor(Skin.BG_PRESSED);
        this.setPadding(Noza.scale(15), Noza.scale(15), Noza.scale(15), Noza.scale(15));
        paint = new Paint();
        paint.setColor(Skin.LINE);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The outline is drawn after the text so it sits on top of the background and content.
        super.onDraw(canvas);
        // A stroke is centred on the rectangle edges, so the half lying past the view's edges
        // falls outside its bounds.
        canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), paint);
    }

}
