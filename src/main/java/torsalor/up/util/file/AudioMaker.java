/*
 * Shows a black, top-aligned panel with an animated microphone, a title and a running clock while
 * it records microphone audio to a file. The constructor builds and shows the panel first and then
 * creates the inner AudioRecorder, which starts recording at once; finish() stops that recorder.
 * Success goes to the caller's onFinish with the elapsed milliseconds. Any failure goes to a
 * shared error callback that toasts a message and dismisses the panel. TitleView builds the
 * header, and AudioRecorder owns the MediaRecorder and can also play the file through a view
 * intent.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.DrawableVoice;
import torsalor.up.util.Drawables;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;

public class AudioMaker extends Dialog {
	
	final Context context;
	final AudioRecorder audioRecorder;
	
 	public AudioMaker(UpLayout context, String path, Utils.StringRunnable onFinish) {
		super(context.getContext(), android.R.style.Theme_Panel);
		this.context = context.getContext();
		((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		FrameLayout layout = new FrameLayout(this.context);
		layout.setBackgroundColor(Color.BLACK);
		
		// Every failure path of the recorder uses this callback. It shows the message as a toast
		// and closes the panel, so the caller's onFinish is not called.
		Utils.StringRunnable onError = new Utils.StringRunnable() { @Override public void run(String e) {
			Alert.toast(AudioMaker.this.context, e);
			dismiss();
		}};
		
		int microphoneSize = UpLayout.scale(180f);
		final DrawableVoice voiceDrawable = new DrawableVoice(this.context);
		voiceDrawable.setBounds(0, 0, microphoneSize, microphoneSize);
		voiceDrawable.setOneShot(false);
		ImageView microphone = new ImageView(this.context);
		microphone.setImageDrawable(voiceDrawable);
		microphone.setPadding(20, 20, 20, 20);
		microphone.setLayoutParams(new LinearLayout.LayoutParams(microphoneSize, microphoneSize));
		final TitleView view = new TitleView(R.string.share_audio_ing, microphone, true);
		new Handler().postDelayed(new Runnable() { @Override public void run() {
			voiceDrawable.start();
		}}, 500);
		if (view != null) { layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); }

		Window window = this.getWindow();
		// requestFeature has to come before setContentView, or the framework throws.
		// NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);

		this.setContentView(layout);
		show();

		// These attributes are applied after show(): full width, content height, pinned to the top
		// of the screen and fully opaque.
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wl.windowAnimations = android.R.style.Animation_Dialog;
		wl.alpha = 1.0f;
		wl.gravity = Gravity.TOP;
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wl);

		// Recording starts here, inside the recorder's constructor, once the panel is shown, so
		// an error at once still closes it.
		audioRecorder = new AudioRecorder(context, path, onFinish, onError);
	}
	
	/**
	 * Dismissing the panel after a successful stop is left to the onFinish callback, while a
	 * failed stop dismisses it through onError.
	 */
	public void finish() {
		audioRecorder.finish();
	}
	
	public class TitleView extends LinearLayout {
		
		private final View mView;
		private final Chronometer mMeter;
		
		/**
		 * A null icon gets a 128-pixel default image. The title is a string resource id and is
		 * shown only when positive. The chronometer counts from its creation, and mMeter stays
		 * null when it is disabled.
		 */
		public TitleView(int title, View icon, boolean enableChronometer) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.DKGRAY);
			setGravity(Gravity.CENTER);
			
			if (icon == null) {
				mView = new View(context);
				mView.setBackgroundResource(R.drawable.icon);
				addView(mView, new LinearLayout.LayoutParams(128, 128));
			} else {
				mView = icon;
				addView(mView);
			}
			
			if (title > 0) {
				CnTextView mTitle = new CnTextView(context);
				mTitle.setBackgroundColor(Color.TRANSPARENT);
				mTitle.setPadding(0, 15, 0, 0);
				mTitle.setTextColor(Color.WHITE);
				mTitle.setTextSize(16);
				mTitle.setText(title);
				addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			
			if (enableChronometer) {
				mMeter = new Chronometer(context);
				mMeter.setBackgroundColor(Color.TRANSPARENT);
				mMeter.setPadding(0, 15, 0, 0);
				mMeter.setTextColor(Color.WHITE);
				mMeter.setTextSize(16);
				addView(mMeter, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				mMeter.start();
			} else {
				mMeter = null;
			}
			
			addView(new Blank(context, 15));
			ImageView line = new ImageView(context);
			line.setImageDrawable(Drawables.getDrawable(getContext(), "#000000+#FFFFFF/0"));
			addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 8));
		}
	}
	
	public class AudioRecorder {
		
		private final String mPath;
		private MediaRecorder mRecorder = null;
		private final Utils.StringRunnable mOnError, mOnFinish;
		/**
		 * The start time is taken when the recorder object is built, just before prepare and
		 * start, so the reported duration includes their setup time.
		 */
		private final long startTime = System.currentTimeMillis();
		
		public AudioRecorder(UpLayout context, String path, Utils.StringRunnable onFinish, Utils.StringRunnable onError) {
			mPath = path;
			mOnError = onError;
			mOnFinish = onFinish;
			// When prepareWriteFile gives null and an error callback exists, recording is skipped
			// and mRecorder stays null, so a later finish() returns without reporting anything.
			if (Utils.prepareWriteFile(mPath) == null && mOnError != null) {
				mOnError.run("Invalide path.");
			} else {
				try {
					mRecorder = new MediaRecorder();
					// An error releases the recorder; only onError runs.
					mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() { @Override public void onError(MediaRecorder mr, int what, int extra) {
						if (mRecorder != null) { mRecorder.release(); mRecorder = null; }
						if (mOnError != null) { mOnError.run("MEDIA_RECORDER_ERROR_UNKNOWN"); }
					}});
					mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() { @Override public void onInfo(MediaRecorder mr, int what, int extra) {
						switch (what) {
							case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
							case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
								// An unqualified finish() here resolves to AudioRecorder.finish(),
								// so reaching a size or duration limit ends the recording like a
								// normal stop and calls onFinish.
								finish();
								break;
						}
					}});
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					// The first seven characters of mPath are dropped before it is used as the
					// output file, so mPath must have a seven-character prefix ahead of the file
					// system path. play() parses the whole string as a Uri.
					mRecorder.setOutputFile(mPath.substring(7));
					// MediaRecorder needs this order: source, output format, encoder and output
					// file, then prepare and start. Any exception releases the recorder and
					// reports its message.
					mRecorder.prepare();
					mRecorder.start();
				} catch (Exception e) {
					if (mRecorder != null) { mRecorder.release(); mRecorder = null; }
					if (mOnError != null) { mOnError.run(e.getLocalizedMessage()); }
				}
			}
		}
		
		public void finish() {
			// The recorder is released whatever stop() does. A failed stop() goes to onError, and
			// a recorder already released (after an error or a finish) reports nothing.
			if (mRecorder == null) return;
			Exception failure = null;
			try {
				mRecorder.stop();
			} catch (Exception e) {
				failure = e;
			}
			mRecorder.release();
			mRecorder = null;
			if (failure != null) {
				if (mOnError != null) { mOnError.run(failure.getLocalizedMessage()); }
				return;
			}
			// e.g. "1530" for 1.53 s since construction.
			if (mOnFinish != null) { mOnFinish.run(String.valueOf(System.currentTimeMillis() - startTime)); }
		}
		
		public String getPath() { return mPath; }
		
		public void play(Context context) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			// NEW_TASK lets the view intent start from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(mPath), FileInfo.getMime(mPath));
			context.startActivity(intent);
		}
	}
}
