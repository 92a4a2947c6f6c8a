/*
 * Builds a medal record from a key/value text string and provides static helpers that serve the
 * medal dialog. The type string selects the medal's icon and name resources. getBg reads an image
 * that an earlier call cached, deletes the file after decoding it, and starts a fresh download
 * into the same path, so each call uses the previous fetch. retrieveNumber asks a server for a
 * count and hands back the parsed integer.
 */
package torsalor.noza.column.medal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;

public class Medal {

	public String id = null;
	public String user_id = null;
	public int user_sex = -1;
	public String user_domain = null;
	public String type = null;
	public String add_date = null;
	public String column_id = null;
	public String column_domain = null;
	public String column_name = null;
	public String content_id = null;
	public String action_id = null;
	public int action_number = 0;

	/**
	 * A null type counts as fake. The test ignores case and surrounding spaces, so " FAKE " is
	 * fake.
	 */
	public boolean isFake() {
		return type == null || type.toLowerCase().trim().equals("fake");
	}

	/**
	 * If the input or the parsed map is null, every field keeps its default: ids null, user_sex -1
	 * and action_number 0. An exception part way through is swallowed, so fields assigned before
	 * it keep their parsed values.
	 */
	public Medal(String str) {
		if (str == null)
			return;
		HashMap<String, String> params = Utils.string2map(str, ";", "=", true);
		if (params == null)
			return;
		try {
			// When both keys are present, "medal_id" wins over "id".
			if (params.containsKey("medal_id")) {
				id = params.get("medal_id");
			} else if (params.containsKey("id")) {
				id = params.get("id");
			}
			user_id = params.get("user_id");
			user_sex = Utils.getInt(params.get("user_sex"), -1);
			user_domain = params.get("user_domain");
			type = params.get("type");
			// Only add_date and column_name go through Encode.decode; the other values are stored
			// exactly as parsed.
			add_date = Encode.decode(params.get("add_date"));
			column_id = params.get("column_id");
			column_domain = params.get("column_domain");
			column_name = Encode.decode(params.get("column_name"));
			content_id = params.get("content_id");
			action_id = params.get("action_id");
			action_number = Utils.getInt(params.get("action_number"), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * The literal-first equalsIgnoreCase makes null legal here. "ACTION_10" matches, and any other
	 * value falls back to the waiting drawable.
	 */
	public static int getIcon(String type) {
		if ("action_1".equalsIgnoreCase(type)) {
			return R.drawable.medal_1;
		} else if ("action_10".equalsIgnoreCase(type)) {
			return R.drawable.medal_10;
		} else if ("action_100".equalsIgnoreCase(type)) {
			return R.drawable.medal_100;
		} else {
			return R.drawable.file_waiting;
		}
	}

	/**
	 * Uses the same three types as getIcon, so each medal's icon and name stay paired; any other
	 * value gives the "unknown" string.
	 */
	public static int getName(String type) {
		if ("action_1".equalsIgnoreCase(type)) {
			return R.string.medal_1;
		} else if ("action_10".equalsIgnoreCase(type)) {
			return R.string.medal_10;
		} else if ("action_100".equalsIgnoreCase(type)) {
			return R.string.medal_100;
		} else {
			return R.string.unknown;
		}
	}

	public static boolean isMedal(String str) {
		if (str == null) {
			return false;
		} else {
			// Leading spaces and case are ignored, so " MEDAL_ID=7;..." counts. This key is the
			// one the constructor prefers for the id.
			return str.trim().toLowerCase().startsWith("medal_id=");
		}
	}

	public static Bitmap getBg(final User user) {
		Bitmap bitmap = null;
		try {
			final String randomFile = Utils.getCachePath("http://awards.example/random.php", user.id);
			File random = new File(Uri.parse(randomFile).getPath());
			// A missing or zero-length cache file skips decoding and uses the bundled medal_bg.
			if (random.exists() && random.length() > 0) {
				bitmap = Drawables.createBitmapByOrientationByWidth(randomFile, 640);
				// The file is deleted after decoding, so a downloaded image is shown at most once.
				random.delete();
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(user.context.getResources(), R.drawable.medal_bg);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(user.context.getResources(), R.drawable.medal_bg);
			}
			// Refetches into the same path with a no-op callback; the result only serves the next
			// call.
			new Cacher(user.context).run("http://awards.example/random.php", randomFile, new Runnable() {
				@Override
				public void run() {
				}
			});
		} catch (Error e) {
			bitmap = BitmapFactory.decodeResource(user.context.getResources(), R.drawable.medal_bg);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(user.context.getResources(), R.drawable.medal_bg);
		}
		return bitmap;
	}

	public static void retrieveNumber(final User user, final String userId, final Utils.IntRunnable onReady) {
		// The first callback shows its text as a toast. The second parses the text as an int with
		// 0 as the default, so non-numeric input yields 0. onReady may be null.
		Network.getResult(user, "http://awards.example/total.php?" + user.getUrlArgu() + "&user_id=" + userId, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				Alert.toast(user.context, input);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String input) {
				if (onReady != null)
					onReady.run(Utils.getInt(input, 0));
			}
		});
	}

	public static abstract class OnMedalReady {
		public abstract void run(Medal medal);
	}

}
