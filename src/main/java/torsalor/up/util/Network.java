/*
 * Fetches text and files over HTTP on background threads and hands the results back to callers.
 * exec, getResult and getLines each pull a response body through getContent, which wraps getBytes.
 * They sort the body into null, an HTML page (taken as a web logon page, which opens
 * popupWebLogonWindow), an "Error:" reply or a success body, and deliver it through UI-thread
 * callbacks, logging under a tag cut from the URL's last path segment. saveCacheAndRun reads a
 * "cache" query argument to decide whether a cached file can be reused; otherwise it calls
 * download, which streams the body to disk and reports progress statuses to a listener. The static
 * webLogonWindowOpened flag is shared by all callers, and the request methods cast their context
 * to Activity to post callbacks, so they need an Activity context.
 */
package torsalor.up.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.Downloader.DownloadFile;
import torsalor.up.util.Downloader.DownloadProgressListener;
import torsalor.up.util.Utils.StringListRunnable;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.LogList;
import torsalor.up.util.file.LogList.OnLog;

public class Network {

	/**
	 * Timeout in milliseconds (10 seconds), used for both connect and read in download and
	 * getBytes.
	 */
	public final static int NETWORK_TIMEOUT = 10000;
	/**
	 * A body counts as a logon page when, after trimming and lowercasing, it starts like HTML: a
	 * doctype, an html or script tag, or an HTML comment. Because the content is lowercased,
	 * "<HTML " also matches. Null content throws, so every caller checks for null first.
	 */
	public static boolean isWebLogonPage(String content) {
		content = content.trim().toLowerCase();
		return content.startsWith("<!DOCTYPE ".toLowerCase()) || content.startsWith("<html ") || content.startsWith("<script ") || content.startsWith("<!--");
	}
	
