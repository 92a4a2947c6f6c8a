/*
 * Makes an ImageView act as a button: it dims while touched and runs a stored Runnable on a
 * release inside its bounds. It can clip its image to a rounded rectangle or circle and overlay a
 * small sign bitmap in its top-right corner. The touch listener and onDraw share no state besides
 * the view itself. The clip and sign setters each request a redraw.
 */
package torsalor.up.standard.layout;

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
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import torsalor.noza.Noza;
import torsalor.noza.R;

//ImageButton is a clickable ImageView.
public class ImageButton extends ImageView {

	private Runnable clickRunnable = null;
	
	/**
	 * Set false on each down and true after a click or a cancel, so a single down can fire at most
	 * one click.
	 */
	private boolean canceled = false;
	
	public ImageButton(final Context context, final Drawable drawable, final Runnable onClick) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		if (drawable != null) {
			this.setImageDrawable(drawable);
		}
		this.setClickable(true);
		this.clickRunnable = onClick;
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				final int action = e.getAction();
				final float x = e.getX();
				final float y = e.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					// Half opacity marks the pressed state.
					setAlpha(127);
					canceled = false;
				} else if (action == MotionEvent.ACTION_UP) {
					setAlpha(255);
					if (!canceled && x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						if (clickRunnable != null) {
							ImageButton.this.playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
						canceled = true;
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					// Leaving the bounds only restores opacity; canceled stays false, so releasing
					// after moving back inside still clicks.
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						setAlpha(255);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					setAlpha(255);
					canceled = true;
				}
				// Returning false lets the clickable view's own handling run, keeping later events
				// coming to this listener.
				return false;
			}
		});
	}
	
	public ImageButton(final Context context, final int resid, final Runnable onClick) {
		this(context, context.getResources().getDrawable(resid), onClick);
	}
	
	public void setClickRunnable(final Runnable click) {
		this.clickRunnable = click;
	}
	
	public int sign_size = Noza.scale(24);
	private int sign = -1;
	public void setSign() {this.setSign(R.drawable.sign_new);}
	public void setSign(final int resId) {
		this.sign = resId;
		this.postInvalidate();
	}
	public void clearSign() {
		this.sign = -1;
		this.postInvalidate();
	}
	
	public Runnable getClickRunnable() {
		return this.clickRunnable;
	}
	
	public void setCircle() {
		setRoundRect(0.5f, Color.TRANSPARENT, 0);
	}
	
	public void setRoundRect(final float radius) {
		setRoundRect(radius, Color.TRANSPARENT, 0);
	}
	
	private float radius = 0;
	private int borderColor = Color.TRANSPARENT;
	private int borderWidth = 0;
	private void setRoundRect(final float radius, final int borderColor, final int borderWidth) {
		this.radius = radius;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
		this.postInvalidate();
	}
	public void clearRoundRectColor() {
		this.radius = 0;
		this.borderColor = Color.TRANSPARENT;
		this.borderWidth = 0;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (this.radius > 0) {
			try{
				final float r;
				// Above 1 the radius is pixels, and at most 1 it is a fraction of the shorter
				// side: setCircle's 0.5 on a 100x60 view gives r = 30.
				if (radius > 1.0f) {
					r = radius;
				} else {
					r = Math.min(getWidth(), getHeight()) * radius;
				}
				final RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
				final Path path = new Path();
				path.addRoundRect(rect, new float[]{r, r, r, r, r, r, r, r}, Direction.CW);
				// save and restore limit the clip to the image, so the border and sign drawn
				// afterward are not cut.
				canvas.save();
				// If clipping throws, the image is still drawn, just without the rounded clip.
				try{
					canvas.clipPath(path);
				}catch(Exception e){}
				super.onDraw(canvas);
				canvas.restore();
				if (borderWidth > 0) {
					// Inset by half the stroke width so the whole stroke stays inside the view;
					// integer division makes a width of 3 inset by 1.
					final RectF rect2 = new RectF(borderWidth / 2, borderWidth / 2, this.getWidth() - borderWidth / 2, this.getHeight() - borderWidth / 2);
					final Paint paint = new Paint();
					paint.setStyle(Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(borderColor);
					canvas.drawRoundRect(rect2, r, r, paint);
				}
			} catch (Exception e) {
				// Any failure while drawing the rounded image is shown as a long toast carrying
				// its message.
				Toast.makeText(getContext(), "ImageButton:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			super.onDraw(canvas);
		}
		// Resource ids are positive, and -1 from clearSign means no sign.
		if (this.sign > 0) {
			final Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), this.sign);
			if (s != null) {
				final Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
				final Rect dst = new Rect(getWidth() - sign_size, 0, getWidth(), sign_size);
				canvas.drawBitmap(s, src, dst, null);
				// The bitmap is decoded on each draw and recycled right after it is drawn.
				s.recycle();
			}
		}
	}
	
}
