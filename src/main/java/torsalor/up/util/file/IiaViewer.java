/*
 * Full-screen dialog that plays an image sequence, described by an IiaItem, over a background
 * picture. The constructor stacks a center-cropped background and a padded layout holding an
 * ImageInAnimation inside a black FrameLayout. It then shows the dialog, makes the window fill the
 * screen and starts the sequence, routing the ready callback to onReady, which subclasses
 * override. animationDismiss fades the whole container out before dismissing. The dismiss listener
 * recycles the item's background bitmap and destroys the animation view.
 */
package torsalor.up.util.file;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.layout.ImageInAnimation;

public class IiaViewer extends Dialog {

	final NozaLayout upLayout;
	/**
	 * Root view of the dialog; animationDismiss fades this view.
	 */
	final FrameLayout container;

	public IiaViewer(NozaLayout upLayout, IiaItem item) {
		super(upLayout.context, android.R.style.Theme_Panel);
		this.upLayout = upLayout;
	
		//init bg
		ImageView bg = new ImageView(upLayout.context);
		bg.setScaleType(ScaleType.CENTER_CROP);
		if (item.bgImage != null) {
			bg.setImageBitmap(item.bgImage);
		} else {
			// Without a bitmap, a bundled drawable is used as the background.
			bg.setImageResource(R.drawable.login);	
		}
		
		//init iia
		ImageInAnimation iiaView = new ImageInAnimation(upLayout.context);
		LinearLayout iiaLayout = new LinearLayout(upLayout.context);
		iiaLayout.setBackgroundColor(Color.TRANSPARENT);
		iiaLayout.setGravity(item.gravity);
		iiaLayout.setPadding(item.paddingH, item.paddingV, item.paddingH, item.paddingV);
		// The animation view gets the item's fixed size, 320 by 160 by default, and is placed by
		// the item's gravity and padding.
		iiaLayout.addView(iiaView, item.imageWidth, item.imageHeight);
		
		container = new FrameLayout(upLayout.context);
		container.setBackgroundColor(Color.BLACK);
		container.addView(bg, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.addView(iiaLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final Window window = this.getWindow();
		// Android requires requestFeature to be called before content is added, so this comes
		// before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		
		// The dialog is not cancelable, and the key listener consumes Back and Search, so it
		// closes only through dismiss or animationDismiss.
		this.setCancelable(false);
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		this.setContentView(container);
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The item's bitmap is recycled on dismiss, so that bitmap cannot be shown again.
				// The isRecycled check prevents recycling it twice.
				if (item != null && item.bgImage != null && !item.bgImage.isRecycled()) {
					item.bgImage.recycle();
				}
				if (iiaView != null) {
					iiaView.destroy();
				}
				System.gc();
			}
		});
		this.show();
		
		// Once the dialog is shown, the window is made to fill the screen, is centered and gets
		// the default window animation.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation;
		attr.gravity = Gravity.CENTER;
		attr.width = LayoutParams.MATCH_PARENT;
		attr.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		
		// The sequence starts last, after the window has been sized.
		iiaView.setImage(item.images, item.animationIn, item.animationOut, new Runnable() {
			@Override
			public void run() {
				onReady();
			}
		});
	}
	
	/**
	 * Empty by default; runs when the ImageInAnimation reports that it is ready.
	 */
	protected void onReady() {}
	
	protected void animationDismiss() {
		try {
			// Fades from full to zero opacity over 500 ms, once, and dismisses when the fade ends.
			// If the fade cannot be started, the dialog is dismissed at once.
			final AlphaAnimation a = new AlphaAnimation(1, 0);
			a.setDuration(500);
			a.setRepeatCount(0);
			a.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					dismiss();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
			});
			this.container.startAnimation(a);
		} catch (Exception e) {
			this.dismiss();
		} catch (Error e) {
			this.dismiss();
		}
	}

	/**
	 * Settings holder for one viewer. The images list and the two animation strings are passed
	 * unchanged to ImageInAnimation.setImage.
	 */
	public static class IiaItem {
		public Bitmap bgImage = null;
		public ArrayList<Integer> images = new ArrayList<Integer>();
		public int imageWidth = 320;
		public int imageHeight = 160;
		public int gravity = Gravity.CENTER;
		public int paddingH = 0;
		public int paddingV = 0;
		public String animationIn = "";
		public String animationOut = "";
	}
}
