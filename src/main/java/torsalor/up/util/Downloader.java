/*
 * Downloads one or more HTTP(S) URLs, on a background thread, to paths supplied by a
 * Html.PageSaveInterface. It shows progress as a notification and records each file's status in a
 * config file. start stores the page-save object, intent URL and encoding in fields, splits the
 * URL on "___", and runs the tasks one after another. Each task goes through download for a fresh
 * write or downloadPartially to resume into a .filepart file with an HTTP Range request. Both
 * write an "ongoing" status, stream in 64 KiB buffers while checking the stop flag, then write
 * "succeed" or "failed", cancel the notification and open a follow-up URL.
 */
package torsalor.up.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.service.UpReceiver;

public class Downloader {
	
	public static final int BUFF_SIZE = 65536;
	
	public static final String KEY_SAVE_TITLE = "title";
	public static final String KEY_SAVE_STATUS = "status";
	public static final String KEY_SAVE_URL = "url";
	public static final String KEY_SAVE_URL_ENCODING = "urlencoding";
	public static final String DATE_SAVE = "date";
	
	public static final String STATUS_SAVE_ONGOING = "ongoing";
	public static final String STATUS_SAVE_SUCCEED = "succeed";
	public static final String STATUS_SAVE_FAILED = "failed";
	
	public static final int DOWNLOAD_PROGRESS_CONNECTING = -1;
	public static final int DOWNLOAD_PROGRESS_ONGOING = 0;
	public static final int DOWNLOAD_PROGRESS_DONE = 1;
	public static final int DOWNLOAD_PROGRESS_TIMEOUT = -2;
	public static final int DOWNLOAD_PROGRESS_EXCEPTION = -3;
	
	public static final String URL_SPLITTER = "___";
	
	/**
	 * When no filename is given, the name is the last path segment of the URL after
	 * Html.getCleanedUrl.
	 */
	private static class DownloadTask {
		public String url;
		public String filename;
		public DownloadTask(String url, String filename) {
			this.url = url;
			if (filename == null) {
				filename = Html.getCleanedUrl(url);
				filename = filename.substring(filename.lastIndexOf("/") + 1);
			}
			this.filename = filename;
		}
	}
	private ArrayList<DownloadTask> splitUrl(String url, String filename) {
		final ArrayList<DownloadTask> result = new ArrayList<DownloadTask>();
		if (!url.contains(URL_SPLITTER)) {
			result.add(new DownloadTask(url, filename));
			return result;
		}
		String[] u = url.split(URL_SPLITTER);
		for (int i=0; i<u.length; i++) {
			result.add(new DownloadTask(u[i], null));
		}
		return result;
	}
	
	public static class DownloadFile {
		public String url = null;
		public String path = null;
		public DownloadFile() {}
		public DownloadFile(String url, String path) {
			this.url = url;
			this.path = path;
		}
	}
	
	public abstract static class DownloadProgressListener {
		public abstract void run(String url, String filename, int progress, long total, long current, String message, Runnable downloadNext);
	}
	
