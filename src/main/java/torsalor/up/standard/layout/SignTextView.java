/*
 * A text view that draws a sign drawable just after its text, sized to the text size and centred
 * vertically in the content area. onDraw measures the text with a new paint at the view's text
 * size to find where the text ends.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import torsalor.noza.Noza;
import torsalor.noza.R;

public class SignTextView extends CnTextView {
	
    public SignTextView(Context context) {
        super(context);
    }
    
    /**
     * Drawable id of the sign; -1 after clearSign turns it off.
     */
    private int sign = -1;
    public void setSign() {setSign(R.drawable.sign_new);}
    public void setSign(int sign) {
    	this.sign = sign;
    	postInvalidate();
    }
    public void clearSign() {
    	sign = -1;
    	postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	if (sign > 0) {
	    	Resources res = this.getContext().getResources();
	    	Bitmap s = BitmapFactory.decodeResource(res, sign);
			if (s != null) {
				Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
				float size = getTextSize();
				Paint paint = new Paint();
				paint.setTextSize(size);
				CharSequence str = getText();
				float textWidth = paint.measureText(str, 0, str.length());
				float left = getPaddingLeft() + textWidth + Noza.scale(10);
				// Keeps the sign inside the view: with width 200, size 30 and a computed left of
				// 190, left becomes 170.
				if (left + size > getWidth()) left = getWidth() - size;
				// Centres the sign within the height minus the top and bottom padding.
				float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
				RectF dst = new RectF(left, top, left + size, top + size);
				canvas.drawBitmap(s, src, dst, null);
			}
    	}
    }
}
