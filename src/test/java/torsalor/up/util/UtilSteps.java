package torsalor.up.util;

import android.view.View;
import android.widget.TextView;

import java.util.UUID;

import org.junit.Assert;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.dialog.UpDialog;

/** Steps the util tests share: a registered user on the board, the title menu. */
public class UtilSteps {

	/** Starts Noza (url may be null) and registers a fresh user; the board shows. */
	public static Noza registered(String url) throws Exception {
		final Noza noza = Host.launch(url).get();
		Assert.assertTrue("registered", Host.register(noza, "u" + UUID.randomUUID().toString().substring(0, 8), "secret1"));
		return noza;
	}

	public static NozaLayout layout(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** Taps the board's title menu, then the entry with that text. */
	public static void menu(Noza noza, int entry) throws Exception {
		final View board = noza.getWindow().getDecorView();
		Host.tap(Host.image(board, R.drawable.menu_dropdown));
		final String text = noza.getString(entry);
		Assert.assertTrue("menu shows " + text, Host.waitFor(() -> Host.text(Host.top(noza), text) != null, 3000));
		Host.tap(Host.text(Host.top(noza), text));
	}

	/** Waits until the top window shows the text, then taps it. */
	public static void tapText(Noza noza, String text) throws Exception {
		Assert.assertTrue("shows " + text + " in " + Host.texts(Host.top(noza)), Host.waitFor(() -> Host.text(Host.top(noza), text) != null, 5000));
		Host.tap(Host.text(Host.top(noza), text));
	}

	/** Waits until the top window shows the text. */
	public static boolean shows(Noza noza, String text, long millis) throws Exception {
		return Host.waitFor(() -> Host.texts(Host.top(noza)).stream().anyMatch(t -> t.contains(text)), millis);
	}
}
