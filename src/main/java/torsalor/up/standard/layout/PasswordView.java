/*
 * Draws a 3×3 dot-pattern lock and turns a finger stroke into a digit code. Touch events feed
 * addPoint, which hit-tests against the dot rectangles built by setRects and appends dot indices
 * to the shared selected list. onDraw reads the same list plus the last finger position to paint
 * the path. The rectangles exist only after the first onDraw, so touches before it select nothing.
 * When the finger lifts, the indices are joined into a string such as "0125" and passed to
 * onInput, or an empty string if fewer than four dots were hit.
 */
package torsalor.up.standard.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;

public class PasswordView extends View {
	
	/**
	 * Rebuilt from the current view size on every onDraw; getIndex treats null as no dot hit.
	 */
	private RectF[] rects = null;
	/**
	 * Dot indices in the order they were joined, row-major 0 to 8; addPoint keeps each index at
	 * most once.
	 */
	private final ArrayList<Integer> selected = new ArrayList<Integer>();
	
	private final Storage.StringRunnable onInput;
	private final Storage.OnLog logListener;
	
	private final int width;
	private final int height;
	private final Paint paint;
	
	/**
	 * Scaled pixels: margin is the minimum gap from the view edge to the outer dots, and fuzz
	 * widens each dot's touch area on every side.
	 */
	public final int diameter;
	public final int margin;
	public final int fuzz;
	
	public PasswordView(NozaLayout upLayout, Storage.StringRunnable input, Storage.OnLog onLogListener) {
		super(upLayout.context);
		
		onInput = input;
		logListener = onLogListener;
		
		// Being clickable makes the super.onTouchEvent call return true, so the view keeps
		// receiving MOVE and UP events after DOWN.
		setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);
		
        width = upLayout.getWidth();
		height = upLayout.getHeight();
		
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC replaces cover pixels instead of blending, so lines and dots drawn with this paint
        // cut nearly transparent holes in the cover.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Alpha 1 of 255, so the shapes end up almost fully see-through rather than black.
        paint.setColor(Color.argb(0x01, 0x00, 0x00, 0x00));
        // Only drawLine uses this width; the ovals are filled by the FILL style.
        paint.setStrokeWidth(Noza.scale(24));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        diameter = Noza.scale(60);
        margin = Noza.scale(60);
        fuzz = Noza.scale(10);
        
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
	
	/**
	 * Drops the current path and requests a redraw; postInvalidate may be called from any thread.
	 */
	public void clear() {
		selected.clear();
		postInvalidate();
	}
	
	private void setRects() {
		int w = getWidth();
		int h = getHeight();
		int marginX;
		int marginY;
		// The grid fills a centered square: half the surplus of the longer side is added to its
		// margin. For w=1080, h=1500, margin=60 this gives marginX=60 and marginY=60+210=270.
		if (w < h) {
			marginX = margin;
			marginY = margin + (h - w)/2;
		} else if (w > h) {
			marginX = margin + (w - h)/2;
			marginY = margin;
		} else {
			marginX = margin;
			marginY = margin;
		}
		// Row-major order: 0-2 top row, 3-5 middle, 6-8 bottom; the middle column and row are
		// centered on w/2 and h/2.
		rects = new RectF[9];
		rects[0] = new RectF(marginX, marginY, diameter + marginX, diameter + marginY);
		rects[1] = new RectF((w - diameter)/2, marginY, (diameter + w)/2, diameter + marginY);
		rects[2] = new RectF(w - diameter - marginX, marginY, w - marginX, diameter + marginY);
		rects[3] = new RectF(marginX, (h - diameter)/2, diameter + marginX, (diameter + h)/2);
		rects[4] = new RectF((w - diameter)/2, (h - diameter)/2, (diameter + w)/2, (diameter + h)/2);
		rects[5] = new RectF(w - diameter - marginX, (h - diameter)/2, w - marginX, (diameter + h)/2);
		rects[6] = new RectF(marginX, h - diameter - marginY, diameter + marginX, h - marginY);
		rects[7] = new RectF((w - diameter)/2, h - diameter - marginY, (diameter + w)/2, h - marginY);
		rects[8] = new RectF(w - diameter - marginX, h - diameter - marginY, w - marginX, h - marginY);
	}
	
