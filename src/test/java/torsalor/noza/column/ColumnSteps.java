package torsalor.noza.column;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Steps the column tests share: other users and their columns made on the backend stand-in, the registered user's board. */
public class ColumnSteps {

	static final Random RANDOM = new Random();

	/** A name no earlier run has used (the dev backend keeps its data). */
	public static String unique(String name) {
		return name + Integer.toString(RANDOM.nextInt(1 << 30), 36);
	}

	/** One GET on the stand-in, as another device would send it. */
	public static String http(String url) throws Exception {
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	public static HashMap<String, String> record(String line) {
		return Utils.string2map(line, ";", "=", true);
	}

	/** Another registered user (a coach when coach is true); its id. */
	public static String otherUser(String name, boolean coach) throws Exception {
		final String id = record(http("http://user.app.example/register.php?sim_id=" + unique("sim"))).get("id");
		http("http://user.app.example/sync.php?id=" + id + "&username=" + Encode.encode(name) + "&sex=1");
		if (coach) http("http://user.app.example/coachapprove.php?id=1&userid=" + id + "&action=approve");
		return id;
	}

	/** A column the owner makes (query: more add.php fields); its id. */
	public static String columnOf(String owner, String name, String query) throws Exception {
		final String rtn = http("http://column.app.example/add.php?id=" + owner + "&name=" + Encode.encode(name) + "&intro=intro&type=" + (query == null ? "" : query));
		if (!rtn.startsWith("_OK_")) throw new IllegalStateException(rtn);
		for (String line : http("http://column.app.example/list.php?id=" + owner + "&mode=0").split("\r\n")) {
			final HashMap<String, String> map = record(line);
			if (name.equals(Encode.decode(map.get("name")))) return map.get("id");
		}
		throw new IllegalStateException("no column " + name);
	}

	/** Starts Noza and registers a new user; the board's layout. */
	public static NozaLayout start(String name) throws Exception {
		final Noza noza = Host.launch(null).get();
		if (!Host.register(noza, name, "secret1")) throw new IllegalStateException("register failed");
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** The dialog on top, if it is of the type. */
	public static <T> T top(Class<T> type) {
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return type.isInstance(dialogs.get(i)) ? type.cast(dialogs.get(i)) : null;
		}
		return null;
	}

	/** Waits until the top window shows a text that contains part; that text view. */
	public static TextView waitText(NozaLayout layout, String part, long millis) throws Exception {
		final TextView[] found = new TextView[1];
		Host.waitFor(() -> (found[0] = textIn(Host.top((android.app.Activity) layout.context), part)) != null, millis);
		if (found[0] == null) throw new AssertionError("no text <" + part + "> in " + Host.texts(Host.top((android.app.Activity) layout.context)));
		return found[0];
	}

	public static TextView textIn(View root, String part) {
		for (TextView view : Host.find(root, TextView.class)) {
			if (view.isShown() && String.valueOf(view.getText()).contains(part)) return view;
		}
		return null;
	}

	/** Taps the shown text view whose text contains part in the top window. */
	public static void tapText(NozaLayout layout, String part) throws Exception {
		final TextView view = waitText(layout, part, 10000);
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		Host.tap(view);
	}

	/** Taps the OK button of the dialog on top (UpDialog.setOk), after it shows. */
	public static void ok(NozaLayout layout) throws Exception {
		final android.widget.ImageView[] found = new android.widget.ImageView[1];
		Host.waitFor(() -> (found[0] = image(Host.top((android.app.Activity) layout.context), torsalor.noza.R.drawable.button_ok)) != null, 10000);
		if (found[0] == null) throw new AssertionError("no OK in " + Host.texts(Host.top((android.app.Activity) layout.context)));
		Host.tap(found[0]);
	}

	public static android.widget.ImageView image(View root, int id) {
		try {
			return Host.image(root, id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger held on the view past the long-press time (TouchListener: 500 ms), then lifted. */
	public static void longPress(View view) {
		final long now = android.os.SystemClock.uptimeMillis();
		final float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 600, android.view.MotionEvent.ACTION_UP, x, y, 0));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The row of a column list (ColumnItemView) that shows the name. */
	public static ColumnItemView row(NozaLayout layout, String name) throws Exception {
		View view = waitText(layout, name, 10000);
		while (view != null && !(view instanceof ColumnItemView)) view = (View) view.getParent();
		return (ColumnItemView) view;
	}

	/** The stand-in's record of a column. */
	public static HashMap<String, String> column(String id) throws Exception {
		return record(http("http://column.app.example/get.php?id=1&column_id=" + id));
	}
}
