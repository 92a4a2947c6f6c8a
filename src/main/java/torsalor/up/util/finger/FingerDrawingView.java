/*
 * Lets the user draw freehand strokes with one finger and drag or pinch-scale a placed image,
 * switching between these in a small state machine held in mode. With no image grabbed, touches
 * add points to drawings. A second finger landing while the first is on an image grabs that image,
 * moves into scale mode and fires the callback with 1. From scale mode, any event other than a
 * move falls back to drag mode. clearSelectedImage and removeSelectedImage return to drawing mode
 * and fire the callback with 0. onDraw paints the images first and the strokes over them.
 */
package torsalor.up.util.finger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import torsalor.up.util.Utils;

public class FingerDrawingView extends View{
	
	public static final String DEFAULT_BG = "#FEFEFE";
	
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_SCALE = 2;
	
	/**
	 * Decides which handler onTouchEvent routes each event to.
	 */
	private int mode = MODE_NONE;
	
	/**
	 * Anchor point for dragging; when it is null, the next move only sets the anchor, so the image
	 * does not jump.
	 */
	private PointF downPoint = null;
	
	public final Drawings drawings = new Drawings(this);
	public final Images images = new Images(this);
	
	private final Utils.IntRunnable onDragOrScaleStarted;
	
	public FingerDrawingView(Context context,Utils.IntRunnable onDragOrScaleStarted) {
		super(context);
		this.setBackgroundColor(Color.parseColor(DEFAULT_BG));
		// A clickable view makes super.onTouchEvent return true, so the rest of each gesture keeps
		// reaching this view.
		this.setClickable(true);
		this.onDragOrScaleStarted = onDragOrScaleStarted;
	}
	
	public void clearSelectedImage(){
		images.clearSelectedImage();
		mode = MODE_NONE;
		this.postInvalidate();
		onDragOrScaleStarted.run(0);
	}
	
	public void removeSelectedImage(){
		images.remove();
		mode = MODE_NONE;
		this.postInvalidate();
		onDragOrScaleStarted.run(0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(mode==MODE_DRAG){
			touchOnDrag(event);
		}else if(mode==MODE_SCALE){
			touchOnScale(event);
		}else{
			touchOnNone(event);
		}
		return super.onTouchEvent(event);
	}
	
	private void touchOnScale(MotionEvent event){
		final ImageUnit unit = images.getSelectedImage();
		if(unit==null) return;
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		if(action==MotionEvent.ACTION_MOVE){
			unit.scale(event);
			this.postInvalidate();
		}else{
			unit.setStartRect();
			downPoint = null;
			mode = MODE_DRAG;
			this.postInvalidate();
		}
	}
	
	private void touchOnDrag(MotionEvent event){
		final ImageUnit unit = images.getSelectedImage();
		if(unit!=null){
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			if(action==MotionEvent.ACTION_DOWN){
				downPoint = new PointF();
				downPoint.x = event.getX();
				downPoint.y = event.getY();
				unit.setStartRect();
			}else if(action==MotionEvent.ACTION_MOVE){
				final PointF point = new PointF();
				point.x = event.getX();
				point.y = event.getY();
				// The first move after scaling only records the anchor.
				if(downPoint == null){
					downPoint = point;
				}else{
					unit.move(point,downPoint);
					this.postInvalidate();
				}
			}else if(action==MotionEvent.ACTION_UP){
				downPoint = null;
			}else if(action==MotionEvent.ACTION_POINTER_DOWN){
				if(unit.startScale(event)){
					mode = MODE_SCALE;
					this.postInvalidate();
				}
			}
		}
	}
	
	private void touchOnNone(MotionEvent event){
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		if(action==MotionEvent.ACTION_DOWN){
			downPoint = new PointF();
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			drawings.addUnit();
			drawings.addPoint(downPoint);
		}else if(action==MotionEvent.ACTION_POINTER_DOWN){
	    	// Pointer 0, the first finger, decides which image is grabbed.
	    	final PointF point = new PointF();
			point.x = event.getX(0);
			point.y = event.getY(0);
			if(images.findSelectedImage(point)){
	    		final ImageUnit unit = images.getSelectedImage();
	    		if(unit!=null && unit.startScale(event)){
	    			mode = MODE_SCALE;
	    			downPoint = point;
					// Drops the stroke the first finger began on ACTION_DOWN, so grabbing an image
					// leaves no stray mark.
					drawings.removeCurrentUnit();
					this.playSoundEffect(SoundEffectConstants.CLICK);
					onDragOrScaleStarted.run(1);
	    		}else{
	    			drawings.addPoint(point);
	    		}
	    	}else{
	    		drawings.addPoint(point);
	    	}
		}else if(action==MotionEvent.ACTION_MOVE){
			final PointF point = new PointF();
			point.x = event.getX();
			point.y = event.getY();
			downPoint = null;
			drawings.addPoint(point);
		}else if(action==MotionEvent.ACTION_UP){
			downPoint = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		images.draw(canvas);
		drawings.draw(canvas);
	}
	
	public Bitmap getBitmap(){
		// Destroying the cache first forces it to be rebuilt from the current strokes and images.
		this.destroyDrawingCache();
		this.buildDrawingCache();
		return this.getDrawingCache();
	}
	
}
