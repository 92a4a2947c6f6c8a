/*
 * Shows book pages in one of two modes. When flipping is requested and XOR clip paths work, it
 * uses the superclass drawing. Otherwise it runs its own horizontal slide, keeping previous,
 * current and next page bitmaps from mPageFactory. A drag is tracked as the gap between startX and
 * currentX, and onDraw slices the current page and its neighbour by that gap. On release the touch
 * listener picks a direction, and mRunnable animates it by moving currentX STEP pixels every CYCLE
 * ms on the handler. When a turn completes, it changes mPageIndex and reloads the three bitmaps
 * through loadingBitmap.
 */
package torsalor.up.media.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import torsalor.noza.Storage;
import torsalor.up.sns.user.User;

public class EBoView extends PageView
{
	/**
	 * THIS_PREV and THIS_NEXT finish a turn to the previous or next page, PREV_THIS and NEXT_THIS
	 * slide back to the current page, and NONE does nothing.
	 */
	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_THIS_PREV = 1;
	public static final int DIRECTION_THIS_NEXT = 2;
	public static final int DIRECTION_PREV_THIS = 3;
	public static final int DIRECTION_NEXT_THIS = 4;
	/**
	 * STEP is both the pixels moved per animation frame and the drag distance that counts as a
	 * quick swipe; CYCLE is the delay between frames in ms.
	 */
	public static final int STEP = 20;
	public static final int CYCLE = 20;
	protected Bitmap mPrevPageBitmap = null;
	/**
	 * Both values are 0 at rest; currentX - startX is how far the current page is shifted,
	 * positive toward the previous page.
	 */
	private float startX = 0;
	private float currentX = 0;
	private int animationDirection = DIRECTION_NONE;
	private final Handler mHandler = new Handler();
	private final Runnable mRunnable = new Runnable()
	{
		public void run()
		{
			float diffX = currentX - startX;
			if (animationDirection == DIRECTION_THIS_PREV)
			{
				// Completion needs diffX to equal the width exactly, so the middle branch snaps
				// currentX to width + startX. For example, with width 720, startX 100 and currentX
				// 805, diffX is 705 > 700, so currentX becomes 820. The next frame then sees 720
				// and turns the page.
				if (diffX == getWidth())
				{
					currentX = startX = 0;
					mPageIndex--;
					loadingBitmap();
					invalidate();
				}
				else if (diffX > getWidth()-STEP)
				{
					currentX = getWidth()+startX;
					invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
				else
				{
					currentX += STEP;
					invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
			}
			else if (animationDirection == DIRECTION_THIS_NEXT)
			{
				if (diffX == -getWidth())
				{
					currentX = startX = 0;
					mPageIndex++;
					loadingBitmap();
					invalidate();
				}
				else if (diffX < -getWidth()+STEP)
				{
					currentX = -getWidth()+startX;
					invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
				else
				{
					currentX -= STEP;
					invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
			}
			else if (animationDirection == DIRECTION_PREV_THIS)
			{
				// Moves back toward the start by STEP per frame until the gap is within STEP, then
				// resets both positions to 0.
				if (diffX > STEP)
				{
					currentX -= STEP;
					invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
				else
				{
					currentX = startX = 0;
					invalidate();
				}
			}
			else if (animationDirection == DIRECTION_NEXT_THIS)
			{
				if (diffX < -STEP)
				{
					currentX += STEP;
					invalidate();
					mHandler.postDelayed(mRunnable, CYCLE);
				}
				else
				{
					currentX = startX = 0;
					invalidate();
				}
			}
		}
	};
	
	private final boolean mTryFlip;
	public final boolean isSupportClipPath;
	
	public EBoView(User user, String id, String style, boolean tryFlip, DrawableLine.DrawableGetter getter, Drawable pageBack, Drawable background)
	{
		super(user.context, style, Storage.getCacheDir(user.id), getter, pageBack, background);
		// onDraw sets this again at rest, according to whether the current page is the loading
		// placeholder.
		loadingNull = false;
		mTryFlip = tryFlip;
		// The clip-path probe runs once here; the slide touch listener is attached only when the
		// superclass flip mode will not be used.
		isSupportClipPath = isSupportClipPath();
		if (!tryFlip || !isSupportClipPath)
		{
			setOnTouchListener(newOnTouchListener);
		}
	}
	
	private void loadingBitmap()
	{
		try
		{
			if (mPageFactory != null)
			{
				// Page 0 has no previous page, and the next page is fetched only while mPageIndex
				// is below loadingIndex; in both cases the loading placeholder fills the gap.
				mPrevPageBitmap = (mPageIndex > 0) ? mPageFactory.getPage(mPageIndex-1) : null;
				mPrevPageBitmap = (mPrevPageBitmap != null) ? mPrevPageBitmap : mLoadingPageBitmap;
				mCurPageBitmap = mPageFactory.getPage(mPageIndex);
				mNextPageBitmap = (mPageIndex < loadingIndex) ? mPageFactory.getPage(mPageIndex+1) : null;
				mNextPageBitmap = (mNextPageBitmap != null) ? mNextPageBitmap : mLoadingPageBitmap;
			}
		}
		catch (Exception e)
		{
			error("loadingBitmap", e.getLocalizedMessage());
		}
	}

	@Override
	public void setPageIndex(int position)
	{
		// A position is accepted only when a factory exists, it is non-negative, it differs from
		// the current page, and either the factory is still loading or the position is below its
		// total.
		if (mPageFactory != null && position >= 0
			&& (mPageFactory.isLoading() || (position < mPageFactory.getTotal()))
			&& position != mPageIndex)
		{
			try {
				mPageIndex = position;
				loadingBitmap();
				postInvalidate();				
			} catch (Exception e) {
				error("setPageIndex", e.getLocalizedMessage());
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mTryFlip && isSupportClipPath) {
			super.onDraw(canvas);
		} else {
			try {
				if (mPageFactory != null) {
					int w = getWidth();
					int h = getHeight();
					// For example, with w = 720 and a drag 200 px left, the current page's source
					// x 200..720 is drawn at 0..520 and the next page's 0..200 at 520..720.
					int diffX = (int) Math.abs(currentX - startX);
					if (startX > currentX) {
						canvas.drawBitmap(mCurPageBitmap, new Rect(diffX, 0, w, h), new Rect(0, 0, w - diffX, h), null);
						if (mNextPageBitmap != null) {
							canvas.drawBitmap(mNextPageBitmap, new Rect(0, 0, diffX, h), new Rect(w - diffX, 0, w, h), null);
						}
					}
					else if (startX < currentX) {
						if (mPrevPageBitmap != null) {
							canvas.drawBitmap(mPrevPageBitmap, new Rect(w - diffX, 0, w, h), new Rect(0, 0, diffX, h), null);
						}
						canvas.drawBitmap(mCurPageBitmap, new Rect(0, 0, w - diffX, h), new Rect(diffX, 0, w, h), null);
					}
					else {
						canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
						loadingNull = mCurPageBitmap.equals(mLoadingPageBitmap);
					}
				}
			} catch (Exception e) {
				error("onDraw", e.getLocalizedMessage());
			}
		}
	}
	
	private final View.OnTouchListener newOnTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Touches are consumed but ignored until a factory exists and loadingIndex is above 0.
			if (mPageFactory == null || loadingIndex == 0) return true;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN)
			{
				currentX = startX = event.getX();
				// On a new touch, the next page is fetched again if it was still the placeholder,
				// since more pages may have loaded since.
				if (mNextPageBitmap != null && mNextPageBitmap.equals(mLoadingPageBitmap))
				{
					mNextPageBitmap = (mPageIndex < loadingIndex) ? mPageFactory.getPage(mPageIndex + 1) : null;
					if (mNextPageBitmap == null) mNextPageBitmap = mLoadingPageBitmap;
				}
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				currentX = event.getX();
				float diffX = currentX - startX;
				// Ignore dragging towards a page that does not exist
				if (!((diffX > 0 && mPageIndex > 0) || (diffX < 0 && mPageIndex < loadingIndex)))
				{
					currentX = startX;
					return true;
				}
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				// A release within 500 ms turns the page for any drag beyond STEP. A slower
				// release needs more than half the width and an existing neighbour. Shorter drags
				// slide back.
				long diffTime = event.getEventTime() - event.getDownTime();
				float diffX = currentX - startX;
				if (diffTime < 500)
				{
					if (diffX > STEP)
					{
						animationDirection = DIRECTION_THIS_PREV;
					}
					else if (diffX < -STEP)
					{
						animationDirection = DIRECTION_THIS_NEXT;
					}
					else if (diffX > 0)
					{
						animationDirection = DIRECTION_PREV_THIS;
					}
					else if (diffX < 0)
					{
						animationDirection = DIRECTION_NEXT_THIS;
					}
					else
					{
						animationDirection = DIRECTION_NONE;
					}
				}
				else
				{
					if (diffX > getWidth()/2 && mPageIndex > 0)
					{
						animationDirection = DIRECTION_THIS_PREV;
					}
					else if (diffX < -getWidth()/2&& mPageIndex < loadingIndex)
					{
						animationDirection = DIRECTION_THIS_NEXT;
					}
					else if (diffX > 0)
					{
						animationDirection = DIRECTION_PREV_THIS;
					}
					else if (diffX < 0)
					{
						animationDirection = DIRECTION_NEXT_THIS;
					}
					else
					{
						animationDirection = DIRECTION_NONE;
					}
				}
				// Cancels any pending frame so two animation loops never run together, then plays
				// the first frame at once.
				mHandler.removeCallbacks(mRunnable);
				mRunnable.run();
			}
			v.postInvalidate();
			return true;
		}
	};
	
	@Override
	public void destroy()
	{
		super.destroy();
		if (mPrevPageBitmap != null)
		{
			mPrevPageBitmap.recycle();
			mPrevPageBitmap = null;
		}
	}
	
	/**
	 * Tries an XOR clip on a throwaway 100x100 bitmap; an exception means unsupported, and the
	 * bitmap is recycled either way.
	 */
	public static boolean isSupportClipPath()
	{
		Bitmap mBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(mBitmap);
		Path mPath = new Path();
		mPath.moveTo(0, 0);
		mPath.lineTo(100, 0);
		mPath.lineTo(0, 0);
		try
		{
			mCanvas.clipPath(mPath, Region.Op.XOR);
			mBitmap.recycle();
			return true;
		}
		catch (Exception e)
		{
			mBitmap.recycle();
			return false;
		}
	}
}
