/*
 * Shows a full-screen dialog with an animated drawable and a countdown label while an AudioPlayer
 * plays the file at the given path. The constructor builds the views, shows the dialog and starts
 * playback itself, so callers only construct it. Progress values from the player become a
 * remaining count that is posted to the UI thread. Completion stops the player and dismisses the
 * dialog, and cancelling the dialog stops the player. The context must be an Activity, because the
 * label update and the toasts cast it to one to reach runOnUiThread.
 */
package torsalor.up.media.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import torsalor.noza.Noza;
import torsalor.noza.Storage;
import torsalor.up.media.DrawableCD;

public class AudioPlayerDialog extends Dialog{
	
	private final Context mContext;
	private final String mAudioPath;
	/**
	 * Total length in the same units as the player's progress values; the label shows it divided
	 * by 1000.
	 */
	public final long length;
	private AudioPlayer player;
	public final TextView progressHint;
	
	public void play(){
		player.play(Uri.parse(mAudioPath),
        		new Runnable() { @Override public void run() { stop(); dismiss(); }}, 
        		null, 
        		new Storage.IntRunnable() { @Override public void run(final int progress) {
        			// The text is computed on the callback's thread and only setText is posted.
        			// With length 30000 and progress 12500, (30000 - 12500) / 1000 gives 17, shown
        			// as 17'; integer division drops the remainder.
        			final String text = String.valueOf((length - progress) / 1000);
        			((Activity) mContext).runOnUiThread(new Runnable() { @Override public void run(){
        				progressHint.setText(text + "'");
        		}});}});
	}
	
	public void stop(){
		player.stop();
		// Once the field is cleared, play() can't be called again on this instance.
		player = null;
	}
	
	public AudioPlayerDialog(Context context, boolean isLooping, long length, String audioPath) {
		super(context, android.R.style.Theme_Panel);
        this.mContext = context;
        this.mAudioPath = audioPath;
        this.length = length;
        // Log messages from the player appear as short toasts.
        this.player = new AudioPlayer(context, new Storage.OnLog() { @Override public void run(Context context, int type, String action) {
        	toast(action);
        }});
        player.isLooping = isLooping;
        final int padding = Noza.scale(20);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#08000000"));
        layout.setPadding(padding, padding, padding, padding);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        int fp = Noza.scale(10);
        frame.setPadding(fp, fp, fp, fp);
        LinearLayout inner = new LinearLayout(context);
        inner.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        final DrawableCD drawable = new DrawableCD(context);
        drawable.setOneShot(false);
        inner.setBackgroundDrawable(drawable);
        // Handler() binds to the constructing thread's looper, so the constructor must run on such
        // a thread. The animation starts half a second later.
        new Handler().postDelayed(new Runnable() { @Override public void run() { drawable.start(); } }, 500);
        inner.setPadding(padding, padding, padding, padding);
        frame.addView(inner, new FrameLayout.LayoutParams(Noza.scale(280), Noza.scale(210)));
        layout.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressHint = new TextView(context);
        progressHint.setBackgroundColor(Color.TRANSPARENT);
        progressHint.setTextSize(16);
        progressHint.setTextColor(Color.WHITE);
        progressHint.setText(String.valueOf(length / 1000) + "'");
        progressHint.setSingleLine(false);
        inner.addView(progressHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final Window window = getWindow();
        // Android throws if requestFeature comes after setContentView, so the order matters.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setContentView(layout);
        // Cancelling comes from the back key, because outside touches are set not to cancel. The
        // completion path stops the player on its own.
        this.setOnCancelListener(new OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
        	stop();
        }});
        show();
        // The attributes are changed after show(), once the window has its content, so that it
        // fills the screen at full opacity.
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0F;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
        attr.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);
        play();
	}
	
	private void toast(final String message) {
		((Activity) mContext).runOnUiThread(new Runnable() { @Override public void run() {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}});
	}
	
}
