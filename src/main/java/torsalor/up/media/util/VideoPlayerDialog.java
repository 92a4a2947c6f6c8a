/*
 * Full-screen landscape dialog that plays one video through a VideoPlayer with a PlayBar laid over
 * it. The constructor builds the layout, shows the dialog at once and switches the activity to
 * landscape. play() then starts a video on the UI thread and feeds its duration and position into
 * the bar. Tapping the screen toggles the bar's cover. Closing through the bar callback,
 * cancelling or dismissing each set the activity back to portrait, and dismissal also stops the
 * video. The context must be an Activity, since it is cast to one throughout.
 */
package torsalor.up.media.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.Storage.IntRunnable;
import torsalor.noza.Storage.OnLog;

public class VideoPlayerDialog extends Dialog {
	/**
	 * Lets the caller decide what happens when a video ends instead of the default dismiss; it
	 * receives this dialog.
	 */
	public abstract static class OnPlayedFinished {
		public abstract void run(VideoPlayerDialog dialog);
	}
	
	private final Context mContext;
	public final PlayBar playBar;
	public final VideoPlayer videoPlayer;
	public final LinearLayout mSeekCover;

	public VideoPlayerDialog(final Context context, final Runnable onDismiss, OnLog logListener) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The four callbacks handed to the bar: seek only while playing, pause only while playing,
		// resume whenever a player exists (so a paused video can restart), and close, which
		// restores portrait before dismissing.
		playBar = new PlayBar(mContext, new IntRunnable(){ @Override public void run(int progress) {
			if (videoPlayer.isPlaying()) videoPlayer.seekTo(progress);
		}}, new Runnable(){ @Override public void run() {
			if (videoPlayer.isPlaying()) videoPlayer.pause();
		}}, new Runnable(){ @Override public void run() {
			if (!videoPlayer.isNull()) videoPlayer.resume();
		}}, new Runnable(){ @Override public void run() {
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			dismiss();
		}});
		// Covers the whole screen but stays hidden until a tap; its bottom gravity places the bar
		// at the lower edge.
		mSeekCover = new LinearLayout(mContext);
		mSeekCover.setBackgroundColor(Color.TRANSPARENT);
		mSeekCover.setGravity(Gravity.BOTTOM);
		mSeekCover.setVisibility(View.GONE);
		mSeekCover.addView(playBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		videoPlayer = new VideoPlayer(mContext, logListener);
		FrameLayout mLayout = new FrameLayout(mContext);
		mLayout.setBackgroundColor(Color.BLACK);
		mLayout.addView(videoPlayer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mLayout.addView(mSeekCover, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mLayout.setClickable(true);
		mLayout.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View view) {
			if (mSeekCover.getVisibility() == View.VISIBLE) {
				mSeekCover.setVisibility(View.GONE);
			} else {
				mSeekCover.setVisibility(View.VISIBLE);
			}
		}});
		
		this.setCancelable(true);
		this.setOnCancelListener(new OnCancelListener(){ @Override public void onCancel(DialogInterface dialog) {
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}});
		this.setOnDismissListener(new OnDismissListener(){ @Override public void onDismiss(DialogInterface dialog) {
			videoPlayer.stop();
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (onDismiss != null) onDismiss.run();
		}});
		this.setContentView(mLayout);

		this.show();

		final Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.x = 0;
		attr.y = 0;
		attr.width = LayoutParams.FILL_PARENT;
		attr.height= LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
	}

	public void play(final Uri uri, final OnPlayedFinished onPlayFinished) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null uri closes the dialog instead of playing nothing.
				if (uri == null) {
					VideoPlayerDialog.this.dismiss();
					return;
				}
				
				Runnable onFinish = new Runnable() {
					@Override
					public void run() {
						if (onPlayFinished == null) {
							VideoPlayerDialog.this.dismiss();
						} else {
							onPlayFinished.run(VideoPlayerDialog.this);
						}
					}
				};
				IntRunnable onPrepared = new IntRunnable() {
					@Override
					public void run(int progress) {
						// Receives the duration in milliseconds from onPrepared, so the bar's
						// range matches the positions later sent by onProgress.
						playBar.setMax(progress);
					}
				};
				IntRunnable onProgress = new IntRunnable() {
					@Override
					public void run(int progress) {
						playBar.setProgress(progress);
					}
				};
				// No click handler is passed, so the video surface is not clickable and taps reach
				// mLayout's toggle.
				videoPlayer.play(uri, false, null, onFinish, onPrepared, onProgress);
			}
		});
	}
}
