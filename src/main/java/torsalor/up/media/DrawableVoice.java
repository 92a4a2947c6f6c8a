package torsalor.up.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import torsalor.noza.R;

/**
 * Five-frame play animation at 100 ms per frame, giving a 500 ms cycle. Whether it loops is not
 * set here and is left to the caller.
 */
public class DrawableVoice extends AnimationDrawable {
	public DrawableVoice(Context context) {
		final Resources r = context.getResources();
		final int interval = 100;
		this.addFrame(r.getDrawable(R.drawable.anim_play1), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_play2), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_play3), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_play4), interval);
		this.addFrame(r.getDrawable(R.drawable.anim_play5), interval);
	}
}
