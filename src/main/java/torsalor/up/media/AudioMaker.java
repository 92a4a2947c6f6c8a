package torsalor.up.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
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

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;

public class AudioMaker extends Dialog {
	
	final Context context;
	final AudioRecorder audioRecorder;
	
	public AudioMaker(final NozaLayout upLayout, String path, StringRunnable onFinish) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		// context is assigned first because the inner TitleView reads this outer field in its
		// constructor.
		this.context = upLayout.getContext();
		
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		final FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		
		// This handler can run during construction, before show(), when path preparation or
		// recorder setup fails.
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
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				voiceDrawable.start();
			}
		}, 500);
		audioRecorder = new AudioRecorder(upLayout, path, onFinish, onError);
		layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this strip reach the windows behind it, so the
		// screen below stays usable while recording.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		// A null recorder means setup failed and onError has already run, so the dialog is never
		// shown.
		if (audioRecorder.mRecorder != null) show();
		
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1f;
		attr.gravity = Gravity.TOP;
		// A full-width strip at the top.
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attr);
	}
	
	public void finish() { audioRecorder.finish(); }
	
	public class AudioRecorder {
		
		/**
		 * null means not recording: never started, released after an error, or finished. It guards
		 * against double release and double reporting.
		 */
		private MediaRecorder mRecorder = null;
		/**
		 * The field initializer runs before the constructor body, so the reported duration
		 * includes prepare() time.
		 */
		private final long startTime = System.currentTimeMillis();
		
		private final String mPath;
		private final StringRunnable mOnError;
		private final StringRunnable mOnFinish;
		
		public AudioRecorder(NozaLayout upLayout, String path, StringRunnable onFinish, StringRunnable onError) {
			mPath = path;
			mOnError = onError;
			mOnFinish = onFinish;
			
			if (Utilities.prepareWriteFile(mPath) == null && mOnError != null) {
				mOnError.run("Invalide path.");
			} else {
				try {
					mRecorder = new MediaRecorder();
					// After an error the recorder is released and nulled, so a later finish()
					// reports nothing.
					mRecorder.setOnErrorListener(new OnErrorListener() {
						@Override
						public void onError(MediaRecorder mr, int what, int extra) {
							if (mRecorder != null) {
								mRecorder.release();
								mRecorder = null;
							}
							if (mOnError != null) mOnError.run("MEDIA_RECORDER_ERROR_UNKNOWN");
						}
					});
					mRecorder.setOnInfoListener(new OnInfoListener() {
						@Override
						public void onInfo(MediaRecorder mr, int what, int extra) {
							switch (what) {
								case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
								case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
									// Inside AudioRecorder this resolves to AudioRecorder.finish,
									// so hitting a limit reports to onFinish just like a manual
									// stop.
									finish();
									break;
								default: break;
							}
						}
					});
					// MediaRecorder requires this order: source, output format, encoder, output
					// file, prepare, start. Reordering throws IllegalStateException, which the
					// catch below turns into an onError call.
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					// strip the "file://" prefix
					mRecorder.setOutputFile(mPath.substring(7));
					mRecorder.prepare();
					mRecorder.start();
				} catch (final Exception e) {
					if (mRecorder != null) {
						mRecorder.release();
						mRecorder = null;
					}
					if (mOnError != null) mOnError.run(e.getLocalizedMessage());
				}
			}
		}
		
		/**
		 * A recorder already released (after an error or a finish) reports nothing.
		 */
		public void finish() {
			// stop() can throw, for example when stopped right after start with no audio captured.
			// The recorder is still released, and only onError is called. On success the duration
			// is sent as a string, e.g. start at 1000 and stop at 4500 gives "3500".
			if (mRecorder != null) {
				Exception failure = null;
				try {
					mRecorder.stop();
				} catch (final Exception e) {
					failure = e;
				}
				mRecorder.release();
				mRecorder = null;
				if (failure != null) {
					if (mOnError != null) mOnError.run(failure.getLocalizedMessage());
					return;
				}
				if (mOnFinish != null) mOnFinish.run(String.valueOf(System.currentTimeMillis() - startTime));
			}
		}
		
		public String getPath() { return mPath; }
		
		/**
		 * Opens the recording in whatever activity handles its MIME type. FLAG_ACTIVITY_NEW_TASK
		 * allows starting from a non-Activity context.
		 */
		public void play(Context context) {
			final Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(mPath), Utilities.getMime(mPath));
			context.startActivity(i);
		}
	}
	
	/**
	 * Stacks vertically: the given view (or a 128 px default icon), an optional title, an optional
	 * chronometer, a 15-unit spacer, then an 8 px divider line.
	 */
	public class TitleView extends LinearLayout {
		
		private final View mView;
		private final Chronometer mMeter;
		
		public TitleView(int titleRes, View view, boolean chronometer) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.DKGRAY);
			setGravity(Gravity.CENTER);
			
			if (view == null) {
				mView = new View(context);
				mView.setBackgroundResource(R.drawable.icon);
				addView(mView, new LinearLayout.LayoutParams(128, 128));
			} else {
				mView = view;
				addView(mView);
			}
			// Resource ids are positive, so 0 or less means no title.
			if (titleRes > 0) {
				CnTextView title = new CnTextView(context);
				title.setBackgroundColor(Color.TRANSPARENT);
				title.setPadding(0, 15, 0, 0);
				title.setTextColor(Color.WHITE);
				title.setTextSize(16);
				title.setText(titleRes);
				addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// The chronometer starts as soon as the view is built, counting from construction
			// rather than from the recorder's start.
			if (chronometer) {
				mMeter = new Chronometer(context);
				mMeter.setBackgroundColor(Color.TRANSPARENT);
				mMeter.setPadding(0, 15, 0, 0);
				mMeter.setTextColor(Color.WHITE);
				mMeter.setTextSize(16);
				addView(mMeter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mMeter.start();
			} else {
				mMeter = null;
			}
			
			addView(new Blank(context, 15));
			final ImageView line = new ImageView(context);
			line.setImageDrawable(Drawables.getDrawable(getContext(), "#000000+#FFFFFF/0"));
			addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8));
		}
	}
}
