/*
 * Shows one video at a time inside a black, centered LinearLayout, using a SurfaceView child that
 * owns an Android MediaPlayer. play() removes any previous child and adds a new one. The player is
 * built only once that child's surface exists; it is prepared asynchronously, started when
 * prepared, and polled once a second for its position. Removing the child destroys its surface,
 * which releases the player and cancels the poll timer, so stop() is the teardown path. pause,
 * resume and seekTo do nothing while no player exists. Callers get duration, progress, finish and
 * click events through the callbacks passed to play().
 */
package torsalor.up.media.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import torsalor.noza.Storage.IntRunnable;
import torsalor.noza.Storage.OnLog;

public class VideoPlayer extends LinearLayout {
	/**
	 * Copied into each new container by play(), so a change affects only the next video, not the
	 * one already playing.
	 */
	public boolean isLooping = false;
	public boolean isKeepScale = true;
	
	private VideoContainer container = null;
	private final OnLog logListener;
	
	public VideoPlayer(Context context, OnLog logListener) {
		super(context);
		this.logListener = logListener;
		this.setBackgroundColor(Color.BLACK);
		this.setGravity(Gravity.CENTER);
	}
	
	/**
	 * True before the first play and after stop(). It is also true between play() and surface
	 * creation, when the container exists but its player is not built yet.
	 */
	public boolean isNull() {
		return (container == null || container.mediaPlayer == null);
	}
	
	public boolean isPlaying() {
		return (container != null && container.mediaPlayer != null && container.mediaPlayer.isPlaying());
	}

