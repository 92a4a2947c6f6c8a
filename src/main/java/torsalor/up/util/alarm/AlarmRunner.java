/*
 * Resolves an alarm URL into an alarm and shows it full screen, waking the device and appearing
 * over the lock screen. The static start method checks the URL with getAlarmByUrl and may drop
 * ItemAlarm or ItemButtons alarms whose column says to ignore them, posting a notification
 * instead. Otherwise it launches this activity with the same URL as intent data, and onCreate
 * resolves it again and builds an AlarmRunnerLayout. Because the URL is resolved twice, the error
 * notifications and alarmCache removals in getAlarmByUrl can happen on either call. A screen wake
 * lock is held only between onResume and onPause, and the preview flag decides whether Back closes
 * the screen.
 */
package torsalor.up.util.alarm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.sns.user.User;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.LogList;

/**
 * Full-screen activity that shows one alarm from a "torsalor:alarmrunner" URL carried as intent
 * data. If the URL does not resolve to an alarm, the activity finishes at once.
 */
public class AlarmRunner extends Activity {
	
	static{System.loadLibrary("sign");}
	
	/**
	 * getAlarmByUrl rejects any URL not starting with this prefix before it reads any arguments.
	 */
	public static final String SHORTCUT = "torsalor:alarmrunner";
		
