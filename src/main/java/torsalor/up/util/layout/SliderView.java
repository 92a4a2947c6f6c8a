/*
 * Horizontal slider for a value from 0 to 100, drawn as a thin track with a round knob that shows
 * the number. A touch down or move maps x to the value, redraws and reports it through onPicked.
 * Releasing or cancelling calls onUp. setRate sets the value from code with the same clamping and
 * does not call onPicked.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class SliderView extends View {
	
	private final float radius = UpLayout.scale(12);
	/**
	 * Inset at each end of the track, so the knob centre runs from padding to width-padding.
	 */
	private final int padding = UpLayout.scale(15);
	private int rate = 0;
	private final Utils.IntRunnable onPicked;
	private final Runnable onUp;
	private final Paint p;
	
	public SliderView(Context context, int color, Utils.IntRunnable onPicked, Runnable onUp) {
		super(context);
		this.onPicked = onPicked;
		this.onUp = onUp;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		this.setClickable(true);
	}
	
	public int getRate() {
		return rate;
	}
	
	public void setRate(int rate) {
		this.rate = rate;
		if (this.rate<0) this.rate = 0;
		if (this.rate>100) this.rate = 100;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int centerY = this.getHeight()/2;
		canvas.drawRect(new Rect(padding, centerY-1, this.getWidth()-padding, centerY+1), p);
		// The multiplication comes before the division; e.g. width 230 leaves a 200 px track, and
		// rate 25 gives 15+50=65.
		final int centerX = padding+(this.getWidth()-padding*2)*rate/100;
		canvas.drawOval(new RectF(centerX-radius, centerY-radius, centerX+radius, centerY+radius), p);
		final Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		p2.setColor(Color.WHITE);
		p2.setTextSize(UpLayout.scale(11));
		p2.setTextAlign(Align.CENTER);
		// The 4-pixel baseline offset roughly centres the small text inside the knob.
		canvas.drawText(rate+"", centerX, centerY+UpLayout.scale(4), p2);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// This inverts the drawing formula and truncates; x=65 on a 230 px view gives
				// 100*50/200=25.
				rate = (int)(100*(x-padding)/(this.getWidth()-padding*2));
				if (rate<0) rate = 0;
				if (rate>100) rate = 100;
				this.postInvalidate();
				// Called on every down and move event, even when the value did not change.
				if (onPicked!=null) onPicked.run(rate);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (onUp!=null) onUp.run();
				break;
		}
		// Consuming every event makes the view receive the following moves and the up event.
		return true;
	}
}
