/*
 * Runs uploads in a started service, keyed by an upload id. The static upload, stopUpload and
 * stopAllUploads helpers broadcast an action, and UpReceiver forwards it here. onStartCommand then
 * creates, replaces or stops the Uploader instances held in mUploaders. Starting an id that
 * already has an uploader stops and drops the old one first, so at most one uploader per id is
 * kept.
 */
package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;

import torsalor.up.sns.user.User;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.file.LogList;

public class UploadService extends Service {
	
	/**
	 * Process-wide flag. It is set true after each accepted upload or stop command and false only
	 * in onDestroy. Emptying the map does not clear it.
	 */
	public static boolean isRunning = false;
	
	public static final String EXTRA_UPLOAD_ID = "uploadId";
	public static final String EXTRA_UPLOAD_URL = "uploadUrl";
	public static final String EXTRA_UPLOAD_FILES = "uploadFiles";
	
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Lets a client bound in the same process reach this service instance; onBind always returns
	 * this one binder.
	 */
	public class LocalBinder extends Binder {
		UploadService getService() {return UploadService.this;} 
	}
	@Override
	public IBinder onBind(Intent intent) {return mBinder;}
	
	/**
	 * Maps upload id to its active Uploader. Entries leave only through a stop command or a
	 * restart of the same id.
	 */
	private final HashMap<String, Uploader> mUploaders = new HashMap<String, Uploader>();
	
	@Override
	public void onCreate() {super.onCreate();}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A sticky restart can deliver a null intent; that case and a missing action are ignored
		// without touching current uploads.
		if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
		final String action = intent.getAction();
		
		if (action.equalsIgnoreCase(UpReceiver.ACTION_UPLOAD)) {
			
			final String id = intent.getStringExtra(EXTRA_UPLOAD_ID);
			final String url = intent.getStringExtra(EXTRA_UPLOAD_URL);
			final String[] files = intent.getStringArrayExtra(EXTRA_UPLOAD_FILES);
			
			// A missing extra or an empty file array rejects the request before any existing
			// uploader is stopped.
			if (id == null || url == null || files == null || files.length == 0) return START_NOT_STICKY;
			if (mUploaders.containsKey(id)) {
				mUploaders.get(id).stop();
				mUploaders.remove(id);
			}
			
			User user = new User(UploadService.this);
			final Uploader uploader = new Uploader(UploadService.this, new LogList.OnLog() {
				@Override
				public void run(Context context, int logLevel, String message) {
					LogList.log("UploadService", logLevel, message);
				}
			}, Uploader.getDefaultProgressListener(""), null);
			// The config path is per user and per id: id "a1" for user "u" gives u's upload cache
			// dir plus "/a1.cfg".
			uploader.start(files, url, getUploadConfig(id, user.id), true);
			mUploaders.put(id, uploader);
			
			isRunning = true;
			// START_STICKY asks the system to recreate the service after it is killed; the null
			// intent it then receives is dropped by the first check.
			return START_STICKY;
		
		} else if (action.equalsIgnoreCase(UpReceiver.ACTION_STOPUPLOAD)) {
			final String id = intent.getStringExtra(EXTRA_UPLOAD_ID);
			
			try {
				// A null or blank id stops every uploader and empties the map; an id that is not
				// in the map changes nothing.
				if (id == null || id.trim().equals("")) {
					for (String currentId : mUploaders.keySet()) {
						mUploaders.get(currentId).stop();
					}
					mUploaders.clear();
				} else if (mUploaders.containsKey(id)) {
					mUploaders.get(id).stop();
					mUploaders.remove(id);
				}
			} catch (Error e) {
				LogList.log("UploadService", e);
			} catch (Exception e) {
				LogList.log("UploadService", e);
			}
			
			isRunning = true;
			return START_STICKY;
			
		} else return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    isRunning = false;
	}
	
	////////////////////////
	//Public static method//
	////////////////////////
	
	public static void upload(Context context, String uploadId, String[] uploadFiles, String uploadUrl) {
		// Repeats onStartCommand's checks so that an invalid request is never broadcast.
		if (uploadId == null || uploadUrl == null || uploadFiles == null || uploadFiles.length == 0) return;
		Intent intent = new Intent();
		intent.setAction(UpReceiver.ACTION_UPLOAD);
		intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
		intent.putExtra(EXTRA_UPLOAD_URL, uploadUrl);
		intent.putExtra(EXTRA_UPLOAD_FILES, uploadFiles);
		// The intent names no component, so it arrives only where a receiver such as UpReceiver is
		// registered for this action.
		context.sendBroadcast(intent);
	}
	
	public static void stopUpload(Context context, String uploadId) {
		Intent intent = new Intent();
		intent.setAction(UpReceiver.ACTION_STOPUPLOAD);
		intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Leaving out the id extra is what onStartCommand reads as "stop all".
	 */
	public static void stopAllUploads(Context context) {
		Intent intent = new Intent();
		intent.setAction(UpReceiver.ACTION_STOPUPLOAD);
		context.sendBroadcast(intent);
	}
	
	public static String getUploadConfig(String uploadId, String userId) {
		return getUploadCacheDir(userId) + "/" + uploadId + ".cfg";
	}
	
	public static String getUploadCacheDir(String userId) {
		return Utils.createUserDir(userId, "/cache/upload");
	}
}
