/*
 * Holds one column's fields and fetches data tied to it from the column server. The constructor
 * fills the fields from a semicolon-separated line of key=value pairs. The static retrieveMyColumn
 * fetches such lines, builds a Column from each and passes the complete ones on. retrieveIcon
 * keeps the decoded cover image in a soft reference, so repeat calls return it at once until
 * memory pressure clears it. retrieveFollowStatus asks the server whether the user follows this
 * column and stores the answer in isFollowed.
 */
package torsalor.noza.question.column;

import android.app.Activity;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.Utilities;

public class Column {
	public String id = null;//columnid
	public String name = null;//标题
	public String intro = null;//简介
	public String author = null;//作者信息
	public String author_link = null;//作者网址
	public String icon = null;//专栏封面
	public String type = null;//类型
	public int price = 0;//price
	public int price_season = 0;//price_season
	public int price_year = 0;//price_year
	public String user_id = null;
	public String create_date = null;
	public int disabled = 0;
	public boolean isFollowed = false;
	public int followPriority = 0;
	public String followDate = null;
	
	/**
	 * Parses a line such as "id=7;name=X;price=5" and copies only the keys present, so a missing
	 * key keeps its field default. The text fields go through Storage.decode, while id, type,
	 * user_id and the dates are copied raw. The numbers are read with Utilities.getInt and 0 as
	 * the default argument. If parsing yields a null map, every field keeps its default.
	 * isFollowed is never set here.
	 */
	public Column(String string) {
		HashMap<String, String> map = Utilities.string2map(string, ";", "=", false);
		if (map == null) return;
		if (map.containsKey("id")) {
			id = map.get("id");
		}
		if (map.containsKey("name")) {
			name = Storage.decode(map.get("name"));
		}
		if (map.containsKey("intro")) {
			intro = Storage.decode(map.get("intro"));
		}
		if (map.containsKey("author")) {
			author = Storage.decode(map.get("author"));
		}
		if (map.containsKey("author_link")) {
			author_link = Storage.decode(map.get("author_link"));
		}
		if (map.containsKey("icon")) {
			icon = Storage.decode(map.get("icon"));
		}
		if (map.containsKey("type")) {
			type = map.get("type");
		}
		if (map.containsKey("price")) {
			price = Utilities.getInt(map.get("price"), 0);
		}
		if (map.containsKey("price_season")) {
			price_season = Utilities.getInt(map.get("price_season"), 0);
		}
		if (map.containsKey("price_year")) {
			price_year = Utilities.getInt(map.get("price_year"), 0);
		}
		if (map.containsKey("user_id")) {
			user_id = map.get("user_id");
		}
		if (map.containsKey("create_date")) {
			create_date = map.get("create_date");
		}
		if (map.containsKey("disabled")) {
			disabled = Utilities.getInt(map.get("disabled"), 0);
		}
		if (map.containsKey("follow_priority")) {
			followPriority = Utilities.getInt(map.get("follow_priority"), 0);
		}
		if (map.containsKey("follow_date")) {
			followDate = map.get("follow_date");
		}
	}
	
	/**
	 * Can be cleared by the garbage collector at any time; ColumnEditor sets it to null after a
	 * cover change so the next retrieveIcon fetches again.
	 */
	public SoftReference<Bitmap> bitmap = null;
	/**
	 * When a cached bitmap is still alive, onReady runs at once on the caller's thread. Otherwise
	 * it runs later on the UI thread once the image is loaded. If decoding yields null, onReady is
	 * never called.
	 */
	public void retrieveIcon(final User user, final int bound, final Storage.BitmapRunnable onReady) {
		if (bitmap != null&&bitmap.get() != null) {
			onReady.run(bitmap.get());
			return;
		}
		final String url = "http://column.questions.example/thumbnail.php?" + "path=" + icon;
		final String cache = Storage.getCachePath(url, user.id);
		(new CachableImage(user.context, user.id)).run(url, cache, new Runnable() {
			@Override
			public void run() {
				// The file at the cache path is decoded with bound as its size limit, then
				// thumbnailed to the same bound.
				final Bitmap b = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(cache, bound), bound, true);
				if (b != null) {
					bitmap = new SoftReference<Bitmap>(b);
					((Activity)user.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onReady.run(b);
						}
					});
				}
			}
		});
	}
	public void retrieveFollowStatus(NozaLayout upLayout, final Runnable runnable) {
		String url = "http://column.questions.example/follow/is_follow.php?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + id;
		upLayout.getResult(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
			}
		}, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				// Only a reply of exactly "1" after trimming counts as followed. On the error path
				// the first callback does nothing, so isFollowed and runnable stay untouched.
				isFollowed = rtn.trim().equals("1");
				if (runnable != null) runnable.run();
			}
		});
	}
	
	/**
	 * Lines that lack an id or a name after parsing are dropped. For example, three lines where
	 * one has no name give a list of two. An error reply is shown as a toast with the raw text.
	 */
	public static void retrieveMyColumn(final NozaLayout upLayout, final OnColumnsReady onReady) {
		String url = "http://column.questions.example/list.php?" + upLayout.user.getUrlArgu();
		url += "&mode=0";
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Alert.toast(upLayout.context, rtn);
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// Any Error or Exception here is swallowed, so onReady may then never run and the
				// progress indicator may stay up.
				try {
					ArrayList<Column> columns = new ArrayList<Column>();
					for (int i = 0; i < lines.size(); i ++) {
						Column item = new Column(lines.get(i));
						if (item.id != null&&item.name != null) columns.add(item);
					}
					// The progress indicator is hidden before onReady runs.
					Progress.hide(upLayout.context);
					if (onReady != null) onReady.run(columns);
					
				} catch (Error e) {
				} catch (Exception e) {}
			}
		});
	}
	
	public static abstract class OnColumnsReady {
		public abstract void run(final ArrayList<Column> columns);
	}

	public static abstract class OnColumnReady {
		public abstract void run(final Column column);
	}

}
