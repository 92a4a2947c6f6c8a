/*
 * Tests the My records pie chart and its screenshot share. `act` stores task answers straight
 * through `Network.exec`, so the chart has data before the test walks menu, me, my record, pies.
 * `frames` keeps redrawing so the pager settles, and then cut-and-share takes the screenshot. The
 * screenshot must be the only `.jpg` in the user's cache directory and match the chart view's
 * size. After that, the confirm button opens the share menu. Shared helpers such as `start`,
 * `tapText`, `dialog` and `shown` come from `FileSteps`.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.ResourceButton;
import torsalor.noza.HostRunner;

/** My records' pie chart, and the screenshot of it to share. */
@RunWith(HostRunner.class)
public class ChartsTest {

	/** The user answers a task of a column, as the task buttons report it. */
	static void act(NozaLayout layout, String column, int choice) throws Exception {
		// A one-element array lets the callback lambda set a flag, since captured locals must be
		// effectively final.
		final boolean[] done = {false};
		Network.exec(layout.user, "http://c1.columns.example/content/alarmaction_add.php?" + layout.user.getUrlArgu()
				+ "&column_id=" + column.length() + "&column_name=" + column + "&choice=" + choice, () -> done[0] = true);
		// On timeout the failure carries the current toast text, which shows why the request
		// failed.
		if (!Host.waitFor(() -> done[0], 5000)) throw new AssertionError("action not stored " + toast());
	}

	/** The screen draws frames (the pager's scroll moves on as it is drawn). */
	static void frames(android.view.View root, long millis) throws Exception {
		// An off-screen ARGB bitmap the size of the root to draw into; the root must already be
		// laid out, because a zero width or height makes `createBitmap` throw.
		final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		// The condition draws once and returns false, so drawing repeats for the whole span, for
		// example 1500 ms.
		Host.waitFor(() -> { root.draw(canvas); return false; }, millis);
	}

	@Test
	public void myRecordsPieShowsMyAnswersAndItsScreenshotGoesToTheShareMenu() throws Exception {
		final NozaLayout layout = start();
		// Two answers with choice 0 and one with choice 1, all under one column, give the pie
		// titled Legs its data.
		act(layout, "Legs", 0);
		act(layout, "Legs", 0);
		act(layout, "Legs", 1);
		Host.tap(Host.find(layout, UpDialog.TitleLayout.class).get(0).menu);
		tapText(layout.context.getString(R.string.me));
		tapText(layout.context.getString(R.string.myrecord));
		assertTrue(Host.waitFor(() -> Host.text(dialog().getWindow().getDecorView(), layout.context.getString(R.string.task_pies)) != null, 5000));
		tapText(layout.context.getString(R.string.task_pies));
		assertTrue(Host.waitFor(() -> shown().contains(layout.context.getString(R.string.cut_and_share)), 5000));
		final PieChart.PieLayout pie = Host.find(dialog().getWindow().getDecorView(), PieChart.PieLayout.class).get(0);
		assertEquals("Legs", pie.title.getText().toString());
		// Drawing frames lets the pager's scroll finish before the screenshot is taken.
		frames(dialog().getWindow().getDecorView(), 1500);

		tapText(layout.context.getString(R.string.cut_and_share));
		assertTrue(Host.waitFor(() -> dialog(ImageConfirm.class) != null, 3000));
		// Only `.jpg` files are counted, so exactly one means a single screenshot was written.
		final File[] shots = new File(Uri.parse(Utils.getCacheDir(layout.user.id)).getPath()).listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, shots.length);
		final BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// `inJustDecodeBounds` fills in only the width and height, without decoding pixels.
		BitmapFactory.decodeFile(shots[0].getPath(), size);
		final android.view.View chart = (android.view.View) pie.getParent();
		// The screenshot must match the pie's parent view; sizes are compared as `WxH` strings so
		// a failure shows both.
		assertEquals(chart.getWidth() + "x" + chart.getHeight(), size.outWidth + "x" + size.outHeight);
		Host.tap(Host.find(dialog().getWindow().getDecorView(), ResourceButton.ConfirmButton.class).get(0));
		// A fixed 300 ms pause lets the share menu open.
		Host.waitFor(() -> false, 300);
		final List<String> menu = shown();
		assertTrue(menu.toString(), menu.contains(layout.context.getString(R.string.friend)) && menu.contains(layout.context.getString(R.string.share_wechat_timeline)));
	}
}