	/**
	 * Set only in onCreate when an alarm resolves and null otherwise, which onDestroy checks
	 * before stopping it.
	 */
	protected AlarmRunnerLayout layout;
	/**
	 * Non-null only between onResume, which acquires a new lock, and onPause, which releases it
	 * and clears the field.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Copied from the resolved AlarmItem; onKeyUp lets Back finish the activity only when this is
	 * true.
	 */
	private boolean preview = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any Error or Exception here is logged and swallowed, so a failure leaves the activity
		// open in whatever state it reached.
		try {			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AnalyticsConfig.setAppkey("UMENG_APPKEY_PLACEHOLDER");
			AnalyticsConfig.setChannel(this.getString(R.string.download_source));
			MobclickAgent.updateOnlineConfig(this);
			MobclickAgent.openActivityDurationTrack(true);
			
			final User user = new User(this);
			
			final Window window = this.getWindow();
			// Together these flags turn the screen on, show the window above the lock screen,
			// dismiss the keyguard and keep the screen on while the alarm is shown.
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				
			final FrameLayout container = new FrameLayout(this);
			container.setBackgroundColor(Color.WHITE);
			this.setContentView(container);
							
			final Intent intent = this.getIntent();
			// A missing intent or missing data gives a null URL, for which getAlarmByUrl posts its
			// "no URL" notification and returns null.
			final String url = (intent != null && intent.getDataString() != null ? intent.getDataString() : null);
			final AlarmItem alarmItem = getAlarmByUrl(user, url);
			
			// No alarm means nothing to show, so the activity closes; any reason was already
			// posted as a notification inside getAlarmByUrl.
			if (alarmItem == null) {
				this.finish();
			} else {
				preview = alarmItem.preview;
				layout = new AlarmRunnerLayout(user, alarmItem.alarm, alarmItem.preview);
				container.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// start runs only after the layout is attached and fills the container.
				layout.start();
			}
		} catch (Error err) {
			LogList.log("AlarmRunner.create", err);
		} catch (Exception e) {
			LogList.log("AlarmRunner.create", e);
		}
	}
	
	/**
	 * Pairs a resolved alarm with the preview flag read from its URL.
	 */
	public static class AlarmItem {
		final Alarm alarm;
		final boolean preview;
		public AlarmItem(Alarm alarm, boolean preview) {
			this.alarm = alarm;
			this.preview = preview;
		}
	}
	/**
	 * Checks the prefix and parses the arguments. It then looks the alarm up by "id" in alarmCache
	 * or, failing that, reads and parses the file named by the URL-decoded "path". An alarm
	 * without an id counts as not found. For arguments {id: "42", preview: "TRUE"}, the alarm
	 * comes from the cache and is returned without the isTaskValid check because preview is true.
	 */
	public static AlarmItem getAlarmByUrl(User user, String url) {
		try {
			if (url == null || !url.startsWith(SHORTCUT)) {
				Utils.showNotification(
						user, (int) System.currentTimeMillis(), 
						user.context.getString(R.string.alarmerror), 
						user.context.getString(R.string.error_alarmnourl), ""
				);
				return null;
			}
			final HashMap<String, String> argu = Network.getUrlArguments(url);
			if (argu == null) {
				Utils.showNotification(
						user, (int) System.currentTimeMillis(), 
						user.context.getString(R.string.alarmerror), 
						user.context.getString(R.string.error_alarmnoargu), ""
				);
				return null;
			}
			// Only a "preview" value equal to "true", ignoring case, enables preview; "1" or "yes"
			// gives false.
			final boolean preview = (argu.containsKey("preview") && "true".equalsIgnoreCase(argu.get("preview")));
			Alarm alarm = null;
			final String id = argu.get("id");
			// An id takes precedence, and a path argument is read only when there is no id.
			if (id != null) {
				alarm = user.alarmCache.getById(id);
			} else {
				final String alarmPath = argu.get("path");
				if (alarmPath != null) {
					// Uri.decode turns a percent-encoded path such as "%2Fsdcard%2Fa.txt" into
					// "/sdcard/a.txt".
					final String path = Uri.decode(alarmPath);
					if (FileInfo.isFileOk(path)) {
						final byte[] data = Utils.getFileContent(path);						
						if (data != null) {
							// Bytes are decoded with the platform default charset.
							final String content = new String(data);
							alarm = Alarm.parseAlarm(user.context, content);
						}
					}
				}
			}
			if (alarm == null || alarm.getId() == null) {
				Utils.showNotification(
						user, (int) System.currentTimeMillis(), 
						user.context.getString(R.string.alarmerror), 
						user.context.getString(R.string.error_alarmnotfound), ""
				);
				return null;
			}
			// Preview alarms skip the validity check. An invalid real alarm is removed from the
			// cache, which is then saved, and null is returned without a notification.
			if (preview || alarm.isTaskValid(user)) {
				return new AlarmItem(alarm, preview);
			} else {
				user.alarmCache.remove(alarm); user.alarmCache.save();								
			}
		} catch (Error err) {
			// Failures are logged together with the URL and fall through to return null.
			LogList.log("isValidAlarmUrl:" + url, err);
		} catch (Exception e) {
			LogList.log("isValidAlarmUrl:" + url, e);
		}
		return null;
	}
	/**
	 * Entry point for firing an alarm from its URL: validates it, applies the column ignore rule,
	 * then launches this activity.
	 */
	public final static void start(User user, String url) {
		try {
			final Context context = user.context;
			final AlarmItem alarmItem = getAlarmByUrl(user, url);
			if (alarmItem == null) {
				LogList.logError("AlarmRunner.start", "AlarmRunner.start: null alarm item.");
				return;
			}
			// For an ItemAlarm that is not a preview and whose column exists and reports
			// shouldIgnor, the alarm is removed and only a notification is posted. Its target is
			// "task:" + domain + "/" + columnId + "/" + contentId, e.g. "task:d/c7/x". A column
			// that is not found does not block the launch.
			if (alarmItem.alarm instanceof ItemAlarm) {
				final String columnId = ((ItemAlarm) alarmItem.alarm).columnId;
				final String domain = ((ItemAlarm) alarmItem.alarm).columnDomain;
				final String contentId = ((ItemAlarm) alarmItem.alarm).contentId;
				final Column column = user.columnCache.findById(columnId);
				if (!alarmItem.preview && column != null && column.shouldIgnor()) {
					user.alarmCache.remove(alarmItem.alarm);
					user.alarmCache.save();
					Utils.showNotification(
							user.context, (int) System.currentTimeMillis(), R.drawable.icon, 
							alarmItem.alarm.getMessage(),
							alarmItem.alarm.getShownSource(user), 
							alarmItem.alarm.getMessage(), 
							"task:" + domain + "/" + columnId + "/" + contentId, 
							false, true, true);
					return;
				}
			}
			// Same ignore rule as above, applied to ItemButtons alarms.
			if (alarmItem.alarm instanceof ItemButtons) {
				final String columnId = ((ItemButtons) alarmItem.alarm).columnId;
				final String domain = ((ItemButtons) alarmItem.alarm).columnDomain;
				final String contentId = ((ItemButtons) alarmItem.alarm).contentId;
				final Column column = user.columnCache.findById(columnId);
				if (!alarmItem.preview && column != null && column.shouldIgnor()) {
					user.alarmCache.remove(alarmItem.alarm);
					user.alarmCache.save();
					Utils.showNotification(
							user.context, (int) System.currentTimeMillis(), R.drawable.icon, 
							alarmItem.alarm.getMessage(),
							alarmItem.alarm.getShownSource(user), 
							alarmItem.alarm.getMessage(), 
							"task:" + domain + "/" + columnId + "/" + contentId, 
							false, true, true);
					return;
				}
			}
			// The intent carries the original URL, so onCreate resolves the alarm again from its
			// data.
			final Intent intent = getStartMeIntent(context, url);
			if (intent == null) {
				LogList.logError("AlarmRunner.start", "AlarmRunner.start: null intent.");
				return;
			}
			context.startActivity(intent);
		} catch (Error err) {
			LogList.log("AlarmRunner.start", err);
		} catch (Exception e) {
			LogList.log("AlarmRunner.start", e);
		}
	}
	// Targets the second activity declared in this package's manifest.
	private static final Intent getStartMeIntent(Context context, String url) {
		// Exceptions, such as the package declaring fewer than two activities, are logged and
		// yield null, which start logs as "null intent".
		try {
			final PackageManager pm = context.getPackageManager();
			final String pkgName = context.getPackageName();
			final PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS | PackageManager.GET_URI_PERMISSION_PATTERNS | PackageManager.GET_ACTIVITIES);
			final ComponentName comp = new ComponentName(pkgName, pkgInfo.activities[1].name);
			final Intent intent = new Intent();
			intent.setComponent(comp);
			intent.setData(Uri.parse(url));
			// NEW_TASK is needed because the context passed to start need not be an Activity;
			// CLEAR_TOP drops activities above an existing instance of the target in its task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return intent;
		} catch (Error err) {
			LogList.log("AlarmRunner.getStartMeIntent", err);
			return null;
		} catch (Exception e) {
			LogList.log("AlarmRunner.getStartMeIntent", e);
			return null;
		}
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back on key down stops the default handling from finishing the activity; the
		// decision is made on key up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen only for a preview; for a real alarm it is consumed and does
			// nothing.
			if (preview) this.finish();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		try {
			// Releasing here pairs with the acquire in onResume, so the screen is not held bright
			// while the activity is paused.
			if (mWakeLock != null) {
				mWakeLock.release(); mWakeLock = null;
			}
			MobclickAgent.onPause(this);
		} catch (Error err) { } catch (Exception e) { }
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		try {
			// SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at full
			// brightness; a fresh lock is made on each resume.
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "");
			mWakeLock.acquire();
			MobclickAgent.onResume(this);
			// The sync runs after the wake lock and analytics calls, so a failure here, which is
			// swallowed, cannot skip them.
			layout.user.sync(null, null);
		} catch (Error err) { } catch (Exception e) { }
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		try {
			if (layout != null) {
				layout.stop();
				// The recycled check prevents recycling the layout's bitmap twice.
				if (layout.bg != null && !layout.bg.isRecycled()) {
					layout.bg.recycle();
				}
			}
			MobclickAgent.onKillProcess(this);
		} catch (Error err) { } catch (Exception e) { }
	}

}
