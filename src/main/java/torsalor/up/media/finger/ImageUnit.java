/*
 * Keeps one picture placed on the finger-drawing canvas: where it sits (dst), how far it is
 * turned, whether it is selected, and a filter drawn over it. The bitmap is held only through a
 * SoftReference, and retrieve decodes it again whenever it has been cleared, so src and dst carry
 * the layout rather than the bitmap. Touch handling is split between callers and this class:
 * setSelect or startScale first copy dst into startRect, then move or scale apply finger offset,
 * pinch distance and twist angle relative to that copy.
 */
package torsalor.up.media.finger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.ref.SoftReference;

import torsalor.up.media.Drawables;

public class ImageUnit {
	
	/**
	 * Pointer gaps of 10 pixels or less are ignored, which keeps the pinch ratio from dividing by
	 * a near-zero start distance.
	 */
	public static final float POINTER_DISTANCE_MIN = 10f;
	
	public String path = null;
	private SoftReference<Bitmap> ref = null;
	private Rect src = new Rect(0, 0, 0, 0);
	private Rect dst = new Rect(0, 0, 0, 0);
	
	private final Paint paint = new Paint();
	
	private Rect startRect = null;
	
	private final PointF scaleCenter = new PointF();
	private float scaleStart;
	private float currentRotate = 0;
	private float rotateStart = 0;
	private float rotate = 0; //Old rotate value
	
	public boolean selected = false;
	public ImageFilter.Filter filter = new ImageFilter.Filter();
	
	public ImageUnit(String path, int viewWidth, int viewHeight) {
		// Half alpha, used only while the unit is selected.
		paint.setAlpha(0x7F);
		this.path = path;
		retrieve();
		if (ref != null && ref.get() != null) {
			final Bitmap bitmap = ref.get();
	    	// Fits the picture inside the view, centred. A 640x480 bitmap in a 720x1280 view gives
	    	// scale 1.125, a 720x540 size, and dst (0, 370, 720, 910). If decoding fails, src and
	    	// dst stay empty.
	    	final float scale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
	    	final int w = (int) (bitmap.getWidth() * scale);
	    	final int h = (int) (bitmap.getHeight() * scale);
			final int t = (viewHeight - h) / 2;
			final int l = (viewWidth - w) / 2;
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			dst = new Rect(l, t, l + w, t + h);
		}
	}
	
	public void setPath(String path) {
		this.path = path;
		// The old bitmap is recycled and the reference dropped, so retrieve must decode the new
		// path.
		if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
			ref.get().recycle();
		}
		ref = null;
		retrieve();
		if (ref != null && ref.get() != null) {
			final Bitmap bitmap = ref.get();
	    	// The new picture is fitted and centred inside the box the old one occupied, keeping
	    	// its place on the canvas.
	    	final float scale = Math.min((float) dst.width() / bitmap.getWidth(), (float) dst.height() / bitmap.getHeight());
	    	final int w = (int) (bitmap.getWidth() * scale);
	    	final int h = (int) (bitmap.getHeight() * scale);
			final int t = (dst.height() - h) / 2 + dst.top;
			final int l = (dst.width() - w) / 2 + dst.left;
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			dst = new Rect(l, t, l + w, t + h);
		}
	}
	
	public boolean setSelect(PointF point) {
		// The hit test uses dst as laid out, without the rotation applied in draw.
		selected = dst.contains((int) point.x, (int) point.y);
		if (selected) setStartRect();
		return selected;
	}
	
	public Bitmap retrieve() {
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		else {
			// Decoded through Drawables with 640 as its size argument; a null result leaves ref
			// unset, so the next call tries again.
			final Bitmap bitmap = Drawables.createBitmapByOrientation(path, 640);
			if (bitmap == null) {
				return null;
			}
			else {
				ref = new SoftReference<Bitmap>(bitmap);
				return bitmap;
			}
		}
	}
	
	public void draw(Canvas canvas) {
		try {
			final Bitmap bitmap = retrieve();
			if (bitmap != null) {
				canvas.save();
				// Rotation is about the centre of dst, and the filter is drawn inside the same
				// rotated frame.
				canvas.rotate(currentRotate, dst.centerX(), dst.centerY());
				canvas.drawBitmap(bitmap, src, dst, selected ? paint : null);
				filter.draw(canvas, dst);
				canvas.restore();
			}
		}
		catch(Exception e) {
			
		}
	}
	
	public void setStartRect() {
		if (dst != null) {
			startRect = new Rect();
			startRect.left = dst.left;
			startRect.right = dst.right;
			startRect.top = dst.top;
			startRect.bottom = dst.bottom;
		}
	}
	
	public void move(PointF point, PointF downPoint) {
		if (startRect == null || dst == null) return;
		// The offset is measured from the touch-down point and added to the snapshot, so startRect
		// must have been set at touch-down.
		final int offsetX = (int) (point.x - downPoint.x);
		final int offsetY = (int) (point.y - downPoint.y);
		dst.left = startRect.left + offsetX;
		dst.right = startRect.right + offsetX;
		dst.top = startRect.top + offsetY;
		dst.bottom = startRect.bottom + offsetY;
	}
	
	public boolean startScale(MotionEvent event) {
		scaleStart = spacing(event);
        if (scaleStart <= POINTER_DISTANCE_MIN) {
        	return false;
        }
        else{
        	rotate = currentRotate;
        	rotateStart = angle(event);
        	midPoint(scaleCenter, event);
        	setStartRect();
        	return true;
        }
	}
	
	public void scale(MotionEvent event) {
		final float newDist = spacing(event);
        if (newDist <= POINTER_DISTANCE_MIN) return;
        final float scale = newDist / scaleStart;
        // The pinch midpoint keeps its relative place while the box grows. With startRect spanning
        // 100 to 300 and a midpoint at 150, rateX is 0.25; a scale of 2 gives width 400, left 150
        // - 100 = 50, and right 450.
        final float rateX = (scaleCenter.x - startRect.left) / startRect.width();
        final float rateY = (scaleCenter.y - startRect.top) / startRect.height();
        final float newWidth = scale * startRect.width();
        final float newHeight = scale * startRect.height();
        dst.left = (int)(scaleCenter.x - newWidth * rateX);
        dst.right = (int)(dst.left + newWidth);
        dst.top = (int)(scaleCenter.y - newHeight * rateY);
        dst.bottom = (int)(dst.top + newHeight);
        final float newAngle = angle(event);
        // The turn since startScale is added to the angle saved there, then wrapped into the range
        // 0 to 360 degrees.
        currentRotate = rotate + newAngle - rotateStart;
        while(currentRotate < 0f) currentRotate += 360f;
        while(currentRotate > 360f) currentRotate -= 360f;
	}
	
	/**
	 * Direction in degrees from pointer 1 to pointer 0, between -180 and 180; it needs at least
	 * two pointers.
	 */
	public static float angle(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)(Math.atan2(y, x) * 180 / Math.PI);
    }
    
    public static float spacing(MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * Writes into the given point rather than allocating a new one.
     */
    public static void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
}
