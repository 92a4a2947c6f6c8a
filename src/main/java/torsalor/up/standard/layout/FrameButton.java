/*
 * Draws a text button as a rounded frame in the border color, fills that frame while a finger is
 * down, and runs a stored Runnable when a touch is released inside it. The touch listener sets the
 * shared pressed flag and text color, then asks for a redraw. onDraw reads pressed, radius and the
 * optional sign resource to paint the frame and a right-hand icon, and draws the text last.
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

public class FrameButton extends CnTextView {

	private int borderColor;
	private int textColor;
	private final float radius;
	private final Paint paint;
	
	/**
	 * The title starts in the border color, and textColor is used only while pressed; onClick may
	 * be null, in which case taps do nothing.
	 */
	public FrameButton(Context context, String title, int bColor, int tColor, float r, final Runnable onClick) {
		super(context);
		this.borderColor = bColor;
		this.textColor = tColor;
		this.radius = r;
		this.paint = new Paint();
		this.paint.setColor(borderColor);
		this.paint.setStrokeWidth(2);
		this.clickRunnable = onClick;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setTextColor(borderColor);
		this.setTextSize(14);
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
					// While pressed the frame is filled with the border color, so text in that
					// same color would vanish; black is used instead when the two colors match.
					setTextColor(textColor == borderColor ? Color.BLACK : textColor);
					postInvalidate();
				} else if (action == MotionEvent.ACTION_UP) {
					// A click fires only if no move left the bounds since the down and the release
					// point is strictly inside the view.
					if (pressed && x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						if (clickRunnable != null) {
							FrameButton.this.playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
					}
					pressed = false;
					setTextColor(borderColor);
					postInvalidate();
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						pressed = false;
						setTextColor(borderColor);
						postInvalidate();
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					pressed = false;
					setTextColor(borderColor);
					postInvalidate();
				}
				// Returning false lets the clickable view's own touch handling run as well, which
				// keeps the later move and up events arriving here.
				return false;
			}
		});
	}
	
	private Runnable clickRunnable = null;
	public void setRunnable(final Runnable onClick) {
		this.clickRunnable = onClick;
	}
	
	public void setColor(int bColor, int tColor) {
		this.borderColor = bColor;
		this.textColor = tColor;
		setTextColor(borderColor);
		this.paint.setColor(borderColor);
	}
	
	private int sign = -1;
	public int sign_size = Noza.scale(24);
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
		final int padding = Noza.scale(5);
		final RectF dst = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
		final float r;
		// Values under 1 are a fraction of the height: 0.5 on a 40 px tall button gives r = 20, a
		// pill shape; otherwise the value is used as pixels.
		if (radius < 1) {
			r = getHeight() * radius;
		} else {
			r = radius;
		}
		if (pressed){
			paint.setStyle(Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Style.STROKE);
		}
		canvas.drawRoundRect(dst, r, r, paint);
		if (this.sign > 0) {
			final Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), this.sign);
			if (s != null) {
				final Rect signSrc = new Rect(0, 0, s.getWidth(), s.getHeight());
				// Right-aligned two paddings in from the edge and vertically centered: height 48
				// with sign_size 24 gives top 12 and bottom 36.
				final Rect signDst = new Rect(getWidth() - sign_size - padding * 2, (getHeight() - sign_size) / 2, getWidth() - padding * 2, (getHeight() + sign_size) / 2);
				canvas.drawBitmap(s, signSrc, signDst, null);
			}
		}
		// The text is drawn last so it sits above the frame fill.
		super.onDraw(canvas);
	}
	
}
