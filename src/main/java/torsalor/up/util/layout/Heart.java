/*
 * An ImageFrameButton whose icon is replaced by a looping DrawableHeart animation, with its own
 * padding and pressed color.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import torsalor.noza.R;
import torsalor.up.util.DrawableHeart;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class Heart extends ImageFrameButton {
	
	public Heart(Context context, Runnable runnable) {
		super(context, R.drawable.icon, runnable);
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		pressedColor = Skin.TITLE_BG_PRESSED;
		int padding = UpLayout.scale(12);
		setPadding(padding, padding, padding, padding);
		final DrawableHeart heart = new DrawableHeart(context);
		// false makes the animation repeat instead of stopping after one pass.
		heart.setOneShot(false);
		icon.setImageDrawable(heart);
		// The animation starts 500 ms later, posted to the looper of the thread that constructs
		// the view.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				heart.start();
			}
		}, 500);
	}
	
}
