package torsalor.up.sns.user;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.layout.Inputer;

import static org.robolectric.Shadows.shadowOf;

/** Steps the user and account tests share: a device per user, menu taps, reading the top window. */
public class DeviceSteps {

	/** The Noza last started. */
	public static Noza noza;

	/** A name no earlier run on the shared stand-in has used. */
	public static String fresh(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 6);
	}

	/** Starts Noza on a device of its own (nothing stored) and registers name with password; the board shows. */
	@SuppressWarnings("deprecation")
	public static NozaLayout device(String name, String password) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-" + UUID.randomUUID());
		app.getSharedPreferences("nozauser", 0).edit().clear().commit();
		noza = Host.launch(null).get();
		if (name != null) Assert.assertTrue("registered", Host.register(noza, name, password));
		return layout();
	}

	public static NozaLayout registered() throws Exception {
		return device(fresh("a"), "secret1");
	}

	public static NozaLayout layout() {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	public static View top() {
		return Host.top(noza);
	}

	/** Taps the board's title menu, then the entry with that text. */
	public static void menu(int entry) throws Exception {
		Host.tap(Host.image(noza.getWindow().getDecorView(), R.drawable.menu_dropdown));
		tap(noza.getString(entry));
	}

	/** Waits until the top window shows the text, then taps it. */
	public static void tap(String text) throws Exception {
		Assert.assertTrue("shows " + text + " in " + Host.texts(top()), Host.waitFor(() -> Host.text(top(), text) != null, 8000));
		tapView(Host.text(top(), text));
	}

	/** Scrolls the view into sight (as a finger would first) and taps it. */
	public static void tapView(View view) throws Exception {
		final android.graphics.Rect rect = new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight());
		view.requestRectangleOnScreen(rect, true);
		Host.waitFor(() -> false, 50);
		Host.tap(view);
	}

	public static void tap(int text) throws Exception {
		tap(noza.getString(text));
	}

	/** Taps the shown image of that drawable in the top window. */
	public static void tapImage(int drawable) throws Exception {
		Assert.assertTrue("shows image " + drawable, Host.waitFor(() -> image(drawable) != null, 8000));
		tapView(image(drawable));
	}

	private static View image(int drawable) {
		try {
			return Host.image(top(), drawable);
		} catch (Exception e) {
			return null;
		}
	}

	/** A finger held on the view for a second and a half, then lifted. */
	public static void longPress(View view) throws Exception {
		Host.press(view, 1500);
		settle();
	}

	/** Waits until the top window shows a text containing text. */
	public static boolean shows(String text) throws Exception {
		return Host.waitFor(() -> Host.texts(top()).stream().anyMatch(t -> t.contains(text)), 8000);
	}

	public static boolean shows(int text) throws Exception {
		return shows(noza.getString(text));
	}

	/** Waits until the last toast contains text. */
	public static boolean toasted(String text) throws Exception {
		return Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text), 8000);
	}

	/** Waits a short while for the screen to settle. */
	public static void settle() throws Exception {
		Host.waitFor(() -> false, 400);
	}

	/** Fills the top window's text inputs in order. */
	public static void type(String... values) {
		final List<Inputer> inputs = Host.find(top(), Inputer.class);
		for (int i = 0; i < values.length; i++) inputs.get(i).setText(values[i]);
	}

	public static List<String> texts() {
		return new ArrayList<String>(Host.texts(top()));
	}

	/** The profile the server holds for id, read back through the app's own fetch. */
	public static UserItem serverProfile(String id) throws Exception {
		final UserItem[] got = new UserItem[1];
		UserItem.syncWithServer(layout().user, id, null, new UserItem.OnUserItemReady() {
			@Override
			public void run(UserItem item) {
				got[0] = item;
			}
		});
		Assert.assertTrue("profile " + id + " fetched", Host.waitFor(() -> got[0] != null, 8000));
		return got[0];
	}

	/** The password hash the server holds now. */
	public static String serverPassword(String id) {
		try {
			return serverProfile(id).profile.userpassword;
		} catch (Exception e) {
			return null;
		}
	}

	/** Another party's request straight to the stand-in (a manager, a coach), as its own client would send it. */
	public static String get(String url) throws Exception {
		final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public static boolean empty(TextView view) {
		return TextUtils.isEmpty(view.getText());
	}
}
