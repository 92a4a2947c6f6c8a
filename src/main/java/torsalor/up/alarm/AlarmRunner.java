/*
 * Shows the full-screen ringing view when an alarm fires. onCreate turns the screen on over the
 * lock screen, strips SHORTCUT from the intent data to get the tone, looks the alarm up through
 * AlarmDB, and hands it to AlarmRunnerLayout, which starts playing. A full wake lock is held only
 * between onResume and onPause, and onDestroy stops playback.
 */
package torsalor.up.alarm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import torsalor.up.sns.user.User;

public class AlarmRunner extends Activity {
    
	/**
	 * Scheme prefix that AlarmDB.getPendingIntent puts before the tone; onCreate removes it again.
	 */
	public static final String SHORTCUT = "alarmrunner:";
	
    private PowerManager.WakeLock mWakeLock = null;
    
    protected AlarmRunnerLayout layout;
    
    static {
        System.loadLibrary("sign");
    }
    
  	@Override public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		
  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  		
		final User user = new User(this);
		
		final Window window = this.getWindow();
		// Any exception from these flags is swallowed so the screen still opens.
		try {
			window.setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			);
			window.setFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			);
			window.setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			);
			window.setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			);
			window.setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
			);
		} catch (Exception e) {}
  		
		String tone = null;
  		final Intent intent = getIntent();
		if (intent != null && intent.getDataString() != null) {
			tone = intent.getDataString();					
		} 
		if (tone != null && tone.startsWith(SHORTCUT)) tone = tone.substring(SHORTCUT.length());
		
  		// A null or unmatched tone gives null, so a fresh Alarm is shown instead and the layout
  		// always has an alarm to work with.
  		Alarm a = AlarmDB.findAlarmByTone(user, tone);
  		if (a == null) a = new Alarm();
  		layout = new AlarmRunnerLayout(user, a);
		setContentView(layout);
        layout.start();
  		
	}
  	
	public final static void start(final Context context, final String url) {
		final Intent i = AlarmRunner.getStartMeIntent(context, url);
		if (i != null) context.startActivity(i);
	}
	
	// Targets the second activity declared in the package
	private final static Intent getStartMeIntent(Context context, final String url) {
		Intent rtn = null;
		try {
			final PackageManager pm = context.getPackageManager();
			final String packageName = context.getPackageName();
			// Any failure here, such as the package declaring fewer than two activities, is caught
			// below and makes the method return null, which start then ignores.
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 14337);
			final ComponentName localComponentName = new ComponentName(packageName, packageInfo.activities[1].name);
			rtn = new Intent();
			rtn.setComponent(localComponentName);
			rtn.setData(Uri.parse(url));
			// NEW_TASK lets this start from a context that is not an activity.
			rtn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			rtn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} catch(Exception e){
			rtn = null;
		}
		return rtn;
	}
		
	/**
	 * Consuming every key press means Back cannot close the ringing screen; only the layout's
	 * buttons do.
	 */
	@Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override 
	public void onStart() {
		super.onStart();
	}
	
	@Override 
	public void onStop() {
		super.onStop();
	}
	
    @Override protected final void onPause() {
        super.onPause();
        // Released and cleared so onResume can acquire a fresh lock each time.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override protected final void onResume() {
        super.onResume();
        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired.
        mWakeLock = pm.newWakeLock(
        	PowerManager.FULL_WAKE_LOCK 
        	| PowerManager.ACQUIRE_CAUSES_WAKEUP, 
        	""
        );
        mWakeLock.acquire();
    }
    
    @Override protected final void onDestroy() {
    	// Stops the looping tone so it does not outlive the screen.
    	layout.stop();
    	super.onDestroy();
    }
	
}
