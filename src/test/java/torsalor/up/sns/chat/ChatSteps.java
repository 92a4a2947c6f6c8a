package torsalor.up.sns.chat;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.dialog.UpDialog;

import static org.robolectric.Shadows.shadowOf;

/** Steps the chat and service tests share: a device of its own for each user, the top dialog, menu taps. */
public class ChatSteps {

	/** One run's device ids, so accounts made by an earlier run on the shared stand-in are not found again. */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** The Noza last started. */
	public static Noza noza;

	/** Starts Noza on the device named tag (its own phone id, nothing else stored); registers name there on its first start. */
	@SuppressWarnings("deprecation")
	public static NozaLayout on(String tag, String name) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("chat-" + tag + "-" + RUN);
		app.getSharedPreferences("nozauser", 0).edit().clear().commit();
		Chat.dialog = null;
		noza = Host.launch(null).get();
		final String register = "Noza ~ " + noza.getString(R.string.registeraccount);
		final NozaLayout layout = Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
		if (!Host.waitFor(() -> Host.text(Host.top(noza), register) != null || !TextUtils.isEmpty(layout.user.profile.username), 10000)) {
			throw new AssertionError("neither register nor board: " + Host.texts(Host.top(noza)));
		}
		if (Host.text(Host.top(noza), register) != null && !Host.register(noza, name, "secret1")) throw new AssertionError("register failed");
		Host.waitFor(() -> false, 300);
		return layout;
	}

	/** Opens url the way an in-app link does, then lets the screen settle. */
	public static void open(NozaLayout layout, String url) throws Exception {
		Url.open(layout, url);
		Host.waitFor(() -> false, 300);
	}

	/** The last dialog still showing. */
	public static Dialog dialog() {
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return dialogs.get(i);
		}
		return null;
	}

	/** Opens the board's title menu and taps its entry text. */
	public static void boardMenu(NozaLayout layout, int text) throws Exception {
		Host.tap(Host.image(layout, R.drawable.menu_dropdown));
		tapText(layout.context.getString(text));
	}

	/** Opens the top UpDialog's title menu and taps the entry with text. */
	public static void menu(String text) throws Exception {
		Host.tap(((UpDialog) dialog()).frame.titleLayout.menu);
		tapText(text);
	}

	public static void tapText(String text) throws Exception {
		final View top = Host.top(noza);
		final View view = Host.text(top, text);
		if (view == null) throw new AssertionError("no '" + text + "' in " + Host.texts(top));
		Host.tap(view);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the top window shows text. */
	public static boolean shows(View root, String text) throws InterruptedException {
		return Host.waitFor(() -> Host.texts(root).stream().anyMatch(t -> t.contains(text)), 10000);
	}

	/** Lets the screen draw its frames for millis (a pager's smooth scroll moves on each frame). */
	public static void frames(View root, long millis) throws InterruptedException {
		final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			root.draw(new android.graphics.Canvas(bitmap));
			Host.waitFor(() -> false, 20);
		}
	}
}
