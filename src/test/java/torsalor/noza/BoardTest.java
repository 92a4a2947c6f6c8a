/*
 * Drives the app through its views and checks each result both on screen and against the HTTP
 * backend that ColumnSteps reaches. Most tests start a layout for a new user, create a uniquely
 * named column owned by another coach, and set up the follow by a direct HTTP call. They then sync
 * and find the board row by walking up from its text. Actions are long presses and taps on visible
 * text, and every outcome is polled with Host.waitFor until the screen and the server agree. The
 * register test runs its refusals in a fixed order: name, password, sex, photo.
 */
package torsalor.noza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import torsalor.noza.column.ColumnCache;
import torsalor.noza.column.ColumnSteps;
import torsalor.up.sns.user.Profile;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Inputer;
import torsalor.up.util.layout.RatingView;

/** The task board of followed columns: rating a followed column, quitting a column (also one the cache holds twice), cancelling a pending task (also on the simple board); Register's refusals. */
@RunWith(HostRunner.class)
public class BoardTest {

	/**
	 * Returns the raw reply of the follow check; the tests read a reply starting with "_OK_" as
	 * followed and parse the rest as a record.
	 */
	private static String follow(String user, String column) throws Exception {
		return ColumnSteps.http("http://follow.app.example/is_follow.php?id=" + user + "&column_id=" + column);
	}

