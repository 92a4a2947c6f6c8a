/*
 * Makes sure a remote file is present at a local cache location, then runs a callback. If the
 * cache file is missing, not a regular file, unreadable or empty, a new thread downloads it
 * through PageSaver with a do-nothing interface and then calls onCached on that thread. Otherwise
 * onCached runs at once on the caller's thread.
 */
package torsalor.up.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import torsalor.up.log.Log;
import torsalor.up.standard.clazz.PageSaver;

public class CachableImage {	
	
	private final Context context;
	private final String userid;
	
	public CachableImage(Context context, String userid) {
		this.context = context;
		this.userid = userid;
	}
	
	public void run(final String url, final String cache, final Runnable onCached) {
		try {
			File cacheFile = new File(Uri.parse(cache).getPath());
			if (!cacheFile.exists() || !cacheFile.isFile() || !cacheFile.canRead() || cacheFile.length() == 0) {
				(new Thread() {
					@Override public void run() {
						PageSaver page = new PageSaver(context, new PageSaver.PageSaveInterface() {
							public String getConfigPath(String url) { return null; }
							public String getHtmlPath(String url) { return null; }
							public String getNonHtmlPath(String url) { return null; }
							public String getFilesDir(String url) { return null; }
							public void remove(String pageUrl) { }
							public void log(String tag, String pageUrl, String error) { }
						});
						page.downloadDownloadable(url, cache);
						onCached.run();
					} 
				}).start();
			} else {
				onCached.run();
			}
		} catch (Exception e) {
			// Only failures during setup reach this log, such as parsing cache. Exceptions on the
			// download thread are not caught here.
			Log.log("CachableImage:"+url, 1, e.getLocalizedMessage(), userid);
		}
	}

}
