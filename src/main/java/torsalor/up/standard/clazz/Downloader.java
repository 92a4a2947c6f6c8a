/*
 * Downloads one or more HTTP(S) URLs on a background thread, shows progress in a status-bar
 * notification and records each file's state in a config file. start stores the page-save
 * callback, intent URL and encoding in fields, splits the URL into tasks, and runs download or
 * downloadPartially for each task in turn before calling the finish runnable. Both download paths
 * share the page-save callback for target and config paths, the stop flag and lastDownloaded, so a
 * second start while one is running would overwrite state the first still reads. Each task's
 * config is set to ongoing first, then to succeed or failed.
 */
package torsalor.up.standard.clazz;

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

import torsalor.noza.R;
import torsalor.up.service.UpReceiver;

public class Downloader {

	private final Context mContext;
	private PageSaver.PageSaveInterface mPageSave = null;
	/**
	 * When non-null, notifications broadcast to UpReceiver with this URL as their data; when null,
	 * they carry an empty intent and are always auto-cancel.
	 */
	private String mDownloadingIntentUrl = null;
	/**
	 * Written into the config's urlencoding key; null falls back to ISO-8859-1.
	 */
	private String mUrlEncoding = null;
	public Downloader(final Context context) { mContext = context; }

	/**
	 * Separator for a multi-file url. For example "a___b" yields two tasks, each named from its
	 * own URL, and the filename given to start is ignored.
	 */
	public final static String URL_SPLITTER = "___";

	private static class DownloadTask {
		public String url;
		public String filename;
		public DownloadTask(final String url, final String filename) {
			this.url = url;
			// Without a filename, the name is the text after the last slash of
			// PageSaver.getCleanedUrl(url).
			this.filename = (filename == null) ? PageSaver.getCleanedUrl(url).substring(PageSaver.getCleanedUrl(url).lastIndexOf("/") + 1) : filename;
		}
	}
	private ArrayList<DownloadTask> splitUrl(final String url, final String filename) {
		final ArrayList<DownloadTask> urls = new ArrayList<DownloadTask>();
		if (url.contains(URL_SPLITTER)) {
			final String[] u = url.split(URL_SPLITTER);
			for (int i = 0; i < u.length; i++) { urls.add(new DownloadTask(u[i], null)); }
			return urls;
		} else {
			urls.add(new DownloadTask(url, filename));
			return urls;
		}
	}

