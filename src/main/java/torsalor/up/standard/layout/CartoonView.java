/*
 * Animates layered bitmaps. Each registered CartoonInterface supplies the units for the current
 * frame, and onDraw gathers them from every cartoon, sorts them by zIndex and paints them in
 * order. While playing, each draw schedules the next redraw mInterval milliseconds later through a
 * Handler. play therefore starts a self-repeating loop, and stop ends it by clearing the flag.
 */
package torsalor.up.standard.layout;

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
    
    public static abstract class BitmapGetter {
        public abstract Bitmap get();
    }
    
    /**
     * One bitmap draw; the getter is asked for the bitmap again on every frame.
     */
    public static class CartoonUnit {
        
        public BitmapGetter getter = null;
        public Paint paint = null;
        public Rect srcRect = null;
        public Rect targetRect = null;
        public int zIndex = 0;
        
        public boolean followSrcRect = true;
        public boolean autoRecycle = false;
        
        public void draw(Canvas canvas) {
            try {
                Bitmap bitmap = getter.get();
                if (bitmap != null) {
                    final Rect src = srcRect == null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : srcRect;
                    // Without a target rectangle, followSrcRect places the bitmap at its source
                    // coordinates unscaled; otherwise it stretches over the whole canvas.
                    final Rect target = targetRect == null ? (followSrcRect ? src : new Rect(0, 0, canvas.getWidth(), canvas.getHeight())) : targetRect;
                    canvas.drawBitmap(bitmap, src, target, paint);
                    // Recycling right after drawing means the getter must hand out a fresh bitmap
                    // on the next frame.
                    if (autoRecycle) bitmap.recycle();
                }
            } catch (Error e) {} catch (Exception e) {}
        }
        
    }

    public interface CartoonInterface {
        public abstract ArrayList<CartoonUnit> getUnits(CartoonView view);
    }
    
    private final ArrayList<CartoonInterface> mCartoons = new ArrayList<CartoonInterface>();
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again when the delayed task fires, so a stop between scheduling
            // and firing ends the loop without another draw.
            if (mIsPlaying) CartoonView.this.postInvalidate();
        }
    };
    private Runnable mOnStop = null;
    
    private int mInterval = 25;
    private boolean mIsPlaying = false;
    
    public CartoonView(Context context) {
        super(context);
    }
    
    public void play() {
        mIsPlaying = true;
        postInvalidate();
    }
    
    public void stop() {
        mIsPlaying = false;
        if (mOnStop != null) mOnStop.run();
    }
    
    public boolean isPlaying() {
        return mIsPlaying;
    }
    
    public void setOnStopListener(Runnable onStop) {
        this.mOnStop = onStop;
    }
    
    public int getInterval() {
        return this.mInterval;
    }
    
    public void setInterval(int interval) {
        // Zero or negative intervals are ignored and the previous value is kept.
        if (interval > 0) this.mInterval = interval;
    }
    
    public void add(CartoonInterface cartoon) {
        this.mCartoons.add(cartoon);
    }
    
    public void remove(CartoonInterface cartoon) {
        this.mCartoons.remove(cartoon);
    }
    
    public int size() {
        return this.mCartoons.size();
    }
    
    public void clear() {
        this.mCartoons.clear();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // With no cartoons, nothing is drawn and no redraw is scheduled, so the loop halts
            // until play or another invalidate.
            if (mCartoons.size() == 0) return;
            ArrayList<CartoonUnit> all = new ArrayList<CartoonUnit>();
            for (int i = 0; i < mCartoons.size(); i++) {
                ArrayList<CartoonUnit> frames = mCartoons.get(i).getUnits(this);
                if (frames == null || frames.size() == 0) continue;
                for (int j = 0; j < frames.size(); j++) {
                    CartoonUnit unit = frames.get(j);
                    if (unit != null) all.add(unit);
                }
            }
            // Scheduled before drawing, so the next frame is queued even if a later step throws
            // and is swallowed.
            if (mIsPlaying) mHandler.postDelayed(mRunnable, mInterval);
            // Collections.sort is stable, so units with equal zIndex keep the cartoon order and
            // then their order within each list; lower zIndex is painted first and ends up
            // underneath.
            Collections.sort(all, new CompratorForCartoonUnit());
            for (int i = 0; i < all.size(); i++) {
                all.get(i).draw(canvas);
            }
        } catch (Error e) {} catch (Exception e) {}
    }
    
    public static class CompratorForCartoonUnit implements Comparator<CartoonUnit> {
        @Override
        public boolean equals(Object obj) {
            return true;
        }

        @Override
        public int compare(CartoonUnit cartoon1, CartoonUnit cartoon2) {
            long diff = cartoon1.zIndex - cartoon2.zIndex;
            if (diff > 0) return 1;
            else if (diff == 0) return 0;
            else return -1;
        }
    }

}
