/*
 * An ImageView that works as a press button and can paint extras over its image. A touch down
 * marks the button pressed, dims the image after 60 ms and, if a long-press runnable is set, fires
 * it after 500 ms with a short vibration. A release inside the bounds while still pressed runs the
 * click runnable. Drawing can clip the image to a rounded rectangle with an optional border, then
 * overlays a sign bitmap in the top-right corner and a numeric badge. The pressId counter ties
 * each delayed long-press task to the press that scheduled it.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.ImageView;
import android.widget.Toast;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.UpLayout;

public class ImageButton extends ImageView{
	
	/**
	 * Pixel size of the square sign drawn in the top-right corner; it is read on every draw.
	 */
	public int sign_size = UpLayout.scale(24);
	/**
	 * number_size and number_padding are overwritten by each setTopNumber call.
	 */
	public int number_size = UpLayout.scale(20);
	public int number_padding = 0;
	
	private Runnable onClick = null;
	private Runnable onLongPress = null;
	private boolean pressed = false;
	/**
	 * Incremented on every down, so a long-press task from an earlier press sees a different id
	 * and does nothing after a quick re-press.
	 */
	private int pressId = 0;
	/**
	 * Drawable resource id of the overlay sign; any value of zero or below, such as -1, draws
	 * nothing.
	 */
	private int sign = -1;
	private int topNumber = 0;
	/**
	 * Zero disables clipping; onDraw reads values up to 1 as a fraction and larger values as
	 * pixels.
	 */
	private float radius = 0;
	private int borderColor = Color.TRANSPARENT;
	private int borderWidth = 0;
	
	public ImageButton(Context context, Drawable drawable, Runnable onClick) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		if (drawable != null) this.setImageDrawable(drawable);
		// The view is clickable only when a click runnable is given.
		this.setClickable(onClick == null ? false : true);
		this.onClick = onClick;
	}
	
	public ImageButton(Context context, int resid, Runnable onClick) {
		this(context, Drawables.getDrawable(context, resid), onClick);
	}
	
	@Override public boolean onTouchEvent(MotionEvent event) {
		// Without a click runnable the touch falls back to ImageView handling, so neither dimming
		// nor the long press happens even if a long-press runnable is set.
		if (onClick == null) return super.onTouchEvent(event);
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
        	start(event);
        } else if (action == MotionEvent.ACTION_CANCEL) {
        	finish();
        } else if (action == MotionEvent.ACTION_UP) {
        	// Clicks only if the press is still active (not ended by a drag out, a cancel or a
        	// fired long press) and the finger lifts inside the view.
        	if ((onClick != null) && pressed && inView(x, y)) {
        		playSoundEffect(SoundEffectConstants.CLICK);
        		onClick.run();
        	}
        	finish();
        } else if (action == MotionEvent.ACTION_MOVE) {
        	// Dragging out ends the press, so lifting after moving back inside does not click.
        	if (!inView(x, y)) finish();
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
	}
	
	private boolean inView(float x, float y) {
		// The bounds are strict, so a touch exactly on the edge at 0 or at the width counts as
		// outside.
		return x > 0 && x < this.getWidth() && y > 0 && y < this.getHeight();
	}
	
	@SuppressWarnings("deprecation")
	private void start(MotionEvent event) {
		pressed = true;
		final int id = ++pressId;
		// The delay means a tap released within 60 ms never dims the image.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				if (pressed) setImageAlpha(127);
			}
		}, 60);
		if (onLongPress != null) {
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					// Fires only if this press is still held and no newer press has started.
					if (pressed && id == pressId) {
						((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
						onLongPress.run();
						// Clearing pressed here keeps the following up event from also running the
						// click.
						finish();
					}
				}
			}, 500);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void finish() {
		pressed = false;
		// Restores full opacity after the 127 dimming.
		setImageAlpha(255);
	}
	
	public void setClickRunnable(Runnable click) {
		this.onClick = click;
		this.setClickable(onClick != null);
	}
	
	public void setLongPressRunnable(Runnable longPress) {
		this.onLongPress = longPress;
	}
	
	public void setSign() {
		setSign(R.drawable.sign_new);
	}

	public void setSign(int sign) {
		this.sign = sign;
		this.postInvalidate();
	}
	
	public void clearSign() {
		sign = -1;
		this.postInvalidate();
	}
	
	public Runnable getClickRunnable() {
		return this.onClick;
	}
	
	public void setCircle() {
		// A fraction of 0.5 of the shorter side makes a circle; a 100x100 view gets r = 50.
		setRoundRect(0.5f, Color.TRANSPARENT, 0);
	}
	
	public void setRoundRect(float radius) {
		setRoundRect(radius, Color.TRANSPARENT, 0);
	}
	
	private void setRoundRect(float radius, int borderColor, int borderWidth) {
		this.radius = radius;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
		this.postInvalidate();
	}
	
	public void clearRoundRectColor() {
		radius = 0;
		borderColor = Color.TRANSPARENT;
		borderWidth = 0;
		this.postInvalidate();
	}
	
	public void setTopNumber(int number) {
		// Defaults to no extra padding and a badge of 20 scaled pixels.
		setTopNumber(number, 0, UpLayout.scale(20));
	}

	public void setTopNumber(int number, int padding, int size) {
		topNumber = number;
		number_size = size;
		number_padding = padding;
		this.postInvalidate();
	}
	
	@Override protected void onDraw(Canvas canvas) {
		if (radius > 0) {
			try {
				// A radius up to 1 is a fraction of the shorter side, above 1 it is in pixels
				float r = radius > 1 ? radius : Math.min(this.getWidth(), this.getHeight()) * radius;
				final RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		        Path path = new Path();
		        // Eight values set the same x and y radius for all four corners.
		        path.addRoundRect(rect, new float[] { r, r, r, r, r, r, r, r }, Direction.CW);
		        canvas.save();
		        try {
		        	// If clipping throws, the image is still drawn, just unclipped.
		        	canvas.clipPath(path);
		        } catch (Exception e) {}
		        super.onDraw(canvas);
		        canvas.restore();
		        if (borderWidth > 0) {
		        	// The stroke is centred on its path, so the rectangle is inset by half the
		        	// width; integer division makes a width of 5 inset by 2.
		        	RectF rect2 = new RectF(0 + (borderWidth / 2), 0 + (borderWidth / 2), this.getWidth() - (borderWidth / 2), this.getHeight() - (borderWidth / 2));
			        Paint paint = new Paint();
			        paint.setStyle(Style.STROKE);
			        paint.setStrokeWidth(borderWidth);
			        paint.setColor(borderColor);
			        canvas.drawRoundRect(rect2, r, r, paint);
		        }
			} catch (Exception e) {
				// Any failure in the rounded branch shows up in a long toast instead of being
				// thrown from onDraw.
				Toast.makeText(getContext(), "ImageButton:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			super.onDraw(canvas);
		}
		if (sign > 0) {
			// The sign is decoded from resources on every draw and recycled right after it is
			// drawn.
			Bitmap s = BitmapFactory.decodeResource(this.getContext().getResources(), sign);
			if (s != null) {
				Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
				// The square is flush with the top-right corner and ignores padding.
				Rect dst = new Rect(this.getWidth() - sign_size, 0, this.getWidth(), sign_size);
				canvas.drawBitmap(s, src, dst, null);
				s.recycle();
			}
		}
		if (topNumber > 0) {
			Bitmap s = Drawables.getNumberRoundRedBitmap(topNumber);
			// The badge inset on each side is the larger of the view's padding and number_padding.
			// With paddingTop 8, number_padding 0, width 100 and size 20, the badge spans x 72 to
			// 92 and y 8 to 28.
			int top = getPaddingTop() > number_padding ? getPaddingTop() : number_padding;
			int right = getPaddingRight() > number_padding ? getPaddingRight() : number_padding;
			RectF dst = new RectF(this.getWidth() - right - number_size, top, this.getWidth() - right, top + number_size);
			Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
			canvas.drawBitmap(s, src, dst, null);
			s.recycle();
		}
	}
	
}
