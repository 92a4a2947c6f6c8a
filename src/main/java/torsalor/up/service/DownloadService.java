package torsalor.up.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.webkit.URLUtil;

import java.util.HashMap;

import torsalor.up.sns.user.User;
import torsalor.up.util.Downloader;
import torsalor.up.util.Html;
import torsalor.up.util.Utils;
import torsalor.up.util.file.LogList;

/**
 * Downloads into the user's download directory through Downloader, one Downloader per URL. Each
 * file <name> there has a <name>.cfg beside it with its status, title, url and date, which the
 * download lists read. The static methods run in the calling process; the service takes the same
 * requests as DOWNLOAD / STOPDOWNLOAD intents from UpReceiver.
 */
public class DownloadService extends Service {
	
	public static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
	public static final String EXTRA_DOWNLOAD_TITLE = "downloadTitle";
	
	private static final HashMap<String, Downloader> mDownloaders = new HashMap<String, Downloader>();
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		DownloadService getService() {return DownloadService.this;}
	}
	@Override
	public IBinder onBind(Intent intent) {return mBinder;}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
		final String action = intent.getAction();
		final String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
		if (action.equalsIgnoreCase(UpReceiver.ACTION_DOWNLOAD)) {
			if (url == null) return START_NOT_STICKY;
			download(this, url, intent.getStringExtra(EXTRA_DOWNLOAD_TITLE), null, true, null);
			return START_STICKY;
		} else if (action.equalsIgnoreCase(UpReceiver.ACTION_STOPDOWNLOAD)) {
			if (url == null || url.trim().equals("")) stopAllDownloads(this);
			else stopDownload(this, url);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}
	
	////////////////////////
	//Public static method//
	////////////////////////
	
	/**
	 * A download handed over by a web page. The title comes from the Content-Disposition header
	 * or the URL, with an extension guessed from the mime type.
	 */
	public static void downloadFile(Context context, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		download(context, url, userAgent, contentDisposition, mimetype, contentLength, null, null, false, null);
	}
	
	/**
	 * append resumes into the part file a stopped or failed download left; otherwise the download
	 * starts from the beginning. A null title is taken from the URL.
	 */
	public static void download(Context context, String url, String title, String downloadingIntentUrl, boolean append, Runnable onSucceed) {
		start(context, url, title, downloadingIntentUrl, 0, null, append, onSucceed);
	}
	
	/**
	 * Downloader sends its own User-Agent, so userAgent is not used. A null title is guessed from
	 * contentDisposition, the URL and mimetype.
	 */
	public static void download(Context context, String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String urlEncoding, String title, boolean append, Runnable onSucceed) {
		if (url == null) return;
		if (title == null) title = URLUtil.guessFileName(url, contentDisposition, mimetype);
		start(context, url, title, null, contentLength, urlEncoding, append, onSucceed);
	}
	
	private static void start(final Context context, final String url, String title, String downloadingIntentUrl, long contentLength, String urlEncoding, boolean append, final Runnable onSucceed) {
		if (url == null) return;
		final User user = new User(context);
		if (user.id == null) return;
		final String filename = getFileName(url, title);
		final String localPath = getDownloadFile(url, filename, user.id);
		if (localPath == null) return;
		stopDownload(context, url);
		final Downloader downloader = new Downloader(context);
		synchronized (mDownloaders) {
			mDownloaders.put(url, downloader);
		}
		downloader.start(new Html.PageSaveInterface() {
			@Override
			public String getHtmlPath(String u) { return null; }
			@Override
			public String getNonHtmlPath(String u) { return localPath; }
			@Override
			public String getConfigPath(String u) { return localPath + ".cfg"; }
			@Override
			public String getFilesDir(String u) { return null; }
			@Override
			public void remove(String u) {
				Utils.removeFiles(localPath);
				Utils.removeFiles(localPath + ".cfg");
			}
			@Override
			public void log(String u, String function, String message) {
				LogList.logMessage(function, u + ":" + message);
			}
		}, downloadingIntentUrl, filename, contentLength, url, urlEncoding, new Runnable() {
			@Override
			public void run() {
				synchronized (mDownloaders) {
					if (mDownloaders.get(url) == downloader) mDownloaders.remove(url);
				}
				if (onSucceed != null) onSucceed.run();
			}
		}, append);
	}
	
	/**
	 * Lets a running download of the url stop at its next read; its .cfg then says failed.
	 */
	public static void stopDownload(Context context, String url) {
		if (url == null) return;
		synchronized (mDownloaders) {
			final Downloader downloader = mDownloaders.remove(url);
			if (downloader != null) downloader.stop();
		}
	}
	
	public static void stopAllDownloads(Context context) {
		synchronized (mDownloaders) {
			for (Downloader downloader : mDownloaders.values()) downloader.stop();
			mDownloaders.clear();
		}
	}
	
	/**
	 * file:// URL of the user's download directory, created if missing; null without storage.
	 */
	public static String getDownloadCacheDir(String userid) {
		return Utils.createUserDir(userid, "/download");
	}
	
	/**
	 * file:// path the url downloads to: the given file name, or the last part of the URL without
	 * its query, in the user's download directory.
	 */
	public static String getDownloadFile(String url, String filename, String userid) {
		final String dir = getDownloadCacheDir(userid);
		if (dir == null) return null;
		return dir + "/" + getFileName(url, filename);
	}
	
	/**
	 * Characters that file systems refuse become "_". An empty name becomes "download".
	 */
	private static String getFileName(String url, String filename) {
		if (filename == null || filename.trim().length() == 0) {
			filename = Html.getCleanedUrl(url);
			filename = filename.substring(filename.lastIndexOf("/") + 1);
		}
		filename = filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
		return filename.length() == 0 ? "download" : filename;
	}
}
