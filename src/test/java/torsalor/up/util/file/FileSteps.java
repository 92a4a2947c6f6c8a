package torsalor.up.util.file;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.Url;
import torsalor.up.util.dialog.UpDialog;

/** Steps the file, viewer and picker tests share: a registered start, files made on the card, the top dialog. */
public class FileSteps {

	/** Starts Noza, registers a new user; the board's layout. */
	public static NozaLayout start() throws Exception {
		final Noza noza = Host.launch(null).get();
		// Menu keeps its shown menu in a static; one an earlier test left open is closed here.
		torsalor.up.util.dialog.Menu.hide(noza);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		if (!Host.register(noza, "Ute", "secret1")) throw new AssertionError("register failed: " + Host.texts(Host.top(noza)) + " " + toast());
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** Opens url the way an in-app link does, then lets the screen settle. */
	public static void open(NozaLayout layout, String url) throws Exception {
		Url.open(layout, url);
		Host.waitFor(() -> false, 300);
	}

	public static File card(String name) {
		final File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		return file;
	}

	public static File png(String name, int width, int height, int color) throws Exception {
		final File file = card(name);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	public static File text(String name, String text) throws Exception {
		final File file = card(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The last dialog still showing. */
	public static Dialog dialog() {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			final Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (dialog.isShowing()) return dialog;
		}
		return null;
	}

	public static <T> T dialog(Class<T> type) {
		final Dialog dialog = dialog();
		return type.isInstance(dialog) ? type.cast(dialog) : null;
	}

	/** Opens the top UpDialog's title menu and taps the entry with text. */
	public static void menu(String text) throws Exception {
		Host.waitFor(() -> dialog() instanceof UpDialog, 2000);
		Host.tap(((UpDialog) dialog()).frame.titleLayout.menu);
		tapText(text);
	}

	public static void tapText(String text) throws Exception {
		Host.waitFor(() -> dialog() != null && Host.text(dialog().getWindow().getDecorView(), text) != null, 2000);
		final View top = dialog().getWindow().getDecorView();
		final View view = Host.text(top, text);
		if (view == null) throw new AssertionError("no '" + text + "' in " + Host.texts(top));
		reveal(view);
		Host.tap(view);
	}

	/** Taps the top dialog's OK button. */
	public static void ok() throws Exception {
		Host.tap(Host.image(dialog().getWindow().getDecorView(), torsalor.noza.R.drawable.button_ok));
	}

	/** Writes input into the top dialog's first Inputer and taps OK. */
	public static void answer(String input) throws Exception {
		Host.find(dialog().getWindow().getDecorView(), torsalor.up.util.layout.Inputer.class).get(0).setText(input);
		ok();
	}

	/** Me > Settings > Lab from the board's title menu. */
	public static void lab(NozaLayout layout) throws Exception {
		Host.tap(Host.find(layout, UpDialog.TitleLayout.class).get(0).menu);
		tapText(layout.context.getString(torsalor.noza.R.string.me));
		Host.waitFor(() -> false, 300);
		tapText(layout.context.getString(torsalor.noza.R.string.settings));
		Host.waitFor(() -> false, 300);
		tapText(layout.context.getString(torsalor.noza.R.string.library));
		Host.waitFor(() -> false, 300);
	}

	/** A finger held on the view until its long press fires, then lifted. */
	public static void press(View view) {
		Host.press(view, 700);
	}

	public static void pressText(String text) throws Exception {
		Host.waitFor(() -> dialog() != null && Host.text(dialog().getWindow().getDecorView(), text) != null, 2000);
		final View view = Host.text(dialog().getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no '" + text + "' in " + Host.texts(dialog().getWindow().getDecorView()));
		reveal(view);
		press(view);
	}

	/** Scrolls the view into its window, as a finger would first. */
	public static void reveal(View view) {
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	public static java.util.List<String> shown() {
		return Host.texts(dialog().getWindow().getDecorView());
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
