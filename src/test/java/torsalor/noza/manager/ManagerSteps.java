package torsalor.noza.manager;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionAdd;
import torsalor.up.mix.ItemText;
import torsalor.up.mix.Mix;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Inputer;

import static org.robolectric.Shadows.shadowOf;

/** Steps the manager, company and article tests share: start as the stand-in's manager (user 1), menus, taps. */
public class ManagerSteps {

	/** Starts Noza on a new device the stand-in counts among its managers ("manager-" device ids) and registers it. */
	public static Noza start(String url) throws Exception {
		final TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(phone).setDeviceId("manager-" + UUID.randomUUID());
		final Noza noza = Host.launch(url).get();
		if (!Host.register(noza, "Boss" + UUID.randomUUID().toString().substring(0, 6), "secret1")) throw new AssertionError("no board");
		if (!Host.waitFor(() -> layout(noza).user.canManage, 10000)) throw new AssertionError("not a manager");
		return noza;
	}

	public static NozaLayout layout(Noza noza) {
		final List<NozaLayout> layouts = Host.find(noza.getWindow().getDecorView(), NozaLayout.class);
		return layouts.isEmpty() ? null : layouts.get(0);
	}

	/** Title menu of the board, then the entry text. */
	public static void menu(Noza noza, String entry) throws Exception {
		Host.tap(Host.find(layout(noza), UpDialog.TitleLayout.class).get(0).menu);
		tap(noza, entry);
	}

	/** Opens the manager hub from the board's menu. */
	public static View manager(Noza noza) throws Exception {
		menu(noza, noza.getString(R.string.manage));
		final String title = noza.getString(R.string.manage);
		wait(noza, title);
		return Host.top(noza);
	}

	/** Waits for text on the top window, then taps it. */
	public static void tap(Noza noza, String text) throws Exception {
		wait(noza, text);
		Host.tap(Host.text(Host.top(noza), text));
	}

	/** Waits until the top window shows text. */
	public static void wait(Noza noza, String text) throws Exception {
		if (!Host.waitFor(() -> Host.text(Host.top(noza), text) != null, 10000)) {
			throw new AssertionError("no \"" + text + "\" in " + Host.texts(Host.top(noza)));
		}
	}

	/** Waits until some text on the top window contains part. */
	public static boolean shows(Noza noza, String part) throws Exception {
		return Host.waitFor(() -> { for (String s : Host.texts(Host.top(noza))) if (s.contains(part)) return true; return false; }, 10000);
	}

	public static TextView text(Noza noza, String text) {
		return Host.text(Host.top(noza), text);
	}

	/** A finger held on the view (longer than a long press), then lifted. */
	public static void longPress(View view) throws Exception {
		Host.press(view, 1500);
	}

	/** Types text into the top Prompt and presses its OK. */
	public static void prompt(Noza noza, String text) throws Exception {
		if (!Host.waitFor(() -> !Host.find(Host.top(noza), Inputer.class).isEmpty(), 10000)) throw new AssertionError("no prompt");
		final View top = Host.top(noza);
		Host.find(top, Inputer.class).get(0).setText(text);
		Host.tap(Host.image(top, R.drawable.button_ok));
	}

	/** A member's article of one text, posted the way the articles pager posts it (Mix.upload, then QuestionAdd.submit). */
	public static void post(Noza noza, String text) throws Exception {
		final NozaLayout layout = layout(noza);
		final boolean[] done = {false};
		final Mix mix = new Mix();
		final ItemText item = new ItemText(layout.user);
		item.text = text;
		mix.add(item);
		mix.upload(layout.user, new Utils.StringRunnable() {
			public void run(String xmlPath) {
				QuestionAdd.submit(layout, mix, xmlPath, "member", () -> done[0] = true);
			}
		}, null);
		if (!Host.waitFor(() -> done[0], 15000)) throw new AssertionError("article not posted: " + Host.texts(Host.top(noza)));
	}

	/** Rows showing text on the top window. */
	public static View row(Noza noza, String text) throws Exception {
		wait(noza, text);
		return text(noza, text);
	}

	/** Closes the top dialog, as its back key would. */
	public static void back() throws Exception {
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			final Dialog dialog = dialogs.get(i);
			if (dialog.isShowing()) {
				dialog.onBackPressed();
				Host.waitFor(() -> !dialog.isShowing(), 3000);
				return;
			}
		}
	}
}