	/**
	 * Last finger position, or -1 when no finger is down; onDraw draws the trailing line only for
	 * positive values.
	 */
	private float x = -1;
	private float y = -1;
	/**
	 * For a newly hit dot, first inserts the dot it skipped over in a straight line, then the dot
	 * itself.
	 */
	private void addPoint() {
		int index = getIndex(x, y);
		if ((index >= 0) && !selected.contains(index)) {
			int lastIndex = -1;
			// lastIndex stays -1 for the first dot, so no in-between dot is added.
			if (selected.size() > 0) lastIndex = selected.get(selected.size() - 1);
			// When jumping across a dot in a straight line, the dot in between is selected too
			if (lastIndex == 0) {
				if (index == 2) selected.add(1);
				else if (index == 6) selected.add(3);
				else if (index == 8) selected.add(4);
			} else if (lastIndex == 1) {
				if (index == 7) selected.add(4);
			} else if (lastIndex == 2) {
				if (index == 0) selected.add(1);
				else if (index == 6) selected.add(4);
				else if (index == 8) selected.add(5);
			} else if (lastIndex == 3) {
				if (index == 5) selected.add(4);
			} else if (lastIndex == 5) {
				if (index == 3) selected.add(4);
			} else if (lastIndex == 6) {
				if (index == 0) selected.add(3);
				else if (index == 2) selected.add(4);
				else if (index == 8) selected.add(7);
			} else if (lastIndex == 7) {
				if (index == 1) selected.add(4);
			} else if (lastIndex == 8) {
				if (index == 0) selected.add(4);
				else if (index == 2) selected.add(5);
				else if (index == 6) selected.add(7);
			}
			// A dot in between that is already part of the code is not added again
			int last = selected.size() - 1;
			// Only the last element is checked: if an in-between dot was just added but occurs
			// earlier, indexOf finds that earlier position and the copy is dropped. Example: path
			// 1,4,0, then a jump to 2 adds 1, finds it at position 0, removes it and appends 2,
			// giving 1,4,0,2. If nothing was added, the last element is an older unique one and
			// stays.
			if ((last >= 0) && (selected.indexOf(selected.get(last)) != last)) selected.remove(last);
			selected.add(index);
		}
		// Redraws even when no new dot was hit, so the trailing line follows the finger.
		postInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// A new touch always starts a fresh path.
		if (action == MotionEvent.ACTION_DOWN) {
			selected.clear();
			x = event.getX();
			y = event.getY();
			addPoint();
		} else if (action == MotionEvent.ACTION_MOVE) {
			x = event.getX();
			y = event.getY();
			addPoint();
		} else if (action == MotionEvent.ACTION_UP) {
			// Resetting the position hides the trailing line on the next draw.
			x = y = -1;
			postInvalidate();
			String rtn = "";
			// Each index is a single digit 0-8, so the string length equals the dot count.
			for (int i = 0; i < selected.size(); i++) {
				rtn += String.valueOf(selected.get(i));
			}
			// Fewer than four dots counts as no input: the path is cleared and the listener gets
			// an empty string. A valid path stays on screen.
			if (rtn.length() < 4) {
				this.clear();
				if (onInput != null) this.onInput.run("");
			} else if (onInput != null) {
				this.onInput.run(rtn);
			}
		}
        return super.onTouchEvent(event);
    }

	/**
	 * Returns the first dot whose rectangle, grown by fuzz on each side, strictly contains the
	 * point, or -1 if none matches or before the first draw.
	 */
	private int getIndex(float x, float y) {
		if (rects != null) {
			int result = -1;
			for (int index = 0; index < rects.length; index++) {
				RectF rect = rects[index];
				if ((x > rect.left - fuzz) && (x < rect.right + fuzz) &&
					(y > rect.top - fuzz) && (y < rect.bottom + fuzz)) {
					result = index;
					break;
				}
			}
			return result;
		} else return -1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try {
			final Rect tgt = new Rect(0, 0, width, height);
			
			// The grid follows the current getWidth/getHeight, while tgt and the cover bitmap use
			// the sizes captured in the constructor.
			setRects();
			
			Bitmap cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas coverCanvas = new Canvas(cover);
			// The cover starts fully painted in Skin.LINE; everything drawn below replaces its
			// pixels with the near-transparent paint.
			coverCanvas.drawColor(Skin.LINE);
			
			if (selected.size() != 0) {
				int index;
				// After this loop index is selected.size()-1, the last dot, where the trailing
				// line starts.
				for (index = 0; index + 1 < selected.size(); index++) {
					coverCanvas.drawLine(rects[selected.get(index)].centerX(), rects[selected.get(index)].centerY(),
							rects[selected.get(index + 1)].centerX(), rects[selected.get(index + 1)].centerY(), paint);
				}
				if ((x > 0) && (y > 0)) {
					coverCanvas.drawLine(rects[selected.get(index)].centerX(), rects[selected.get(index)].centerY(), x, y, paint);
				}
			}
			
			// All nine dots are cut out, selected or not.
			for (int i = 0; i < rects.length; i ++) {
				coverCanvas.drawOval(rects[i], paint);
			}
			
			Paint new_paint = new Paint();
			new_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			// SRC_ATOP takes the resulting alpha from what is already on the view canvas rather
			// than from the cover.
			canvas.drawBitmap(cover, tgt, tgt, new_paint);
			
			// Freed right away, since a new cover is made on every draw.
			cover.recycle();
			
		} catch (Exception e) {
			// Any failure while drawing is reported to the log listener, if set, instead of
			// propagating.
			if (logListener != null) logListener.run(getContext(), Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
		}
	}
	
}
