/*
 * Lays out a bottom-aligned horizontal strip with a temporary animated image on the left, a Blank
 * in the middle and a go-top button on the right, both hidden at start. Public show and hide calls
 * can come from any thread; each is passed to the UI thread of the Activity given as context, and
 * each swallows any Error or Exception raised there.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;

public class CoverSurprise extends LinearLayout {
	
	/**
	 * Must be an Activity: each public method casts it before posting, and that cast sits outside
	 * the try blocks, so any other Context type throws ClassCastException to the caller.
	 */
	private final Context context;
	
	public CoverSurprise(Context context) {
		super(context);
		this.context = context;
		suprise = new ImageView(context);
		gotop = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), null);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM);
		this.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(40));
		this.addView(suprise, UpLayout.scale(72), UpLayout.scale(72));
		this.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		this.addView(gotop, UpLayout.scale(52), UpLayout.scale(52));
		suprise.setVisibility(View.GONE);
		gotop.setVisibility(View.GONE);
	}
	
	private final ImageView suprise;
	
	/**
	 * Generation counter read by the delayed hide in showSurprise; it is only changed on the UI
	 * thread.
	 */
	private int showCount;
	
	/**
	 * The Handler is created inside the UI-thread runnable, so both delayed steps run on that
	 * thread. The animation starts 100 ms after the view turns visible. The image is hidden after
	 * 5000 ms whether or not it was clicked, unless a later call showed it again meanwhile. Any
	 * Error or Exception is swallowed.
	 */
	public void showSurprise(final AnimationDrawable drawable, final Runnable onClick) {
		((Activity) context).runOnUiThread(new Runnable() { @Override public void run() {
			try {
				suprise.setImageDrawable(drawable);
				suprise.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
					// Clearing the image as well as hiding replaces the clicked animation before
					// onClick runs.
					suprise.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					suprise.setVisibility(View.GONE);
					if(onClick!=null) onClick.run();
				}});
				suprise.setVisibility(View.VISIBLE);
				Handler handler = new Handler();
				// Example: one call sets showCount to 1 and a second call 3000 ms later sets it to
				// 2; the first hide at 5000 ms sees 1 != 2 and returns, and the second hides the
				// image at 8000 ms.
				final int current = ++showCount;
				handler.postDelayed(new Runnable() { @Override public void run() {
					drawable.start();
				}}, 100);
				handler.postDelayed(new Runnable() { @Override public void run() {
					if (current != showCount) return;
					suprise.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					suprise.setVisibility(View.GONE);
				}}, 5000);
			} catch (Error e) { } catch (Exception e) { }
		}});
	}
	
	private final ResourceButton gotop;
	
	public void showGoTop(final ResourceButton.ButtonResource res, final Runnable runnable) {
		// While the button is already visible a new call is ignored, so its resource and runnable
		// are not replaced.
		if(gotop.getVisibility()==View.VISIBLE) return;
		((Activity) context).runOnUiThread(new Runnable() { @Override public void run() {
			try {
				gotop.setButtonResource(res);
				gotop.setClickRunnable(runnable);
				gotop.setVisibility(View.VISIBLE);
			} catch (Error e) { } catch (Exception e) { }
		}});
	}
	
	public void hideGoTop() {
		if(gotop.getVisibility()==View.GONE) return;
		((Activity) context).runOnUiThread(new Runnable() { @Override public void run() {
			try {
				gotop.setVisibility(View.GONE);
			} catch (Error e) { } catch (Exception e) { }
		}});
	}

}
