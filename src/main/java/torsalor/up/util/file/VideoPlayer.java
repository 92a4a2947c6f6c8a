package torsalor.up.util.file;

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

import torsalor.up.util.layout.PlayBar;
import torsalor.up.util.layout.VideoPlayerLayout;

/**
 * Full-screen landscape video dialog. A tap shows or hides the play bar; the dialog closes when
 * the video ends or on back, and portrait is set again.
 */
public class VideoPlayer extends Dialog {
	
	private final Context mContext;
	private final PlayBar playBar;
	private final VideoPlayerLayout videoPlayer;
	private final LinearLayout mSeekCover;
	
	/**
	 * The context must be an Activity.
	 */
	public static void start(Context context, String uri) {
		if (uri == null) return;
		new VideoPlayer(context).play(Uri.parse(uri));
	}
	
	private VideoPlayer(final Context context) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		videoPlayer = new VideoPlayerLayout(mContext, false, true);
		// Seeks are ignored unless playing. Resume only needs a player to exist.
		playBar = new PlayBar(mContext, new VideoPlayerLayout.OnProgressChanged() { @Override public void run(int progress) {
			if (videoPlayer.isPlaying()) videoPlayer.seekTo(progress);
		}}, new Runnable() { @Override public void run() {
			if (videoPlayer.isPlaying()) videoPlayer.pause();
		}}, new Runnable() { @Override public void run() {
			if (!videoPlayer.isNull()) videoPlayer.resume();
		}});
		mSeekCover = new LinearLayout(mContext);
		mSeekCover.setBackgroundColor(Color.TRANSPARENT);
		mSeekCover.setGravity(Gravity.BOTTOM);
		mSeekCover.setVisibility(View.GONE);
		mSeekCover.addView(playBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		final FrameLayout layout = new FrameLayout(mContext);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(videoPlayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(mSeekCover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setClickable(true);
		// The video surface gets no click handler, so taps reach this layout.
		layout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			mSeekCover.setVisibility(mSeekCover.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}});
		
		setCancelable(true);
		setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) {
			videoPlayer.stop();
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}});
		setContentView(layout);
		
		show();
		
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.x = 0;
		attr.y = 0;
		attr.width = LayoutParams.MATCH_PARENT;
		attr.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
	}
	
	private void play(final Uri uri) {
		// zOrderOnTop is false so the play bar in the same window can draw above the video.
		videoPlayer.play(uri, false, null, new Runnable() { @Override public void run() {
			((Activity) mContext).runOnUiThread(new Runnable() { @Override public void run() { dismiss(); }});
		}}, new VideoPlayerLayout.OnProgressChanged() { @Override public void run(int duration) {
			// The duration in milliseconds is the bar's maximum.
			playBar.setMax(duration);
		}}, new VideoPlayerLayout.OnProgressChanged() { @Override public void run(int progress) {
			playBar.setProgress(progress);
		}});
	}
}
