/*
 * Non-cancelable panel dialog that plays a video from a URL above a thin progress line, positioned
 * by the given gravity and size. A VideoPlayer sits at the top of a vertical layout. Below it, a
 * dark-gray strip 5 pixels high holds a colored child whose width is set to the played fraction.
 * The dialog shows itself from the constructor. play() wires the player's callbacks: the duration
 * sets the divisor, each progress tick resizes the bar on the UI thread, and the end of a
 * non-looping video dismisses the panel, which stops playback and runs the dismiss callback.
 */
package torsalor.up.media.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import torsalor.noza.Noza;
import torsalor.noza.Storage.IntRunnable;
import torsalor.noza.Storage.OnLog;

public class VideoPlayerPanel extends Dialog {

	private final Context context;
	private Runnable onClick = null;
	private Runnable onDismiss = null;
	private final VideoPlayer videoPlayer;
	/**
	 * Replaced by the duration from onPrepared before the first progress tick, since the timer
	 * starts after that callback.
	 */
	private float duration = 1000*1000;
	private final FrameLayout progressView;
	private final LinearLayout progressBackground;
	
	private final boolean isLoop;
	public VideoPlayerPanel(final Context context, int gravity, int width, int height, boolean isLoop, OnLog logListener) {
		super(context, android.R.style.Theme_Panel);
		Window window = getWindow();
		
		this.context = context;
		this.isLoop = isLoop;
		videoPlayer = new VideoPlayer(context, logListener);
		videoPlayer.setBackgroundColor(Color.BLACK);
		videoPlayer.isLooping = isLoop;

		LinearLayout mLayout = new LinearLayout(context);
		mLayout.setBackgroundColor(Color.BLACK);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.addView(videoPlayer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Reads the onClick field at tap time, so setRunnable can install it after construction.
		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onClick != null) onClick.run();
			}
		});
		
		progressBackground = new LinearLayout(context);
		progressBackground.setBackgroundColor(Color.DKGRAY);
		progressBackground.setGravity(Gravity.LEFT);
		progressView = new FrameLayout(context);
		progressView.setBackgroundColor(Color.parseColor("#EFAA4E"));
		progressBackground.addView(progressView, new LinearLayout.LayoutParams(1, 5));
		mLayout.addView(progressBackground, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 5));

		// Must come before setContentView, because Android rejects feature requests once content
		// has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		
		this.setCancelable(false);
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				videoPlayer.stop();
				if (onDismiss != null) onDismiss.run();
			}
		});
		this.setContentView(mLayout);

		this.show();
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.windowAnimations = android.R.style.Animation_Dialog;
		lp.alpha = 1.0F;
		lp.gravity = gravity;
		// Positive sizes go through Noza.scale; zero or negative values such as MATCH_PARENT or
		// WRAP_CONTENT are passed unchanged.
		lp.width = width > 0 ? Noza.scale(width) : width;
		lp.height= height > 0 ? Noza.scale(height) : height;
		window.setAttributes(lp);
	}
	
	public void setRunnable(final Runnable onClick, Runnable onDismiss) {
		this.onClick = onClick;
		this.onDismiss = onDismiss;
	}
	
	public void play(String url) {
		// zOrderOnTop is true here, so the video surface draws above the panel window.
		videoPlayer.play(Uri.parse(url), true, null, new Runnable() {
			@Override
			public void run() {
				if (!isLoop) dismiss();
			}
		}, new IntRunnable(){ @Override public void run(int progress) {
			duration = progress;
		}}, new IntRunnable(){ @Override public void run(final int progress) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Example: a 600-pixel strip, a 120000 ms duration and position 30000 give
						// 600*30000/120000 = 150 pixels; a result of 0 or less is drawn as 1
						// pixel.
						int p = Math.round((float) progressBackground.getWidth() * progress / duration);
						progressView.setLayoutParams(new LinearLayout.LayoutParams(p <= 0 ? 1 : p, 5));
					} catch (Exception e) {
						Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}				
				}
			});
		}});
	}
}
