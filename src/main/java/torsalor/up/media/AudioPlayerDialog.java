/*
 * Shows a full-screen dialog that plays one audio file as soon as it is built, with a looping disc
 * animation and a countdown of the seconds left. The nested AudioPlayer wraps a single MediaPlayer
 * and a progress Timer and reports the duration, each one-second tick and the end of playback
 * through callbacks. The dialog passes it a callback that turns each tick into remaining seconds
 * on the UI thread, and one that stops and dismisses the dialog when playback ends. Cancelling
 * with back, a natural end or a player error all release the player through stop().
 */
package torsalor.up.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage.IntRunnable;
import torsalor.up.standard.Storage.OnLog;
import torsalor.up.standard.layout.CnTextView;

public class AudioPlayerDialog extends Dialog {
	private final String mAudioPath;
	private final Context mContext;
	private AudioPlayer player;
	/**
	 * Total audio length in milliseconds, since the countdown subtracts MediaPlayer positions from
	 * it and divides by 1000.
	 */
	public final long length;
	public final CnTextView progressHint;

	/**
	 * Owns at most one MediaPlayer and one Timer at a time; play() calls stop() first, so starting
	 * again releases the previous player and its ticks.
	 */
	public static class AudioPlayer {
		final Context context;
		final OnLog logListener;

		public AudioPlayer(Context context, OnLog logListener) {
			this.context = context;
			this.logListener = logListener;
		}

		MediaPlayer player = null;
		/**
		 * Read when play() builds the player and again on completion, so it must be set before
		 * play() to take effect.
		 */
		public boolean isLooping = false;

		public boolean isNull() {
			return (player == null);
		}

		public boolean isPlaying() {
			return (player == null) ? false : player.isPlaying();
		}

		/**
		 * Safe to call repeatedly: both fields are null-checked and cleared, and a failing
		 * MediaPlayer.stop() in a bad state still lets release() run.
		 */
		public void stop() {
			try {
				if (player != null) {
					try {
						player.stop();
					} catch (Exception e) {}
					player.release();
					player = null;
				}
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			} catch (Exception e) {}
		}

		public void pause() {
			if (player != null) player.pause();
		}

		public void resume() {
			if (player != null) player.start();
		}

		public void seekTo(int position) {
			if (player != null) player.seekTo(position);
		}

		Timer timer = null;

