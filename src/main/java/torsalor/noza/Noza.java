/*
 * Starts the app's single screen: it records the display metrics into UpLayout, builds NozaLayout
 * around a User, and publishes that layout as current so Url.open(Context, String) can reach it.
 * When there is no user id, it registers the device first. start then chooses between Register,
 * for a user with no username, and a sync followed by opening the launching intent's URL. Two
 * receivers are registered in onCreate and unregistered in onDestroy: one routes chat broadcasts
 * to the chat views, the other turns WeChat share results into toasts. isShown tracks whether the
 * activity is in the foreground, and refreshOnResume lets other code ask for one re-sync at the
 * next resume.
 */
package torsalor.noza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import torsalor.noza.column.ColumnChat;
import torsalor.noza.wxapi.WXEntryActivity;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.user.User;
import torsalor.up.util.DeviceInfo;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.QuitDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.LogList;

/**
 * The main activity: hosts NozaLayout for the current user, registers the device or opens
 * Register when there is no account yet, and hands an intent's data URL to Url.open.
 */
public class Noza extends Activity {
	
	// The native cipher User uses. A host without the library (a JVM test) still starts.
	static{try {System.loadLibrary("sign");} catch (UnsatisfiedLinkError e) {}}
	
	/**
	 * Copies of UpLayout's display values; onCreate overwrites both these and UpLayout's own, so
	 * the two agree after the first creation.
	 */
	public static float screenDensity = UpLayout.SCREEN_DENSITY;
	public static int screenWidth = UpLayout.SCREEN_WIDTH;
	public static int screenHeight = UpLayout.SCREEN_HEIGHT;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isShown = false;
	/**
	 * Set elsewhere to request a sync; onResume clears it and syncs once, but only when the layout
	 * exists and the user has an id.
	 */
	public static boolean refreshOnResume = false;
	
	/**
	 * Delegates to UpLayout.scale, which uses the density stored in onCreate.
	 */
	public static int scale(float number) {
		return UpLayout.scale(number);
	}
	
	// The layout of the living Noza, for Url.open(Context, String).
	static NozaLayout current = null;
	
	public final FileInfo.MediaStoreCache mediaStore = new FileInfo.MediaStoreCache();
	
	private User user;
	private NozaLayout layout;
	
	/**
	 * URLs with the ColumnChat refresh prefix go to ColumnChat and all others go to Chat; a
	 * broadcast without a url extra, or one arriving before the layout exists, is dropped.
	 */
	private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String url = intent.getStringExtra("url");
			if (url == null || layout == null) return;
			if (url.startsWith(ColumnChat.SHORTCUT_REFRESH)) {
				ColumnChat.refreshOrSign(layout, url);
			} else {
				Chat.refreshOrSign(layout, url);
			}
		}
	};
	
	/**
	 * Maps the share result carried in the extra to a toast; any other value, including null,
	 * shows nothing.
	 */
	private final BroadcastReceiver wxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String url = intent.getStringExtra(WXEntryActivity.WX_BROADCAST_EXTRA_URL);
			if (WXEntryActivity.SHORTCUT_RESP_SUCCEED.equals(url)) {
				Alert.toast(Noza.this, R.string.share_succeed);
			} else if (WXEntryActivity.SHORTCUT_RESP_CANCEL.equals(url)) {
				Alert.toast(Noza.this, R.string.share_wechat_cancel);
			} else if (WXEntryActivity.SHORTCUT_RESP_AUTHDENY.equals(url)) {
				Alert.toast(Noza.this, R.string.share_wechat_authdeny);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Errors and exceptions are both only logged, so a failed start leaves the activity open
		// with whatever was set before the failure.
		try {
			AnalyticsConfig.setAppkey("UMENG_APPKEY_PLACEHOLDER");
			AnalyticsConfig.setChannel(this.getString(R.string.download_source));
			MobclickAgent.updateOnlineConfig(this);
			MobclickAgent.openActivityDurationTrack(true);
			
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			screenDensity = UpLayout.SCREEN_DENSITY = metrics.density;
			// Width takes the shorter side and height the longer, so the values don't swap with
			// orientation; e.g. a landscape 1920x1080 display gives width 1080 and height 1920.
			screenWidth = UpLayout.SCREEN_WIDTH = Math.min(metrics.widthPixels, metrics.heightPixels);
			screenHeight = UpLayout.SCREEN_HEIGHT = Math.max(metrics.widthPixels, metrics.heightPixels);
			
			user = new User(this);
			layout = new NozaLayout(user);
			setContentView(layout);
			// Published right after setContentView, so Url.open can reach this layout from now on.
			current = layout;
			
			register(chatReceiver, "torsalor.up.noza.CHATRECEIVED");
			register(wxReceiver, WXEntryActivity.WX_BROADCAST_ACTION);
			
			// No id means the device has no account yet. A missing sim_id is filled from the
			// device id before register; on success start runs, and on failure the message is
			// shown and the activity finishes once it is dismissed.
			if (user.id == null) {
				if (user.sim_id == null) user.sim_id = DeviceInfo.getUniqueId(this);
				user.register(new Runnable() {
					@Override
					public void run() {
						start();
					}
				}, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						Alert.alert(Noza.this, rtn, new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				});
			} else {
				start();
			}
		} catch (Error err) {
			LogList.log("Noza.create", err);
		} catch (Exception e) {
			LogList.log("Noza.create", e);
		}
	}
	
	/**
	 * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
	 * from other apps don't reach it; earlier versions use the two-argument form.
	 */
	private void register(BroadcastReceiver receiver, String action) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, new IntentFilter(action));
		}
	}
	
	// A user without a profile fills one in; any other user is synced and the board refreshed.
	private void start() {
		if (TextUtils.isEmpty(user.profile.username)) {
			new Register(layout);
		} else {
			sync();
			open(getIntent());
		}
	}
	
	/**
	 * Syncs the user and, on success, the layout; a failure message is toasted, and a null one is
	 * ignored.
	 */
	private void sync() {
		user.sync(new Runnable() {
			@Override
			public void run() {
				layout.sync();
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				if (rtn != null) Alert.toast(Noza.this, rtn);
			}
		});
	}
	
	private void open(Intent intent) {
		// Only the intent's data string is used; an intent without data opens nothing.
		final String url = (intent != null ? intent.getDataString() : null);
		if (url != null) Url.open(layout, url);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored with setIntent so that getIntent in start sees the newest intent. It is opened
		// now only for a registered user; otherwise start opens it once registration finishes and
		// the user has a username.
		setIntent(intent);
		if (layout != null && user.id != null) open(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isShown = true;
		MobclickAgent.onResume(this);
		if (refreshOnResume && layout != null && user.id != null) {
			refreshOnResume = false;
			sync();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isShown = false;
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws for a receiver that was never registered, as after an early
		// failure in onCreate; such failures are swallowed here.
		try {
			// Compared before clearing, because a Noza created later may already have replaced
			// current with its own layout.
			if (current == layout) current = null;
			unregisterReceiver(chatReceiver);
			unregisterReceiver(wxReceiver);
			MobclickAgent.onKillProcess(this);
		} catch (Error err) { } catch (Exception e) { }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once the layout exists, Back always shows the quit dialog instead of closing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && layout != null) {
			new QuitDialog(layout);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
