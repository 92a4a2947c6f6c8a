/*
 * Shows one video at a time on a black, centred background. play() swaps in a new VideoContainer,
 * a SurfaceView whose surface creation opens a MediaPlayer. The player prepares asynchronously,
 * starts when ready, reports its duration, then reports its position every second. stop() removes
 * the container, and destroying its surface releases the player and the progress timer. The pause,
 * resume, seek and query methods do nothing while no player exists, for example before the surface
 * is created.
 */
package torsalor.up.util.layout;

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

import torsalor.up.util.file.LogList;

public class VideoPlayerLayout extends LinearLayout {
	
	private final boolean isLooping;
	private final boolean isKeepScale;
	
	public VideoPlayerLayout(Context context,boolean isLooping,boolean isKeepScale) {
		super(context);
		
		this.isLooping = isLooping;
		this.isKeepScale = isKeepScale;
		
		this.setBackgroundColor(Color.BLACK);
		this.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Callback for one value in milliseconds: the duration once the player is prepared, then the
	 * current position on each progress tick.
	 */
	public static abstract class OnProgressChanged{
		public abstract void run(final int value);
	}
	
	/**
	 * The only child while a video is shown; null after stop().
	 */
	private VideoContainer container = null;
	
	/**
	 * Also true between play() and surface creation, and after the surface has been destroyed.
	 */
	public boolean isNull(){
		return container==null || container.mediaPlayer==null;
	}
	
	public boolean isPlaying(){
		if(container==null || container.mediaPlayer==null) return false;
		return container.mediaPlayer.isPlaying();
	}
	
	public void play(final String path){
		play(Uri.parse(path));
	}
	
	public void play(final Uri uri){
		// With no click handler the surface is not clickable, and the empty callbacks report
		// nothing.
		play(uri, false, null, new Runnable() {@Override public void run() {}}
		, new OnProgressChanged() {@Override public void run(int value) {}}
		, new OnProgressChanged() {@Override public void run(int value) {}});
	}
	
	public void play(final Uri uri,final boolean zOrderOnTop
			,final Runnable onClick,final Runnable onFinish
			,final OnProgressChanged onPrepared
			,final OnProgressChanged onProgress){
		try{
			// Stopping first keeps at most one container in the layout.
			stop();
			container = new VideoContainer(this.getContext(),uri,isLooping,isKeepScale,zOrderOnTop,onClick,onFinish,onPrepared,onProgress);
			this.addView(container,new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		catch(Error e){LogList.log("VideoPlayer.play",e);}
		catch(Exception e){LogList.log("VideoPlayer.play",e);}
	}
	
	public void stop(){
		try{
			if(container!=null){
				// Removing the container detaches its surface, whose destroyed callback then
				// releases the player.
				this.removeAllViews();
				container = null;
			}
		}
		catch(Exception e){}
	}
	
	public void pause(){
		if(container==null || container.mediaPlayer==null) return;
		container.mediaPlayer.pause();
	}
	
	public void resume(){
		if(container==null || container.mediaPlayer==null) return;
		// start() continues from the paused position.
		container.mediaPlayer.start();
	}
	
	public void seekTo(int milliseconds){
		if(container==null || container.mediaPlayer==null) return;
		container.mediaPlayer.seekTo(milliseconds);
	}
	
	/**
	 * A surface that owns one MediaPlayer, which exists only between surface creation and
	 * destruction.
	 */
	private class VideoContainer extends SurfaceView{
		
		public MediaPlayer mediaPlayer = null;
		/**
		 * These stay 0 until the player reports a size, and are set only when the aspect ratio is
		 * kept.
		 */
		private int mVideoWidth = 0;
		private int mVideoHeight = 0;
		
		public Uri uri;
		public boolean isLooping;
		public boolean isKeepScale;
		private final Context mContext;
		private final Runnable onFinish;
		private final OnProgressChanged onPrepared;
		private final OnProgressChanged onProgress;
		/**
		 * Progress timer, replaced each time a player is prepared.
		 */
		private Timer timer = null;
		
		public VideoContainer(Context context,final Uri uri,final boolean isLooping,final boolean isKeepScale,boolean zOrderOnTop,final Runnable onClick,final Runnable onFinish,final OnProgressChanged onPrepared,final OnProgressChanged onProgress) {
			super(context);
			
			mContext = context;
			this.uri = uri;
			this.isLooping = isLooping;
			this.isKeepScale = isKeepScale;
			this.onFinish = onFinish;
			this.onPrepared = onPrepared;
			this.onProgress = onProgress;
			
			if(onClick!=null){
				setClickable(true);
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClick.run();
					}
				});
			} else {
				setClickable(false);
			}
			
			this.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {

				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// Each new surface opens the video again from the start.
					openVideo();
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Locked together with the progress task so the task never reads a released
					// player.
					synchronized (VideoContainer.this) {
						if (mediaPlayer != null) {
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
					// The timer is made again when a new player is prepared.
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
				}
			});
			this.getHolder().setFixedSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (zOrderOnTop) {
				setZOrderOnTop(true);
				setBackgroundColor(Color.BLACK);
			}
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}

		public void openVideo() {
			if (uri == null)return;
			// Ask the music service to pause before the video starts
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			// Any player left from an earlier surface is released before a new one is built.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setLooping(isLooping);
				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {}});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A looping player's end is not treated as finished. Otherwise the surface
						// turns black and onFinish runs.
						if (!isLooping){
							VideoContainer.this.setBackgroundColor(Color.BLACK);
							if(onFinish!=null) onFinish.run();
						}
					}});
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
					@Override
					public void onSeekComplete(MediaPlayer mp) {}});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what,int extra) {
						// Calls the enclosing layout's stop(), which removes this surface.
						// Returning true marks the error handled, so the player does not then call
						// the completion listener and onFinish does not run for an error.
						stop();
						LogList.logError("VideoPlayer",
								decodeMediaError(what,extra));
						return true;
					}});
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what,int extra) {
						return false;
					}});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp){
						// Playback starts as soon as preparation ends. getDuration() is in
						// milliseconds.
						mediaPlayer.start();
						if(onPrepared != null) onPrepared.run(mediaPlayer.getDuration());
						if (timer != null) timer.cancel();
						timer = new Timer();
						// Ticks start at once and repeat every second on the timer's own thread,
						// so onProgress is not called on the UI thread.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								int position;
								synchronized (VideoContainer.this) {
									if (mediaPlayer == null) return;
									position = mediaPlayer.getCurrentPosition();
								}
								// The callback runs outside the lock, so slow work in it does not
								// hold up surface destruction.
								if(onProgress != null) onProgress.run(position);
							}
						}, 0, 1000);
					}});
				mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
		            @Override
		            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		                if(isKeepScale){
		                	mVideoWidth = mp.getVideoWidth();
			                mVideoHeight = mp.getVideoHeight();
			                // A zero dimension means the size is not known yet, so the buffer
			                // keeps its previous size.
			                if (mVideoWidth != 0 && mVideoHeight != 0) {
			                    VideoContainer.this.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			                }
		                }
		            }
		        });
				mediaPlayer.setDataSource(mContext, uri);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDisplay(VideoContainer.this.getHolder());
				mediaPlayer.setScreenOnWhilePlaying(true);
				// openVideo is called from surfaceCreated, so the holder already has a surface
				// when preparation begins.
				mediaPlayer.prepareAsync();
			} catch (Error e) {LogList.log("VideoPlayer", e);}
			catch (Exception e) {LogList.log("VideoPlayer", e);}
		}
		
		// Keeps the video's aspect ratio inside the available space
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if(isKeepScale){
		        // While the video size is unknown both sizes are 0, and exact or at-most specs
		        // then give the full available space.
		        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		        if (mVideoWidth > 0 && mVideoHeight > 0) {
		        	// Multiplying across compares the two aspect ratios without dividing. A 1920
		        	// by 1080 video in 1000 by 1000 gives 1920000 > 1080000, so height becomes
		        	// 1080*1000/1920 = 562 and width stays 1000.
		        	if(mVideoWidth*height>mVideoHeight*width){
		        		height = mVideoHeight*width/mVideoWidth;
		        	} else if(mVideoWidth*height<mVideoHeight*width){
		        		width = mVideoWidth*height/mVideoHeight;
		        	}
		        }
		        setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
	    }
	}
	
	/**
	 * Turns a player error code into the name of its constant. extra is ignored, and codes not
	 * listed give the unknown name.
	 */
	public static String decodeMediaError(int what,int extra){
		String errString = "";
        switch(what){
          case MediaPlayer.MEDIA_ERROR_UNKNOWN:{
        	  errString = "MEDIA_ERROR_UNKNOWN";
        	  break;
          }
          case MediaPlayer.MEDIA_ERROR_SERVER_DIED:{
        	  errString = "MEDIA_ERROR_SERVER_DIED";
        	  break;
          }
          case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:{
        	  errString = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
        	  break;
          }
          default:{
        	  errString = "MEDIA_ERROR_UNKNOWN";
          }
        }
        return errString;
	}
	
	/**
	 * Does the same for info codes, again ignoring extra and falling back to the unknown name.
	 */
	public static String decodeMediaInfo(int what,int extra){
		String infoString = "";
        switch(what){
          case MediaPlayer.MEDIA_INFO_UNKNOWN:{
        	  infoString = "MEDIA_INFO_UNKNOWN";
        	  break;
          }
          case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:{
        	  infoString = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
        	  break;
          }
          case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:{
        	  infoString = "MEDIA_INFO_BAD_INTERLEAVING";
        	  break;
          }
          case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:{
        	  infoString = "MEDIA_INFO_NOT_SEEKABLE";
        	  break;
          }
          case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:{
        	  infoString = "MEDIA_INFO_METADATA_UPDATE";
        	  break;
          }
          default:{
        	  infoString = "MEDIA_INFO_UNKNOWN";
          }
        }
        return infoString;
	}
	
}
