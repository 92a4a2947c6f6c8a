/*
 * A transparent single-line text field that selects all of its text on focus and draws its own
 * underline: a bottom line with a short upward tick at each end, in Skin.COLOR_DARK.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class Inputer extends CnEditText {
	
	final int tickLength = UpLayout.scale(10);
	public final Paint paint = new Paint();
	
	public Inputer(Context context) {
		super(context);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setColor(Skin.COLOR_DARK);
		this.paint.setStrokeWidth(2);
		this.setGravity(Gravity.TOP | Gravity.LEFT);
		this.setTextColor(Skin.COLOR);
		this.setTextSize(16);
		this.setSelectAllOnFocus(true);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setHintTextColor(Skin.COLOR_DARK);
		this.setInputType(InputType.TYPE_CLASS_TEXT);
		this.setPadding(UpLayout.scale(8), UpLayout.scale(2), UpLayout.scale(8), UpLayout.scale(8));
		this.setSingleLine(true);
	}
	
	/**
	 * The scroll offsets move the lines into the canvas's scrolled coordinates, so the underline
	 * stays in place while the text scrolls. Using w - 1 and h - 1 keeps the lines inside the
	 * view's bounds.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = this.getWidth();
		int h = this.getHeight();
		int l = this.getScrollX();
		int t = this.getScrollY();
		canvas.drawLine(l, h - tickLength + t, l, h + t, paint);
		canvas.drawLine(w - 1 + l, h - tickLength + t, w - 1 + l, h + t, paint);
		canvas.drawLine(l, h - 1 + t, w + l, h - 1 + t, paint);
	}

}
