/*
 * Single-line text field with no background that draws a bracket-shaped underline: a bottom rule
 * with short upward ticks at both ends, each s pixels tall.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import torsalor.noza.Noza;
import torsalor.noza.Skin;

public class LineInput extends EditText {
	
	final int s = Noza.scale(10);
	/**
	 * Public so callers can recolour or restyle the underline.
	 */
	public final Paint paint = new Paint();

	public LineInput(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Skin.COLOR_DARK);
		paint.setStrokeWidth(2);
		this.setGravity(Gravity.LEFT | Gravity.TOP);
		setTextColor(Skin.COLOR);
		setTextSize(16);
		setSelectAllOnFocus(true);
		setBackgroundColor(Color.TRANSPARENT);
		setHintTextColor(Skin.TITLE_COLOR_DARK);
		setInputType(InputType.TYPE_CLASS_TEXT);
		setPadding(Noza.scale(8), Noza.scale(2), Noza.scale(8), Noza.scale(8));
		setSingleLine(true);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	final int w = this.getWidth();
    	final int h = this.getHeight();
    	// The canvas in onDraw is already shifted by the scroll offset. Adding getScrollX and
    	// getScrollY keeps the lines on the view's edges while the text scrolls: with scrollX 30,
    	// the left tick is drawn at 30 and lands at 0 on screen.
    	final int l = this.getScrollX();
    	final int t = this.getScrollY();
    	canvas.drawLine(l, h - s + t, l, h + t, paint);
    	canvas.drawLine(w - 1 + l, h - s + t, w - 1 + l, h + t, paint);
    	canvas.drawLine(l, h - 1 + t, w + l, h - 1 + t, paint);
    }
}
