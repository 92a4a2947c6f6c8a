/*
 * Draws layered bitmap frames. On every draw, each registered CartoonInterface returns
 * CartoonUnits, which are merged, sorted by zIndex and painted lowest first, so higher values land
 * on top. While playing, each draw posts mRunnable after mInterval milliseconds, and that runnable
 * invalidates the view again, forming the frame loop. stop clears the flag so the next pending run
 * does nothing and the loop ends, then runs the stop listener.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CartoonView extends View {
	
	private final ArrayList<CartoonInterface> mCartoons = new ArrayList<CartoonInterface>();
	
	private final Handler mHandler = new Handler();
	final private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsPlaying) {
				postInvalidate();
			}
		}
	};
	
	private Runnable mOnStop = null;
	
	public CartoonView(final Context context) {
		super(context);
	}
	
	private int mInterval = 25;
	private boolean mIsPlaying = false;
	
	public void play() {
		mIsPlaying = true;
		this.postInvalidate();
	}
	
	public void stop() {
		mIsPlaying = false;
		if (mOnStop != null) mOnStop.run();
	}
	
	public boolean isPlaying() {
		return mIsPlaying;
	}
	
	public void setOnStopListener(final Runnable onStop) {
		mOnStop = onStop;
	}
	
	public int getInterval() {
		return mInterval;
	}
	
	public void setInterval(final int interval) {
		// Non-positive values are ignored, and the previous interval, 25 ms by default, stays.
		if (interval > 0) mInterval = interval;
	}
	
	public void add(final CartoonInterface cartoon) {
		mCartoons.add(cartoon);
	}
	
	public void remove(final CartoonInterface cartoon) {
		mCartoons.remove(cartoon);
	}
	
	public int size() {
		return mCartoons.size();
	}
	
	public void clear() {
		mCartoons.clear();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		try {
			// With no cartoons this returns before posting the next frame. The loop stops here
			// even while playing, and another invalidate, such as play(), is needed after cartoons
			// are added.
			if (mCartoons.size() == 0) return;
			final ArrayList<CartoonUnit> cartoonUnits = new ArrayList<CartoonUnit>();
			for (int i = 0; i < mCartoons.size(); i ++) {
				final ArrayList<CartoonUnit> units = mCartoons.get(i).getUnits(this);
				if (units == null || units.size() == 0) continue;
				for (int j = 0; j < units.size(); j ++) {
					final CartoonUnit unit = units.get(j);
					if (unit != null) cartoonUnits.add(unit);
				}
			}
			if (mIsPlaying) mHandler.postDelayed(mRunnable, mInterval);
			// Collections.sort is stable, so units with equal zIndex keep their collection order:
			// cartoon registration order first, then each cartoon's own order.
			Collections.sort(cartoonUnits, new CompratorForCartoonUnit());
			for (int i = 0; i < cartoonUnits.size(); i ++) cartoonUnits.get(i).draw(canvas);
		} catch (Error error) {
			
		} catch (Exception e) {
			
		}
	}

	public static class CompratorForCartoonUnit implements Comparator<CartoonUnit> {
		@Override
		public int compare(final CartoonUnit cartoon1, final CartoonUnit cartoon2) {
			long tmp = cartoon1.zIndex - cartoon2.zIndex;
			return tmp > 0 ? 1 : tmp == 0 ? 0 : -1;
		}
		@Override
		public boolean equals(Object object) {
			return true;
		}
	}
	
	public interface CartoonInterface {
		public ArrayList<CartoonUnit> getUnits(final CartoonView cartoonView);
	}
	
	public static abstract class BitmapGetter {
		public abstract Bitmap get();
	}

	public static class CartoonUnit {
		
		public BitmapGetter getter = null;
		public Paint paint = null;
		
		public Rect srcRect = null;
		public Rect targetRect = null;
		public int zIndex = 0;
		
		public boolean followSrcRect = true;
		public boolean autoRecycle = false;
		
		/**
		 * A null srcRect means the whole bitmap. A null targetRect reuses the source rectangle
		 * when followSrcRect is set, and otherwise stretches to the whole canvas. A 100x50 bitmap
		 * with both rects null and followSrcRect true is drawn unscaled at (0, 0, 100, 50).
		 */
		public void draw(final Canvas canvas) {
			try {
				final Bitmap bitmap = getter.get();
				if (bitmap == null) return;
				final Rect srcRect = this.srcRect == null ? 
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : 
						this.srcRect;
				final Rect targetRect = this.targetRect == null ? 
						this.followSrcRect ? 
						srcRect : 
							new Rect(0, 0, canvas.getWidth(), canvas.getHeight()) : 
						this.targetRect;
				canvas.drawBitmap(bitmap, srcRect, targetRect, this.paint);
				// After recycling, the getter must supply a fresh bitmap on the next frame.
				if (this.autoRecycle) bitmap.recycle();
			} catch (Error error) {
				
			} catch (Exception e) {
				
			}
		}
	}
}
