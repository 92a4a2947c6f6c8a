/*
 * Draws a horizontal slider for a whole-number value from 0 to 100 and lets the user drag it. The
 * slider is a thin track between the side paddings, a filled circle placed in proportion to the
 * value, and the value printed in white on the circle. setRate clamps a value set from code and
 * repaints without calling the callback. A touch down or move maps the finger's x to a value,
 * clamps it, repaints and reports it through onPicked.
 */
package torsalor.up.media.finger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import torsalor.noza.Noza;
import torsalor.noza.Storage;

public class SliderView extends View {

	private static final float radius = Noza.scale(12.0f);
	private static final int padding = Noza.scale(15.0f);

	private final Storage.IntRunnable onPicked;
	private final Paint fillPaint;
	private int rate = 0;

	public SliderView(Context context, int color, Storage.IntRunnable onPicked) {
		super(context);
		this.onPicked = onPicked;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(color);
		fillPaint.setAntiAlias(true);
		this.setClickable(true);
	}

	public void setRate(int rate) {
		this.rate = rate;
		if (this.rate < 0) this.rate = 0;
		if (this.rate > 100) this.rate = 100;
		this.postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The track is two pixels tall, from centerY - 1 to centerY + 1, so it stays centred on
		// the circle.
		final int centerY = this.getHeight() / 2;
		final int top = centerY - 1;
		final int bottom = centerY + 1;
		canvas.drawRect(new Rect(padding, top, this.getWidth() - padding, bottom), fillPaint);
		// Width 330 and padding 15 give a track 300 wide, so a rate of 50 puts the circle at 15 +
		// 150 = 165.
		final int centerX = padding + (this.getWidth() - padding * 2) * rate / 100;
		canvas.drawOval(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), fillPaint);
		final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(Noza.scale(11.0f));
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(rate + "", centerX, centerY + Noza.scale(4.0f), textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// This reverses the drawing formula, so x = 165 in that 330-wide view gives 100 * 150
			// / 300 = 50. The cast cuts off any fraction, and a touch outside the track is clamped
			// to 0 or 100 below.
			rate = (int) (100 * (x - padding) / (this.getWidth() - padding * 2));
			if (rate < 0) rate = 0;
			if (rate > 100) rate = 100;
			this.postInvalidate();
			// The callback runs on every down and move event, even when the value has not changed.
			if (onPicked != null) onPicked.run(rate);
			break;
		}
		// Returning true for ACTION_DOWN is what lets the view receive the ACTION_MOVE events that
		// follow.
		return true;
	}

}
