/*
 * Holds one saved favorite (link, title, text, icon, date and star rating) and sends new favorites
 * to the server. addFavorite encodes the fields into a post map. When the icon is a local image it
 * also attaches that image, as a scaled cached copy where possible. It then starts an upload that
 * shows percent progress and toasts the server's reply. The constructor rebuilds a favorite from
 * one server line of semicolon-separated key=value pairs, and the nested comparator orders
 * favorites by star rating, then by date.
 */
package torsalor.up.favorite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.file.ImageViewer;
import torsalor.up.log.Log;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Utilities;

public class Favorite {

	public String id = null;
	public String icon = null;
	public String url = null;
	public String title = null;
	public String content = null;

	public static void addFavorite(final NozaLayout upLayout, final String url, final String title, final String content,
			final String icon) {
		String[] files = null;
		// The icon is trimmed once, so the local-file check and the posted icon field both use the
		// trimmed value.
		final String finalIcon = icon.trim();
		final String checkIcon = finalIcon.toLowerCase();
		if (checkIcon.startsWith("file://")
				&& (checkIcon.endsWith(".jpg") || checkIcon.endsWith(".jpeg") || checkIcon.endsWith(".png"))) {
			files = new String[1];
			// A copy scaled to a 200 bound is saved under the user's cache path and attached. If
			// decoding returns null, the original file path is attached instead.
			final Bitmap bitmap = Drawables.getScaledBoundedBitmap(finalIcon, 200);
			if (bitmap != null) {
				final String cache = Storage.getCachePath(finalIcon, upLayout.user.id);
				ImageViewer.saveBitmap(bitmap, cache);
				files[0] = cache;
			} else {
				files[0] = finalIcon;
			}
		}
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("icon", Storage.encode(finalIcon));
		post.put("url", Storage.encode(url));
		post.put("title", Storage.encode(title));
		post.put("content", Storage.encode(content));
		final User user = upLayout.user;
		final Uploader uploader = new Uploader(user.context, new Storage.OnLog() {
			public void run(Context context, int type, String log) {
				Log.log("send", type, log, user.id);
			}
		}, new Uploader.UploaderProgressListener() {
			public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int fileIndex, String file, long fileSize,
					long uploadedFileSize, String error) {
				if (error != null) {
					Log.log("Quesiton.submit", 0, error, user.id);
					Progress.hide(user.context);
					Alert.alert(user.context, R.string.error_send);
				} else {
					// Gives the percent of all bytes sent, e.g. 300 of 1200 gives 25. A zero total
					// reports 100 instead of dividing by zero.
					final int percent = (totalSize == 0) ? 100 : (int) (100 * uploadedTotalSize / totalSize);
					Progress.show(user.context, percent + "%");
				}
			}
		}, new Storage.StringRunnable() {
			// The reply may arrive off the main thread, so the UI work is posted with
			// runOnUiThread, which requires user.context to be an Activity.
			public void run(final String rtn) {
				((Activity) user.context).runOnUiThread(new Runnable() {
					public void run() {
						Progress.hide(user.context);
						// A null reply counts as a send failure. A reply starting with "_OK_"
						// shows the text after that prefix, and any other reply is shown verbatim.
						if (rtn == null) {
							Alert.toast(upLayout.context, R.string.error_send);
						} else if (!rtn.startsWith("_OK_")) {
							Alert.toast(upLayout.context, rtn);
						} else {
							Alert.toast(upLayout.context, rtn.substring("_OK_".length()));
						}
					}
				});
			}
		});
		final String urlAddress = "http://feedback.app.example/favorite/add.php?" + upLayout.user.getUrlArgu();
		uploader.start(post, files, urlAddress, null, true);
	}

	public String date = null;
	public int star = 0;

	/**
	 * Parses a line such as id=..;url=..;star=3. The id, icon, url, title and content values pass
	 * through Storage.decode, date is kept raw, and star is parsed as an int that defaults to 0. A
	 * null line or a null map leaves every field at its default.
	 */
	public Favorite(String line) {
		if (line == null) {
			return;
		}
		final HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
		if (map == null) {
			return;
		}
		if (map.containsKey("id")) {
			this.id = Storage.decode(map.get("id"));
		}
		if (map.containsKey("icon")) {
			this.icon = Storage.decode(map.get("icon"));
		}
		if (map.containsKey("url")) {
			this.url = Storage.decode(map.get("url"));
		}
		if (map.containsKey("title")) {
			this.title = Storage.decode(map.get("title"));
		}
		if (map.containsKey("content")) {
			this.content = Storage.decode(map.get("content"));
		}
		if (map.containsKey("date")) {
			this.date = map.get("date");
		}
		if (map.containsKey("star")) {
			this.star = Utilities.getInt(map.get("star"), 0);
		}
	}

	public static class CompratorForFavoriteItem implements Comparator<Favorite> {
		@Override
		public boolean equals(Object arg0) {
			return true;
		}

		@Override
		public int compare(Favorite ce1, Favorite ce2) {
			// When stars differ, the sign of ce2.star - ce1.star puts higher ratings first: a 5
			// compared with a 3 returns -1 for the 5. When stars are equal, timestamps put the
			// later date first. The difference is held in a long and reduced to -1, 0 or 1, so
			// large timestamp gaps never overflow an int.
			long result = ce2.star == ce1.star ? (Storage.string2Timestamp(ce2.date) - Storage.string2Timestamp(ce1.date))
					: (ce2.star - ce1.star);
			if (result > 0) {
				return 1;
			} else if (result == 0) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
