/*
 * TextView on a Skin.BG_PRESSED background with a thick Skin.COLORFUL bar down its left edge.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.Skin;

public class BorderText extends TextView {
	
	/**
	 * Shared and mutable. It sets both the bar stroke and the padding of each new instance, so a
	 * change affects only views built afterwards.
	 */
	public static int itemPadding = Noza.scale(12);
	private final Paint paint = new Paint();
	
	public BorderText(Context context) {
		super(context);
		paint.setColor(Skin.COLORFUL);
		paint.setStrokeWidth(itemPadding);
		paint.setStyle(Paint.Style.STROKE);
		setBackgroundColor(Skin.BG_PRESSED);
		setTextSize(14);
		setLineSpacing(Noza.scale(6), 1);
		setTextColor(Color.BLACK);
		setPadding(itemPadding * 2, itemPadding, itemPadding, itemPadding);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int h = canvas.getHeight();
		// The stroke is centred on x = 0, so only half of itemPadding shows. The left padding of
		// twice itemPadding keeps the text clear of the bar.
		canvas.drawLine(0, 0, 0, h, paint);
		super.onDraw(canvas);
	}
}