	@Test
	public void boardShowsAFollowedColumnAndQuitsIt() throws Exception {
		// The follow is made on the server, so the board only shows it after the sync inside
		// boardRow.
		final NozaLayout layout = ColumnSteps.start("Fay");
		final String name = ColumnSteps.unique("Board");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), name, null);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);

		final View row = boardRow(layout, name);

		// The menu opens from a long press on the row's first ImageButton; the quit entry and the
		// confirmation's OK are then tapped by their text.
		ColumnSteps.longPress(Host.find(row, ImageButton.class).get(0));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.quitcolumn));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		final View board = ((Activity) layout.context).getWindow().getDecorView();
		// Waits up to 10 s for the name to leave the whole window, and only then checks that the
		// server no longer reports the follow.
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(board, name) == null, 10000));
		assertFalse(follow(layout.user.id, cid).startsWith("_OK_"));
	}

	@Test
	public void aFollowedColumnIsRatedByTheStarsOfItsRow() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Gil");
		final String name = ColumnSteps.unique("Stars");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), name, null);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);

		final View row = boardRow(layout, name);
		final List<RatingView> stars = Host.find(row, RatingView.class);
		// The stars must exist and also be shown, not merely attached to the row.
		assertTrue("the row shows no stars", !stars.isEmpty() && stars.get(0).isShown());

		// Five stars in the rating dialog, then confirm: the stand-in holds the follow's priority.
		Host.tap(stars.get(0));
		final Activity activity = (Activity) layout.context;
		final RatingView picker = Host.find(Host.top(activity), RatingView.class).get(0);
		final long now = SystemClock.uptimeMillis();
		// Touching at 95% of the width puts DOWN and UP, 10 ms apart, on the last of the five
		// stars, which is the rating of 5 checked below.
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.95f, picker.getHeight() / 2f, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, picker.getWidth() * 0.95f, picker.getHeight() / 2f, 0));
		Host.tap(Host.image(Host.top(activity), R.drawable.button_confirm));
		assertTrue(Host.waitFor(() -> {
			try {
				// The "_OK_" prefix is cut off before parsing. Any exception, such as a failed
				// request or a shorter reply, counts as "not yet", so polling goes on until the 10
				// s run out.
				return "5".equals(ColumnSteps.record(follow(layout.user.id, cid).substring("_OK_".length())).get("priority"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	/** ColumnSteps.http, tried again while the shared stand-in restarts. */
	static String http(String url) throws Exception {
		return torsalor.noza.column.ColumnMembersTest.again(() -> ColumnSteps.http(url));
	}

	/** The board row (CombinedItemView) of a followed column, after a sync. */
	private static View boardRow(NozaLayout layout, String name) throws Exception {
		// The row is found by its text within 15 s. Its parents are then climbed until the class
		// named CombinedItemView, so the row includes the buttons and stars beside the text.
		layout.sync();
		View row = ColumnSteps.waitText(layout, name, 15000);
		while (!row.getClass().getSimpleName().equals("CombinedItemView")) row = (View) row.getParent();
		return row;
	}

	/** A followed column of another coach; its id. */
	private static String followed(NozaLayout layout, String name) throws Exception {
		// Uses ColumnMembersTest's helpers and the retrying http, so creating and following the
		// column survive a backend restart.
		final String cid = torsalor.noza.column.ColumnMembersTest.columnOf(torsalor.noza.column.ColumnMembersTest.otherUser("Coach", true), name, null);
		http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);
		return cid;
	}

	@Test
	public void cancelAPendingTask() throws Exception {
		cancelTask(false);
	}

	/** The same on the simple board (Lab's other skin, which the app restarts into). */
	@Test
	public void cancelAPendingTaskOnTheSimpleBoard() throws Exception {
		cancelTask(true);
	}

	private static void cancelTask(boolean simple) throws Exception {
		// With simple set, skin 1 is saved and the app relaunched. The layout is then taken from
		// the new activity once TasksLayout_Simple is up, so later steps act on the restarted
		// screen.
		NozaLayout layout = ColumnSteps.start("Tia");
		if (simple) {
			layout.user.skin = 1;
			layout.user.save();
			final Noza again = Host.launch(null).get();
			assertTrue(Host.waitFor(() -> !Host.find(again.getWindow().getDecorView(), TasksLayout_Simple.class).isEmpty(), 10000));
			layout = Host.find(again.getWindow().getDecorView(), NozaLayout.class).get(0);
		}
		final String name = ColumnSteps.unique("Cancel");
		final String cid = followed(layout, name);
		// The column record supplies the domain for the content URLs and the owner's user_id,
		// which the task is posted as.
		final java.util.HashMap<String, String> column = ColumnSteps.record(http("http://column.app.example/get.php?id=1&column_id=" + cid));
		final String base = "http://" + column.get("domain") + ".app.example/content/";
		final String title = ColumnSteps.unique("Stretch");
		// Entries are separated by CRLF: a title, a text, and a buttons entry with today's 23:59
		// deadline and one option. Each value goes through Encode.encode.
		final String mix = "[mixcontent]\r\ntype=title;title=" + Encode.encode(title) + ";\r\ntype=text;id=t1;text=" + Encode.encode(title) + ";"
				+ "\r\ntype=buttons;id=b1;time=" + Encode.encode(Utils.getDate() + " 23:59:00") + ";options=[" + Encode.encode("Done<mode:0><score:0>") + "];";
		// The task starts and expires today, so it is pending when the board syncs.
		final String reply = http(base + "content_add.php?id=" + column.get("user_id") + "&type=task&is_private=0&column_id=" + cid
				+ "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(title) + "&mix_summary=" + Encode.encode(title)
				+ "&mix_icon=&scope=&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		assertTrue(reply, reply.startsWith("_OK_"));
		boardRow(layout, name);

		View task = ColumnSteps.waitText(layout, title, 15000);
		while (!task.getClass().getName().matches("torsalor\\.noza\\.TasksLayout(_Simple)?\\$.*")) task = (View) task.getParent();
		ColumnSteps.longPress(task);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		final View board = ((Activity) layout.context).getWindow().getDecorView();
		final String pending = base + "task_pendings.php?id=" + layout.user.id + "&column_id=" + cid;
		// The reply "none" means the user has no pending task left on this column.
		assertTrue(Host.waitFor(() -> {
			try {
				return "none".equals(http(pending));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(board, title) == null, 10000));
	}

	@Test
	public void quitDropsEveryCopyOfTheColumn() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Ida");
		final String name = ColumnSteps.unique("Twice");
		final String cid = followed(layout, name);
		boardRow(layout, name);
		// The board's cache file holds the column three times over (as an older sync left it).
		final File cfg = new File(android.net.Uri.parse(ColumnCache.getColumnCachePath(layout.user.id)).getPath());
		String line = null;
		// The last line whose id is cid is kept. The file is then rewritten as that line three
		// times, which also drops every other cached column.
		for (String l : new String(Files.readAllBytes(cfg.toPath())).split("\n")) {
			if (cid.equals(ColumnSteps.record(l).get("id"))) line = l;
		}
		Files.write(cfg.toPath(), (line + "\n" + line + "\n" + line).getBytes());
		// The board is reloaded from the rewritten cache, and the wait below lets the duplicated
		// rows appear before the quit.
		layout.refreshMain();
		final View board = ((Activity) layout.context).getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> Host.find(board, ImageButton.class).size() > 0 && ColumnSteps.textIn(board, name) != null, 10000));

		View row = ColumnSteps.textIn(board, name);
		while (!row.getClass().getSimpleName().equals("CombinedItemView")) row = (View) row.getParent();
		ColumnSteps.longPress(Host.find(row, ImageButton.class).get(0));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.quitcolumn));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// Passes only if no copy of the column is left in the user's cache and the name is gone
		// from the window.
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(cid) == null && ColumnSteps.textIn(board, name) == null, 10000));
	}

	@Test
	public void registerRefusesShortNameShortPasswordNoSexAndNoPhoto() throws Exception {
		// Launching with null shows the register form as the top view, titled "Noza ~ " plus the
		// register string.
		final Noza noza = Host.launch(null).get();
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), "Noza ~ " + noza.getString(R.string.registeraccount)) != null, 10000));
		final View form = Host.top(noza);
		final List<Inputer> inputs = Host.find(form, Inputer.class);
		final View ok = Host.image(form, R.drawable.button_ok);

		// A one-letter name is refused with a toast, before the password is checked.
		inputs.get(0).setText("A");
		inputs.get(1).setText("secret1");
		Host.tap(ok);
		assertEquals(noza.getString(R.string.error_username_toosimple), ShadowToast.getTextOfLatestToast());

		inputs.get(0).setText("Ana");
		// A five-character password gets a dialog instead, whose OK is tapped so the form is back
		// on top.
		inputs.get(1).setText("12345");
		Host.tap(ok);
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.newpassword_toosimple)) != null, 5000));
		Host.tap(Host.text(Host.top(noza), noza.getString(android.R.string.ok)));

		inputs.get(1).setText("secret1");
		Host.tap(ok);
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.hint_selectsex)) != null, 5000));
		Host.tap(Host.text(Host.top(noza), noza.getString(android.R.string.ok)));

		// With a sex but no photo, the alert's OK opens the image picker.
		Host.tap(Host.text(form, Profile.getSexName(noza, 2)));
		Host.tap(ok);
		// Checking that the top view is no longer the form makes sure the photo alert has really
		// opened.
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.photopic)) != null && Host.top(noza) != form, 5000));
		Host.tap(Host.text(Host.top(noza), noza.getString(android.R.string.ok)));
		// The alert's OK brings up the ImageSelector.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ImageSelector.class) != null, 5000));
		// Nothing was sent: the form is still up.
		assertTrue(form.isShown());
	}
}