	/**
	 * Set while the logon confirm dialog is showing and cleared by either of its buttons, so
	 * several failing requests at once raise only one prompt.
	 */
	private static boolean webLogonWindowOpened = false;
	public static void popupWebLogonWindow(final Context context) {
		if (webLogonWindowOpened) return;
		webLogonWindowOpened = true;
		Confirm.confirm(context, context.getString(R.string.hint_web_logon), new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				// NEW_TASK lets startActivity work even when the context is not an Activity; the
				// VIEW action opens the portal address in whatever app handles it.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction("android.intent.action.VIEW");
				i.setData(Uri.parse("http://portal.example"));
				context.startActivity(i);
				webLogonWindowOpened = false;
			}
			
		}, new Runnable() {
			@Override
			public void run() {
				webLogonWindowOpened = false;
			}
			
		});
	}

	/**
	 * Runs a request whose reply is a status string, shows a waiting indicator meanwhile, and
	 * reports the outcome with toasts or alerts. runnable is posted to the UI thread only on
	 * success: the exact body "_OK_", or "_OK_" followed by a message, which is toasted first.
	 * "Alert:" bodies show a dialog, "Error:" bodies a toast, and any other body is logged as an
	 * error and toasted.
	 */
	public static void exec(final User user, final String url, final Runnable runnable) {
		final Context context = user.context;
		if (url==null) {
			Progress.hide(context);
			Alert.toast(context, "Target url is null.");
			return;
		}
		String filename = Uri.parse(url).getPath();
        filename = filename.substring(filename.lastIndexOf("/") + 1);
        if (filename.contains(".")) filename = filename.substring(0, filename.indexOf("."));
        final String logUrl = filename;
        
		Progress.show(context, context.getString(R.string.waiting));
		new Thread() {
			@Override
			public void run() {
				try {
					String rtn = Network.getContent(context, url, new OnLog() {
						@Override
						public void run(Context context, int type, String message) {
							LogList.log(logUrl, type, message);
						}
					}, "UTF-8");
					// Hidden before branching, so every outcome that returns normally clears the
					// waiting indicator.
					Progress.hide(context);
					if (rtn == null) {
						Alert.toast(context, R.string.error_refresh);
					} else if(isWebLogonPage(rtn)) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								Alert.alert(context, context.getString(R.string.error_refresh));
								popupWebLogonWindow(context);
							}
						});
					} else if (rtn.startsWith("Error:")) {
						String msg = rtn.substring("Error:".length());
						LogList.log(logUrl, LogList.LOG_TYPE_ERROR, msg);
						Alert.toast(context, msg);
					} else if (rtn.startsWith("Alert:")) {
						String msg = rtn.substring("Alert:".length());
						LogList.log(logUrl, LogList.LOG_TYPE_ERROR, msg);
						Alert.alert(context, msg);
					} else if (rtn.equals("_OK_")) {
						if (runnable!=null) ((Activity)context).runOnUiThread(runnable);
					} else if (rtn.startsWith("_OK_")) {
						Alert.toast(context, rtn.substring("_OK_".length()));
						if (runnable!=null) ((Activity)context).runOnUiThread(runnable);
					} else {
						LogList.log(logUrl, LogList.LOG_TYPE_ERROR, rtn);
						Alert.toast(context, rtn);
					}
				} catch (Exception e) {
					LogList.log(logUrl, LogList.LOG_TYPE_ERROR, e.getLocalizedMessage());
					Alert.toast(context, e.getLocalizedMessage());
				} catch (Error e) {
					LogList.log(logUrl, LogList.LOG_TYPE_ERROR, e.getLocalizedMessage());
					Alert.toast(context, e.getLocalizedMessage());
				}
			}
		}.start();
	}
	
	/**
	 * Works like exec but passes the raw body to onReady on the UI thread instead of reading
	 * success codes. onError gets a message for a null body, a logon page, an "Error:" body
	 * (prefix removed) or a thrown failure. Any other body counts as success, including "Alert:"
	 * or "_OK_" text. This method shows no progress itself and hides it only when validation
	 * fails.
	 */
	public static void getResult(User user, final String url, final StringRunnable onError, final StringRunnable onReady) {
		final Context context = user.context;
		if (url==null) {
			Progress.hide(context);
			Alert.toast(context, "Target url is null.");
			return;
		}
		// onReady is required and onError is optional: with a null onError, failures are dropped.
		if (onReady==null) {
			Progress.hide(context);
			Alert.toast(context, "onLinesReady is null.");
			return;
		}
		
		String filename = Uri.parse(url).getPath();
        filename = filename.substring(filename.lastIndexOf("/") + 1);
        if (filename.contains(".")) filename = filename.substring(0, filename.indexOf("."));
        final String logUrl = filename;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					final String rtn = Network.getContent(context, url, new OnLog() {
						@Override
						public void run(Context context, int type, String message) {
							LogList.log(logUrl, type, message);
						}
					}, "UTF-8");
					if (rtn == null) {
						if (onError != null) {
							((Activity)context).runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									onError.run(context.getString(R.string.error_refresh));
								}
							});
						}
					} else if(isWebLogonPage(rtn)) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								// The logon prompt opens even when onError is null.
								if (onError != null) onError.run(context.getString(R.string.error_refresh));
								popupWebLogonWindow(context);
							}
						});
					} else if (rtn.startsWith("Error:")) {
						if (onError != null) {
							((Activity)context).runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									onError.run(rtn.substring("Error:".length()));
								}
							});
						}
					} else {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								onReady.run(rtn);
							}
						});
					}
				} catch (final Error e) {
					LogList.log(logUrl, LogList.LOG_TYPE_ERROR, e.getLocalizedMessage());
					if (onError != null) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								onError.run(e.getLocalizedMessage());
							}
						});
					}
				} catch (final Exception e) {
					LogList.log(logUrl, LogList.LOG_TYPE_ERROR, e.getLocalizedMessage());
					if (onError != null) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								onError.run(e.getLocalizedMessage());
							}
						});
					}
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Same flow as getResult, but a successful body is split into non-blank lines before
	 * onLinesReady is called on the UI thread.
	 */
	public static void getLines(User user, final String url, final StringRunnable onError, final StringListRunnable onLinesReady) {
		final Context context = user.context;
		if (url==null) {
			Progress.hide(context);
			Alert.toast(context, "Target url is null.");
			return;
		}
		if (onLinesReady==null) {
			Progress.hide(context);
			Alert.toast(context, "onLinesReady is null.");
			return;
		}
		
		String filename = Uri.parse(url).getPath();
        filename = filename.substring(filename.lastIndexOf("/") + 1);
        if (filename.contains(".")) filename = filename.substring(0, filename.indexOf("."));
        final String logUrl = filename;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					final String rtn = Network.getContent(context, url, new OnLog() {
						@Override
						public void run(Context context, int type, String message) {
							LogList.log(logUrl, type, message);
						}
					}, "UTF-8");
					if (rtn == null) {
						if (onError != null) {
							((Activity)context).runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									onError.run(context.getString(R.string.error_refresh));
								}
							});
						}
					} else if (isWebLogonPage(rtn)) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								if (onError != null) onError.run(context.getString(R.string.error_refresh));
								popupWebLogonWindow(context);
							}
						});
					} else if (rtn.startsWith("Error:")) {
						if (onError != null) {
							((Activity)context).runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									onError.run(rtn.substring("Error:".length()));
								}
							});
						}
					} else {
						// Splits only on CRLF, so a body that uses bare "\n" arrives as one
						// element. Lines that are only whitespace are dropped, and kept lines are
						// not trimmed. Example: "a\r\n \r\nb" gives ["a", "b"].
						final ArrayList<String> lines = new ArrayList<String>();
						String[] arr = rtn.split("\r\n");
						if (arr.length > 0) {
							for (int i = 0; i < arr.length; i++) {
								if (arr[i].trim().length() > 0) lines.add(arr[i]);
							}
						}
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								onLinesReady.run(lines);
							}
						});
					}
				} catch (final Exception e) {
					LogList.log(logUrl, LogList.LOG_TYPE_ERROR, e.getLocalizedMessage());
					if (onError != null) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								onError.run(e.getLocalizedMessage());
							}
						});
					}
				} catch (final Error e) {
					LogList.log(logUrl, LogList.LOG_TYPE_ERROR, e.getLocalizedMessage());
					if (onError != null) {
						((Activity)context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								onError.run(e.getLocalizedMessage());
							}
						});
					}
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Gives runnable a local path for url, downloading into the cache only when needed. URLs that
	 * are not http or https are passed through unchanged as already local. For a cache hit
	 * runnable runs synchronously on the caller's thread; after a download it runs on the UI
	 * thread.
	 */
	public static void saveCacheAndRun(final Context context, String url, final StringRunnable runnable, String userid) {
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			if (runnable != null) runnable.run(url);
			return;
		}
		// Negative means reuse any cached copy with no age limit, 0 means always fetch again, and
		// a positive value is a maximum age in minutes. A missing "cache" argument, "true" and an
		// unparsable value all give -1; "false" gives 0; "cache=30" gives 30.
		int cacheMinutes = -1;
		HashMap<String, String> map = Network.getUrlArguments(url);
		if (map != null && map.containsKey("cache")) {
			String cache = map.get("cache");
			if (cache.equalsIgnoreCase("true")) {
				cacheMinutes = -1;
			} else if (cache.equalsIgnoreCase("false")) {
				cacheMinutes = 0;
			} else {
				cacheMinutes = Utils.getInt(cache, -1);
			}
		}
		final String path = Utils.getCachePath(url, userid);
		if (path == null) {
			Alert.toast(context, R.string.file_open_cachefailed);
			return;
		}
		// The cache path is a URI string, so its path part is the file location. An empty file is
		// never reused.
		File file = new File(Uri.parse(path).getPath());
		if (file.exists() && file.length() > 0) {
			if (cacheMinutes < 0) {
				if (runnable != null) runnable.run(path);
				return;
			} else if (cacheMinutes == 0) {
				file.delete();
			} else {
				// Example: cache=30 gives a threshold of 1,800,000 ms. A file modified 20 minutes
				// ago (1,200,000 ms) is reused, while one modified 40 minutes ago is deleted and
				// fetched again. The 1000L keeps the arithmetic in long.
				long threshold = 1000L * 60 * cacheMinutes;
				long time = System.currentTimeMillis() - file.lastModified();
				if (time <= threshold) {
					if (runnable != null) runnable.run(path);
					return;
				} else {
					file.delete();
				}
			}
		}
		final DownloadFile downloadFile = new DownloadFile(url, path);
		download(context, downloadFile, new DownloadProgressListener() {
			@Override
			public void run(String url, final String path, int status, long totalSize, long downloadedSize, String message, Runnable stopTheDownload) {
				String pName = context.getString(R.string.downloading);
				if (status == Downloader.DOWNLOAD_PROGRESS_CONNECTING) {
					Progress.show(context, pName+"0%", stopTheDownload);
				} else if (status == Downloader.DOWNLOAD_PROGRESS_TIMEOUT) {
					Progress.hide(context);
					Alert.toast(context, R.string.file_open_cachefailed);
				} else if (status == Downloader.DOWNLOAD_PROGRESS_EXCEPTION) {
					Progress.hide(context);
					Alert.toast(context, R.string.file_open_cachefailed);
				} else if (status == Downloader.DOWNLOAD_PROGRESS_ONGOING) {
					// Example: 512 of 2048 bytes gives 100*512/2048 = 25%. Multiplying before
					// dividing avoids truncating to 0. When the server sends no length,
					// getContentLength gives -1 and no percentage is shown.
					String s = (totalSize <= 0) ? "" : (100 * downloadedSize / totalSize) + "%";
					Progress.show(context, pName + s + " ", stopTheDownload);
				} else if (status == Downloader.DOWNLOAD_PROGRESS_DONE) {
					Progress.hide(context);
					if (runnable != null) {
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								runnable.run(path);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Streams downloadFile.url to downloadFile.path on a new thread and reports to
	 * progressListener. It sends CONNECTING before connecting and ONGOING after each buffer, both
	 * carrying stopRunnable so the caller can cancel, then one of DONE, TIMEOUT or EXCEPTION. When
	 * a timeout or exception ends the download, the partial file is removed.
	 */
	public static void download(final Context context, final DownloadFile downloadFile, final DownloadProgressListener progressListener) {
		if (progressListener == null) {
			Alert.toast(context, "Progress listener could not be null.");
			return;
		}
		if (downloadFile == null) {
			progressListener.run(null, null, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "Download file could not be null.", null);
			Alert.toast(context, "Download file could not be null.");
			return;
		}
		Thread thread = new Thread() {
			// Volatile because stopRunnable is called from another thread (the UI cancel action)
			// while the read loop checks the flag.
			volatile boolean stop = false;
			
			// Cancelling sets the flag and at once reports EXCEPTION with "User canceled." on the
			// caller's thread. The download thread then stops after its next read, deletes the
			// partial file and hides progress itself without reporting again.
			private final Runnable stopRunnable = new Runnable() {
				@Override
				public void run() {
					stop = true;
					progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "User canceled.", null);
				}
			};
			@Override
	    	public void run() {
				try {
					URL url = new URL(downloadFile.url);
					progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_CONNECTING, 0, 0, null, stopRunnable);
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setRequestProperty("User-Agent", "noza.android");
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(NETWORK_TIMEOUT);
					urlConnection.setReadTimeout(NETWORK_TIMEOUT);
					urlConnection.connect();
					
					// When prepareWriteFile returns null, the listener is told "Invalid target
					// path." with null url and path.
					File targetFile = Utils.prepareWriteFile(downloadFile.path);
					if(targetFile != null) {
						FileOutputStream fileOutput = new FileOutputStream(targetFile);
						InputStream inputStream = null;
						long totalSize = 0;
						long downloadedSize = 0;
						try {
							inputStream = urlConnection.getInputStream();
							totalSize = urlConnection.getContentLength();
							byte[] buffer = new byte[1024];
							int bufferLength;
							// The loop ends when read returns -1 at end of stream. stop is checked
							// after each read, so one more buffer may be read after cancelling,
							// but it is not written.
							while((bufferLength = inputStream.read(buffer)) > 0) {
								if (stop) break;
								fileOutput.write(buffer, 0, bufferLength);
								downloadedSize += bufferLength;
								progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_ONGOING, totalSize, downloadedSize, null, stopRunnable);
							}
						} finally {
							fileOutput.close();
							if (inputStream != null) inputStream.close();
							urlConnection.disconnect();
						}
						if (!stop) {
							progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_DONE, totalSize, downloadedSize, null, null);
						} else {
							Utils.removeFiles(downloadFile.path);
							Progress.hide(context);
						}
					} else {
						progressListener.run(null, null, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "Invalid target path.", null);
					}
				} catch (SocketTimeoutException e) {
					Utils.removeFiles(downloadFile.path);
					if (!stop) {
						progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_TIMEOUT, 0, 0, String.valueOf(NETWORK_TIMEOUT), null);
					} else {
						Progress.hide(context);
					}
				} catch (Exception e) {
					Utils.removeFiles(downloadFile.path);
					if (!stop) {
						progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, e.getLocalizedMessage(), null);
						Alert.toast(context, downloadFile.url + ":" + e.getLocalizedMessage());
					} else {
						Progress.hide(context);
					}
		    	} // End try.
			} // End run().
		};
		thread.start();
	}
	
	/**
	 * Performs a blocking GET with Apache HttpClient and returns the whole body only for status
	 * 200. Any other status, or an exception, returns null after sending a message to logListener,
	 * which may be null. Each call makes its own client and shuts down its connection manager in
	 * finally.
	 */
	public static byte[] getBytes(Context context, String url, OnLog logListener) {
		byte[] bs = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpParams parameters = client.getParams();
			HttpProtocolParams.setUserAgent(parameters, "noza.android");
			HttpConnectionParams.setConnectionTimeout(parameters, NETWORK_TIMEOUT);
			HttpConnectionParams.setSoTimeout(parameters, NETWORK_TIMEOUT);
            HttpResponse response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == HttpStatus.SC_OK){
            	bs = EntityUtils.toByteArray(response.getEntity());
            } else {
            	if (logListener != null) logListener.run(context, LogList.LOG_TYPE_EXCEPTION, "getBytes: statusCode is " + statusCode);
            }
		} catch(Exception e) {
			if (logListener != null) logListener.run(context, LogList.LOG_TYPE_EXCEPTION, "getBytes: " + e.getLocalizedMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
		return bs;
	}
	
	/**
	 * Convenience overload that decodes UTF-8 and uses a listener that throws log messages away.
	 */
	public static String getContent(Context context, String url) {
		return getContent(context, url, new OnLog() {
			@Override
			public void run(Context context, int type, String message) {
				
			}
		}, "UTF-8");
	}
	
	/**
	 * Returns null when getBytes fails or the encoding name is rejected (that exception is
	 * swallowed), so callers treat null as a generic failure.
	 */
	public static String getContent(Context context, String url, OnLog logListener, String encoding) {
		String s = null;
		byte[] bytes = Network.getBytes(context, url, logListener);
		if (bytes != null) {
			try {
				s = new String(bytes, encoding);
			} catch (Exception e) { }
		}
		return s;
	}
	
	
	/**
	 * Returns null when url has no "?". Otherwise the text after the first "?" goes to string2map
	 * with "&" as the pair separator and "=" between key and value. A null url throws.
	 */
	public static HashMap<String, String> getUrlArguments(String url) {
    	if (!url.contains("?")) return null;
    	return Utils.string2map(url.substring(url.indexOf("?") + 1), "\\&", "=", false);
    }
}
