package torsalor.up.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import torsalor.noza.R;

/**
 * Heart frame animation of seventeen frames that loops forever. The first sixteen show for 100 ms
 * each and the last holds for 1000 ms. One cycle is therefore 16 × 100 + 1000 = 2600 ms, a long
 * pause after each quick beat.
 */
public class DrawableHeart extends AnimationDrawable {
	public DrawableHeart(Context context) {
		final Resources r = context.getResources();
		final int interval = 100;
		this.addFrame(r.getDrawable(R.drawable.anim_heart_1), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_2), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_3), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_4), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_5), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_6), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_7), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_8), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_9), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_10), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_11), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_12), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_13), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_14), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_15), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_heart_16), interval);
		// The longer final frame gives the pause between beats.
		this.addFrame(r.getDrawable(R.drawable.anim_heart_17), 1000);
		this.setOneShot(false);
	}
}
