/*
 * Drives the manager hub and the coach's hub against the column backend. Each test registers users
 * and a column over HTTP, opens the column's menu in the UI, and takes one action. It then polls
 * the backend record until a field holds the expected value. manage chains the manager hub,
 * scrollTap on a list line, scrollTo on the column's row and a long press. waitColumn does the
 * polling and returns a fresh read for the assertion.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.ManagerSteps;
import torsalor.up.util.Encode;

/** Moderating or closing a column (by a manager or its coach), setting a column's company. */
@RunWith(HostRunner.class)
public class ColumnModerationTest {

	/** Manager hub → the column list line → long press the column's row → Column.manage's menu. */
	private static void manage(Noza noza, int listLine, String column) throws Exception {
		ManagerSteps.manager(noza);
		scrollTap(noza, noza.getString(listLine));
		ManagerSteps.longPress(scrollTo(noza, column));
	}

	/** The list's row showing the text, scrolled into view (other devices add columns to the shared lists meanwhile). */
	private static android.widget.TextView scrollTo(Noza noza, String text) throws Exception {
		// Fails at once, listing the visible texts, if no ColumnList dialog comes to the top
		// within 10 s.
		if (!Host.waitFor(() -> ColumnSteps.top(ColumnList.class) != null, 10000)) throw new AssertionError("no list: " + Host.texts(Host.top(noza)));
		final android.widget.ListView list = Host.find(Host.top(noza), android.widget.ListView.class).get(0);
		// Only waits for more than two rows; on timeout the loop still runs over whatever count
		// the list has.
		Host.waitFor(() -> list.getCount() > 2, 10000);
		for (int i = 0; i < list.getCount(); i++) {
			// The first try waits 3000 ms while rows load, each later one 200 ms: with 5 rows the
			// worst case is 3000 + 4 × 200 = 3800 ms.
			if (Host.waitFor(() -> ManagerSteps.text(noza, text) != null, i == 0 ? 3000 : 200)) return ManagerSteps.text(noza, text);
			// Moves the next position to the top so rows further down get bound and become
			// findable by text.
			list.setSelection(i + 1);
		}
		throw new AssertionError("no row " + text + " in " + list.getCount() + " " + Host.texts(Host.top(noza)));
	}

	/** Brings the line into view (the hub is longer than the screen), then taps it. */
	private static void scrollTap(Noza noza, String text) throws Exception {
		ManagerSteps.wait(noza, text);
		final android.widget.TextView view = ManagerSteps.text(noza, text);
		// With immediate set to true, the parent scroll views jump so the whole line is on screen
		// before the tap.
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		// A condition that never holds turns this into a plain 100 ms pause after the scroll.
		Host.waitFor(() -> false, 100);
		Host.tap(view);
	}

