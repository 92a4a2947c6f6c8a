/*
 * A touch canvas where one finger adds points to freehand strokes held by Drawings, and a second
 * finger on an image held by Images starts scaling that image; after a scale the same image can be
 * dragged. onTouchEvent dispatches on the mode field, and the three touch handlers switch between
 * modes and share downPoint as the drag anchor. onDraw paints the images first and the strokes
 * over them.
 */
package torsalor.up.media.finger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import torsalor.up.standard.Storage;

public class FingerDrawingView extends View {
	
	public final static String DEFAULT_BG = "#FEFEFE";
	
	private final static int MODE_NONE = 0;
	private final static int MODE_DRAG = 1;
	private final static int MODE_SCALE = 2;
	private int mode = MODE_NONE;
	private PointF downPoint = null;
	
	public final Drawings drawings = new Drawings(this);
	public final Images images = new Images(this);
	/**
	 * Receives 1 when touchOnNone enters scale mode, and 0 from clearSelectedImage and
	 * removeSelectedImage.
	 */
	private final Storage.IntRunnable onDragOrScaleStarted;
	
	public FingerDrawingView(Context context, Storage.IntRunnable onDragOrScaleStarted) {
		super(context);
		this.setBackgroundColor(Color.parseColor(DEFAULT_BG));
		this.setClickable(true);
		this.onDragOrScaleStarted = onDragOrScaleStarted;
	}
	
	public void clearSelectedImage() {
		images.clearSelectedImage();
		mode = MODE_NONE;
		postInvalidate();
		onDragOrScaleStarted.run(0);
	}
	
	public void removeSelectedImage() {
		images.remove();
		mode = MODE_NONE;
		postInvalidate();
		onDragOrScaleStarted.run(0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == MODE_DRAG) touchOnDrag(event);
		else if (mode == MODE_SCALE) touchOnScale(event);
		else touchOnNone(event);
		// Passing the event to super keeps the default click handling of this clickable view, and
		// its result is returned.
		return super.onTouchEvent(event);
	}
	
	private void touchOnScale(MotionEvent event) {
		final ImageUnit unit = images.getSelectedImage();
		if (unit == null) return;
		if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			unit.scale(event);
			postInvalidate();
		} else {
			unit.setStartRect();
			downPoint = null;
			mode = MODE_DRAG;//Only support drag after scaling
			postInvalidate();
		}
	}
	
	private void touchOnDrag(MotionEvent event) {
		final ImageUnit unit = images.getSelectedImage();
		if (unit == null) return;
		// Masking removes the pointer index bits, so multi-touch actions compare equal to the
		// plain action codes.
		final int action = event.getAction()&MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			downPoint = new PointF();
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			unit.setStartRect();
		} else if (action == MotionEvent.ACTION_MOVE) {
			final PointF point = new PointF();
			point.x = event.getX();
			point.y = event.getY();
			// After a scale, downPoint is null, so the first move only sets the anchor. Later
			// moves offset the image from that anchor, relative to the rectangle stored at the
			// last setStartRect.
			if (downPoint == null) {
				downPoint = point;
			} else {
				unit.move(point, downPoint);
				postInvalidate();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			downPoint = null;
		} else if (action == MotionEvent.ACTION_POINTER_1_DOWN) {
			boolean started = unit.startScale(event);
			if (started) {
				mode = MODE_SCALE;
				postInvalidate();
			}
		}
	}
	
	private void touchOnNone(MotionEvent event) {
		final int action = event.getAction()&MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			downPoint = new PointF();
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			drawings.addUnit();
			drawings.addPoint(downPoint);
		} else if (action == MotionEvent.ACTION_POINTER_1_DOWN) {
			final PointF point = new PointF();
			point.x = event.getX(0);
			point.y = event.getY(0);
			if (images.findSelectedImage(point)){
				final ImageUnit unit = images.getSelectedImage();
				boolean started = unit != null && unit.startScale(event);
				if (started) {
					mode = MODE_SCALE;
					downPoint = point;
					drawings.removeCurrentUnit();
					playSoundEffect(SoundEffectConstants.CLICK);
					onDragOrScaleStarted.run(1);
				} else {
					drawings.addPoint(point);
				}
			} else {
				drawings.addPoint(point);
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			final PointF point = new PointF();
			point.x = event.getX();
			point.y = event.getY();
			downPoint = null;
			drawings.addPoint(point);
		} else if (action == MotionEvent.ACTION_UP) {
			downPoint = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Images come first, so strokes are painted above them.
		images.draw(canvas);
		drawings.draw(canvas);
	}
	
	public Bitmap getBitmap() {
		// Destroying the cache before building it again makes the returned bitmap show the current
		// drawing rather than an older cached one.
		destroyDrawingCache();
		buildDrawingCache();
		return getDrawingCache();
	}

}
