/*
 * Wraps an ImageButton icon in a padded LinearLayout that handles touches itself. The background
 * turns pressedColor on a down and returns to the selection color when the touch ends or leaves.
 * The given Runnable runs on a release inside the bounds. touchDown marks a press that is still
 * live between the down and up events, and dispatchDraw adds an optional sign over the icon.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;

//A clickable frame holding an ImageButton icon.
public class ImageFrameButton extends LinearLayout {
	
	public int pressedColor = Color.DKGRAY;
	
	public final ImageButton icon;
	
	@Override
	public void setSelected(final boolean isSelected) {
		super.setSelected(isSelected);
		// Selected frames show Skin.LINE as their background, and the touch listener restores this
		// same color after every press.
		this.setBackgroundColor(isSelected ? Skin.LINE : Color.TRANSPARENT);
	}
	
	private final Paint paint;
	public ImageFrameButton(final Context context, final int resid, final Runnable clickRunnable) {
		super(context);
		paint = new Paint();
		paint.setColor(Skin.LINE);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		icon = new ImageButton(context, context.getResources().getDrawable(resid), null);
		// The icon's own click handling is turned off so that touches fall through to this frame's
		// listener.
		icon.setClickable(false);
		icon.setOnTouchListener(null);
		this.setBackgroundColor(Color.TRANSPARENT);
		final int padding = Noza.scale(5);
		this.setPadding(padding, padding, padding, padding);
		this.addView(icon, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setClickable(true);
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				final int action = e.getAction();
				final float x = e.getX();
				final float y = e.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					ImageFrameButton.this.setBackgroundColor(pressedColor);
					touchDown = new PointF(x, y);
				} else if (action == MotionEvent.ACTION_UP) {
					ImageFrameButton.this.setBackgroundColor(isSelected() ? Skin.LINE : Color.TRANSPARENT);
					// touchDown is cleared when a move leaves the bounds, so dragging out and back
					// in no longer clicks.
					if (touchDown != null && x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						if (clickRunnable != null) {
							ImageFrameButton.this.playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
						touchDown = null;
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						ImageFrameButton.this.setBackgroundColor(isSelected() ? Skin.LINE : Color.TRANSPARENT);
						touchDown = null;
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					ImageFrameButton.this.setBackgroundColor(isSelected() ? Skin.LINE : Color.TRANSPARENT);
					touchDown = null;
				}
				// Returning false lets the clickable layout's own handling consume the down, so
				// the move and up events keep arriving.
				return false;
			}
		});
	}
	
	private PointF touchDown = null;
	
	private int sign = -1;
	public int sign_size = Noza.scale(24);
	public int sign_padding = Noza.scale(10);
	public void setSign() {this.setSign(R.drawable.sign_new);}
	public void setSign(final int resId) {
		this.sign = resId;
		this.postInvalidate();
	}
	public void clearSign() {
		this.sign = -1;
		this.postInvalidate();
	}
	
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// Children are drawn first so the sign lands on top of the icon.
		super.dispatchDraw(canvas);
		if (this.sign > 0) {
			final Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), this.sign);
			if (s != null) {
				final Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
				// A top-right square inset by sign_padding: width 100, sign_padding 10 and
				// sign_size 24 give left 66, top 10, right 90, bottom 34.
				final Rect dst = new Rect(getWidth() - sign_padding - sign_size, sign_padding, getWidth() - sign_padding, sign_padding + sign_size);
				canvas.drawBitmap(s, src, dst, null);
			}
		}
	}
	
}