	/**
	 * Polls get.php for up to 10 s until the decoded field equals value; any exception while
	 * reading or decoding counts as not yet. A timeout does not fail here, so the caller's
	 * assertion reports the mismatch.
	 */
	private static HashMap<String, String> waitColumn(String cid, String key, String value) throws Exception {
		Host.waitFor(() -> {
			try {
				return value.equals(Encode.decode(ColumnSteps.column(cid).get(key)));
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		// Read again after the wait, so the caller checks one more fetch of the record, not the
		// one that matched.
		return ColumnSteps.column(cid);
	}

	@Test
	public void managerDisablesAColumnWithAReason() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String name = ColumnSteps.unique("Spam");
		// The type query "self" makes a self-study column, which is why manage opens the
		// column_self list.
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Sam", false), name, "self");

		manage(noza, R.string.column_self, name);
		ManagerSteps.tap(noza, noza.getString(R.string.disable));
		ManagerSteps.prompt(noza, "advertising");
		// The prompted text is stored as deny_reason, and disabled becomes -1.
		assertEquals("advertising", Encode.decode(waitColumn(cid, "disabled", "-1").get("deny_reason")));
		// It leaves the list of active self-study columns.
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, name) == null, 10000));
	}

	@Test
	public void managerApprovesARefusedColumn() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String name = ColumnSteps.unique("Back");
		final String owner = ColumnSteps.otherUser("Bea", false);
		final String cid = ColumnSteps.columnOf(owner, name, "self");
		// Disabled over HTTP so the column appears in the refused list (denyed_column) that the
		// test opens.
		ColumnSteps.http("http://column.app.example/disable.php?id=1&column_id=" + cid + "&disable=true&reason=x");

		manage(noza, R.string.denyed_column, name);
		ManagerSteps.tap(noza, noza.getString(R.string.approve));
		// Approving sets disabled back to 0 and leaves deny_reason as an empty string, which is
		// compared raw, without decoding.
		assertEquals("", waitColumn(cid, "disabled", "0").get("deny_reason"));
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, name) == null, 10000));
	}

	@Test
	public void managerDismissesARefusedColumn() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String name = ColumnSteps.unique("Gone");
		final String owner = ColumnSteps.otherUser("Dee", false);
		final String cid = ColumnSteps.columnOf(owner, name, "self");
		// Gives the column a follower before it is refused and dismissed.
		ColumnSteps.http("http://follow.app.example/add.php?id=" + ColumnSteps.otherUser("Eli", false) + "&column_id=" + cid);
		ColumnSteps.http("http://column.app.example/disable.php?id=1&column_id=" + cid + "&disable=true&reason=x");

		manage(noza, R.string.denyed_column, name);
		ManagerSteps.tap(noza, noza.getString(R.string.dismisscolumn));
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		// A dismissed column no longer resolves: get.php answers with text starting "Error:".
		// Network failures count as not yet.
		assertTrue(Host.waitFor(() -> {
			try {
				return ColumnSteps.http("http://column.app.example/get.php?id=1&column_id=" + cid).startsWith("Error:");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, name) == null, 10000));
	}

	@Test
	public void featuredPriorityIsCappedAtHundred() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String name = ColumnSteps.unique("Star");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Fio", false), name, "self");

		manage(noza, R.string.column_self, name);
		ManagerSteps.tap(noza, noza.getString(R.string.setpriority));
		ManagerSteps.prompt(noza, "150");
		waitColumn(cid, "priority", "100");
		// Checked on a new read because waitColumn never fails: entering 150 must leave a stored
		// priority of 100.
		assertEquals("100", ColumnSteps.column(cid).get("priority"));
	}

	@Test
	public void managerChangesANormalColumnToSelfStudy() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String name = ColumnSteps.unique("Kind");
		// A null query sends an empty type, giving a normal column, which is listed under active.
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Gil", true), name, null);

		manage(noza, R.string.active, name);
		ManagerSteps.tap(noza, noza.getString(R.string.normal_to_self));
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		assertEquals("self", waitColumn(cid, "type", "self").get("type"));
	}

	@Test
	public void managerHandsTheColumnToAnotherCoach() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String name = ColumnSteps.unique("Hand");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Old", true), name, null);
		final String heir = ColumnSteps.unique("Heir");
		final String heirId = ColumnSteps.otherUser(heir, true);
		// Makes the heir a friend of the manager's user; the test then picks the heir by name
		// after changecoach.
		ColumnSteps.http("http://friend.app.example/add.php?id=" + ManagerSteps.layout(noza).user.id + "&friend_id=" + heirId);

		manage(noza, R.string.active, name);
		ManagerSteps.tap(noza, noza.getString(R.string.changecoach));
		ManagerSteps.tap(noza, heir);
		assertEquals(heirId, waitColumn(cid, "user_id", heirId).get("user_id"));
	}

	@Test
	public void coachRefusesOwnColumnFromTheHub() throws Exception {
		// No manager: a newly registered user owns the column and refuses it from their own menu.
		final NozaLayout layout = ColumnSteps.start("Hed");
		final String name = ColumnSteps.unique("Shut");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.hint_column_deny));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// A coach's refusal leaves the same disabled value, -1, as a manager's disable.
		assertEquals("-1", waitColumn(cid, "disabled", "-1").get("disabled"));
	}

	@Test
	public void setTheColumnsCompanyFromTheCompanyList() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		// A 6-character tag makes the company name and the boss username new on every run.
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String company = "Firm" + tag;
		ColumnSteps.http("http://user.app.example/register_company.php?id=1&company=" + company
				+ "&company_site=HQ&username=boss" + tag + "&userpassword=pw1234&usersex=1");
		final String name = ColumnSteps.unique("Team");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Ida", false), name, "self");

		manage(noza, R.string.column_self, name);
		ManagerSteps.tap(noza, noza.getString(R.string.add_column_company));
		ManagerSteps.tap(noza, company); // the list line fills the company in, and OK sets it
		// The company choice is only applied when the dialog's OK image button is tapped.
		Host.tap(ColumnSteps.image(Host.top(noza), R.drawable.button_ok));
		assertEquals(company, Encode.decode(waitColumn(cid, "company", company).get("company")));

		// The company's columns now list it.
		OwnColumnSteps.closeAll();
		manageCompanyColumns(noza, company);
		ManagerSteps.wait(noza, name);
	}

	/**
	 * Manager hub → the companycolumn line → the company's entry, whose column list the caller
	 * then waits on.
	 */
	private static void manageCompanyColumns(Noza noza, String company) throws Exception {
		ManagerSteps.manager(noza);
		scrollTap(noza, noza.getString(R.string.companycolumn));
		ManagerSteps.tap(noza, company);
	}
}
