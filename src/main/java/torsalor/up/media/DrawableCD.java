/*
 * Frame animation of a spinning disc used as the audio dialog's background, with seven frames of
 * 50 ms each. anim_cd5 is added twice, so it stays on screen for 100 ms of the 350 ms cycle.
 * Looping is set by the caller.
 */
package torsalor.up.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import torsalor.noza.R;

public class DrawableCD extends AnimationDrawable {
	public DrawableCD(Context context) {
		final Resources r = context.getResources();
		this.addFrame(r.getDrawable(R.drawable.anim_cd1), 50);
		this.addFrame(r.getDrawable(R.drawable.anim_cd2), 50);
		this.addFrame(r.getDrawable(R.drawable.anim_cd3), 50);
		this.addFrame(r.getDrawable(R.drawable.anim_cd4), 50);
		this.addFrame(r.getDrawable(R.drawable.anim_cd5), 50);
		this.addFrame(r.getDrawable(R.drawable.anim_cd5), 50);
		this.addFrame(r.getDrawable(R.drawable.anim_cd6), 50);
	}
}
