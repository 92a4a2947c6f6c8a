package torsalor.noza;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;


import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.column.ColumnItemView;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Steps of the column content, medal and phase tests: a registered user (a coach of his own columns), reached as a user does, and backend calls as that user or another. */
public class UserSteps {

	/** Starts Noza, registers a new user and waits for the board. */
	public static Noza start(String name) throws Exception {
		final Noza noza = Host.launch(null).get();
		assertTrue("registered", Host.register(noza, name + (System.nanoTime() % 100000), "secret1"));
		return noza;
	}

	public static User user(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0).user;
	}

	/** A backend call with the user's arguments, as the app's own requests carry them (test input only). */
	public static String call(Noza noza, String url) {
		return Network.getContent(noza, url + (url.contains("?") ? "&" : "?") + user(noza).getUrlArgu());
	}

	/** Another user, registered on the backend as a second phone would; its id. */
	public static String otherUser(Noza noza) {
		final String reply = Network.getContent(noza, "http://user.app.example/register.php?sim_id=other" + System.nanoTime());
		return torsalor.up.util.Utils.string2map(reply, ";", "=", false).get("id");
	}

	/** A backend call as the given user (test input only). */
	public static String callAs(Noza noza, String uid, String url) {
		return Network.getContent(noza, url + (url.contains("?") ? "&" : "?") + "id=" + uid + "&sim_id=&domain=&sex=0&version=1");
	}

	/** A column of the user's own, made on the backend; its record (id, domain, ...). */
	public static java.util.HashMap<String, String> column(Noza noza, String name) {
		final String reply = call(noza, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode(name));
		assertTrue(reply, reply.startsWith("_OK_"));
		final String list = call(noza, "http://column.host.example/list.php?mode=0&filter=-1&userid=" + user(noza).id);
		for (String line : list.split("\r\n")) {
			final java.util.HashMap<String, String> map = torsalor.up.util.Utils.string2map(line, ";", "=", false);
			if (name.equals(Encode.decode(map.get("name")))) return map;
		}
		throw new AssertionError(list);
	}

	/** A long press on the middle of the view. */
	public static void longPress(View view) {
		Host.press(view, 800);
	}

	/** Waits for a shown text on the top window and taps it. */
	public static void tapText(Noza noza, String text) throws Exception {
		assertTrue("shows " + text + " in " + Host.texts(Host.top(noza)), Host.waitFor(() -> Host.text(Host.top(noza), text) != null, 10000));
		final TextView view = Host.text(Host.top(noza), text);
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Host.waitFor(() -> false, 100);
		Host.tap(view);
	}

	public static boolean shows(Noza noza, String text) throws Exception {
		return Host.waitFor(() -> Host.text(Host.top(noza), text) != null, 10000);
	}

	/** Title menu → Me. */
	public static void me(Noza noza) throws Exception {
		Host.tap(Host.image(noza.getWindow().getDecorView(), R.drawable.menu_dropdown));
		tapText(noza, noza.getString(R.string.me));
	}

	/** Title menu → Me → my own columns → long press the column → CoachMenu. */
	public static void coachMenu(Noza noza, String columnName) throws Exception {
		me(noza);
		tapText(noza, noza.getString(R.string.myownedcolumn));
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), columnName) != null, 10000));
		View item = Host.text(Host.top(noza), columnName);
		while (!(item instanceof ColumnItemView)) item = (View) item.getParent();
		longPress(item);
		assertTrue("coach menu", shows(noza, noza.getString(R.string.view_task)));
	}

	public static Dialog latest() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}
}
