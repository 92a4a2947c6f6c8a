/*
 * Records microphone audio to a file while showing a non-cancelable dialog. The constructor locks
 * the Activity to portrait, builds a dark top panel (a TitleView holding an animated microphone
 * drawable, a caption and a running timer), shows the dialog and only then starts an
 * AudioRecorder. The recorder writes an MPEG-4 file with AMR narrowband audio. It ends when finish
 * is called, when the recorder reaches a duration or size limit, or on a recorder error, and
 * onFinish then receives the elapsed milliseconds as a string. A failure to start is shown as a
 * toast and closes the dialog.
 */
package torsalor.up.media.util;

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
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage.StringRunnable;
import torsalor.up.media.DrawableVoice;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;

public class AudioMaker extends Dialog {

	/**
	 * Inner class because it reads the enclosing dialog's context field, which must already be set
	 * when a TitleView is built.
	 */
	public class TitleView extends LinearLayout {

		private final View mView;
		private final Chronometer mMeter;

		public TitleView(int titleRes, View view, boolean record) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundColor(Color.DKGRAY);
			this.setGravity(Gravity.CENTER);

			// With no view given, a 128×128 app icon is used instead, so mView is never null.
			if (view == null) {
				mView = new View(context);
				mView.setBackgroundResource(R.drawable.icon);
				this.addView(mView, new LinearLayout.LayoutParams(128, 128));
			} else {
				mView = view;
				this.addView(mView);
			}

			// Only a positive resource id adds a caption, so 0 skips it.
			if (titleRes > 0) {
				final TextView title = new TextView(context);
				title.setBackgroundColor(Color.TRANSPARENT);
				title.setPadding(0, 15, 0, 0);
				title.setTextColor(Color.WHITE);
				title.setTextSize(16);
				title.setText(titleRes);
				this.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// When recording, the chronometer starts counting as soon as it is built; otherwise
			// mMeter stays null.
			if (record) {
				mMeter = new Chronometer(context);
				mMeter.setBackgroundColor(Color.TRANSPARENT);
				mMeter.setPadding(0, 15, 0, 0);
				mMeter.setTextColor(Color.WHITE);
				mMeter.setTextSize(16);
				this.addView(mMeter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mMeter.start();
			} else {
				mMeter = null;
			}

			// A 15-unit spacer and then an 8-pixel-high full-width line drawn from a Drawables
			// spec close off the panel.
			this.addView(new Blank(context, 15));

			final ImageView line = new ImageView(context);
			line.setImageDrawable(Drawables.getDrawable(getContext(), "#000000+#FFFFFF/0"));
			this.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 8));
		}
	}

	/**
	 * Owns one MediaRecorder from construction until finish. mRecorder is null before setup, after
	 * a failed start and after finish, and every use checks for that.
	 */
	public class AudioRecorder {

		private MediaRecorder mRecorder = null;
		/**
		 * Set when the recorder object is created, so the duration reported by finish also counts
		 * setup time and the time spent before a failed start.
		 */
		private final long startTime = System.currentTimeMillis();

		private final String mPath;
		private final StringRunnable mOnError;
		private final StringRunnable mOnFinish;

		public AudioRecorder(NozaLayout upLayout, String path, StringRunnable onFinish, StringRunnable onError) {
			mPath = path;
			mOnError = onError;
			mOnFinish = onFinish;

			// An unusable path is reported and stops setup only when onError is present; with no
			// error callback, setup goes on to the recorder calls below.
			if (Utilities.prepareWriteFile(mPath) == null && mOnError != null) {
				mOnError.run("Invalide path.");
				return;
			}

			try {
				mRecorder = new MediaRecorder();
				// Any recorder error is reported as the same generic string, and then finish runs,
				// which also calls onFinish.
				mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						if (mOnError != null) {
							mOnError.run("MEDIA_RECORDER_ERROR_UNKNOWN");
						}
						finish();
					}
				});
				// Both the duration limit and the file-size limit end the recording the same way a
				// manual finish does; other info codes are ignored.
				mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						switch (what) {
							case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED :
							case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED :
								finish();
								break;
							default :
								break;
						}
					}
				});

				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(mPath.substring(7));
				mRecorder.prepare();
				mRecorder.start();
			} catch (final Exception e) {
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
				if (mOnError != null) {
					mOnError.run(e.getLocalizedMessage());
				}
			}
		}

		/**
		 * Can be called more than once: the recorder is stopped and released only the first time,
		 * but onFinish runs on every call. For example, a start at 1000 ms and a finish at 4500 ms
		 * reports "3500".
		 */
		public void finish() {
			if (mRecorder != null) {
				try {
					// stop throws when nothing valid was recorded; that is ignored, and finally
					// still releases the recorder.
					mRecorder.stop();
				} catch (Exception e) {
				} finally {
					mRecorder.release();
				}
				mRecorder = null;
			}

			if (mOnFinish != null) {
				mOnFinish.run(String.valueOf(System.currentTimeMillis() - startTime));
			}
		}

		public String getPath() {
			return mPath;
		}

		/**
		 * Asks another app to open the recorded file, using the MIME type worked out from the
		 * path. NEW_TASK lets the context be one that is not an Activity.
		 */
		public void play(Context context) {
			final Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(mPath), Utilities.getMime(mPath));
			context.startActivity(i);
		}
	}

	final Context context;
	final AudioRecorder audioRecorder;

	/**
	 * The order here matters. context is set first because TitleView reads it, requestFeature runs
	 * before setContentView as Android requires, the window attributes are applied after show, and
	 * recording starts last, once the dialog is on screen.
	 */
	public AudioMaker(NozaLayout upLayout, String path, StringRunnable onFinish) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		context = upLayout.getContext();

		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);

		// Used for both failure paths of the recorder: it shows the message as a toast and closes
		// the dialog.
		final StringRunnable onError = new StringRunnable() {
			@Override
			public void run(String rtn) {
				Alert.toast(context, rtn);
				dismiss();
			}
		};

		final int microphoneSize = Noza.scale(180);
		final DrawableVoice voiceDrawable = new DrawableVoice(context);
		voiceDrawable.setBounds(0, 0, microphoneSize, microphoneSize);
		voiceDrawable.setOneShot(false);
		final ImageView microphone = new ImageView(context);
		microphone.setImageDrawable(voiceDrawable);
		microphone.setPadding(20, 20, 20, 20);
		microphone.setLayoutParams(new LinearLayout.LayoutParams(microphoneSize, microphoneSize));
		final TitleView view = new TitleView(R.string.share_audio_ing, microphone, true);
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms after construction, so the microphone animation starts once the
				// dialog is up.
				voiceDrawable.start();
			}
		}, 500);
		layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		final Window window = this.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the dialog still reach the Activity behind, while setCancelable(false)
		// keeps back and outside taps from closing it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(layout);
		this.show();

		// Pins the dialog to the top at full width with the standard dialog animation and full
		// opacity.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1f;
		attr.gravity = Gravity.TOP;
		attr.width = WindowManager.LayoutParams.FILL_PARENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attr);

		audioRecorder = new AudioRecorder(upLayout, path, onFinish, onError);
	}

	/**
	 * Ends the recording through AudioRecorder.finish, which calls onFinish with the elapsed time
	 * but does not dismiss the dialog.
	 */
	public void finish() {
		audioRecorder.finish();
	}

}
