/*
 * Shows a dimmed, full-screen, transparent panel with an editable star rating above a confirm
 * button. Confirming reads the current stars and passes them to the callback only if they differ
 * from the starting rating and the callback is not null, then dismisses. Closing by back or an
 * outside touch skips the callback entirely. The dialog shows itself from the constructor.
 */
package torsalor.up.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.RatingView;
import torsalor.up.util.layout.ResourceButton;

public class RatingDialog extends Dialog {
	
	/**
	 * Kept as a field so the confirm runnable can read the rating at click time.
	 */
	final RatingView star;
	
	public RatingDialog (final UpLayout upLayout, 
			 final int currentRating, final Utils.IntRunnable intRunnable) {
		super(upLayout.context, android.R.style.Theme_Panel);
		final Context context = upLayout.context;
		final LinearLayout ratingLayout = new LinearLayout(context);
		ratingLayout.setBackgroundColor(Color.TRANSPARENT);
		ratingLayout.setGravity(Gravity.CENTER);
		ratingLayout.setOrientation(LinearLayout.VERTICAL);
		final int padding = UpLayout.scale(30);
		ratingLayout.setPadding(padding, padding, padding, padding);
		final LinearLayout starLayout = new LinearLayout(context);
		starLayout.setGravity(Gravity.CENTER);
		starLayout.setBackgroundColor(Color.TRANSPARENT);
		// Stars start at currentRating, which is also the baseline the confirm step compares
		// against.
		star = new RatingView(context, currentRating, 54, true, null);
		starLayout.addView(star, 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
		final ResourceButton.ButtonResource rb = new ResourceButton.ButtonResource(
				R.drawable.button_confirm, R.drawable.button_confirm_pressed);
		// Weight 1 with fill height lets the star area take the leftover vertical space, leaving
		// the button below it.
		ratingLayout.addView(starLayout, 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 
						LinearLayout.LayoutParams.FILL_PARENT, 1));
		ratingLayout.addView(
				new ResourceButton(context, rb, new Runnable() {
					@Override
					public void run() {
						int rating = star.getRating();
						// If it is opened with 3 and confirmed at 3, there is no callback;
						// confirmed at 4, the callback runs with 4. It dismisses in both cases.
						if (rating != currentRating && intRunnable != null) intRunnable.run(rating);
						RatingDialog.this.dismiss();
					}
				}), 
				UpLayout.scale(64), 
				UpLayout.scale(64));
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(ratingLayout);
		this.show();
		final WindowManager.LayoutParams attr = window.getAttributes();
		// FILL_PARENT width and height stretch the window over the screen; the transparent layout
		// lets the 0.7 dim show around the stars and button.
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.dimAmount = 0.7f;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
	}
	
}
