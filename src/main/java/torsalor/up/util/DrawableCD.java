/*
 * Builds a frame animation from the anim_cd drawables, each shown for 50 ms. It repeats because
 * AnimationDrawable is not one-shot by default.
 */
package torsalor.up.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import torsalor.noza.R;

public class DrawableCD extends AnimationDrawable {
	
	public DrawableCD(Context context) {
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd1), 50);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd2), 50);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd3), 50);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd4), 50);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd5), 50);
		// anim_cd5 is added twice, so it stays on screen for 100 ms.
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd5), 50);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_cd6), 50);
	}
	
}
