/*
 * Draws a text button as a rounded rectangle filled with a background color and outlined in a
 * border color, and runs a stored Runnable when a touch is released inside it. While pressed, the
 * whole shape is filled with the border color instead. The touch listener only toggles the shared
 * pressed flag and requests a redraw. onDraw picks the fill from that flag, adds an optional sign
 * icon, then draws the text. This class never sets a text color, so the text keeps the one it
 * inherits.
 */
package torsalor.up.standard.layout;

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

import torsalor.noza.Noza;

public class FrameButton2 extends CnTextView {

	private int borderColor;
	private int bgColor;
	private final float radius;
	private final Paint paint;
	
	public FrameButton2(Context context, String title, int bdColor, int bgColor, float radius, final Runnable onClick) {
		super(context);
		this.borderColor = bdColor;
		this.bgColor = bgColor;
		this.radius = radius;
		this.paint = new Paint();
		this.paint.setStrokeWidth(2);
		this.clickRunnable = onClick;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setTextSize(12);
		this.setGravity(Gravity.CENTER);
		final int padding = Noza.scale(10);
		this.setPadding(padding, padding, padding, padding);
		setText(title);
		this.setClickable(true);
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				final int action = e.getAction();
				final float x = e.getX();
				final float y = e.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					pressed = true;
					postInvalidate();
				} else if (action == MotionEvent.ACTION_UP) {
					// A click fires only when pressed survived every move and the release lands
					// strictly inside the bounds; dragging out clears pressed until the next down.
					if (pressed && x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						if (clickRunnable != null) {
							FrameButton2.this.playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
					}
					pressed = false;
					postInvalidate();
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						pressed = false;
						postInvalidate();
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					pressed = false;
					postInvalidate();
				}
				// Returning false lets the clickable view's own handling run too, so the move and
				// up events keep arriving.
				return false;
			}
		});
	}
	
	private Runnable clickRunnable = null;
	public void setRunnable(final Runnable onClick) {
		this.clickRunnable = onClick;
	}
	
	/**
	 * Only the fields change; the new colors appear on the next draw.
	 */
	public void setColor(int bdColor, int bgcolor) {
		this.borderColor = bdColor;
		this.bgColor = bgcolor;
	}
	
	private int sign = -1;
	public int sign_size = Noza.scale(24);
	/**
	 * Inset for the frame on every side and, doubled, the sign's right margin.
	 */
	public int padding = Noza.scale(5);
	public boolean pressed = false;
	public void setSign(final int resId) {
		this.sign = resId;
		this.postInvalidate();
	}
	public void clearSign() {
		this.sign = -1;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final RectF dst = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
		final float r;
		// Below 1 the radius is a fraction of the height: 0.25 on a 48 px button gives 12;
		// otherwise it is pixels.
		if (radius < 1) {
			r = getHeight() * radius;
		} else {
			r = radius;
		}
		if (pressed){
			paint.setColor(borderColor);
			paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRoundRect(dst, r, r, paint);
		} else {
			// The background fill comes first, then the border stroke on the same rectangle, so
			// the outline stays visible on top.
			paint.setColor(bgColor);
			paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRoundRect(dst, r, r, paint);
			paint.setColor(borderColor);
			paint.setStyle(Style.STROKE);
			canvas.drawRoundRect(dst, r, r, paint);
		}
		if (this.sign > 0) {
			final Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), this.sign);
			if (s != null) {
				final Rect signSrc = new Rect(0, 0, s.getWidth(), s.getHeight());
				final Rect signDst = new Rect(getWidth() - sign_size - padding * 2, (getHeight() - sign_size) / 2, getWidth() - padding * 2, (getHeight() + sign_size) / 2);
				canvas.drawBitmap(s, signSrc, signDst, null);
			}
		}
		// The text is drawn after the shapes so it stays readable.
		super.onDraw(canvas);
	}
	
}
