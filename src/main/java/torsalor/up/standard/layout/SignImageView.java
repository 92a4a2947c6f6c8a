/*
 * An image view that can clip its picture to a rounded rectangle or circle with an optional border
 * and overlay a sign drawable in its top-right corner. The setters only store state and request a
 * redraw. onDraw clips and draws the image, strokes the border, then decodes and draws the sign on
 * every pass. Rounding is off at radius 0 and the sign is off at -1.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;
import android.widget.Toast;

import torsalor.noza.Noza;
import torsalor.noza.R;

public class SignImageView extends ImageView {
	
	/**
	 * Side of the square sign overlay; public so callers can resize it.
	 */
	public int sign_size = Noza.scale(24);
	
    public SignImageView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * Drawable id of the corner sign; values of 0 or below draw nothing.
     */
    private int sign = -1;
    public void setSign() {setSign(R.drawable.sign_new);}
    public void setSign(int sign) {
    	this.sign = sign;
    	postInvalidate();
    }
    public void clearSign() {
    	sign = -1;
    	postInvalidate();
    }
    
    /**
     * Radius 0.5 is half the shorter side, which gives a circle on a square view.
     */
    public void setCircle() {setRoundRect(0.5f, Color.TRANSPARENT, 0);}
    public void setRoundRect(float radius) {setRoundRect(radius, Color.TRANSPARENT, 0);}
    
    private float radius = 0;
    private int borderColor = Color.TRANSPARENT;
    private int borderWidth = 0;
    /**
     * The border stays off at width 0, which is what the public setters pass.
     */
    private void setRoundRect(float radius, int borderColor, int borderWidth) {
        this.radius = radius;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        postInvalidate();
    }
    public void clearRoundRectColor() {
        radius = 0;
        borderColor = Color.TRANSPARENT;
        borderWidth = 0;
        postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if (radius > 0) {
    		try {
    			// a radius up to 1 is a fraction of the shorter side, above 1 it is in pixels
	        	float r = radius > 1 ? radius : Math.min(getWidth(), getHeight()) * radius;
	    		RectF rect = new RectF(0, 0, getWidth(), getHeight());
	            Path path = new Path();
	            // The eight values are the x and y radii of the four corners.
	            path.addRoundRect(rect, new float[] {r, r, r, r, r, r, r, r}, Path.Direction.CW);
	            // Save and restore confine the clip to the image, so the border and sign draw
	            // unclipped.
	            canvas.save();
	            try {
	            	canvas.clipPath(path);
	            } catch (Exception e) {
	            	// drawing goes on without clipping
	            }
	            super.onDraw(canvas);
	            canvas.restore();
	            if (borderWidth > 0) {
	        		// Inset by half the stroke so the whole border stays inside the view;
	        		// borderWidth/2 is integer division, e.g. width 3 insets by 1.
	        		rect = new RectF(0 + borderWidth/ 2, 0 + borderWidth/ 2, getWidth() - borderWidth/ 2, getHeight() - borderWidth/ 2);
	        		Paint paint = new Paint();
	        		paint.setStyle(Paint.Style.STROKE);
	        		paint.setStrokeWidth(borderWidth);
	        		paint.setColor(borderColor);
	        		canvas.drawRoundRect(rect, r, r, paint);
	        	}
    		} catch (Exception e) {
    			// Failures show as a toast instead of ending the draw, and the sign is still drawn
    			// afterwards.
    			Toast.makeText(getContext(), "ImageButton:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    		}
    	} else {
    		super.onDraw(canvas);
    	}
    	if (sign > 0) {
	    	Resources res = this.getContext().getResources();
	    	// The bitmap is decoded on every draw and recycled right after use.
	    	Bitmap s = BitmapFactory.decodeResource(res, sign);
			if (s != null) {
				Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
				// A sign_size square in the top-right corner.
				Rect dst = new Rect(getWidth() - sign_size, 0, getWidth(),sign_size);
				canvas.drawBitmap(s, src, dst, null);
				s.recycle();
			}
    	}
    }
    
}
