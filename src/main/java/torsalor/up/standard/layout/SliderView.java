/*
 * A horizontal slider that picks a whole value from 0 to 100, drawn as a thin bar across the
 * padded width and a round knob that shows the value. Touch down and move map the x position to
 * the value, redraw and report it through onPicked. Lifting or cancelling calls onUp. setRate sets
 * the value without calling either callback.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import torsalor.noza.Noza;
import torsalor.up.standard.Storage;

public class SliderView extends View {
	
	private final Runnable onUp;
	private final Storage.IntRunnable onPicked;
	private final Paint p;
	
	private static final float radius = Noza.scale(12);
	private static final int padding = Noza.scale(15);
	
	private int rate = 0;
	
	public SliderView(Context context, int color, final Storage.IntRunnable onPicked, final Runnable onUp) {
		super(context);
		this.onPicked = onPicked;
		this.onUp = onUp;
		p = new Paint();
		p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAntiAlias(true);
        setClickable(true);
	}
	
	public void setRate(int rate) {
		this.rate = rate;
		if (this.rate < 0) this.rate = 0;
		if (this.rate > 100) this.rate = 100;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bar is 2 pixels tall and centred vertically.
		int top = getHeight() / 2 - 1;
		int bottom = getHeight() / 2 + 1;
		canvas.drawRect(new Rect(padding, top, getWidth() - padding, bottom), p);
		// Maps the value back to x, e.g. width 230 with padding 15 and rate 50 gives 15 + 100 =
		// 115.
		int centerX = (getWidth() - padding * 2) * rate / 100 + padding;
		int centerY = getHeight() / 2;
		canvas.drawOval(new RectF(centerX - radius, centerY - radius,
				centerX + radius, centerY + radius), p);
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(Noza.scale(11));
		paintText.setTextAlign(Paint.Align.CENTER);
		// The value text is shifted down so it sits roughly centred in the knob.
		canvas.drawText(rate + "", centerX, centerY + Noza.scale(4), paintText);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Inverse of the draw mapping; the cast truncates, e.g. x 116 on width 230 gives 50.5
			// and then 50.
			rate = (int)(100.0f * (x - padding) / (getWidth() - padding * 2));
			if (rate < 0) rate = 0;
			if (rate > 100) rate = 100;
			postInvalidate();
			if (onPicked != null) onPicked.run(rate);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (onUp != null) onUp.run();
		}
		// Returning true consumes the whole gesture, so move and up events keep arriving.
		return true;
	}
	
	
}
