/*
 * Shows a full-screen dialog that plays one audio URI, counts down the remaining seconds and
 * toggles pause and resume when its animated panel is tapped. The constructor builds the views,
 * shows the dialog and then calls play(), which hands the path to the nested AudioPlayer, a
 * wrapper around one MediaPlayer and one Timer. AudioPlayer prepares asynchronously, starts on
 * prepare, reports the duration once and the position every second from the Timer thread, and
 * releases both in stop(). The progress and toast callbacks cast the context to Activity to reach
 * the UI thread, so the context must be an Activity. A static helper plays a one-off sound through
 * AsyncPlayer.
 */
package torsalor.up.util.file;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AsyncPlayer;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import torsalor.up.util.DrawableCD;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;

public class AudioPlayerDialog extends Dialog {
	
	private final Context mContext;
	private final String mAudioPath;
	/**
	 * Total length in milliseconds; starts as the constructor argument and is replaced by the
	 * prepared duration only when that is positive.
	 */
	public long length;
	private AudioPlayer player;
	private final DrawableCD drawable;
	
	public final CnTextView progressHint;

	/**
	 * Finishing stops and dismisses the dialog. Progress arrives on the Timer thread, so the text
	 * is built there and only setText is posted to the UI thread. Example: length 65000 and
	 * position 12000 give 53000 / 1000 = 53, shown as 53'.
	 */
	public void play(){
		player.play(Uri.parse(mAudioPath), new Runnable() {
			public void run() {
				stop();
				dismiss();
			}
		}, new Utils.IntRunnable() {
			@Override
			public void run(int duration) {
				if (duration > 0) length = duration;
			}
		}, new Utils.IntRunnable() {
			@Override
			public void run(int progress) {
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
	 * The reference is dropped after release; pause, resume, play and the tap handler dereference
	 * player unchecked, so they need it non-null.
	 */
	public void stop(){
		player.stop(); player = null;
	}
	
	/**
	 * Keeps the disc animation in step with playback, the same pairing the tap handler uses.
	 */
	public void pause(){
		player.pause();
		drawable.stop();
	}
	
	public void resume(){
		player.resume(); 
		drawable.start();
	}
	
	/**
	 * Shows the dialog and starts playback itself, so callers need not call show() or play().
	 */
	public AudioPlayerDialog(Context context, boolean isLooping, long length, String audioPath) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mAudioPath = audioPath;
		this.length = length;
		
		// Player errors are surfaced to the user as toasts.
		player = new AudioPlayer(context, new LogList.OnLog() {
			public void run(Context context, int logLevel, String message) {
				toast(message);
			}
		});
		// Must be set before play(), which reads isLooping when it creates the MediaPlayer.
		player.isLooping = isLooping;
		
		final int padding = UpLayout.scale(20);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Skin.TRANSPARENT_SUPERLIGHT);
		layout.setPadding(padding, padding, padding, padding);
		
		final FrameLayout frame = new FrameLayout(context);
		frame.setBackgroundColor(Color.BLACK);
		final int fp = UpLayout.scale(10);
		frame.setPadding(fp, fp, fp, fp);
		
		final LinearLayout inner = new LinearLayout(context);
		inner.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		drawable = new DrawableCD(context);
		drawable.setOneShot(false);
		inner.setBackground(drawable);
		inner.setClickable(true);
        inner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Chooses by the player's actual state, so a tap during preparation, when nothing
				// is playing yet, calls resume.
				if (player.isPlaying()) {
					player.pause();
					drawable.stop();
				} else {
					player.resume();
					drawable.start();
				}
			}
		});
        // The animation starts 500 ms later regardless of whether preparation has finished.
        new Handler().postDelayed(new Runnable() { 
        	@Override
        	public void run (){
        		drawable.start();
        	}
        }, 500); 
		inner.setPadding(padding, padding, padding, padding);
		frame.addView(inner, new FrameLayout.LayoutParams(
			UpLayout.scale(280), UpLayout.scale(210)
		));
		layout.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		progressHint = new CnTextView(context);
        progressHint.setBackgroundColor(Color.TRANSPARENT);
        progressHint.setTextSize(16);
        progressHint.setTextColor(Color.WHITE);
        // Initial hint from the given length, e.g. 30000 shows 30'.
        progressHint.setText(String.valueOf(length / 1000) + "'");
        progressHint.setSingleLine(false);
        inner.addView(progressHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Window window = getWindow();
		// requestFeature has to come before setContentView or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// Only the back key cancels; touches outside the panel are ignored.
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		// Cancelling releases the player; the finish path calls stop() itself because dismiss()
		// does not fire this listener.
		setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				stop();
			}
		});
		show();
		
		// Applied after show() so the window fills the screen.
		final WindowManager.LayoutParams wl = window.getAttributes();
		wl.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wl.windowAnimations = android.R.style.Animation_Dialog;
		wl.alpha = 1.0f;
		wl.gravity = Gravity.CENTER;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
		
		play();
	}
	
	/**
	 * Callers may run off the UI thread, so the toast is posted to it.
	 */
	private void toast(final String toast){
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static class AudioPlayer{	
		final Context mContext;
		final LogList.OnLog logListener;
		public boolean isLooping = false;
		
		public AudioPlayer(Context context, LogList.OnLog logListener){
			mContext = context;
			this.logListener = logListener;
		}
		
		public boolean isNull(){
			return (player == null);
		}
		
		public boolean isPlaying(){
			return (player != null) && player.isPlaying();
		}
		
		MediaPlayer player = null;
		Timer timer = null;
		/**
		 * The inner catch lets release() still run when stop() throws on a player that never
		 * started; errors from the Timer are ignored by the outer catch.
		 */
		public void stop(){
			try{
				if(player!=null){
					try{
						player.stop();
					}catch(Exception e){}
					player.release();
					player = null;
				}
				if(timer!=null){
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}catch(Exception e){}
		}
		
		public void play(Uri uri, final Runnable onFinish, final Utils.IntRunnable onPrepared, final Utils.IntRunnable onProgress){
			// Releases any earlier MediaPlayer and Timer so only one pair exists at a time.
			stop();
			try {
				player = new MediaPlayer();
	            player.setLooping(isLooping);
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	                @Override
					public boolean onError(MediaPlayer mp, final int what, final int extra) {
	                    logListener.run(mContext, LogList.LOG_TYPE_EXCEPTION, "AudioPlayer Error:" + decodeMediaError(what, extra));
	                    stop();
	                    // Returning false makes MediaPlayer also call the completion listener, so
	                    // a non-looping dialog is dismissed after an error.
	                    return false;
	                }
	            });
	            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
	                @Override
					public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
		                return false;
	                }
	            });
	            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            	@Override
					public void onCompletion(MediaPlayer mp) {
	                	// onFinish runs only when looping is off.
	                	if (!isLooping && (onFinish != null)) onFinish.run();
	                }
	            });
	            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Playback starts as soon as preparation ends; the Timer then reports
						// position immediately and every 1000 ms after.
						player.start();
						if (onPrepared != null) onPrepared.run(player.getDuration());
						timer = new Timer();
						timer.schedule(new TimerTask() {									
							@Override
							public void run() {
								// stop() may null or release the player on the UI thread meanwhile.
								MediaPlayer current = player;
								if (onProgress != null && current != null) {
									try {
										// Swallows the exception thrown when the player is
										// released between the null check and this call.
										onProgress.run(current.getCurrentPosition());
									} catch (IllegalStateException e) {}
								}
							}
						}, 0, 1000);
					}
				});
	            // Stream type must be set before preparation. prepareAsync returns at once and the
	            // prepared listener does the rest; a failure here, such as an unreadable path, is
	            // only logged.
	            player.setDataSource(mContext, uri);
	            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            player.prepareAsync();
			} catch (Exception exc) {
				logListener.run(mContext, LogList.LOG_TYPE_EXCEPTION, exc.getLocalizedMessage());
			}
		}
		
		public void pause(){
			if(player!=null) player.pause();
		}
		
		public void resume(){
			if(player!=null) player.start();
		}
		
		public void seekTo(int milliseconds){
			if(player!=null) player.seekTo(milliseconds);
		}
		
		/**
		 * Maps the error code to its constant name, ignoring extra; any code not listed becomes
		 * MEDIA_ERROR_UNKNOWN.
		 */
		public static String decodeMediaError(int what, int extra){
			String msg="";
			switch(what){
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					msg = "MEDIA_ERROR_SERVER_DIED";
					break;
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				default:
					msg = "MEDIA_ERROR_UNKNOWN";
					break;
			}
			return msg;
		}
		
		/**
		 * Same mapping for info codes, with unlisted codes becoming MEDIA_INFO_UNKNOWN.
		 */
		public static String decodeMediaInfo(int what, int extra){
			String msg="";
			switch(what){
				case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
					msg = "MEDIA_INFO_BAD_INTERLEAVING";
					break;
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					msg = "MEDIA_INFO_NOT_SEEKABLE";
					break;
				case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
					msg = "MEDIA_INFO_METADATA_UPDATE";
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					msg = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
					break;
				case MediaPlayer.MEDIA_INFO_UNKNOWN:
				default:
					msg = "MEDIA_INFO_UNKNOWN";
					break;
			}			
			return msg;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public static final void playSound(Context context, String soundUri){
		try{
			// Only http, https, rtsp and file sources are played.
			Uri uri = Uri.parse(soundUri);
			if(uri==null) return;
			String scheme = uri.getScheme();
			if(scheme==null 
					||!(scheme.equals("http") 
					|| scheme.equals("https") 
					|| scheme.equals("rtsp")
					|| scheme.equals("file")
				)) return;
			// From API 23, AsyncPlayer takes AudioAttributes. Older versions take a stream type
			// instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				new AsyncPlayer("").play(context, uri, false, new AudioAttributes.Builder()
		    		.setUsage(AudioAttributes.USAGE_MEDIA)
		    		.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
		        .build());
			}else{
				new AsyncPlayer("").play(context, uri, false, AudioManager.STREAM_MUSIC);
			}
		}catch(Exception e){}
	}
}
