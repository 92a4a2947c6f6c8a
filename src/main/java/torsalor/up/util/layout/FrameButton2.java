/*
 * Same press-tracking button as FrameButton, but filled with a background color at rest and with
 * the border color while pressed, and the touch handler never changes the text color. Down sets
 * pressed, moving outside or cancelling clears it, and releasing inside while still pressed plays
 * the click sound and runs the runnable. onDraw reads pressed, the colors and the sign.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import torsalor.up.util.UpLayout;

public class FrameButton2 extends CnTextView {

	private int borderColor;
	/**
	 * Fill color at rest; the second argument of setColor replaces it.
	 */
	private int bgColor;
	public boolean pressed = false;
	public int sign_size = UpLayout.scale(24);
	private int sign = -1;
	private final float radius;
	private Runnable clickRunnable = null;	
	private final Paint paint;
	/**
	 * Inset of the drawn shape from the view edges, also used to place the badge; separate from
	 * the 10-unit text padding set in the constructor.
	 */
	public int padding = UpLayout.scale(5);

	public FrameButton2(Context context, String text, int bdColor, int bgColor, float radius, Runnable onClick) {
		super(context);
		borderColor = bdColor;
		this.bgColor = bgColor;
		this.radius = radius;
		paint = new Paint();
		paint.setStrokeWidth(2);
		clickRunnable = onClick;
		setBackgroundColor(Color.TRANSPARENT);
		setTextSize(12);
		setGravity(Gravity.CENTER);
		int padding = UpLayout.scale(10);
		setPadding(padding, padding, padding, padding);
		setText(text);
		setClickable(true);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				final int action = me.getAction();
				final float x = me.getX();
				final float y = me.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					pressed = true;
					postInvalidate();
				} else if (action == MotionEvent.ACTION_UP) {
					if (pressed) {
						// A release counts only strictly inside the view and only if no earlier
						// move left the bounds.
						if ((x > 0) && (x < view.getWidth()) && (y > 0) && (y < view.getHeight())) {
							if (clickRunnable != null) {
								FrameButton2.this.playSoundEffect(SoundEffectConstants.CLICK);
								clickRunnable.run();
							}
						}
					}
					pressed = false;
					postInvalidate();
				} else if (action == MotionEvent.ACTION_MOVE) {
					if ((x < 0) || (x > view.getWidth()) || (y < 0) || (y > view.getHeight())) {
						pressed = false;
						postInvalidate();
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					pressed = false;
					postInvalidate();
				}
				// Returning false lets the view's own touch handling see the event as well.
				return false;
			}
		});
	}

	@Override
	public void setSign(int drawableId) {
		sign = drawableId;
		postInvalidate();
	}

	@Override
	public void clearSign() {
		sign = -1;
		postInvalidate();
	}

	public void setRunnable(Runnable _onClick) {
		clickRunnable = _onClick;
	}

	public void setColor(int newColor, int newTextColor) {
		borderColor = newColor;
		// The new colors are only stored here and appear when the view is next drawn.
		bgColor = newTextColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final RectF rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
		// Radius below 1 is a fraction of height: 0.5 on a 60-pixel view gives 30.
		final float r = (radius < 1) ? (getHeight() * radius) : radius;
		if (pressed) {
			paint.setColor(borderColor);
			paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRoundRect(rect, r, r, paint);
		} else {
			paint.setColor(bgColor);
			paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRoundRect(rect, r, r, paint);
			paint.setColor(borderColor);
			paint.setStyle(Style.STROKE);
			canvas.drawRoundRect(rect, r, r, paint);
		}
		if (sign > 0) {
			Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), sign);
			if (s != null) {
				final Rect r0 = new Rect(0, 0, s.getWidth(), s.getHeight());
				// Badge is a sign_size square, vertically centred, with its right edge two
				// paddings in from the right.
				final Rect rD = new Rect(getWidth() - sign_size - padding * 2, (getHeight() - sign_size) / 2, getWidth() - padding * 2, (getHeight() + sign_size) / 2);
				canvas.drawBitmap(s, r0, rD, null);
			}
		}
		// Text is drawn last so it sits over the shape.
		super.onDraw(canvas);
	}

}