	private final Context mContext;
	public Downloader(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Set by stop and read on the download thread, hence volatile. Nothing here clears it, so
	 * after stop this instance abandons any later transfer at its first read.
	 */
	private volatile boolean stop = false;
	/**
	 * Byte count at the last notification shown. Each file resets it to 0 before starting.
	 */
	private long lastDownloaded = 0;
	private Html.PageSaveInterface mPageSave = null;
	private String mDownloadingIntentUrl = null;
	private String mUrlEncoding = null;
	/**
	 * The notification id is the low 32 bits of the start time and is shared by every task of this
	 * call. Tasks run in order on a new thread. A non-HTTP(S) task or a failed download marks the
	 * whole call failed, but later tasks still run, and onSucceed runs only if every task
	 * succeeded.
	 */
	public void start(Html.PageSaveInterface pageSave, String downloadingIntentUrl, String title, 
			long contentLength, String url, String urlencoding, final Runnable onSucceed, boolean append) {
		this.mPageSave = pageSave;
		this.mDownloadingIntentUrl = downloadingIntentUrl;
		this.mUrlEncoding = urlencoding;
		if (url != null) {
			final long startTime = System.currentTimeMillis();
			final int id = (int) startTime;
			final ArrayList<DownloadTask> urls = splitUrl(url, title);
			final Runnable loading = new Runnable() {
				@Override
				public void run() {
					boolean succeeded = true;
					for (int i=0; i<urls.size(); i++) {
						DownloadTask task = urls.get(i);
						final String lowerUrl = task.url.toLowerCase(Locale.getDefault());
						if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
							if (append) {
								succeeded &= downloadPartially(id, startTime, task.url, task.filename, contentLength);
							} else {
								succeeded &= download(id, startTime, task.url, task.filename, contentLength);
							}
						} else {
							succeeded = false;
						}
					}
					if (succeeded && onSucceed != null) onSucceed.run();
				}
			};
			new Thread(loading).start();
		}
	}
	public void stop() {
		stop = true;
	}
	/**
	 * Writes the target from scratch. If the "ongoing" config write fails, it returns false before
	 * any network access.
	 */
	private boolean download(int id, long startTime, String url, String filename, long contentLength) {
		lastDownloaded = 0;
		final String targetPath = mPageSave.getNonHtmlPath(url);
		if (!writeConfig(STATUS_SAVE_ONGOING, filename, url)) return false;
		// Passing 1 of 1 makes current equal total, which forces this first notification past the
		// throttle.
		notifyProgress(id, startTime, "Loading......", 1, 1, filename, null, false);
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		try {
			final URL sourceUrl = new URL(url);		
			final File targetFile = Utils.prepareWriteFile(targetPath);
			if (targetFile == null) {
				log(url, "target file error.");
				notifyProgress(id, startTime, "Target file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				return false;
			} else {
				urlConnection = (HttpURLConnection) sourceUrl.openConnection();	
				urlConnection.setRequestProperty("User-Agent", "noza.android");	
				urlConnection.setRequestMethod("GET");	
				urlConnection.setConnectTimeout(10000);	
				urlConnection.setReadTimeout(10000);	
				urlConnection.connect();
				fileOutput = new FileOutputStream(targetFile);
				inputStream = urlConnection.getInputStream();		
				long total = urlConnection.getContentLength();
				// Only a zero length falls back to the caller's contentLength. An unknown length
				// of -1 stays -1, which notifyProgress shows as a plain byte count.
				if (total == 0) total = contentLength;
				long current = 0;
				final byte[] buffer = new byte[BUFF_SIZE];
				int bufferLength = 0;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					if (stop) {
						try {
							inputStream.close();
							fileOutput.close();
							urlConnection.disconnect();						
						} catch (Exception e) {}
						// A stop hides the notification and marks the file failed, leaving the
						// bytes written so far in the target.
						hideNotify(id);
						writeConfig(STATUS_SAVE_FAILED, filename, url);
						fileOutput.close();
						return false;
					}
					fileOutput.write(buffer, 0, bufferLength);
					current += bufferLength;
					notifyProgress(id, startTime, null, current, total, filename, null, false);
				}
				inputStream.close();		
				fileOutput.close();
				urlConnection.disconnect();	
				writeConfig(STATUS_SAVE_SUCCEED, filename, url);
				hideNotify(id);
				// After success, opens the caller's intent URL, or else torsalor:downloadmanager.
				if (mDownloadingIntentUrl != null) {
					Url.open(mContext, mDownloadingIntentUrl);
				} else {
					Url.open(mContext, "torsalor:downloadmanager");
				}
				return true;
			}
		} catch (Exception e) {
			log(url, e.getLocalizedMessage());
			notifyProgress(id, startTime, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ex) {}
			try {
				if (fileOutput != null) fileOutput.close();
			} catch (IOException ex) {}
			if (urlConnection != null) urlConnection.disconnect();
			return false;
		}
	}
	/**
	 * Writes to the target path plus ".filepart" and renames that to the target only after a
	 * complete read. The part file survives a stop or error, so a later call resumes from its
	 * length.
	 */
	private boolean downloadPartially(int id, long startTime, String url, String filename, long contentLength) {
		lastDownloaded = 0;
		final String targetPath = mPageSave.getNonHtmlPath(url);
		if (!writeConfig(STATUS_SAVE_ONGOING, filename, url)) return false;
		notifyProgress(id, startTime, "Loading......", 1, 1, filename, null, false);
		
		final File targetFile;
		final File partFile;
		long total = 0;
		long current = 0;
		RandomAccessFile fileOutput = null;
		final InputStream inputStream;
		HttpURLConnection urlConnection = null;
		try {
			final URL sourceUrl = new URL(url);		
			targetFile = Utils.prepareWriteFile(targetPath);
			if (targetFile == null) {
				log(url, "target file error.");
				notifyProgress(id, startTime, "Target file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				return false;
			}
			partFile = Utils.prepareWriteFile("file://" + targetFile.getAbsolutePath() + ".filepart");
			if (partFile == null) {
				log(url, "part file error:");
				notifyProgress(id, startTime, "Part file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				return false;
			}
			// Resume after the bytes already stored in the part file
			current = 0;
			if (partFile.exists() && partFile.isFile() && partFile.length() > 0) {
				current = partFile.length();
			}
			urlConnection = (HttpURLConnection) sourceUrl.openConnection();	
			final CookieManager cookieManager = CookieManager.getInstance();
		    final String cookie = cookieManager.getCookie(url);
		    // Sends the WebView CookieManager's cookies for this URL; the loop below stores any
		    // Set-Cookie replies back into it.
		    if (cookie != null) urlConnection.setRequestProperty("Cookie", cookie);	
			urlConnection.setRequestProperty("User-Agent", "noza.android");
			urlConnection.setRequestProperty("Range", "bytes=" + current + "-");
			urlConnection.setRequestMethod("GET");	
			urlConnection.setConnectTimeout(10000);	
			urlConnection.setReadTimeout(10000);	
			urlConnection.connect();
		    if (cookieManager.acceptCookie()) {
                final String keyheader = "set-cookie";
                String ckey = null;
                String cvalue = "";
                // Header index 0 is the status line, whose key is null, so the scan starts at 1.
                // Each Set-Cookie value is cut at its first semicolon, keeping only name=value.
                for (int i = 1; (ckey = urlConnection.getHeaderFieldKey(i)) != null; i++) {
                    if (ckey.equalsIgnoreCase(keyheader)) {
                        cvalue = urlConnection.getHeaderField(i);
                        final int semicolon = cvalue.indexOf(";");
                        if (semicolon >= 0) cvalue = cvalue.substring(0, semicolon);
                        cookieManager.setCookie(url, cvalue);
                    }
                }
		    }
			// A 200 reply to a Range request carries the whole file, so the offset drops to 0 and
			// setLength truncates the part file. With 206 the existing bytes are kept and writing
			// continues after them.
			if (current > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) current = 0;
			fileOutput = new RandomAccessFile(partFile, "rwd");
			fileOutput.setLength(current);
			fileOutput.seek(current);
			inputStream = urlConnection.getInputStream();		
			total = urlConnection.getContentLength();
			// The reported length covers only the remaining bytes, so the offset is added: 300000
			// stored plus a 700000-byte reply gives a total of 1000000. Zero falls back to
			// contentLength and -1 is left as is.
			if (total == 0) {
				total = contentLength;
			} else if (total > 0) {
				total += current;
			}
		} catch (Exception e) {
			log(url, e.getLocalizedMessage());
			notifyProgress(id, startTime, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			try {
				if (fileOutput != null) fileOutput.close();
			} catch (IOException ex) {}
			if (urlConnection != null) urlConnection.disconnect();
			return false;
		}
		
		// The transfer runs in its own try, after the setup block has definitely assigned the
		// stream and files.
		try {
			final byte[] buffer = new byte[BUFF_SIZE];
			int bufferLength = 0;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				if (stop) {
					try {
						inputStream.close();
						fileOutput.close();
						urlConnection.disconnect();
					} catch (Exception e) {}
					hideNotify(id);
					writeConfig(STATUS_SAVE_FAILED, filename, url);
					fileOutput.close();
					return false;
				}
				fileOutput.write(buffer, 0, bufferLength);
				current += bufferLength;
				notifyProgress(id, startTime, null, current, total, filename, null, false);
			}
			inputStream.close();		
			fileOutput.close();
			urlConnection.disconnect();	
			// Any old target is deleted so the part file can take its name.
			if (targetFile.exists() && targetFile.isFile()) targetFile.delete();
			partFile.renameTo(targetFile);
			writeConfig(STATUS_SAVE_SUCCEED, filename, url);
			hideNotify(id);
			if (mDownloadingIntentUrl != null) {
				Url.open(mContext, mDownloadingIntentUrl);
			} else {
				Url.open(mContext, "torsalor:downloadmanager");
			}
			return true;
		} catch (Exception e) {
			log(url, e.getLocalizedMessage());
			notifyProgress(id, startTime, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			try {
				inputStream.close();
				fileOutput.close();
				urlConnection.disconnect();
			} catch (IOException ex) {}
			return false;
		}
	}
	private void hideNotify(int id) {
		final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);	
	}
	private String getSizeString(long total) {
		// Values of 1024 and up are shown as whole kilobytes by integer division, e.g. 512000
		// gives "500k"; smaller values are plain bytes.
		return total >= 1024 ? Math.round(total / 1024) + "k" : String.valueOf(total);
	}
	private boolean notifyProgress(int id, long startTime, String message, long current, long total, String filename, String url, boolean showResult) {
		// Throttles updates: unless current equals total, a notification is shown only once 256
		// KiB more has arrived since the last one. After the initial 1-of-1 call and with 64 KiB
		// reads, the fifth read (327680 bytes) is the first shown.
		if (current != total && current - lastDownloaded < 1024 * 256) return false;
		lastDownloaded = current;
		
		// A total of 0 gives -1 and an empty ticker, and a negative total also yields a negative
		// progress. Example: 512000 of 1024000 shows "50%<500k/1000k>".
		final int progress = total == 0 ? -1 : Math.round(current * 100f / total);
		String ticker = progress < 0 ? "" : progress + "%";
		
		if (message == null) {
			if (total <= 0) {
				message = ticker + "<" + getSizeString(current) + ">";
			} else {
				message = ticker + "<" + getSizeString(current) + "/" + getSizeString(total) + ">";
			}
		} else {
			// A supplied message replaces both the content text and the ticker.
			ticker = message;
		}
		
		final Intent intent;
		final int flag;
		// With an intent URL, tapping broadcasts to UpReceiver with url or that intent URL as
		// data. The notification cannot be cleared while in progress but auto-cancels for a
		// result. Without an intent URL it carries an empty intent.
		if (mDownloadingIntentUrl != null) {
			intent = new Intent(mContext, UpReceiver.class);
			if (url != null) {
				intent.setData(Uri.parse(url));
			} else {
				intent.setData(Uri.parse(mDownloadingIntentUrl));
			}
			flag = (showResult ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR);
		} else {
			intent = new Intent();
			flag = Notification.FLAG_AUTO_CANCEL;
		}
		try {
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setSmallIcon(R.drawable.godown);
			builder.setContentTitle(filename);
			builder.setContentText(message);
			builder.setTicker(ticker);
			builder.setContentInfo(mContext.getString(R.string.app_name));
			builder.setWhen(startTime);
			builder.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			notification.flags = flag;
			final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);			
			notificationManager.notify(id, notification);
		} catch (Exception e) {}
		// Returns false only when throttled; failures while building or posting the notification
		// are swallowed.
		return true;
	}
	private boolean writeConfig(String status, String title, String url) {
		// Records ISO-8859-1 as the URL encoding when start was given none.
		return writeConfig(status, title, url, mUrlEncoding != null ? mUrlEncoding : "ISO-8859-1");
	}
	private boolean writeConfig(String status, String title, String url, String urlencoding) {
		final String configFile = mPageSave.getConfigPath(url);
		// A null config path means nothing to record, which counts as success.
		if (configFile == null) return true;
		final byte[] saved = Utils.getFileContent(configFile);
		if (saved != null) {
			String rt = new String(saved);
			final HashMap<String, String> map = Utils.string2map(rt, ";", "=", true);
			// A title already saved in the config wins over the one passed in, so the first
			// recorded title persists across status updates.
			if (map.containsKey(KEY_SAVE_TITLE)) {
				title = Encode.unescape(map.get(KEY_SAVE_TITLE));
			}
		}
		// Produces e.g. status=ongoing;title=...;url=...;urlencoding=ISO-8859-1;date=..., with
		// title and url passed through Encode.escape.
		String rt = KEY_SAVE_STATUS + "=" + status + ";" + 
    	KEY_SAVE_TITLE + "=" + Encode.escape(title) + ";" + 
    	KEY_SAVE_URL + "=" + Encode.escape(url) + ";" +
    	KEY_SAVE_URL_ENCODING + "=" + urlencoding + ";" +
    	DATE_SAVE + "=" + Utils.getDateAndTime();
    	// A failed write is logged and returns false. On the "ongoing" write this aborts the
    	// download.
    	if (!Utils.putFileContent(configFile, rt.getBytes())) {
    		log(url, "Can not log to config file:" + configFile);
    		return false;
    	}
    	return true;
	}
	/**
	 * Log entries are tagged with this class's name.
	 */
	private void log(String url, String str) {
		mPageSave.log(url, getClass().getName(), str);
	}
	
}
