/*
 * A ViewAnimator slideshow of drawable resources. setImage adds one ImageView per resource id and
 * looks up the in and out animations by name through AnimationStyle. A Timer then shows the next
 * image on the UI thread every 3 seconds. After the last image it cancels itself and runs onFinish
 * on the UI thread. With one image, onFinish runs at once. destroy stops any running timer.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import torsalor.up.util.AnimationStyle;

public class ImageInAnimation extends ViewAnimator{
    
	private final Context context;
	/**
	 * Non-null only while a slideshow timer is scheduled.
	 */
	private Timer timer = null;
	private int total = 0;
    private int index = 0;
	
	public ImageInAnimation(Context context) {
		super(context);
		this.context = context;
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * The context must be an Activity, since the timer casts it to post work to the UI thread.
	 */
	public void setImage(final ArrayList<Integer> images, String inAnimation, String outAnimation, final Runnable onFinish) {
		// A null or empty list returns without running onFinish.
		if (images == null || images.size() == 0) return;
		try {
			Animation in = AnimationStyle.getAnimation(inAnimation);
			Animation out = AnimationStyle.getAnimation(outAnimation);
	    	this.setInAnimation(in);
	    	this.setOutAnimation(out);
	    	for (int i=0; i<images.size(); i++) {
	    		try {
	    			ImageView view = new ImageView(context);
		    		view.setBackgroundColor(Color.TRANSPARENT);
		    		view.setScaleType(ScaleType.FIT_CENTER);
		    		view.setImageResource(images.get(i));
		    		this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    		} catch (Error e) {
	    		} catch (Exception e) {}
	    	}
	    	// Cancels the timer of any earlier slideshow before a new one starts.
	    	destroy();
	    	if (images.size() == 1) {
	    		if (onFinish != null) onFinish.run();
	    		return;
	    	}
	    	total = images.size();
	    	index = 0;
	    	timer = new Timer();
	    	timer.schedule(new TimerTask() {
				@Override public void run() {
					// With 3 images, the second shows at 3 s and the third at 6 s; at 9 s the
					// timer stops and onFinish runs.
					if (index < (total - 1)) {
						// index is advanced on the timer thread before the UI step is posted, so
						// every tick counts once.
						index += 1;
						((Activity)context).runOnUiThread(new Runnable() {
							@Override public void run() {
								showNext();
							}
						});
					} else {
						destroy();
						if (onFinish != null) ((Activity)context).runOnUiThread(onFinish);
					}
				}
	    	}, 3000, 3000);
		} catch (Error e) {
		} catch (Exception e) {}
	}
	
	public void destroy() {
		if (timer == null) return;
		timer.cancel();
		// After cancelling, the timer is set to null, so further calls return at the null check.
		timer.purge();
		timer = null;
	}

}