	/**
	 * Returns at once and does all the work on a new thread. filesize is the fallback total when
	 * the server reports a zero length, and partially selects the resumable path. A null url does
	 * nothing, and the finish runnable does not run.
	 */
	public void start(final PageSaver.PageSaveInterface pageSave, final String downloadingIntentUrl, final String filename,
			final long filesize, final String url, final String urlEncoding, final Runnable finishRunnable, final boolean partially) {
		mPageSave = pageSave;
		mDownloadingIntentUrl = downloadingIntentUrl;
		mUrlEncoding = urlEncoding;
		// Reset before the thread starts, so a stop() from an earlier run does not cancel this
		// one.
		stop = false;
		if (url != null) {
			final long when = System.currentTimeMillis();
			// The cast keeps the low 32 bits of the start time as the notification id, and every
			// task of this start reuses it.
			final int id = (int) when;
			final ArrayList<DownloadTask> urls = splitUrl(url, filename);
			Runnable runnable = new Runnable() {
				public void run() {
					for (int i = 0; i < urls.size(); i++) {
						final DownloadTask task = urls.get(i);
						// Pieces without an http or https scheme are skipped silently. Return
						// values are ignored, so a failed task does not prevent the later ones
						// from running.
						if (task.url.toLowerCase().startsWith("http://") || task.url.toLowerCase().startsWith("https://")) {
							if (partially) {
								downloadPartially(id, when, task.url, task.filename, filesize);
							} else {
								download(id, when, task.url, task.filename, filesize);
							}
						}
					}
					// Runs on the worker thread after the loop, whether each task succeeded,
					// failed or was stopped.
					if (finishRunnable != null) { finishRunnable.run(); }
				}
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * Read by the download loops on the worker thread. start() sets it back to false.
	 */
	private volatile boolean stop = false;
	/**
	 * Takes effect at the next block read. Because the flag stays set, each remaining task of the
	 * same start also ends after its first read.
	 */
	public void stop() { stop = true; }
	
	/**
	 * Bytes shown at the last posted notification; each download resets it so notifyProgress can
	 * throttle updates to one per BUFF_SIZE.
	 */
	private long lastDownloaded = 0;

	/**
	 * Plain GET that writes the target path from the start. Returns true only after the whole body
	 * is written and succeed is recorded.
	 */
	private boolean download(final int id, final long when, final String url,
			final String filename, final long filesize) {
		lastDownloaded = 0;
		String path = mPageSave.getNonHtmlPath(url);
		// If the ongoing status cannot be written, nothing is fetched and no failed status is
		// recorded.
		if (!writeConfig(STATUS_SAVE_ONGOING, filename, url)) {	return false; }
		// Passing 1 of 1 meets the downloaded-equals-total test, so this message is posted
		// regardless of the throttle.
		notifyProgress(id, when, "Loading......", 1, 1, filename, null, false);
		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		try {
			URL sourceUrl = new URL(url);
			File targetFile = Utilities.prepareWriteFile(path);
			if (targetFile != null) {
				urlConnection = (HttpURLConnection) sourceUrl.openConnection();
				final CookieManager cookieManager = CookieManager.getInstance();
				final String cookies = cookieManager.getCookie(url);
				// The request carries the WebView cookie store's cookies for this URL.
				if (cookies != null) { urlConnection.setRequestProperty("Cookie", cookies); }
				urlConnection.setRequestProperty("User-Agent", "noza.android");
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.connect();
				// Copies each Set-Cookie header back into the WebView store, keeping only the part
				// before the first semicolon. The scan starts at 1 because HttpURLConnection gives
				// the status line at index 0 a null key, which would end the loop.
				if (cookieManager.acceptCookie()) {
					int j = 1;
					String cookieVal = null;
					while (true) {
						final String key = urlConnection.getHeaderFieldKey(j);
						if (key == null) { break; }
						if (key.equalsIgnoreCase("set-cookie")) {
							cookieVal = urlConnection.getHeaderField(j);
							final int semicolon = cookieVal.indexOf(";");
							if (semicolon >= 0) { cookieVal = cookieVal.substring(0, semicolon); }
							cookieManager.setCookie(url, cookieVal);
						}
						j ++;
					}
				}
				fileOutput = new FileOutputStream(targetFile);
				inputStream = urlConnection.getInputStream();
				// getContentLength is -1 when the length is unknown and only 0 is replaced by
				// filesize. With -1 the percentage is negative, so the notification shows just the
				// byte count.
				long totalSize = urlConnection.getContentLength();
				if (totalSize == 0) { totalSize = filesize; }
				long downloadedSize = 0;
				byte[] buffer = new byte[BUFF_SIZE];
				int bufferLength = 0;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					// Checked only after a read, so a stop waits for the next block. The partly
					// written target file stays on disk and the notification is removed.
					if (stop) {
						try {
							inputStream.close();
							fileOutput.close();
							urlConnection.disconnect();
						} catch (Exception e) { }
						hideNotify(id);
						writeConfig(STATUS_SAVE_FAILED, filename, url);
						return false;
					}
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					notifyProgress(id, when, null, downloadedSize, totalSize, filename, null, false);
				}
				inputStream.close();
				fileOutput.close();
				urlConnection.disconnect();
				// Passing downloadedSize as both counts forces a final 100% update that can be
				// cancelled.
				notifyProgress(id, when, null, downloadedSize, downloadedSize, filename, path, true);
				writeConfig(STATUS_SAVE_SUCCEED, filename, url);
				return true;
			} else {
				log(url, "target file error.");
				notifyProgress(id, when, "Target file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				return false;
			}
		} catch (Exception e) {
			// Closes whatever was opened before the failure and records failed even if part of the
			// target was already written.
			try {
				if (inputStream != null) { inputStream.close(); }
			} catch (IOException e1) { }
			try {
				if (fileOutput != null) { fileOutput.close(); }
			} catch (IOException e1) { }
			if (urlConnection != null) { urlConnection.disconnect(); }
			log(url, e.getLocalizedMessage());
			notifyProgress(id, when, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			return false;
		}
	}

	/**
	 * Resumable variant: it asks the server for the bytes after what the part file already holds
	 * and writes them at that offset.
	 */
	private boolean downloadPartially(final int id, final long when, final String url,
			final String filename, final long filesize) {
		lastDownloaded = 0;
		String path = mPageSave.getNonHtmlPath(url);
		if (!writeConfig(STATUS_SAVE_ONGOING, filename, url)) {	return false; }
		notifyProgress(id, when, "Loading......", 1, 1, filename, null, false);
		File targetFile = null;
		File partFile = null;
		try {
			URL sourceUrl = new URL(url);
			targetFile = Utilities.prepareWriteFile(path);
			if (targetFile == null) {
				log(url, "target file error.");
				notifyProgress(id, when, "Target file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				return false;
			}
			// Data is written to a ".filepart" file and renamed once complete, so it can be resumed
			partFile = Utilities.prepareWriteFile("file://" + targetFile.getAbsolutePath() + ".filepart");
			if (partFile == null) {
				log(url, "part file error:");
				notifyProgress(id, when, "Part file error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				return false;
			}
			long startPos = 0;
			// Resume point. For example a 300000-byte part file sends "Range: bytes=300000-",
			// while a missing or empty one requests from 0.
			if (partFile.exists() && partFile.isFile() && partFile.length() > 0) { startPos = partFile.length(); }
			HttpURLConnection urlConnection = (HttpURLConnection) sourceUrl.openConnection();
			final CookieManager cookieManager = CookieManager.getInstance();
			final String cookies = cookieManager.getCookie(url);
			if (cookies != null) { urlConnection.setRequestProperty("Cookie", cookies); }
			urlConnection.setRequestProperty("User-Agent", "noza.android");
			urlConnection.setRequestProperty("Range", "bytes=" + startPos + "-");
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.connect();
			if (cookieManager.acceptCookie()) {
				int j = 1;
				String cookieVal = null;
				while (true) {
					final String key = urlConnection.getHeaderFieldKey(j);
					if (key == null) { break; }
					if (key.equalsIgnoreCase("set-cookie")) {
						cookieVal = urlConnection.getHeaderField(j);
						final int semicolon = cookieVal.indexOf(";");
						if (semicolon >= 0) { cookieVal = cookieVal.substring(0, semicolon); }
						cookieManager.setCookie(url, cookieVal);
					}
					j ++;
				}
			}
			// A server that ignores the Range header sends the whole body, so writing restarts at 0.
			if (startPos > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) { startPos = 0; }
			// setLength trims anything past startPos, so a restart at 0 discards the old part
			// contents before writing. "rwd" writes file content to the device synchronously.
			RandomAccessFile fileOutput = new RandomAccessFile(partFile, "rwd");
			fileOutput.setLength(startPos);
			fileOutput.seek(startPos);
			final InputStream inputStream;
			// If the body cannot be opened, for example on an HTTP error status, the part file
			// keeps its bytes for a later resume and the error reaches the outer catch.
			try {
				inputStream = urlConnection.getInputStream();
			} catch (IOException ioe) {
				fileOutput.close();
				urlConnection.disconnect();
				throw ioe;
			}
			long totalSize = urlConnection.getContentLength();
			// A partial response's length counts only the remaining bytes, so startPos is added.
			// For example 300000 saved plus 700000 remaining gives 1000000, while -1 stays
			// unknown.
			if (totalSize == 0) { totalSize = filesize; } else if (totalSize > 0) { totalSize += startPos; }
			try {
				// Starting the count at startPos makes the percentage cover the whole file, not
				// just this request.
				long downloadedSize = startPos;
				byte[] buffer = new byte[BUFF_SIZE];
				int bufferLength = 0;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					if (stop) {
						try {
							inputStream.close();
							fileOutput.close();
							urlConnection.disconnect();
						} catch (Exception e) { }
						hideNotify(id);
						writeConfig(STATUS_SAVE_FAILED, filename, url);
						return false;
					}
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					notifyProgress(id, when, null, downloadedSize, totalSize, filename, null, false);
				}
				inputStream.close();
				fileOutput.close();
				urlConnection.disconnect();
				notifyProgress(id, when, null, downloadedSize, downloadedSize, filename, path, true);
				// Any existing target is deleted first so the part file can be renamed into its
				// place.
				if (targetFile.exists() && targetFile.isFile()) { targetFile.delete(); }
				partFile.renameTo(targetFile);
				writeConfig(STATUS_SAVE_SUCCEED, filename, url);
				return true;
			} catch (Exception e) {
				log(url, e.getLocalizedMessage());
				notifyProgress(id, when, "Download error.", 1, 1, filename, null, true);
				writeConfig(STATUS_SAVE_FAILED, filename, url);
				try {
					inputStream.close();
					fileOutput.close();
					urlConnection.disconnect();
				} catch (IOException e1) { }
				return false;
			}
		} catch (Exception e) {
			log(url, e.getLocalizedMessage());
			notifyProgress(id, when, "Download error.", 1, 1, filename, null, true);
			writeConfig(STATUS_SAVE_FAILED, filename, url);
			return false;
		}
	}

	private void hideNotify(final int id) {
		final NotificationManager notify = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notify.cancel(id);
	}

	/**
	 * Sizes from 1024 bytes up are shown in whole kilobytes. size / 1024 is integer division, so
	 * 1536 gives "1k". Smaller sizes show as plain bytes.
	 */
	private String getSizeString(final long size) {
		return size >= 1024 ? Math.round(size / 1024) + "k" : size + "";
	}

	/**
	 * Posts only when a step completes (downloaded equals total) or at least BUFF_SIZE bytes have
	 * arrived since the last post, and returns whether it posted. A message replaces both ticker
	 * and text. Otherwise the text is the percentage and sizes, for example 131072 of 262144 bytes
	 * gives "50%<128k/256k>".
	 */
	private boolean notifyProgress(final int id, final long when, final String message,
			final long downloadedSize, final long totalSize, final String filename, final String path, final boolean cancelable) {
		if (downloadedSize == totalSize || downloadedSize - lastDownloaded >= BUFF_SIZE) {
			lastDownloaded = downloadedSize;
			final int progress = (totalSize == 0) ? -1 : Math.round(downloadedSize * 100.0F / totalSize);
			String ticker = (progress < 0) ? "" : progress + "%";
			String actualMessage;
			if (message == null) {
				if (totalSize <= 0) {
					actualMessage = ticker + "<" + getSizeString(downloadedSize) + ">";
				} else {
					actualMessage = ticker + "<" + getSizeString(downloadedSize) + "/" + getSizeString(totalSize) + ">";
				}
			} else {
				ticker = actualMessage = message;
			}
			
			final Notification notification = new Notification();
			notification.icon = R.drawable.godown;
			notification.tickerText = ticker;
			notification.when = when;
			final Intent intent;
			// Only with an intent URL can a notification stay ongoing; tapping it broadcasts that
			// URL to UpReceiver.
			if (mDownloadingIntentUrl != null) {
				intent = new Intent(mContext, UpReceiver.class);
				intent.setData(Uri.parse(mDownloadingIntentUrl));
				if (cancelable) {
					notification.flags = Notification.FLAG_AUTO_CANCEL;
				} else {
					notification.flags = Notification.FLAG_ONGOING_EVENT;
				}
			} else {
				intent = new Intent();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
			// Posting errors are swallowed, and the method still reports that it posted.
			try {
				final PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(mContext, filename, actualMessage, contentIntent);
				NotificationManager notify = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notify.notify(id, notification);
			} catch (Exception e) { }
			return true;
		} else {
			return false;
		}
	}

	private boolean writeConfig(final String status, final String title, final String url) {
		return writeConfig(status, title, url, mUrlEncoding != null ? mUrlEncoding : "ISO-8859-1");
	}

	/**
	 * Stores semicolon-separated key=value pairs, with the title and URL escaped, for example
	 * status=ongoing;title=...;url=...;urlencoding=ISO-8859-1;date=.... With no config path
	 * nothing is stored and the call counts as success.
	 */
	private boolean writeConfig(final String status, final String title, final String url, final String urlEncoding) {
		final String cfg = mPageSave.getConfigPath(url);
		if (cfg != null) {
			String config = KEY_SAVE_STATUS + "=" + status + ";"
					+ KEY_SAVE_TITLE + "=" + Escape.escape(title) + ";"
					+ KEY_SAVE_URL + "=" + Escape.escape(url) + ";"
					+ KEY_SAVE_URL_ENCODING + "=" + urlEncoding + ";"
					+ DATE_SAVE + "=" + Utilities.getDateAndTime();
			if (!Utilities.putContent(cfg, config.getBytes())) {
				log(url, "Can not log to config file:" + cfg);
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reports through the page-save callback, using this class's name as the function name.
	 */
	private void log(final String url, final String errorMessage) {
		mPageSave.log(url, getClass().getName(), errorMessage);
	}

	/**
	 * Read buffer of 65536 bytes, which is also the minimum progress step between notifications.
	 */
	public static final int BUFF_SIZE = 64 * 1024;

	public static class DownloadFile {
		public String url = null;
		public String path = null;
		public DownloadFile() { }
		public DownloadFile(final String url, final String path) {
			this.url = url;
			this.path = path;
		}
	}
	
	public static final String KEY_SAVE_STATUS = "status";
	public static final String KEY_SAVE_TITLE = "title";
	public static final String KEY_SAVE_URL = "url";
	public static final String KEY_SAVE_URL_ENCODING = "urlencoding";
	public static final String DATE_SAVE = "date";
	
	public static final String STATUS_SAVE_ONGOING = "ongoing";
	public static final String STATUS_SAVE_FAILED = "failed";
	public static final String STATUS_SAVE_SUCCEED = "succeed";
	
	public final static int DOWNLOAD_PROGRESS_CONNECTING = -1;
	public final static int DOWNLOAD_PROGRESS_EXCEPTION = -3;
	public final static int DOWNLOAD_PROGRESS_TIMEOUT = -2;
	public final static int DOWNLOAD_PROGRESS_ONGOING = 0;
	public final static int DOWNLOAD_PROGRESS_DONE = 1;
	
	public static abstract class DownloadProgressListener {
		public abstract void run(final String content, final String pid, final int progress,
				final long downloadedSize, final long totalSize, final String url, final Runnable runnable);
	}
}