	public void play(Uri uri, boolean zOrderOnTop, final Runnable onClick, final Runnable onFinish, final IntRunnable onPrepared, final IntRunnable onProgress) {
		// Clears the previous container first so at most one surface and player are alive; that
		// surface's teardown releases the old player.
		stop();
		container = new VideoContainer(getContext(), uri, isLooping, isKeepScale, zOrderOnTop, onClick, onFinish, onPrepared, onProgress, logListener);
		this.addView(container, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public void stop() {
		try {
			if (container != null) {
				// Detaching the SurfaceView destroys its surface, which triggers surfaceDestroyed
				// in the container to release the player and the timer.
				this.removeAllViews();
				container = null;
			}
		} catch (Exception e) {}
	}

	public void pause() {
		if (container != null && container.mediaPlayer != null) {
			container.mediaPlayer.pause();
		}
	}

	public void resume() {
		if (container != null && container.mediaPlayer != null) {
			container.mediaPlayer.start();
		}
	}

	/**
	 * Position is in milliseconds, the same unit as the duration and progress values handed to the
	 * callbacks.
	 */
	public void seekTo(int position) {
		if (container != null && container.mediaPlayer != null) {
			container.mediaPlayer.seekTo(position);
		}
	}

	/**
	 * Holds the per-video state; its settings fields are snapshots of the outer values taken when
	 * play() built it.
	 */
	private class VideoContainer extends SurfaceView {
		private final Context mContext;
		public Uri uri;
		public boolean isLooping;
		public boolean isKeepScale;
		public MediaPlayer mediaPlayer = null;
		private final Runnable onFinish;
		private final IntRunnable onPrepared;
		private final IntRunnable onProgress;
		private final OnLog logListener;

		/**
		 * Created in onPrepared and cancelled in surfaceDestroyed; it runs on its own thread, so
		 * onProgress is called off the UI thread.
		 */
		private Timer timer = null;

		/**
		 * Stay 0 until a size change arrives with keep-scale on; onMeasure treats 0 as unknown and
		 * skips the aspect fit.
		 */
		private int mVideoWidth = 0;
		private int mVideoHeight = 0;
		
		public VideoContainer(final Context context, Uri uri, boolean isLooping, boolean isKeepScale, boolean zOrderOnTop, final Runnable onClick, final Runnable onFinish, final IntRunnable onPrepared, final IntRunnable onProgress, OnLog logListener) {
			super(context);

			mContext = context;
			this.uri = uri;
			this.isLooping = isLooping;
			this.isKeepScale = isKeepScale;
			this.onFinish = onFinish;
			this.onPrepared = onPrepared;
			this.onProgress = onProgress;
			this.logListener = logListener;

			// Without a click handler the view is made non-clickable so taps fall through to the
			// parent views.
			if (onClick != null) {
				this.setClickable(true);
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						onClick.run();
					}
				});
			} else {
				this.setClickable(false);
			}

			getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					openVideo();
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// The timer is made again when a new player is prepared.
					synchronized (VideoContainer.this) {
						if (mediaPlayer != null) {
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
				};
			});
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			getHolder().setFixedSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (zOrderOnTop) {
				this.setZOrderOnTop(true);
				this.setBackgroundColor(Color.BLACK);
			}
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}

		/**
		 * Called each time the surface is created, so a surface recreated later builds a fresh
		 * player and starts the video from the beginning.
		 */
		public void openVideo() {
			if (uri == null) return;

			{
				// Ask the music player to pause before video playback starts
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				mContext.sendBroadcast(i);
			}

			// Releases any player left from an earlier surface before building a new one.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setLooping(isLooping);
				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						VideoContainer.this.setBackgroundColor(Color.BLACK);
						// When looping, onFinish is skipped even if a completion is reported; the
						// background is still set to black.
						if (!isLooping && onFinish != null) {
							VideoContainer.this.onFinish.run();
						}
					}
				});
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// This stop() is the outer VideoPlayer's, which removes this container;
						// returning true keeps MediaPlayer from also calling the completion
						// listener.
						stop();
						logListener.run(mContext, OnLog.LOG_TYPE_EXCEPTION, "VideoPlayer Error:" + AudioPlayer.decodeMediaError(what, extra));
						return true;
					}
				});
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.start();
						if (onPrepared != null) onPrepared.run(mediaPlayer.getDuration());
						// The task fires at once and then every 1000 ms, reporting the current
						// position.
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								int position;
								synchronized (VideoContainer.this) {
									// Null after surfaceDestroyed released the player; the tick
									// then reports nothing.
									if (mediaPlayer == null) return;
									position = mediaPlayer.getCurrentPosition();
								}
								if (onProgress != null) onProgress.run(position);
							}
						}, 0, 1000);
					}
				});
				mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						// With keep-scale off the sizes stay 0, and onMeasure takes the default
						// path anyway.
						if (!isKeepScale) return;
						
						mVideoWidth = mp.getVideoWidth();
						mVideoHeight = mp.getVideoHeight();

						if (mVideoWidth != 0 && mVideoHeight != 0) {
							getHolder().setFixedSize(mVideoWidth, mVideoHeight);
						}
					}
				});
				mediaPlayer.setDataSource(mContext, uri);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDisplay(getHolder());
				mediaPlayer.setScreenOnWhilePlaying(true);
				// Returns at once; start, duration and the timer all wait for onPrepared.
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				// Setup failures are only logged, not rethrown to the caller of play().
				logListener.run(mContext, OnLog.LOG_TYPE_EXCEPTION, "VideoPlayer Exception:" + e.getLocalizedMessage());
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Fits the video's aspect ratio inside the offered space. Example with exact specs of
			// 1000x1000 and a 1920x1080 video: 1920*1000 > 1080*1000, so height becomes
			// 1080*1000/1920 = 562 and width stays 1000.
			if (isKeepScale) {
				int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
				int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
				if (mVideoWidth > 0 && mVideoHeight > 0) {
					if ( mVideoWidth * height  > mVideoHeight * width ) {
						height = mVideoHeight * width / mVideoWidth;
					} else if ( mVideoWidth * height  < mVideoHeight * width ) {
						width = mVideoWidth * height / mVideoHeight;
					}
				}
				setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

}
