/*
 * Frame animation of the seventeen anim_heart drawables. The first sixteen show for 100 ms each
 * and the last for 1000 ms, so one cycle lasts 2.6 seconds before repeating.
 */
package torsalor.up.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import torsalor.noza.R;

public class DrawableHeart extends AnimationDrawable {
	
	public DrawableHeart(Context context) {
		int interval = 100;
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_1), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_2), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_3), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_4), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_5), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_6), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_7), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_8), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_9), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_10), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_11), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_12), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_13), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_14), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_15), interval);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_16), interval);
		// The long final frame acts as a pause between cycles.
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_heart_17), 1000);
		// setOneShot(false) makes the sequence restart after the last frame instead of stopping on
		// it.
		this.setOneShot(false);
	}
	
}
