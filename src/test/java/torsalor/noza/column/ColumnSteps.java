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

/** Steps the column job tests share: other users and their columns made on the backend stand-in, the registered user's board. */
public class ColumnSteps {

	static final Random RANDOM = new Random();

	/** A name no earlier run has used (the dev backend keeps its data). */
	static String unique(String name) {
		return name + Integer.toString(RANDOM.nextInt(1 << 30), 36);
	}

	/** One GET on the stand-in, as another device would send it. */
	static String http(String url) throws Exception {
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	static HashMap<String, String> record(String line) {
		return Utils.string2map(line, ";", "=", true);
	}

	/** Another registered user (a coach when coach is true); its id. */
	static String otherUser(String name, boolean coach) throws Exception {
		final String id = record(http("http://user.app.example/register.php?sim_id=" + unique("sim"))).get("id");
		http("http://user.app.example/sync.php?id=" + id + "&username=" + Encode.encode(name) + "&sex=1");
		if (coach) http("http://user.app.example/coachapprove.php?id=1&userid=" + id + "&action=approve");
		return id;
	}

	/** A column the owner makes (query: more add.php fields); its id. */
	static String columnOf(String owner, String name, String query) throws Exception {
		final String rtn = http("http://column.app.example/add.php?id=" + owner + "&name=" + Encode.encode(name) + "&intro=intro&type=" + (query == null ? "" : query));
		if (!rtn.startsWith("_OK_")) throw new IllegalStateException(rtn);
		for (String line : http("http://column.app.example/list.php?id=" + owner + "&mode=0").split("\r\n")) {
			final HashMap<String, String> map = record(line);
			if (name.equals(Encode.decode(map.get("name")))) return map.get("id");
		}
		throw new IllegalStateException("no column " + name);
	}

	/** Starts Noza and registers a new user; the board's layout. */
	static NozaLayout start(String name) throws Exception {
		final Noza noza = Host.launch(null).get();
		if (!Host.register(noza, name, "secret1")) throw new IllegalStateException("register failed");
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** The dialog on top, if it is of the type. */
	static <T> T top(Class<T> type) {
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return type.isInstance(dialogs.get(i)) ? type.cast(dialogs.get(i)) : null;
		}
		return null;
	}

	/** Waits until the top window shows a text that contains part; that text view. */
	static TextView waitText(NozaLayout layout, String part, long millis) throws Exception {
		final TextView[] found = new TextView[1];
		Host.waitFor(() -> (found[0] = textIn(Host.top((android.app.Activity) layout.context), part)) != null, millis);
		if (found[0] == null) throw new AssertionError("no text <" + part + "> in " + Host.texts(Host.top((android.app.Activity) layout.context)));
		return found[0];
	}

	static TextView textIn(View root, String part) {
		for (TextView view : Host.find(root, TextView.class)) {
			if (view.isShown() && String.valueOf(view.getText()).contains(part)) return view;
		}
		return null;
	}

	/** Taps the shown text view whose text contains part in the top window. */
	static void tapText(NozaLayout layout, String part) throws Exception {
		Host.tap(waitText(layout, part, 10000));
	}
}
