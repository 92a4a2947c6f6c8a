/*
 * Opens a column's detail through a torsalor:column link as a newly registered user, taps join,
 * and checks the follow record from is_follow.php. A reply that starts with "_OK_" carries a
 * record after that prefix. Its disabled field reads "0" once joined and "1" while waiting for
 * approval. A coach-type column sends a plain user to the CoachEditor instead, and no follow is
 * made.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.HostRunner;

/** The column detail, joining a column and its join rules. */
@RunWith(HostRunner.class)
public class ColumnViewerTest {

	/**
	 * Returns the raw is_follow.php reply; callers check the "_OK_" prefix or parse what follows
	 * it.
	 */
	private static String follow(String user, String column) throws Exception {
		return ColumnSteps.http("http://follow.app.example/is_follow.php?id=" + user + "&column_id=" + column);
	}

	@Test
	public void columnDetailAndJoin() throws Exception {
		final String coach = ColumnSteps.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Run");
		final String cid = ColumnSteps.columnOf(coach, name, null);
		final NozaLayout layout = ColumnSteps.start("Mia");

		Url.open(layout, "torsalor:column?id=" + cid);
		// Waiting for the name makes sure the viewer has loaded before it is taken from the top of
		// the dialogs.
		ColumnSteps.waitText(layout, name, 10000);
		final ColumnViewer viewer = ColumnSteps.top(ColumnViewer.class);
		Host.tap(viewer.join);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// The join area hides once the join has gone through.
		assertTrue(Host.waitFor(() -> viewer.joinLayout.getVisibility() == View.GONE, 10000));
		assertTrue(follow(layout.user.id, cid).startsWith("_OK_"));
		// substring(4) skips the 4-character "_OK_" prefix before the record is parsed.
		assertEquals("0", ColumnSteps.record(follow(layout.user.id, cid).substring(4)).get("disabled"));
	}

	@Test
	public void joinNeedingApprovalSendsTheMessageAndWaits() throws Exception {
		final String coach = ColumnSteps.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Yoga");
		// The query is appended after "type=", so the type stays empty and need_approval=1 is
		// added as its own field.
		final String cid = ColumnSteps.columnOf(coach, name, "&need_approval=1");
		final NozaLayout layout = ColumnSteps.start("Ben");

		Url.open(layout, "torsalor:column?id=" + cid);
		ColumnSteps.waitText(layout, name, 10000);
		final ColumnViewer viewer = ColumnSteps.top(ColumnViewer.class);
		Host.tap(viewer.join);
		// On a column that needs approval, join opens an Inputer for the message rather than an OK
		// line.
		final torsalor.up.util.layout.Inputer input = Host.find(Host.top((android.app.Activity) layout.context), torsalor.up.util.layout.Inputer.class).get(0);
		input.setText("let me in");
		ColumnSteps.ok(layout);
		final String joined = layout.context.getString(R.string.view_joinchat);
		// The join button's text switches to view_joinchat once the request is sent.
		assertTrue(Host.waitFor(() -> joined.equals(String.valueOf(viewer.join.getText())), 10000));
		assertEquals("1", ColumnSteps.record(follow(layout.user.id, cid).substring(4)).get("disabled"));
		// The board's cache keeps the message as it was sent, after it is saved and read back.
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(cid) != null, 10000));
		// Saving and then reading the cache back checks that joinchat survives that round trip.
		layout.user.columnCache.save();
		layout.user.columnCache.read();
		assertEquals("let me in", layout.user.columnCache.findById(cid).myFollow.joinchat);
	}

	@Test
	public void coachColumnTurnsAPlainUserToTheCoachForm() throws Exception {
		final String coach = ColumnSteps.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Coaches");
		final String cid = ColumnSteps.columnOf(coach, name, "coach");
		final NozaLayout layout = ColumnSteps.start("Cal");

		Url.open(layout, "torsalor:column?id=" + cid);
		ColumnSteps.waitText(layout, name, 10000);
		Host.tap(ColumnSteps.top(ColumnViewer.class).join);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(CoachEditor.class) != null, 10000));
		// No follow record is created, so the reply does not start with "_OK_".
		assertFalse(follow(layout.user.id, cid).startsWith("_OK_"));
	}
}
