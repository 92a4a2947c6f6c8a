/*
 * Robolectric tests for the column list opened by URL in mode 0, and for the coach hub opened by
 * long-pressing an owned column's row. The second test toggles joining off and then on. It checks
 * three things in step: the hub's entry switches between the stop and start titles, the column
 * record's stop_join field follows, and the backend refuses a new follower while joining is
 * stopped.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.HostRunner;

/** The column list by mode, the coach management hub, and stopping or starting joining. */
@RunWith(HostRunner.class)
public class CoachMenuTest {

	@Test
	public void myOwnColumnsListOnlyMine() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Dora");
		final String mine = ColumnSteps.unique("Mine");
		ColumnSteps.columnOf(layout.user.id, mine, null);
		final String theirs = ColumnSteps.unique("Theirs");
		ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), theirs, null);

		// Mode 0 of the column list is expected to show the user's own column and not the other
		// coach's.
		Url.open(layout, "columnlist:0");
		ColumnSteps.waitText(layout, mine, 10000);
		assertNull(ColumnSteps.textIn(Host.top((android.app.Activity) layout.context), theirs));
	}

	@Test
	public void coachHubOpensFromMyColumnAndStopsJoining() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Eve");
		final String name = ColumnSteps.unique("Hub");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);

		Url.open(layout, "columnlist:0");
		// A long press on the owned column's row opens the coach hub.
		ColumnSteps.longPress(ColumnSteps.row(layout, name));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(CoachMenu.class) != null, 5000));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.manage_members), 5000);

		ColumnSteps.tapText(layout, layout.context.getString(R.string.column_stop_join_title));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// Once the request succeeds, the same entry shows the start-joining title, so waiting for
		// that text also waits for the request.
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(Host.top((android.app.Activity) layout.context), layout.context.getString(R.string.column_start_join_title)) != null, 10000));
		assertEquals("1", ColumnSteps.column(cid).get("stop_join"));
		// A joiner is now turned away by the backend.
		final String joiner = ColumnSteps.otherUser("Joe", false);
		// While joining is stopped, the backend's reply to a new follow request begins with
		// "Error:".
		assertTrue(ColumnSteps.http("http://follow.app.example/add.php?id=" + joiner + "&column_id=" + cid).startsWith("Error:"));

		// and the same line starts joining again
		ColumnSteps.tapText(layout, layout.context.getString(R.string.column_start_join_title));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(Host.top((android.app.Activity) layout.context), layout.context.getString(R.string.column_stop_join_title)) != null, 10000));
		// After starting again, the entry is back to the stop title and stop_join is back to "0".
		assertEquals("0", ColumnSteps.column(cid).get("stop_join"));
	}
}