		/**
		 * Sets up the listeners and then prepares asynchronously; playback, the onPrepared
		 * duration report and the ticks all begin only in onPrepared. Setup failures such as a bad
		 * data source are sent to logListener instead of being thrown.
		 */
		public void play(Uri uri, final Runnable onFinish, final IntRunnable onPrepared, final IntRunnable onProgress) {
			stop();
			try {
				player = new MediaPlayer();
				player.setLooping(isLooping);
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false lets MediaPlayer go on to call the completion listener
						// after an error.
						logListener.run(context, OnLog.LOG_TYPE_EXCEPTION, "AudioPlayer Error:" + decodeMediaError(what, extra));
						stop();
						return false;
					}
				});
				player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// With looping on, MediaPlayer restarts the track itself, so onFinish is
						// only for a single pass.
						if (!isLooping && onFinish != null) onFinish.run();
					}
				});
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mp) {
						player.start();
						if (onPrepared != null) onPrepared.run(player.getDuration());
						// Ticks run on the Timer's own thread, starting at once and then every
						// 1000 ms, so onProgress must not touch views directly.
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								try {
									// A tick may land after stop() has released the player; the
									// resulting IllegalStateException is dropped so the timer
									// thread keeps running until it is cancelled.
									if (onProgress != null) onProgress.run(mp.getCurrentPosition());
								} catch (IllegalStateException e) {}
							}
						}, 0, 1000);
					}
				});
				player.setDataSource(context, uri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepareAsync();
			} catch (Exception e) {
				logListener.run(context, OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
			}
		}

		/**
		 * Only what picks the name; extra is ignored and any code not listed falls through to
		 * MEDIA_ERROR_UNKNOWN.
		 */
		public static String decodeMediaError(int what, int extra) {
			String result;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				result = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				result = "MEDIA_ERROR_SERVER_DIED";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			default:
				result = "MEDIA_ERROR_UNKNOWN";
				break;
			}
			return result;
		}

		/**
		 * Same scheme as decodeMediaError for info codes: extra is ignored and unlisted codes map
		 * to MEDIA_INFO_UNKNOWN.
		 */
		public static String decodeMediaInfo(int what, int extra) {
			String result;
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				result = "MEDIA_INFO_BAD_INTERLEAVING";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				result = "MEDIA_INFO_METADATA_UPDATE";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				result = "MEDIA_INFO_NOT_SEEKABLE";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				result = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
				break;
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
			default:
				result = "MEDIA_INFO_UNKNOWN";
				break;
			}
			return result;
		}

	}

	public void play() {
		player.play(Uri.parse(mAudioPath), new Runnable() {
			@Override
			public void run() {
				stop();
				dismiss();
			}
		}, null, new IntRunnable() {
			@Override
			public void run(final int progress) {
				// Integer division floors the remaining time: with length 65000 and position
				// 12000, (65000 - 12000) / 1000 gives 53, shown as 53'.
				final String text = String.valueOf((length - progress) / 1000);
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressHint.setText(text + "'");
					}
				});
			}
		});
	}

	/**
	 * Clears the player reference, so play() cannot be called again on this dialog afterwards.
	 */
	public void stop() {
		player.stop();
		player = null;
	}

	public AudioPlayerDialog(Context context, boolean isLooping, long length, String audioPath) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mAudioPath = audioPath;
		this.length = length;
		// Player errors and setup exceptions are shown to the user as a short toast.
		player = new AudioPlayer(context, new OnLog() {
			@Override
			public void run(Context context, int type, String log) {
				toast(log);
			}
		});
		player.isLooping = isLooping;

		final int padding = Noza.scale(20);

		final LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		content.setBackgroundColor(Skin.TRANSPARENT_SUPERLIGHT);
		content.setPadding(padding, padding, padding, padding);

		final FrameLayout frame = new FrameLayout(context);
		frame.setBackgroundColor(Color.BLACK);
		final int fp = Noza.scale(10);
		frame.setPadding(fp, fp, fp, fp);

		final LinearLayout background = new LinearLayout(context);
		background.setGravity(Gravity.BOTTOM | Gravity.CENTER);

		final DrawableCD drawable = new DrawableCD(context);
		drawable.setOneShot(false);
		background.setBackgroundDrawable(drawable);

		// The disc animation starts half a second after construction, on the Handler of the
		// constructing thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				drawable.start();
			}
		}, 500);

		background.setPadding(padding, padding, padding, padding);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Noza.scale(280), Noza.scale(210));
		frame.addView(background, params);
		content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		progressHint = new CnTextView(context);
		progressHint.setBackgroundColor(Color.TRANSPARENT);
		progressHint.setTextSize(16);
		progressHint.setTextColor(Color.WHITE);
		// Before the first tick the hint shows the whole length in seconds: 65000 becomes 65'.
		progressHint.setText(String.valueOf(length / 1000) + "'");
		progressHint.setSingleLine(false);
		background.addView(progressHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Window window = this.getWindow();
		// Must run before setContentView, as Android rejects window features requested after
		// content is added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		// Back still cancels, and the cancel listener below releases the player; touches outside
		// are ignored.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(content);
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
			}
		});
		// The window attributes are applied after show(), then stretched to fill the screen, and
		// playback starts last.
		this.show();
		final WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		layoutParams.windowAnimations = android.R.style.Animation_Dialog;
		layoutParams.alpha = 1.f;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);

		play();
	}

	private void toast(final String description) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
