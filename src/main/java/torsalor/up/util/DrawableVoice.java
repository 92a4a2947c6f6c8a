/*
 * Frame animation cycling through five anim_play drawables at 100 ms each, half a second per
 * cycle. It repeats because AnimationDrawable is not one-shot by default.
 */
package torsalor.up.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import torsalor.noza.R;

public class DrawableVoice extends AnimationDrawable {
	
	public DrawableVoice(Context context) {
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_play1), 100);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_play2), 100);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_play3), 100);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_play4), 100);
		this.addFrame(Drawables.getDrawable(context, R.drawable.anim_play5), 100);
	}
	
}
