/*
 * Makes a button whose placeholder icon is replaced by a heart drawable set to repeat
 * (setOneShot(false)) and started 500 ms after construction. Its pressed color and padding come
 * from the Skin and UpDialog.TitleLayout values.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import torsalor.noza.R;
import torsalor.up.media.DrawableHeart;
import torsalor.up.standard.Skin;
import torsalor.up.standard.UpDialog;

public class Heart extends ImageFrameButton {
	
	public Heart(final Context context, final Runnable runnable) {
		super(context, R.drawable.icon, runnable);
		this.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.pressedColor=Skin.TITLE_BG_PRESSED;
		this.setPadding(UpDialog.TitleLayout.padding, UpDialog.TitleLayout.padding, UpDialog.TitleLayout.padding, UpDialog.TitleLayout.padding);
		final DrawableHeart heart=new DrawableHeart(context);
		heart.setOneShot(false);
		this.icon.setImageDrawable(heart);
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {heart.start();}
		}, 500);
	}
	
}
