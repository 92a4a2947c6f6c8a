/*
 * Drives the category browser through the real UI. It tags two columns of another user with two
 * fresh labels, opens the add menu and its Category entry, and taps one label row, then the other.
 * After each tap the column list must show only the column with that label. The helpers reach the
 * browser through ColumnPager's static dialog and tap rows with raw touch events.
 */
package torsalor.up.util.layout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.column.ColumnPager;
import torsalor.noza.column.ColumnSteps;

/** The category browser: "+" → Category lists the column labels; a label lists its columns. */
@RunWith(HostRunner.class)
public class CategoryBrowserTest {

	static View top(NozaLayout layout) {
		return Host.top((Activity) layout.context);
	}

	/**
	 * Reads ColumnPager's private categories field from the open dialog by reflection; with no
	 * dialog the read throws, and the wait in the test counts that as not ready yet.
	 */
	static CategoryLayout categories() throws Exception {
		final java.lang.reflect.Field f = ColumnPager.class.getDeclaredField("categories");
		f.setAccessible(true);
		return (CategoryLayout) f.get(ColumnPager.dialog);
	}

	/** Scrolls the category column to the row named text and taps it. */
	static void tapRow(NozaLayout layout, CategoryLayout browser, String text) throws Exception {
		// Builds each adapter view afresh and reads its first text; the last matching index wins,
		// and -1 stays when nothing matches, failing the assertion below.
		int at = -1;
		for (int i = 0; i < browser.adapter.getCount(); i++) {
			final View probe = browser.adapter.getView(i, null, browser.categories);
			if (text.equals(String.valueOf(Host.find(probe, android.widget.TextView.class).get(0).getText()))) at = i;
		}
		assertTrue("row " + text, at >= 0);
		// Scrolling to the row first makes the list create its view, so the text search below can
		// find it; a waitFor whose condition never holds serves as a plain pause.
		browser.categories.setSelection(at);
		Host.waitFor(() -> false, 300);
		final android.widget.TextView row = ColumnSteps.textIn(browser.categories, text);
		assertNotNull(row);
		// the finger on the row itself (the pager may still be sliding to the page)
		final View item = (View) row.getParent();
		final long now = android.os.SystemClock.uptimeMillis();
		final float x = item.getWidth() / 2f, y = item.getHeight() / 2f;
		// DOWN and UP share one down time and come 10 ms apart at the item's centre, in the item's
		// own coordinates, so the item sees a tap.
		item.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		Host.waitFor(() -> false, 10);
		item.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
		Host.waitFor(() -> false, 100);
	}

	@Test
	public void aColumnLabelListsItsColumns() throws Exception {
		final String coach = ColumnSteps.otherUser("Coach", true);
		final String tagged = ColumnSteps.unique("Tagged"), other = ColumnSteps.unique("Other");
		final String cid = ColumnSteps.columnOf(coach, tagged, null);
		final String oid = ColumnSteps.columnOf(coach, other, null);
		final String label = ColumnSteps.unique("tag"), label2 = ColumnSteps.unique("tag");
		// The labels are attached on the server before the app starts, each to one column, so each
		// label row should list exactly one column.
		ColumnSteps.http("http://column.app.example/label/add.php?id=1&column_id=" + cid + "&label=" + label);
		ColumnSteps.http("http://column.app.example/label/add.php?id=1&column_id=" + oid + "&label=" + label2);
		final NozaLayout layout = ColumnSteps.start("Cat");

		ColumnPager.dialog = null; // a new process: no pager left open by an earlier test
		Host.tap(Host.image(((Activity) layout.context).getWindow().getDecorView(), R.drawable.menu_add));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnPager.class) != null, 5000));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.category));
		// Waits up to 15 s for the category list to get its adapter; exceptions from the
		// reflective read count as not ready.
		assertTrue(Host.waitFor(() -> { try { return categories().adapter != null; } catch (Exception e) { return false; } }, 15000));
		final CategoryLayout browser = categories();

		tapRow(layout, browser, "- " + label);
		final boolean ok = Host.waitFor(() -> ColumnSteps.textIn(browser.list, tagged) != null, 10000);
		// On failure the message shows the current section, item count, visibility and texts of
		// the list.
		assertTrue("section " + (browser.currentSection == null ? null : browser.currentSection.title) + " list " + browser.getItemCount() + " " + browser.list.isShown() + " " + Host.texts(browser.list), ok);
		assertNull(ColumnSteps.textIn(browser.list, other));
		// another label: the list now holds its column only
		tapRow(layout, browser, "- " + label2);
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(browser.list, other) != null, 10000));
		assertNull(ColumnSteps.textIn(browser.list, tagged));
		ColumnPager.dialog.dismiss();
		// Waits up to 2 s for the pager's static reference to clear; the outcome is not asserted.
		Host.waitFor(() -> ColumnPager.dialog == null, 2000);
	}
}
