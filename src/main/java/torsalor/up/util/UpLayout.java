/*
 * Base frame layout for screens tied to a User. Each constructor stores the display metrics in
 * shared static fields, which scale and the sizing values read. Until the first instance exists,
 * they assume density 1.5 and a 640 by 960 screen.
 */
package torsalor.up.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import torsalor.up.sns.user.User;

abstract public class UpLayout extends FrameLayout {
	
	public static final float DEFAULT_SCREENDENSITY = 1.5f;
	
	public static float SCREEN_DENSITY = DEFAULT_SCREENDENSITY;
	public static int SCREEN_WIDTH = 640;
	public static int SCREEN_HEIGHT = 960;
	public static int DIALOG_WIDTH = 520;
	public static int GOTOP_THRESHOLD = 200;
	
	public static int scale(float number) {
		// Sizes are written for density 1.5 and rescaled, truncating toward zero; at density 3.0,
		// scale(120) gives 240.
		return (int)(SCREEN_DENSITY / DEFAULT_SCREENDENSITY * number);
	}
	
	public final Context context;
	public final User user;
	
	public abstract void sync();
	public abstract void refreshPending();
	public abstract void refreshMain();
	public abstract void refreshSign();
	
	public UpLayout(User user) {
		super(user.context);
		context = user.context;
		this.user = user;
		setBackgroundColor(Skin.BG);
		try {
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			SCREEN_DENSITY = metrics.density;
			// The short and long sides are taken whatever the orientation. If reading the metrics
			// fails, the earlier values stay in place.
			SCREEN_WIDTH = Math.min(metrics.widthPixels, metrics.heightPixels);
			SCREEN_HEIGHT = Math.max(metrics.widthPixels, metrics.heightPixels);
			DIALOG_WIDTH = SCREEN_WIDTH - scale(120);
			GOTOP_THRESHOLD = scale(200);
		} catch (Error e) {
			
		} catch (Exception e) {
			
		}
	}
	
}
