/*
 * Sends files and form fields to a URL as one multipart/form-data POST over HttpURLConnection,
 * reading each file in 64 KB blocks and reporting progress through callbacks. A caller builds an
 * instance with a log callback, a progress listener and a reply callback, then calls start, which
 * checks each file, totals the sizes, optionally records per-file status to a text file, and runs
 * upload on the current thread or a new one. upload writes the form fields, then each readable
 * file part, then the closing boundary, and reads the server reply into one string for the reply
 * callback. stop sets a volatile flag that upload checks between files and between reads. Static
 * helpers build a dialog-based uploader and a notification-based progress listener, and two static
 * upload overloads send one file on the calling thread and return the reply.
 */
package torsalor.up.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import torsalor.noza.R;
import torsalor.up.service.UpReceiver;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.LogList;

/**
 * Each start call resets the instance fields, so an instance runs one batch at a time; start
 * writes the fields and upload reads them, possibly on another thread.
 */
public class Uploader {
	
	/**
	 * Used both as the output stream's buffer size and as the size of each file read.
	 */
	public final static int BUFFER_SIZE = 65536;
	/**
	 * Passed to setChunkedStreamingMode so the body streams in 256 KB chunks without the total
	 * length being known in advance.
	 */
	public final static int CHUNK_SIZE = 262144;
	public final static int TIMEOUT = 30000;
	public final static String LINEEND = "\r\n";
	public final static String DOUBLEHYPHENS = "--";
	/**
	 * Each part starts with "--*****\r\n" and the body ends with "--*****--\r\n"; the same value
	 * goes into the Content-Type header, so both must match.
	 */
	public final static String BOUNDARY = "*****";
	
	/**
	 * Values written to the status file by save; fileError marks entries rejected in start, which
	 * are never sent.
	 */
	public final static String STATUS_SAVE_WAITING = "waiting";
	public final static String STATUS_SAVE_ONGOING = "ongoing";
	public final static String STATUS_SAVE_SUCCEED = "succeed";
	public final static String STATUS_SAVE_FAILED = "failed";
	public final static String STATUS_SAVE_FILE_ERROR = "fileError";	
	
	/**
	 * Keys of each saved line, giving lines such as path=...;status=waiting;date=....
	 */
	public final static String KEY_SAVE_PATH = "path";
	public final static String KEY_SAVE_STATUS = "status";
	public final static String DATE_SAVE = "date";
	
	/**
	 * A non-null error marks a failure report, in which case the other arguments may all be zero.
	 */
	public static abstract class UploaderProgressListener {
		public abstract void run(Context context, long totalSize, long uploadedTotalSize, 
				int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize,
				String error);
	}
	
	private final LogList.OnLog mOnLog;
	private final UploaderProgressListener mProgressListener;
	private final Utils.StringRunnable mStringRunnable;
	private final Context mContext;		
	
	private HashMap<String, String> mPost;
	/**
	 * One entry per file that start could process, in the order of the files array; the index also
	 * names the form field "file" + index.
	 */
	private final ArrayList<UploadStatus> mStatus;
	private String mConfigPath = null;
	private long mTotalSize = 0;
	/**
	 * Reset at the start of the file loop and increased by every byte written across all files.
	 */
	private long mTotalUploadedSize = 0;
	
	private String mUrl = null;	
	
	/**
	 * Volatile so that a stop call from another thread is seen by the upload loop.
	 */
	private volatile boolean stop = false;
	
