/*
 * Makes sure a copy of a URL exists at a cache path before running a callback. A readable,
 * non-empty file runs the callback at once on the calling thread. Otherwise a new thread downloads
 * the URL through a PageSaver and then runs the callback on that thread.
 */
package torsalor.up.standard.clazz;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import torsalor.up.standard.Log;

public class CachableImage {

	private final Context context;
	private final String userid;
	public CachableImage(Context context, String userid) {
		this.context = context;
		this.userid = userid;
	}
	
	public void run(final String url, final String cache, final Runnable onCached) {
		try {
			final File file = new File(Uri.parse(cache).getPath());
			if (file.exists() && file.isFile() && file.canRead() && file.length() != 0) {
				onCached.run();
			} else {
				new Thread() {
					public void run() {
						// The PageSaver gets a callback whose path lookups all return null and
						// whose remove and log do nothing; downloadDownloadable is its only call
						// here.
						final PageSaver pageSaver = new PageSaver(context, new PageSaver.PageSaveInterface() {
							public String getConfigPath(final String url) { return null; }
							public String getHtmlPath(final String url) { return null; }
							public String getNonHtmlPath(final String url) { return null; }
							public String getFilesDir(final String url) { return null; }
							public void remove(final String url) {}
							public void log(final String url, final String funcName, final String errorMessage) {}
						});
						pageSaver.downloadDownloadable(url, cache);
						onCached.run();
					}
				}.start();
			}
		} catch (Exception e) {
			// This catch covers only the calling thread, for example a cache string whose path is
			// null; errors on the download thread are outside this try.
			Log.log("CachableImage:" + url, 1, e.getLocalizedMessage(), userid);
		}
	}
	
}
