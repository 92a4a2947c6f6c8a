/*
 * Shows a full-screen dialog that switches the activity to landscape, plays a looping video from a
 * path and overlays a single confirm button on the right edge. The constructor builds the layout,
 * shows the dialog itself and starts playback after a short delay, so creating the object is
 * enough to display it. Confirm, cancel and dismiss all set the activity back to portrait, and
 * dismissal also stops the player.
 */
package torsalor.up.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.Storage;
import torsalor.up.media.util.VideoPlayer;
import torsalor.up.standard.layout.ResourceButton;

public class VideoConfirm extends Dialog {
	
	private final Context mContext;
	public final LinearLayout mConfirmCover;
	public final VideoPlayer videoPlayer;
	
	/**
	 * The context must be an Activity, since it is cast for each orientation change; path is
	 * parsed as a Uri, and confirmRunnable may be null.
	 */
	public VideoConfirm(Context context, final String path, final Runnable confirmRunnable) {
		super(context, android.R.style.Theme_Panel);
		this.mContext = context;
		
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Portrait is restored and the dialog dismissed, which stops the video through the dismiss
		// listener, before the caller's callback runs.
		final ResourceButton.ConfirmButton confirm = new ResourceButton.ConfirmButton(mContext, new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				dismiss();
				if (confirmRunnable != null) confirmRunnable.run();
			}
		});
		mConfirmCover = new LinearLayout(mContext);
		mConfirmCover.setBackgroundColor(Color.TRANSPARENT);
		mConfirmCover.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		mConfirmCover.setPadding(0, 0, Noza.scale(15), 0);
		mConfirmCover.addView(confirm, new LinearLayout.LayoutParams(Noza.scale(60), Noza.scale(60)));
		
		videoPlayer = new VideoPlayer(mContext, new Storage.OnLog() {
			@Override
			public void run(Context context, final int type, final String message) {
			}
		});
		videoPlayer.isLooping = true;
		final FrameLayout mLayout = new FrameLayout(mContext);
		mLayout.setBackgroundColor(Color.BLACK);
		// The frame stacks children in the order they are added, so the transparent cover holding
		// the button is drawn over the video.
		mLayout.addView(videoPlayer, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
		));
		mLayout.addView(mConfirmCover, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
		));
		
		setCancelable(true);
		// Cancelling a dialog also dismisses it, so the dismiss listener runs after this one as
		// well.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				videoPlayer.stop();
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		setContentView(mLayout);
		
		show();
		final Window window = this.getWindow();
		// These flags and the full-size attributes are applied once the dialog is shown, and they
		// keep the screen awake during playback.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final android.view.WindowManager.LayoutParams attr = window.getAttributes();
		attr.x = 0;
		attr.y = 0;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);

		// The Handler binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, normally the UI thread. Playback and the button rotation begin 250
		// ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The pivot of 30 scaled pixels is the centre of the 60-by-60 button, so the
				// button turns a quarter turn counter-clockwise in place over one second and stays
				// turned.
				final Animation anim = new RotateAnimation(0, -90, Noza.scale(30), Noza.scale(30));
				anim.setDuration(1000);
				anim.setFillAfter(true);
				confirm.setAnimation(anim);
				final Runnable onFinish = new Runnable() {
					public void run() {
					}
				};
				final Storage.IntRunnable onPrepared = new Storage.IntRunnable() {
					@Override
					public void run(int duration) {
					}
				};
				final Storage.IntRunnable onProgress = new Storage.IntRunnable() {
					@Override
					public void run(int duration) {
					}
				};
				videoPlayer.play(Uri.parse(path), false, null, onFinish, onPrepared, onProgress);
			}
		}, 250);
	}
}
