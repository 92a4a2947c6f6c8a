/*
 * Plays audio from a Uri with one MediaPlayer at a time and reports progress through callbacks.
 * play stops any current playback, builds a new player and prepares it asynchronously; once it is
 * ready, the player starts, the duration is reported, and a Timer reports the current position
 * once per second. stop releases both the player and the timer, and pause, resume and seekTo do
 * nothing when no player exists. Errors are sent to the log listener rather than thrown.
 */
package torsalor.up.media.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;

import torsalor.noza.Storage;

public class AudioPlayer {

	private final Context context;
	private final Storage.OnLog logListener;

	public AudioPlayer(Context context, Storage.OnLog logListener) {
		this.context = context;
		this.logListener = logListener;
	}

	/**
	 * Read when play builds the player and again when playback completes, so a change made during
	 * playback affects only the onFinish check, not whether the current player loops.
	 */
	public boolean isLooping = false;

	/**
	 * Null until play and again after stop; the timer is created only once preparation finishes.
	 */
	private MediaPlayer player = null;
	private Timer timer = null;

	public boolean isNull() {
		return player == null;
	}

	public boolean isPlaying() {
		if (player == null) {
			return false;
		} else {
			return player.isPlaying();
		}
	}

	public void stop() {
		try {
			if (player != null) {
				// stop can throw depending on the player's state; that is ignored so release still
				// runs.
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

	public void play(Uri uri, final Runnable onFinish, final Storage.IntRunnable onPrepared,
			final Storage.IntRunnable onProgress) {
		// Stopping first ensures only one player and one progress timer exist, even when play is
		// called again mid-playback.
		stop();
		try {
			player = new MediaPlayer();
			player.setLooping(isLooping);

			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The error is logged with a readable name from decodeMediaError, and playback
					// is torn down before returning false.
					logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, "AudioPlayer Error:" + decodeMediaError(what, extra));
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
					// A looping player never reports completion to the caller.
					if (!isLooping && onFinish != null) {
						onFinish.run();
					}
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(android.media.MediaPlayer mp) {
					// Playback starts here rather than in play because prepareAsync returns before
					// the player is ready. The duration passed to onPrepared is in milliseconds.
					player.start();
					if (onPrepared != null) {
						onPrepared.run(player.getDuration());
					}
					// start a timer
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer thread reads the field once into a local, so a stop that
							// nulls the field between the check and the call cannot cause a null
							// dereference. Errors while reading the position are ignored.
							MediaPlayer current = player;
							if (onProgress != null && current != null) {
								try {
									onProgress.run(current.getCurrentPosition());
								} catch (Exception e) {}
							}
						}
					}, 0, 1000);
				}
			});
			player.setDataSource(context, uri);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Returns at once; the prepared listener above does the rest, or the error listener
			// handles a failure.
			player.prepareAsync();
		} catch (Exception e) {
			logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
		}
	}

	/**
	 * pause, resume and seekTo act on the current player only and are no-ops before play or after
	 * stop.
	 */
	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public void resume() {
		if (player != null) {
			player.start();
		}
	}

	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * Maps a MediaPlayer error code to its constant name; extra is ignored, and any code not
	 * listed gives "MEDIA_ERROR_UNKNOWN".
	 */
	public static String decodeMediaError(int what, int extra) {
		String msg = "MEDIA_ERROR_UNKNOWN";
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK :
				msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED :
				msg = "MEDIA_ERROR_SERVER_DIED";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN :
				msg = "MEDIA_ERROR_UNKNOWN";
				break;
			default :
				msg = "MEDIA_ERROR_UNKNOWN";
				break;
		}
		return msg;
	}

	/**
	 * Maps a MediaPlayer info code to its constant name in the same way, returning
	 * "MEDIA_INFO_UNKNOWN" for codes not listed.
	 */
	public static String decodeMediaInfo(int what, int extra) {
		String msg = "MEDIA_INFO_UNKNOWN";
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING :
				msg = "MEDIA_INFO_BAD_INTERLEAVING";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE :
				msg = "MEDIA_INFO_METADATA_UPDATE";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE :
				msg = "MEDIA_INFO_NOT_SEEKABLE";
				break;
			case MediaPlayer.MEDIA_INFO_UNKNOWN :
				msg = "MEDIA_INFO_UNKNOWN";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING :
				msg = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
				break;
			default :
				msg = "MEDIA_INFO_UNKNOWN";
				break;
		}
		return msg;
	}
}
