/*
 * Shows a full-screen, dimmed, transparent dialog with a centred RatingView and a confirm button
 * below it. The stars start at currentRating. Confirming passes the new rating to the callback
 * only if it differs and the callback is non-null, and then always dismisses. Touching outside or
 * Back cancels without calling back.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.layout.RatingView;
import torsalor.up.standard.layout.ResourceButton;

public class RatingDialog extends Dialog {

	final RatingView star;
	
	/**
	 * The dialog shows itself from the constructor.
	 */
	public RatingDialog(final NozaLayout upLayout, final int currentRating, final Storage.IntRunnable intRunnable) {
		super(upLayout.context, android.R.style.Theme_Panel);
		
		final Context context = upLayout.context;
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		final int padding = Noza.scale(30);
		layout.setPadding(padding, padding, padding, padding);
		
		final LinearLayout inner = new LinearLayout(context);
		inner.setGravity(Gravity.CENTER);
		inner.setBackgroundColor(Color.TRANSPARENT);
		star = new RatingView(context, currentRating, 54, true, null);
		inner.addView(star, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
		// Weight 1 lets the star row take all height the button does not use, which keeps the
		// stars centred above the button.
		layout.addView(inner, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		layout.addView(new ResourceButton(context,
				new ResourceButton.ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed),
				new Runnable(){
					@Override
					public void run() {
						final int rating = star.getRating();
						// An unchanged rating sends no callback.
						if (rating != currentRating && intRunnable != null) intRunnable.run(rating);
						dismiss();
					}
        }), Noza.scale(64), Noza.scale(64));
		
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(layout);
		// Window attributes are set after show(); full width and height together with the 0.7 dim
		// cover the whole screen.
		this.show();
		WindowManager.LayoutParams params = window.getAttributes();  
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.windowAnimations = android.R.style.Animation_Dialog;
        params.dimAmount = 0.7f;
        params.alpha = 1.0f;
        params.gravity = Gravity.CENTER;
        params.width = LinearLayout.LayoutParams.FILL_PARENT;
        params.height = LinearLayout.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
	}
}