	/**
	 * Builds an uploader that ignores log messages, shows a percentage dialog or an error alert,
	 * and reads the reply by its prefix: a reply of "Error:Bad file" toasts "Bad file",
	 * "Alert:..." opens an alert, any other reply not starting with "_OK_" is toasted as is, and
	 * an "_OK_" reply is passed whole to onReturn.
	 */
	public static Uploader getBasicUploader(final Context context, final Utils.StringRunnable onReturn) {
		return new Uploader(context,
			new LogList.OnLog() {
				@Override
				public void run(Context context, int type, String message) {
				}
			},
			new UploaderProgressListener() {						
				@Override
				public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles,
						int fileIndex, String filePath, long fileSize, long uploadedFileSize, String error) {
					if (error != null) {
						Progress.hide(context);
						Alert.alert(context, error);
					} else {
						// With 300 of 1200 bytes sent, 100 * 300 / 1200 = 25 gives "25%"; a zero
						// total, as in a fields-only upload, shows 100%.
						int rate = (totalSize == 0) ? 100 : (int)((100L * uploadedTotalSize) / totalSize);
						Progress.show(context, rate + "%");
					}
				}			
			},
			new Utils.StringRunnable() {
				@Override
				public void run(String str) {
					Progress.hide(context);
					if (str == null) {
						Alert.toast(context, R.string.error_send);
					} else if (str.startsWith("Error:")) {
						Alert.toast(context, str.substring("Error:".length()));
					} else if (str.startsWith("Alert:")) {
						Alert.alert(context, str.substring("Alert:".length()));
					} else if (!str.startsWith("_OK_")) {
						Alert.toast(context, str);
					} else {
						if (onReturn != null) onReturn.run(str);
					}
				}
			}
		);
	}	
	
	public Uploader(Context context, LogList.OnLog onLog, UploaderProgressListener progressListener, Utils.StringRunnable onServerReturn) {
		this.mContext = context;
		this.mOnLog = onLog;
		this.mProgressListener = progressListener;
		this.mStringRunnable = onServerReturn;
		mStatus = new ArrayList<UploadStatus>();		
	}
	
	public void start(String[] files, String url, String savePath, boolean runAsNewThread) {
		start(null, files, url, savePath, runAsNewThread);		
	}
	
	public void start(HashMap<String, String> post, String url, boolean runAsNewThread) {
		start(post, null, url, null, runAsNewThread);
	}
	
	public void start(HashMap<String, String> post, String[] files, String url, String savePath, boolean runAsNewThread) {
		if (url == null) {
			mOnLog.run(mContext, LogList.LOG_TYPE_ERROR, "Upload to null url.");
			return;
		}
		if ((files == null || files.length == 0) && (post == null || post.size() == 0)) {
			mOnLog.run(mContext, LogList.LOG_TYPE_ERROR, "Upload to null post data and files list.");
			return;
		}
		// Cleared here so that a stop from an earlier run does not cancel this one.
		stop = false;
		mUrl = url;
		mPost = post;
		mStatus.clear();
		mConfigPath = savePath;
		if (files == null || files.length <= 0) {
			mTotalSize = 0;
		} else {
			// One timestamp is shared by every entry of the batch.
			long date = System.currentTimeMillis();
			long total = 0;
			for (int i=0; i<files.length; i++) {
				try {
					final UploadStatus status = new UploadStatus();
					status.path = files[i];
					status.name = status.path.substring(status.path.lastIndexOf("/") + 1);
					status.date = date;
					final File file = new File(Uri.parse(status.path).getPath());
					// Unreadable entries stay in the list with size 0, so they still appear in the
					// status file.
					if (!file.exists() || !file.isFile() || !file.canRead()) {
						status.file = null;
						status.fileSize = 0;
						status.status = STATUS_SAVE_FILE_ERROR;					
					} else {
						status.file = file;
						status.fileSize = file.length();
						status.status = STATUS_SAVE_WAITING;
						total += status.fileSize;
					}
					mStatus.add(status);
				} catch (Exception e) {
					if (mOnLog != null) mOnLog.run(mContext, LogList.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
				}
			}
			mTotalSize = total;
			if (mStatus.size() == 0 || mTotalSize == 0) {
				if (mOnLog != null) mOnLog.run(mContext, LogList.LOG_TYPE_ERROR, "No file can be uploaded.");
				return;
			}
			// Records the initial waiting and fileError states before any network work.
			save(null);
		}
		// When run inline, start blocks until the reply is read, and every callback runs on the
		// caller's thread; otherwise they run on the new thread.
		if (runAsNewThread) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					upload();
				}
			}).start();
		} else {
			upload();
		}
	}
	
	/**
	 * Only sets the flag; upload still closes the multipart body and reads the server reply after
	 * stopping.
	 */
	public void stop() {
		stop = true;
	}
		
	private void upload() {
		// First report with nothing sent, so listeners can show a starting state.
		if (mProgressListener != null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), 0, "", 0, 0, null);
		
		HttpURLConnection conn;
		BufferedOutputStream dos;		
		try {
			conn = (HttpURLConnection)(new URL(mUrl).openConnection());
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(CHUNK_SIZE);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "noza.android");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);						
			conn.connect();
			dos = new BufferedOutputStream(conn.getOutputStream(), BUFFER_SIZE);
		} catch (Exception e) {
			if (mOnLog != null) mOnLog.run(mContext, LogList.LOG_TYPE_EXCEPTION, getClass().getName() + "/1:" + e.getLocalizedMessage());
			if (mProgressListener != null) mProgressListener.run(
					mContext, 0, 0, 0, 0, "", 0, 0, mContext.getString(R.string.error_unknown) + "(" + getClass().getName() + "/1:" + e.getLocalizedMessage() + ")");			
			return;
		}
		
		String key;
		String value;
		// Each field becomes a boundary line, a Content-Disposition header, a blank line, the
		// value and CRLF, encoded with getBytes. A failed write is reported, and the loop goes on
		// to the next key.
		if (mPost != null && mPost.size() > 0) {
			Iterator<String> iterator = mPost.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				try {
					dos.write((DOUBLEHYPHENS + BOUNDARY + LINEEND).getBytes());
					value = "Content-Disposition: form-data; name=\"" + key + "\"";
					dos.write((value + LINEEND).getBytes());
					value = LINEEND + mPost.get(key) + LINEEND;
					dos.write(value.getBytes());
				} catch (IOException e) {
					if (mOnLog != null) mOnLog.run(mContext, LogList.LOG_TYPE_EXCEPTION, getClass().getName() + "/postData:" + e.getLocalizedMessage());
					if (mProgressListener != null) mProgressListener.run(
							mContext, 0, 0, 0, 0, "", 0, 0, getClass().getName() + "/postData:" + e.getLocalizedMessage());				
				}
			}
		}
	
		int i;
		String line;
		mTotalUploadedSize = 0;				
		for (i=0; i<mStatus.size() && !stop; i++) {
			final UploadStatus status = mStatus.get(i);
			// Entries marked fileError in start have no File and are skipped, keeping that status.
			if (status.file == null) continue;
			// Saved before sending, so the status file shows which file is in progress.
			status.status = STATUS_SAVE_ONGOING;
			save(null);
			long uploadedFileSize = 0;
			FileInputStream fis = null;
			boolean stopped = false;
			if (mProgressListener != null) mProgressListener.run(
					mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), i, status.path, status.fileSize, uploadedFileSize, null);
			try {
				dos.write((DOUBLEHYPHENS + BOUNDARY + LINEEND).getBytes());
				// The part name uses the list index, counting skipped entries, so for files
				// [unreadable, good] the only part is named "file1".
				line = "Content-Disposition: form-data; name=\"file" + i + "\"; filename=\"" + status.name + "\"; " + LINEEND;
				dos.write(line.getBytes());
				line = LINEEND;
				dos.write(line.getBytes());
				fis = new FileInputStream(status.file);
				final byte[] buffer = new byte[BUFFER_SIZE];
				int length;
				// The loop ends when read returns -1 at end of file.
				while ((length = fis.read(buffer)) > 0) {
					// A stop request ends this file's data; the part is still closed below
					if (stop) {
						fis.close();
						stopped = true;
						break;
					}
					dos.write(buffer, 0, length);					
					uploadedFileSize += length;
					mTotalUploadedSize += length;
					if (mProgressListener != null) mProgressListener.run(
							mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), i, status.path, status.fileSize, uploadedFileSize, null);
				}
				line = LINEEND;
				dos.write(line.getBytes());
				fis.close();
				// A stopped file is marked failed even though part of its data was sent and its
				// part was closed.
				status.status = stopped ? STATUS_SAVE_FAILED : STATUS_SAVE_SUCCEED;
				save(null);
			} catch (Exception e) {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				status.status = STATUS_SAVE_FAILED;
				save(null);
				if (mOnLog != null) mOnLog.run(mContext, LogList.LOG_TYPE_EXCEPTION, getClass().getName() + "/2:" + status.path + ":" + e.getLocalizedMessage());
				if (mProgressListener != null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize,
						mStatus.size(), i, status.path, status.fileSize, uploadedFileSize, mContext.getString(R.string.error_unknown) 
						+ "(" + getClass().getName() + "/2:" + status.path + ":" + e.getLocalizedMessage() + ")");
			}
		}
		
		// Exceptions are ignored here so that reading the reply is still attempted.
		try {
			dos.write((DOUBLEHYPHENS + BOUNDARY + DOUBLEHYPHENS + LINEEND).getBytes());
			dos.flush();
			dos.close();
		} catch (Exception e) {
		}
		
		InputStream is;
		InputStreamReader isr;
		BufferedReader br;
		// Reply lines are joined with CRLF, so the lines "_OK_" and "done" become "_OK_\r\ndone";
		// an empty reply gives "", not null.
		try {
		    line = "";
		    is = conn.getInputStream();
		    isr = new InputStreamReader(is); 
		    br = new BufferedReader(isr);
		    while ((value = br.readLine()) != null) {
			    if (!line.equals("")) line += LINEEND;
			    line += value;
		    }
		    is.close();
		    // Appends the reply to the status file as a result=... line.
		    save(line);
		    // Reports the full total unless stopped, so a finished run ends with uploadedTotalSize
		    // equal to totalSize, which getDefaultProgressListener treats as done.
		    if (mProgressListener != null) mProgressListener.run(mContext, mTotalSize, stop ? mTotalUploadedSize : mTotalSize, mStatus.size(), 0, "", 0, 0, null);
		    if (mStringRunnable != null) mStringRunnable.run(line);
		} catch (Exception e) {
			if (mOnLog != null) mOnLog.run(mContext, LogList.LOG_TYPE_EXCEPTION, getClass().getName() + "/3:" + e.getLocalizedMessage());
			if (mProgressListener != null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize,
					mStatus.size(), 0, "", 0, 0, mContext.getString(R.string.error_unknown) + "(" + getClass().getName() + "/3:" + e.getLocalizedMessage() + ")");
		}
				
		try {
			conn.disconnect();
		} catch (Exception e) {
		}
	}
		
	/**
	 * Rebuilds the text for the whole list on each call, one line per entry plus an optional
	 * result line. It does nothing for fields-only uploads, which have no entries, or when no save
	 * path was given.
	 */
	private void save(String result) {
		if (mStatus.size() == 0 || mConfigPath == null) return;
		String str = "";
		for (int j=0; j<mStatus.size(); j++) {
			if (j != 0) str += LINEEND;
			final UploadStatus status = mStatus.get(j);
			str += KEY_SAVE_PATH + "=" + Encode.escape(status.path) + ";" +
					KEY_SAVE_STATUS + "=" + status.status + ";" +
					DATE_SAVE + "=" + status.date;
		}
		if (result != null) str += LINEEND + "result=" + result;
		Utils.putFileContent(mConfigPath, str.getBytes());
	}
	
	/**
	 * Filled in by start; upload updates only status.
	 */
	public static class UploadStatus {
		String path;
		String name;
		File file;
		long fileSize;
		String status;
		long date;
	}
	
	/**
	 * Each listener gets its own notification id from the current time. Progress updates are
	 * throttled to steps of at least 100 KB. When done, a listener with intentUrl shows a finished
	 * notification that broadcasts to UpReceiver with the URL as data; one without intentUrl
	 * cancels its notification.
	 */
	public static UploaderProgressListener getDefaultProgressListener(final String intentUrl) {
		return new UploaderProgressListener() {
			
			private final int notifyId = (int)System.currentTimeMillis();
			private long currentUpload = 0;
			
			@Override
			public void run(Context context, long totalSize, long uploadedTotalSize,
					int totalFiles, int fileIndex, String filePath, long fileSize,
					long uploadedFileSize, String error) {				
				final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// This also matches the first report of a fields-only upload, where both sizes are
				// 0.
				if (error == null && totalSize == uploadedTotalSize && intentUrl == null) {					
					mNotificationManager.cancel(notifyId);
				} else {
					String tickerText;
					String titleText;
					String contentText;
					Intent openIntent;
					int flag;
					if (error != null) {
						tickerText = error;
						titleText = context.getString(R.string.error);
						contentText = error;
						openIntent = new Intent();
						flag = Notification.FLAG_AUTO_CANCEL;
					} else {
						// With 200 KB shown and 250 KB now sent, the 50 KB step is under 100 KB,
						// so nothing is posted; the first report and the final one at the full
						// total always pass.
						if (uploadedTotalSize != 0 && uploadedTotalSize != totalSize) {
							if (uploadedTotalSize - currentUpload < 100 * 1024) return;
						}
						currentUpload = uploadedTotalSize;
						// -1 means nothing sent yet and gives an empty ticker. With 512 KB of 2048
						// KB the text is "25%<512k/2048k>"; the KB figures come from long division
						// before rounding, so 1535 bytes show as 1k.
						int currentRate = (uploadedTotalSize == 0) ? -1 : Math.round(100f * uploadedTotalSize / totalSize);
						tickerText = (currentRate < 0) ? "" : (currentRate + "%");
						contentText = tickerText;
						if (totalSize <= 0) contentText += "<" + Math.round(uploadedTotalSize / 1024) + "k>";
						else contentText += "<" + Math.round(uploadedTotalSize / 1024) + "k/" + Math.round(totalSize / 1024) + "k>";
						if (currentRate == 100) {
							titleText = context.getString(R.string.upload_finished);
							if (intentUrl == null || intentUrl.trim().equals("")) {
								openIntent = new Intent();
							} else {
								openIntent = new Intent(context, UpReceiver.class);
								openIntent.setData(Uri.parse(intentUrl));
							}
							flag = Notification.FLAG_AUTO_CANCEL;
						} else {
							// Adds a 1-based file position and that file's sizes, for example
							// "<2/3:300k/1000k>".
							contentText += "<" + (fileIndex + 1) + "/" + totalFiles + ":";
							if (fileSize <= 0) contentText += Math.round(uploadedFileSize / 1024) + "k";
							else contentText += Math.round(uploadedFileSize / 1024) + "k/" + Math.round(fileSize / 1024) + "k";
							contentText += ">";
							// Removes the "filename" placeholder from the string resource.
							titleText = context.getString(R.string.upload_ongoing).replace("filename", "");
							openIntent = new Intent();
							flag = 0;
						}
					}
					
					// For error and in-progress states the broadcast uses an empty Intent, so only
					// the finished state with a URL reaches UpReceiver.
					final PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					final Notification.Builder builder = new Notification.Builder(context);
					builder.setSmallIcon(R.drawable.goup);
					builder.setContentTitle(titleText);
					builder.setContentText(contentText);
					builder.setTicker(tickerText);
					builder.setContentInfo(context.getString(R.string.app_name));
					builder.setWhen(System.currentTimeMillis());
					builder.setContentIntent(contentIntent);
					
					final Notification notification = builder.build();
					// Replaces all flags: in-progress notifications get 0 and stay shown, while
					// error and finished ones close when tapped.
					notification.flags = flag;
					mNotificationManager.notify(notifyId, notification);
				}
			}
		};
	}
	
	/**
	 * Sends one file as the field "file" on the calling thread, showing "NN%" plus progressAppend
	 * in a progress dialog when progressAppend is not null. It returns null only if the connection
	 * cannot be opened; otherwise it returns the reply text, which is "" if the reply cannot be
	 * read. Write failures are ignored.
	 */
	public static String upload(Context context, String url, String filePath, HashMap<String, String> postData, String progressAppend) {
		File file = new File(Uri.parse(filePath).getPath());
		
		HttpURLConnection conn;
		BufferedOutputStream dos;		
		try {
			conn = (HttpURLConnection)(new URL(url).openConnection());
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(CHUNK_SIZE);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "noza.android");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);						
			conn.connect();
			dos = new BufferedOutputStream(conn.getOutputStream(), BUFFER_SIZE);
		} catch (Exception e) {
			return null;
		}
		
		String key;
		String value;
		if (postData != null && postData.size() > 0) {
			Iterator<String> iterator = postData.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				try {
					dos.write((DOUBLEHYPHENS + BOUNDARY + LINEEND).getBytes());
					value = "Content-Disposition: form-data; name=\"" + key + "\"";
					dos.write((value + LINEEND).getBytes());
					value = LINEEND + postData.get(key) + LINEEND;
					dos.write(value.getBytes());
				} catch (IOException e) {
				}
			}
		}
		
		String line;
		long currentSize;		
		try {
			dos.write((DOUBLEHYPHENS + BOUNDARY + LINEEND).getBytes());
			line = "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"; " + LINEEND;
			dos.write(line.getBytes());
			line = LINEEND;
			dos.write(line.getBytes());
			currentSize = 0;
			final FileInputStream fis = new FileInputStream(file);
			// The finally block closes the file whether or not a write fails.
			try {
				final byte[] buffer = new byte[BUFFER_SIZE];
				int length;
				long fileSize = file.length();
				while ((length = fis.read(buffer)) > 0) {
					dos.write(buffer, 0, length);
					currentSize += length;
					// With 30000 of 120000 bytes sent, the dialog shows "25%" followed by
					// progressAppend.
					if (progressAppend != null) Progress.show(context, Math.round(100f * currentSize / fileSize) + "%" + progressAppend);
				}
				line = LINEEND;
				dos.write(line.getBytes());
				// The closing boundary is written only after the whole file has been sent.
				line = DOUBLEHYPHENS + BOUNDARY + DOUBLEHYPHENS + LINEEND;
				dos.write(line.getBytes());
			} finally {
				fis.close();
			}
		} catch (Exception e) {
		}
		
		try {
			dos.flush();
			dos.close();
		} catch (Exception e) {
		}
		
		// Starts as "", so a request that connected but whose reply failed returns "" rather than
		// null.
		String result = "";
		InputStream is;
		InputStreamReader isr;
		BufferedReader br;
		try {
		    is = conn.getInputStream();
		    isr = new InputStreamReader(is); 
		    br = new BufferedReader(isr);
		    while ((value = br.readLine()) != null) {
			    if (!result.equals("")) result += LINEEND;
			    result += value;
		    }
		    is.close();
		} catch (Exception e) {
		}
		
		try {
			conn.disconnect();
		} catch (Exception e) {
		}
		
		return result;	
	}
	
	
	/**
	 * Same request as the other overload, but each read passes a "NN%" string to onProgress
	 * instead of showing a dialog.
	 */
	public static String upload(Context context, String url, String filePath, HashMap<String, String> postData, final Utils.StringRunnable onProgress) {
		File file = new File(Uri.parse(filePath).getPath());
		
		HttpURLConnection conn;
		BufferedOutputStream dos;		
		try {
			conn = (HttpURLConnection)(new URL(url).openConnection());
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(CHUNK_SIZE);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "noza.android");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);						
			conn.connect();
			dos = new BufferedOutputStream(conn.getOutputStream(), BUFFER_SIZE);
		} catch (Exception e) {
			return null;
		}
		
		String key;
		String value;
		if (postData != null && postData.size() > 0) {
			Iterator<String> iterator = postData.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				try {
					dos.write((DOUBLEHYPHENS + BOUNDARY + LINEEND).getBytes());
					value = "Content-Disposition: form-data; name=\"" + key + "\"";
					dos.write((value + LINEEND).getBytes());
					value = LINEEND + postData.get(key) + LINEEND;
					dos.write(value.getBytes());
				} catch (IOException e) {
				}
			}
		}
		
		String line;
		long currentSize;		
		try {
			dos.write((DOUBLEHYPHENS + BOUNDARY + LINEEND).getBytes());
			line = "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"; " + LINEEND;
			dos.write(line.getBytes());
			line = LINEEND;
			dos.write(line.getBytes());
			currentSize = 0;
			final FileInputStream fis = new FileInputStream(file);
			final byte[] buffer = new byte[BUFFER_SIZE];
			int length;
			long fileSize = file.length();			
			while ((length = fis.read(buffer)) > 0) {
				dos.write(buffer, 0, length);					
				currentSize += length;
				// Computed after every read; 65536 of 262144 bytes gives 25, and onProgress
				// receives "25%".
				final int percent = Math.round(100f * currentSize / fileSize);
				if (onProgress != null) onProgress.run(percent + "%");
			}
			line = LINEEND;
			dos.write(line.getBytes());
			line = DOUBLEHYPHENS + BOUNDARY + DOUBLEHYPHENS + LINEEND;
			dos.write(line.getBytes());
			// Reached only when every write succeeded.
			fis.close();
		} catch (Exception e) {
		}
		
		try {
			dos.flush();
			dos.close();
		} catch (Exception e) {
		}
		
		// A connected request whose reply cannot be read returns "" here, while null means the
		// connection never opened.
		String result = "";
		InputStream is;
		InputStreamReader isr;
		BufferedReader br;
		try {
		    is = conn.getInputStream();
		    isr = new InputStreamReader(is); 
		    br = new BufferedReader(isr);
		    while ((value = br.readLine()) != null) {
			    if (!result.equals("")) result += LINEEND;
			    result += value;
		    }
		    is.close();
		} catch (Exception e) {
		}
		
		try {
			conn.disconnect();
		} catch (Exception e) {
		}
		
		return result;	
	}	
}
