/*
 * Draws a text button as a rounded outline that fills with the border color while pressed, with an
 * optional image badge near the right edge. Its touch listener tracks the press: down marks it
 * pressed, moving outside or a cancel clears it, and lifting inside the bounds while still pressed
 * plays the click sound and runs the click runnable. onDraw reads the pressed flag and the sign,
 * which setSign and clearSign change.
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

public class FrameButton extends CnTextView {

	private int borderColor;
	private int textColor;
	public boolean pressed = false;
	public int sign_size = UpLayout.scale(24);
	/**
	 * Drawable resource id of the badge; -1, or any value at or below zero, draws none.
	 */
	private int sign = -1;
	/**
	 * Values below 1 are a fraction of the view height, and others are pixels; see onDraw.
	 */
	private final float radius;
	private Runnable clickRunnable = null;
	public final Paint paint;
	
	public FrameButton(Context context, String text, int _color, int _textColor, float radius, Runnable onClick) {
		super(context);
		borderColor = _color;
		textColor = _textColor;
		this.radius = radius;
		paint = new Paint();
		paint.setColor(borderColor);
		paint.setStrokeWidth(2);
		clickRunnable = onClick;
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(borderColor);
		setTextSize(14);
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
					// The pressed fill uses the border color, so text of that same color switches
					// to black to stay readable.
					setTextColor((textColor == borderColor) ? Color.BLACK : textColor);
					postInvalidate();
				} else if (action == MotionEvent.ACTION_UP) {
					if (pressed) {
						// Bounds are strict, so a release exactly on the edge does nothing, and so
						// does one after a move outside has already cleared pressed.
						if ((x > 0) && (x < view.getWidth()) && (y > 0) && (y < view.getHeight())) {
							if (clickRunnable != null) {
								FrameButton.this.playSoundEffect(SoundEffectConstants.CLICK);
								clickRunnable.run();
							}
						}
					}
					pressed = false;
					setTextColor(borderColor);
					postInvalidate();
				} else if (action == MotionEvent.ACTION_MOVE) {
					if ((x < 0) || (x > view.getWidth()) || (y < 0) || (y > view.getHeight())) {
						pressed = false;
						setTextColor(borderColor);
						postInvalidate();
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					pressed = false;
					setTextColor(borderColor);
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
		textColor = newTextColor;
		// At rest the text shows the border color; the new text color is only applied on the next
		// touch down.
		setTextColor(borderColor);
		paint.setColor(borderColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int padding = UpLayout.scale(5);
		final RectF rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
		// A radius of 0.5 on an 80-pixel-high view gives 40, fully rounded ends, while 12 stays 12
		// pixels.
		final float r = (radius < 1) ? (getHeight() * radius) : radius;
		if (pressed) {
			paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRoundRect(rect, r, r, paint);
		} else {
			paint.setStyle(Style.STROKE);
			canvas.drawRoundRect(rect, r, r, paint);
		}
		if (sign > 0) {
			Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), sign);
			if (s != null) {
				final Rect r0 = new Rect(0, 0, s.getWidth(), s.getHeight());
				// Badge is a sign_size square, vertically centred, with its right edge two
				// paddings in from the view's right edge.
				final Rect rD = new Rect(getWidth() - sign_size - padding * 2, (getHeight() - sign_size) / 2, getWidth() - padding * 2, (getHeight() + sign_size) / 2);
				canvas.drawBitmap(s, r0, rD, null);
			}
		}
		// Text is drawn last so it lies over the filled shape.
		super.onDraw(canvas);
	}
	
}
