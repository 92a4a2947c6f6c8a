/*
 * Holds one image placed on a drawing surface that can be selected, dragged, pinch-scaled and
 * rotated. The bitmap is held only through a SoftReference, and retrieve decodes it again whenever
 * the reference has been cleared. `src` covers the whole bitmap and `dst` is its on-screen box.
 * Each gesture first snapshots `dst` into `startRect`, through setSelect or startScale. move and
 * scale then rebuild `dst` from that snapshot and the pointer offsets. draw rotates about the
 * centre of `dst` and paints the selected image half transparent, with the filter on top.
 */
package torsalor.up.util.finger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.lang.ref.SoftReference;

import torsalor.up.util.Drawables;

public class ImageUnit {

	/**
	 * Two-pointer gestures closer than this, in pixels, are ignored. This keeps the divisor in
	 * scale above 10.
	 */
	public static final float POINTER_DISTANCE_MIN = 10f;
	
	public String path = null;
	private SoftReference<Bitmap> ref = null;
	private Rect src = new Rect(0, 0, 0, 0), dst = new Rect(0, 0, 0, 0);
	private final Paint paint = new Paint();
	
	public boolean selected = false;
	public ImageFilter.Filter filter = new ImageFilter.Filter();
	
	/**
	 * Fits the image centred into the view. Example: a 640×480 bitmap in a 1080×1920 view gives
	 * scale = min(1.6875, 4) = 1.6875, so the box is 1080×810 at top 555 and left 0. If decoding
	 * fails, `src` and `dst` stay empty, so the unit can never be hit by setSelect and draws
	 * nothing.
	 */
	public ImageUnit(final String path, final int viewWidth, final int viewHeight) {
		paint.setAlpha(127);
		
		this.path = path;
		retrieve();
		if (ref != null && ref.get() != null) {
			Bitmap bitmap = ref.get();
			float scale = Math.min((float)viewWidth / (float)bitmap.getWidth(), (float)viewHeight / (float)bitmap.getHeight());
			int w = (int)((float)bitmap.getWidth() * scale);
			int h = (int)((float)bitmap.getHeight() * scale);
			int t = (viewHeight - h) / 2;
			int l = (viewWidth - w) / 2;
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			dst = new Rect(l, t, l + w, t + h);
		}
	}
	
	/**
	 * Recycles the old bitmap and fits the new one centred inside the current `dst`, so the
	 * replacement keeps the old position. Rotation and filter are kept.
	 */
	public void setPath(String path) {
		this.path = path;
		if (ref != null && ref.get() != null && !ref.get().isRecycled()) ref.get().recycle();
		ref = null;
		retrieve();
		if (ref != null && ref.get() != null) {
			Bitmap bitmap = ref.get();
			float scale = Math.min((float)dst.width() / (float)bitmap.getWidth(), (float)dst.height() / (float)bitmap.getHeight());
			int w = (int)((float)bitmap.getWidth() * scale);
			int h = (int)((float)bitmap.getHeight() * scale);
			int t = (dst.height() - h) / 2 + dst.top;
			int l = (dst.width() - w) / 2 + dst.left;
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			dst = new Rect(l, t, l + w, t + h);
		}
	}
	
	public boolean setSelect(PointF point) {
		selected = dst.contains((int)point.x, (int)point.y);
		if (selected) setStartRect();
		return selected;
	}
	
	/**
	 * Returns the live bitmap if the soft reference still holds it. Otherwise it decodes the file
	 * again, which can return null.
	 */
	public Bitmap retrieve() {
		if (ref != null && ref.get() != null) return ref.get();
		else {
			final Bitmap bitmap = Drawables.createBitmapByOrientation(path, 640);
			if (bitmap == null) return null;
			else {
				ref = new SoftReference<Bitmap>(bitmap);
				return bitmap;
			}
		}
	}
	
	public void draw(Canvas canvas) {
		try{
		final Bitmap bitmap = retrieve();
		if (bitmap == null) return;
		canvas.save();
		// Rotating about the centre of `dst` means rotation never shifts the image. The filter is
		// drawn inside the same save/restore, so it turns with the image.
		canvas.rotate(currentRotate, dst.centerX(), dst.centerY());
		canvas.drawBitmap(bitmap, src, dst, selected ? paint : null);
		filter.draw(canvas, dst);
		canvas.restore();
		}catch (Exception e) {}
	}
	
	private Rect startRect = null;
	
	public void setStartRect() {
		if (dst == null) return;
		startRect = new Rect();
		startRect.left = dst.left;
		startRect.right = dst.right;
		startRect.top = dst.top;
		startRect.bottom = dst.bottom;
	}
	
	public void move(final PointF point, final PointF downPoint) {
		if (startRect == null || dst == null) return;
		final int offsetX = (int)(point.x - downPoint.x);
		final int offsetY = (int)(point.y - downPoint.y);
		dst.left = startRect.left + offsetX;
		dst.right = startRect.right + offsetX;
		dst.top = startRect.top + offsetY;
		dst.bottom = startRect.bottom + offsetY;
	}
	
	private float scaleStart, rotateStart;
	private final PointF scaleCenter = new PointF();
	private float currentRotate = 0, rotate = 0;
	/**
	 * Returns false when the two fingers start too close together, and the caller should then skip
	 * scale. Otherwise it records the start distance, the start angle, the midpoint and the
	 * current rotation as the baseline.
	 */
	public boolean startScale(MotionEvent event) {
		scaleStart = spacing(event);
		if (scaleStart <= POINTER_DISTANCE_MIN) return false;
		rotate = currentRotate;
		rotateStart = angle(event);
		midPoint(scaleCenter, event);
		setStartRect();
		return true;
	}
	
	/**
	 * The midpoint at gesture start stays fixed under the fingers. Example: startRect
	 * (100,100,300,300) with centre (150,200) gives rateX = 0.25 and rateY = 0.5. Doubling the
	 * finger distance gives a 400×400 box at (50,0,450,400). Rotation adds the change in finger
	 * angle to the baseline and is wrapped back into 0..360.
	 */
	public void scale(MotionEvent event) {
		final float newDist = spacing(event);
		if (newDist <= POINTER_DISTANCE_MIN) return; //Not move too close
		final float scale = newDist / scaleStart;
		final float rateX = (scaleCenter.x - startRect.left) / (float)startRect.width();
		final float rateY = (scaleCenter.y - startRect.top) / (float)startRect.height();
		
		final float newWidth = scale * (float)startRect.width();
		final float newHeight = scale * (float)startRect.height();
		dst.left = (int)(scaleCenter.x - newWidth * rateX);
		dst.right = (int)(dst.left + newWidth);
		dst.top = (int)(scaleCenter.y - newHeight * rateY);
		dst.bottom = (int)(dst.top + newHeight);

		final float newAngle = angle(event);
		currentRotate = rotate + newAngle - rotateStart;
		while (currentRotate < 0) currentRotate += 360f;
		while (currentRotate > 360f) currentRotate -= 360f;
	}
	
	/**
	 * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0. This and the
	 * helpers below need an event with at least two pointers.
	 */
	public static float angle(MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float)(Math.atan2(y, x) * 180d / Math.PI);
	}

	public static float spacing(MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	public static void midPoint(PointF point, MotionEvent event) {
		final float x = event.getX(0) + event.getX(1);
		final float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
