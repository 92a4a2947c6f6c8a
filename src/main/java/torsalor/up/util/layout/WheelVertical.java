package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

import torsalor.up.util.Skin;

/**
 * Vertical wheel of adapter items. Five rows are visible and the middle one is the current item.
 * Dragging or flinging turns the wheel, and it always settles with an item in the middle.
 */
public class WheelVertical extends View {
	
	/**
	 * Items min, min + 1, ..., max, so item index i shows min + i.
	 */
	public static class NumericWheelAdapter {
		private final int min;
		private final int max;
		public NumericWheelAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}
		public int getItemsCount() {
			return max - min + 1;
		}
		public String getItem(int index) {
			if (index < 0 || index >= getItemsCount()) return null;
			return Integer.toString(min + index);
		}
	}
	
	public interface OnWheelChangedListener {
		public void onChanged(WheelVertical wheel, int oldValue, int newValue);
	}
	
	private static final int VISIBLE_ITEMS = 5;
	
	private NumericWheelAdapter adapter = null;
	private boolean cyclic = false;
	private int currentItem = 0;
	/**
	 * Pixels the rows are moved down from their settled place, kept within half a row.
	 */
	private int offset = 0;
	
	private final Paint textPaint;
	private final Paint linePaint;
	private final int itemHeight;
	private final ArrayList<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	
	private final Scroller scroller;
	private int lastScrollY = 0;
	private VelocityTracker velocityTracker = null;
	private float lastTouchY = 0;
	private boolean touching = false;
	
	public WheelVertical(Context context, int textSize) {
		super(context);
		final float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics());
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(size);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint = new Paint();
		linePaint.setColor(Skin.LINE);
		linePaint.setStrokeWidth(2);
		itemHeight = Math.round(size * 2);
		scroller = new Scroller(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter adapter, such as a month with fewer days, keeps the wheel on its last item.
		final int count = getCount();
		if (count > 0 && currentItem >= count) currentItem = count - 1;
		offset = 0;
		requestLayout();
		invalidate();
	}
	
	public NumericWheelAdapter getAdapter() {
		return adapter;
	}
	
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}
	
	public int getCurrentItem() {
		return currentItem;
	}
	
	/**
	 * Out-of-range indexes wrap on a cyclic wheel and are ignored otherwise. Listeners hear of
	 * every real change.
	 */
	public void setCurrentItem(int index) {
		final int count = getCount();
		if (count > 0) {
			if (index < 0 || index >= count) {
				if (!cyclic) return;
				index = ((index % count) + count) % count;
			}
		}
		if (index == currentItem) return;
		final int old = currentItem;
		currentItem = index;
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onChanged(this, old, currentItem);
		}
		invalidate();
	}
	
	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}
	
	public void removeChangingListener(OnWheelChangedListener listener) {
		listeners.remove(listener);
	}
	
	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		final int count = getCount();
		for (int i = 0; i < count; i++) {
			width = Math.max(width, (int) textPaint.measureText(adapter.getItem(i)));
		}
		width += itemHeight;
		final int height = itemHeight * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = getCount();
		final int centerY = getHeight() / 2;
		final float x = getWidth() / 2f;
		// Lines above and below the middle row.
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		if (count == 0) return;
		final int half = VISIBLE_ITEMS / 2 + 1;
		final Paint.FontMetrics fm = textPaint.getFontMetrics();
		final float baseline = -(fm.ascent + fm.descent) / 2;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				if (!cyclic) continue;
				index = ((index % count) + count) % count;
			}
			final int y = centerY + i * itemHeight + offset;
			if (i == 0) {
				textPaint.setColor(Skin.COLOR);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				textPaint.setColor(Skin.COLOR_DARK);
				textPaint.setTypeface(Typeface.DEFAULT);
			}
			// Rows fade towards the top and bottom edges.
			final float distance = Math.abs(y - centerY) / (float) (centerY <= 0 ? 1 : centerY);
			textPaint.setAlpha(Math.max(0, Math.min(255, (int) (255 * (1.2f - distance)))));
			canvas.drawText(adapter.getItem(index), x, y + baseline, textPaint);
		}
	}
	
	/**
	 * Moves the rows by dy pixels, stepping the current item each time more than half a row has
	 * passed. A non-cyclic wheel stops at its first and last items.
	 */
	private void scrollBy(int dy) {
		final int count = getCount();
		if (count == 0) return;
		offset += dy;
		while (offset > itemHeight / 2) {
			if (!cyclic && currentItem == 0) {
				offset = Math.min(offset, itemHeight / 2);
				scroller.forceFinished(true);
				break;
			}
			offset -= itemHeight;
			setCurrentItem(currentItem - 1);
		}
		while (offset < -itemHeight / 2) {
			if (!cyclic && currentItem == count - 1) {
				offset = Math.max(offset, -itemHeight / 2);
				scroller.forceFinished(true);
				break;
			}
			offset += itemHeight;
			setCurrentItem(currentItem + 1);
		}
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getCount() == 0) return false;
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a surrounding scroll view from taking the drag.
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				scroller.forceFinished(true);
				touching = true;
				lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final int dy = (int) (event.getY() - lastTouchY);
				if (dy != 0) {
					lastTouchY += dy;
					scrollBy(dy);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				velocityTracker.computeCurrentVelocity(1000);
				final int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				lastScrollY = 0;
				if (Math.abs(velocity) > itemHeight) {
					scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				} else {
					justify();
				}
				invalidate();
				break;
		}
		return true;
	}
	
	/**
	 * Settles the nearest item into the middle row.
	 */
	private void justify() {
		lastScrollY = 0;
		if (offset != 0) scroller.startScroll(0, 0, 0, -offset, 200);
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			final int y = scroller.getCurrY();
			scrollBy(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished() && !touching) justify();
			postInvalidate();
		} else if (!touching && offset != 0) {
			justify();
			postInvalidate();
		}
	}
}
