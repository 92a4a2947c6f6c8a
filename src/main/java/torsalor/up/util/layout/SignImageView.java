/*
 * Draws the image with optional rounded-corner clipping and border, then a badge bitmap in the
 * top-right corner. Callers change the state through the sign and round-rect setters, and each
 * setter schedules a redraw. onDraw reads that state on every pass. It clips to the rounded path
 * only for the image, then restores the canvas, so the border and badge are drawn unclipped.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;
import android.widget.Toast;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;

public class SignImageView extends ImageView {
	
	/**
	 * Side length in pixels of the square badge area at the top-right corner; it is public, so a
	 * caller may change it before the next draw.
	 */
	public int sign_size = UpLayout.scale(24);
	
	/**
	 * Drawable resource id of the badge; -1 means no badge, and onDraw draws only when the value
	 * is greater than 0.
	 */
	private int sign = -1;
	public void setSign() { setSign(R.drawable.sign_new); }
	public void setSign(int sign) { this.sign = sign;postInvalidate(); }
	public void clearSign() { this.sign = -1;postInvalidate(); }
	
	private float radius = 0;
	private int borderColor = Color.TRANSPARENT;
	private int borderWidth = 0;
	/**
	 * A fraction of 0.5 becomes half the shorter side, e.g. 30 px on a 100x60 view, which gives a
	 * full circle only on square views.
	 */
	public void setCircle() { setRoundRect(0.5f, Color.TRANSPARENT, 0); }
	public void setRoundRect(float radius) { setRoundRect(radius, Color.TRANSPARENT, 0); }
	private void setRoundRect(float radius, int borderColor, int borderWidth) {
		this.radius = radius;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
		postInvalidate();
	}
	public void clearRoundRectColor() {
		this.radius = 0;
		this.borderColor = Color.TRANSPARENT;
		this.borderWidth = 0;
		postInvalidate();
	}
	
	public SignImageView(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (radius>0) {
			try {
				// radius above 1 is in pixels, otherwise a fraction of the shorter side
				final float r = radius>1? radius : Math.min(this.getWidth(), this.getHeight())*radius;
				final RectF rect = new RectF(0,0,this.getWidth(),this.getHeight());
				Path path = new Path();
				path.addRoundRect(rect, new float[]{r,r,r,r,r,r,r,r}, Path.Direction.CW);
				canvas.save();
				try { canvas.clipPath(path); } catch (Exception e) { }
				super.onDraw(canvas);
				canvas.restore();
				if (borderWidth>0) {
					// The stroke is centred on the path, so insetting by half the width keeps the
					// whole border inside the view bounds.
					final RectF rect2 = new RectF(borderWidth/2,borderWidth/2,getWidth()-borderWidth/2,getHeight()-borderWidth/2);
					Paint paint = new Paint();
					paint.setStyle(Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(borderColor);
					canvas.drawRoundRect(rect2, r, r, paint);
				}
			} catch (Exception e) {
				// A failure here shows the message and skips the rest of the rounded drawing, but
				// the badge below is still drawn.
				Toast.makeText(getContext(), "ImageButton:"+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			super.onDraw(canvas);
		}
		if (this.sign>0) {
			// The resource is decoded again on every draw and recycled right after, so no bitmap
			// is kept between frames.
			final Bitmap bit = BitmapFactory.decodeResource(this.getContext().getResources(), sign);
			if (bit!=null) {
				final Rect src = new Rect(0, 0, bit.getWidth(), bit.getHeight());
				// The destination box is scaled to sign_size whatever the bitmap's own size is.
				final Rect dst = new Rect(this.getWidth()-sign_size, 0, this.getWidth(), sign_size);
				canvas.drawBitmap(bit, src, dst, null);
				bit.recycle();
			}
		}
	}
}
