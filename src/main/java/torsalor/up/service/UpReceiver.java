/*
 * Routes incoming broadcasts by action. Boot, connectivity, media-mounted, user-present and power
 * events all start ShareService with the received intent. Upload and download actions, including
 * their stop forms, are retargeted to UploadService or DownloadService. Any other intent, or one
 * with no action, is opened as a data URI. Any exception during routing is only logged.
 */
package torsalor.up.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import torsalor.noza.Url;
import torsalor.up.util.alarm.AlarmCache;
import torsalor.up.util.file.LogList;

public class UpReceiver extends BroadcastReceiver {
	
	/**
	 * These action strings are shared: UploadService's static helpers broadcast the upload pair,
	 * and its onStartCommand compares against them.
	 */
	public static final String ACTION_DOWNLOAD = "torsalor.noza.intent.action.DOWNLOAD";
	public static final String ACTION_UPLOAD = "torsalor.noza.intent.action.UPLOAD";
	
	public static final String ACTION_STOPDOWNLOAD = "torsalor.noza.intent.action.STOPDOWNLOAD";
	public static final String ACTION_STOPUPLOAD = "torsalor.noza.intent.action.STOPUPLOAD";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
		final String action = intent.getAction();
		
		if (action == null) {
			open(context, intent);
			
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			ShareService.start(context, intent);
			
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ShareService.start(context, intent);
		
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			ShareService.start(context, intent);

		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			ShareService.start(context, intent);
			
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			ShareService.start(context, intent);
			
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			ShareService.start(context, intent);
			
		} else if (action.equals(ACTION_DOWNLOAD) || action.equals(ACTION_STOPDOWNLOAD)) {
			// setClass makes the same intent an explicit service intent while keeping its action
			// and extras, which the target service reads.
			intent.setClass(context, DownloadService.class);
			context.startService(intent);
			
		} else if (action.equals(ACTION_UPLOAD) || action.equals(ACTION_STOPUPLOAD)) {
			intent.setClass(context, UploadService.class);
			context.startService(intent);
			
		} else open(context, intent);
		
		} catch (Exception e) {
			LogList.logMessage("UpReceiver.onReceive", "Failed:" + e);
		}
	}
	
	private void open(Context context, Intent intent) {
		final String url = intent.getDataString();
		// A null data string skips the alarm check and goes to Url.open as is. Only URIs with this
		// prefix start the alarm.
		if (url != null && url.startsWith("torsalor:alarmrunner")) {
			LogList.logMessage("UpReceiver.open", "Alarm:" + url);
			AlarmCache.startAlarm(context);
		} else {
			Url.open(context, url);
		}
	}
}
