/*
 * Text view with a thick coloured bar down its left edge, drawn before the text, with padding that
 * keeps the text clear of the bar.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TextViewBorderLeft extends CnTextView {
	
	private final int itemPadding = UpLayout.scale(12);
	private final Paint p = new Paint();
	
	public TextViewBorderLeft(Context context) {
		super(context);
		p.setColor(Skin.COLORFUL);
		// The stroke is centred on x=0, so about half of itemPadding shows inside the view.
		p.setStrokeWidth(itemPadding);
		p.setStyle(Paint.Style.STROKE);
		setBackgroundColor(Skin.BG_PRESSED);
		setTextSize(14);
		setLineSpacing(UpLayout.scale(6), 1);
		setTextColor(Color.BLACK);
		// A left padding of twice itemPadding leaves a gap between the visible bar and the text.
		setPadding(itemPadding*2, itemPadding, itemPadding, itemPadding);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int h = canvas.getHeight();
		// Drawn before super, so the background and text are painted over it.
		canvas.drawLine(0, 0, 0, h, p);
		super.onDraw(canvas);
    }
}
