package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import torsalor.up.sns.user.User;
import torsalor.up.util.file.LogList;

/**
 * Fetches the shares waiting for the signed-in user (share/get.php, through
 * SessionCache._sync, which saves them and shows their notices), then stops.
 */
public class ShareService extends Service {
	
	/**
	 * The triggering broadcast may be null. A connectivity change that reports no connection
	 * starts nothing.
	 */
	public static void start(Context context, Intent intent) {
		if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
				&& intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) return;
		try {
			context.startService(new Intent(context, ShareService.class));
		} catch (Exception e) {
			LogList.log("ShareService.start", e);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {return null;}
	
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				try {
					final User user = new User(ShareService.this);
					if (user.id != null) user.sessionCache._sync();
				} catch (Error e) {
					LogList.log("ShareService", e);
				} catch (Exception e) {
					LogList.log("ShareService", e);
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
