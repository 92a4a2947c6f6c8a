/*
 * Robolectric tests of a column's member screens, run mostly as the column's owner, plus shared
 * setup helpers that retry on refused connections. Each test creates the column and its members
 * over HTTP, often joining members through member(). It then reaches the members or assistants
 * screen from the coach menu via coachLine and acts by long press, tap and confirm. Results are
 * checked against the follow record from follow() and the column record from ColumnSteps.column,
 * polled with Host.waitFor. ColumnCommunityTest reuses http, otherUser, columnOf and follow from
 * here.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import torsalor.noza.Url;
import torsalor.up.util.layout.Inputer;

/** A column's members (managed or picked), clearing inactive members, assistant coaches. */
@RunWith(HostRunner.class)
public class ColumnMembersTest {

	/** ColumnSteps.http, tried again while the shared stand-in restarts. */
	static String http(String url) throws Exception {
		// Makes up to 21 attempts. Each refused connection is followed by a 500 ms sleep, and the
		// failure at i == 20 is rethrown, so about 10 seconds of waiting in all. Exceptions other
		// than ConnectException are not caught.
		for (int i = 0; ; i++) {
			try {
				return ColumnSteps.http(url);
			} catch (java.net.ConnectException e) {
				if (i == 20) throw e;
				Thread.sleep(500);
			}
		}
	}

	/**
	 * A setup call that may throw, so that again can run it through the same retry loop as http.
	 */
	public interface Step {
		String run() throws Exception;
	}

	/** A setup step, tried again while the shared stand-in restarts. */
	public static String again(Step step) throws Exception {
		// Same loop as http: at most 21 tries, 500 ms apart, retrying only on ConnectException.
		for (int i = 0; ; i++) {
			try {
				return step.run();
			} catch (java.net.ConnectException e) {
				if (i == 20) throw e;
				Thread.sleep(500);
			}
		}
	}

	/**
	 * The returned value is used as the user's id in later id= and userid= parameters.
	 */
	public static String otherUser(String name, boolean coach) throws Exception {
		return again(() -> ColumnSteps.otherUser(name, coach));
	}

	/**
	 * query is extra request text such as &need_approval=1; callers pass null when they want none.
	 */
	public static String columnOf(String owner, String name, String query) throws Exception {
		return again(() -> ColumnSteps.columnOf(owner, name, query));
	}

	/**
	 * The raw is_follow reply. These tests read no as not following, or _OK_ followed by a record,
	 * whose prefix is stripped with substring(4) before ColumnSteps.record parses it.
	 */
	static String follow(String user, String column) throws Exception {
		return http("http://follow.app.example/is_follow.php?id=" + user + "&column_id=" + column);
	}

	/** A new user with that name who joins the column (asking with message when it needs approval); the id. */
	static String member(String name, String cid) throws Exception {
		final String id = otherUser(name, false);
		// The joinchat text is sent on every join. The reply is not checked.
		http("http://follow.app.example/add.php?id=" + id + "&column_id=" + cid + "&joinchat=hello");
		return id;
	}

	static View top(NozaLayout layout) {
		return Host.top((Activity) layout.context);
	}

	/** My columns → long press mine → the coach menu → the line. */
	static void coachLine(NozaLayout layout, String column, int line) throws Exception {
		Url.open(layout, "columnlist:0");
		// The column's row is long-pressed in the columnlist:0 screen to open the CoachMenu.
		ColumnSteps.longPress(ColumnSteps.row(layout, column));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(CoachMenu.class) != null, 5000));
		// line is a string resource id, resolved to the shown menu text before the tap.
		ColumnSteps.tapText(layout, layout.context.getString(line));
	}

	@Test
	public void manageMembersDeletesOne() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Coco");
		final String column = ColumnSteps.unique("Members");
		final String cid = columnOf(layout.user.id, column, null);
		final String ann = ColumnSteps.unique("Ann"), bob = ColumnSteps.unique("Bob");
		final String annId = member(ann, cid);
		final String bobId = member(bob, cid);

		coachLine(layout, column, R.string.manage_members);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) != null, 5000));
		ColumnSteps.waitText(layout, ann, 10000);
		View row = ColumnSteps.waitText(layout, bob, 10000);
		while (!row.getClass().getName().startsWith(ColumnMembers.class.getName() + "$")) row = (View) row.getParent();
		ColumnSteps.longPress(row);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				return "no".equals(follow(bobId, cid));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// If bob's row stays, the failure message lists every text on screen.
		assertTrue(Host.texts(top(layout)).toString(), Host.waitFor(() -> ColumnSteps.textIn(top(layout), bob) == null, 10000));
		// The other member must remain followed.
		assertTrue(follow(annId, cid).startsWith("_OK_"));
	}

	/** One check-in of the member in the column, as its phone would send it. */
	static void checkIn(String uid, String cid) throws Exception {
		// Check-ins go to the column's own host, built from its domain field. A non-empty reply is
		// taken as accepted.
		final String domain = ColumnSteps.column(cid).get("domain");
		assertTrue(http("http://" + domain + ".app.example/content/alarmaction_add.php?id=" + uid + "&column_id=" + cid + "&content_id=1").length() > 0);
	}

	@Test
	public void membersListMostCheckInsFirst() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cole");
		final String column = ColumnSteps.unique("Order");
		final String cid = columnOf(layout.user.id, column, null);
		final String ann = ColumnSteps.unique("Ann"), bob = ColumnSteps.unique("Bob");
		// bob joins and checks in once, while ann joins with no check-in.
		checkIn(member(bob, cid), cid);
		member(ann, cid);

		coachLine(layout, column, R.string.manage_members);
		ColumnSteps.waitText(layout, ann, 10000);
		ColumnSteps.waitText(layout, bob, 10000);
		final String shown = Host.texts(top(layout)).toString();
		// Positions in the joined screen text: bob's name must come before ann's.
		assertTrue(shown, shown.indexOf(bob) < shown.indexOf(ann));
	}

	@Test
	public void pickerEditsAMembersLabels() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cyd");
		final String column = ColumnSteps.unique("Labels");
		final String cid = columnOf(layout.user.id, column, null);
		final String ann = ColumnSteps.unique("Ann");
		final String annId = member(ann, cid);

		coachLine(layout, column, R.string.manage_assistantcoach);
		// The menu button in the assistants screen's title opens the members list.
		Host.tap(ColumnSteps.top(ColumnAssistants.class).frame.titleLayout.menu);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) != null, 5000));
		ColumnSteps.waitText(layout, ann, 10000);
		// Tapping nolabelandadd opens the label input prompt for the member.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.nolabelandadd));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.message_label_inputer), 5000);
		// Full-width and other separators all become commas.
		Host.find(top(layout), android.widget.EditText.class).get(0).setText("run\uff1bswim  yoga");
		ColumnSteps.ok(layout);
		ColumnSteps.waitText(layout, "run,swim,yoga", 10000);
		// The server keeps the labels encoded in the follow record. After dropping the _OK_ prefix
		// and decoding, they must equal the shown text.
		assertEquals("run,swim,yoga", torsalor.up.util.Encode.decode(ColumnSteps.record(follow(annId, cid).substring(4)).get("labels")));
	}

	/** The viewer's row of member photos (a LinearLayout of ImageTable.BorderImage). */
	static View photos(NozaLayout layout) throws Exception {
		// The member photos sit near the page end, so the viewer is scrolled first. The parent of
		// the first BorderImage is returned as the row to tap.
		ColumnCommunityTest.scrollDown(ColumnSteps.top(ColumnViewer.class));
		assertTrue(Host.waitFor(() -> !Host.find(top(layout), torsalor.up.util.layout.ImageTable.BorderImage.class).isEmpty(), 10000));
		return (View) Host.find(top(layout), torsalor.up.util.layout.ImageTable.BorderImage.class).get(0).getParent();
	}

	@Test
	public void aMemberBrowsesTheMembersButCannotManage() throws Exception {
		final String coach = otherUser("Coach", true);
		final String column = ColumnSteps.unique("Browse");
		final String cid = columnOf(coach, column, null);
		final String ann = ColumnSteps.unique("Ann");
		final String annId = member(ann, cid);
		final NozaLayout layout = ColumnSteps.start("Mo");
		// The started user follows the column directly, so it opens the viewer as a member.
		http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);

		Url.open(layout, "torsalor:column?id=" + cid);
		ColumnSteps.waitText(layout, column, 10000);
		Host.tap(photos(layout));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) != null, 5000));
		// The member's own row is labelled me.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.me), 10000);
		View row = ColumnSteps.waitText(layout, ann, 10000);
		while (!row.getClass().getName().startsWith(ColumnMembers.class.getName() + "$")) row = (View) row.getParent();
		ColumnSteps.longPress(row);
		// A fixed pause so that any menu would have appeared. Neither setblack nor approved may
		// show, and ann stays followed.
		Host.waitFor(() -> false, 500);
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.setblack)));
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.approved)));
		assertTrue(follow(annId, cid).startsWith("_OK_"));
	}

	@Test
	public void anotherCompanysMembersStayHidden() throws Exception {
		final String coach = otherUser("Coach", true);
		final String column = ColumnSteps.unique("Firm");
		final String cid = columnOf(coach, column, null);
		member(ColumnSteps.unique("Ann"), cid);
		// Sets the column's company on the server. The started user must then get
		// cant_view_company_user and no ColumnMembers screen.
		http("http://column.app.example/change_company.php?id=1&column_id=" + cid + "&company=Acme");
		final NozaLayout layout = ColumnSteps.start("Ned");

		Url.open(layout, "torsalor:column?id=" + cid);
		ColumnSteps.waitText(layout, column, 10000);
		Host.tap(photos(layout));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.cant_view_company_user), 5000);
		assertNull(ColumnSteps.top(ColumnMembers.class));
	}

	@Test
	public void aPaidMemberCannotBeDeleted() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cruz");
		final String column = ColumnSteps.unique("Paid");
		final String cid = columnOf(layout.user.id, column, null);
		final String ann = ColumnSteps.unique("Ann");
		final String annId = member(ann, cid);
		// The current phase (free), bought by the member.
		http("http://column.example/phase/add.php?id=" + layout.user.id + "&column_id=" + cid + "&intro=Camp&start=" + torsalor.up.util.Utils.getDate()
				+ "&end=2099-01-01&price=0&discount_limit=0&mix=");
		// Takes the first line of the phase list, split on CRLF, and reads its id.
		final String phase = ColumnSteps.record(http("http://column.example/phase/list.php?id=" + layout.user.id + "&column_id=" + cid).split("\r\n")[0]).get("id");
		// The member buys that phase at price 0, with the same dates as the phase. A reply
		// starting with _OK_ confirms the purchase.
		assertTrue(http("http://follow.app.example/purchase.php?id=" + annId + "&column_id=" + cid + "&column_user=" + layout.user.id + "&phase_id=" + phase
				+ "&phase_price=0&phase_start=" + torsalor.up.util.Utils.getDate() + "&phase_end=2099-01-01").startsWith("_OK_"));

		coachLine(layout, column, R.string.manage_members);
		View row = ColumnSteps.waitText(layout, ann, 10000);
		while (!row.getClass().getName().startsWith(ColumnMembers.class.getName() + "$")) row = (View) row.getParent();
		ColumnSteps.longPress(row);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		// Delete is refused with member_payed_cant_delete, and the follow remains.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.member_payed_cant_delete), 5000);
		assertTrue(follow(annId, cid).startsWith("_OK_"));
	}

	@Test
	public void assistantCoachDeleted() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cory");
		final String column = ColumnSteps.unique("Unassist");
		final String cid = columnOf(layout.user.id, column, null);
		final String ann = ColumnSteps.unique("Ann");
		final String annId = member(ann, cid);
		// Makes the member the only assistant by storing the encoded text of the id in square
		// brackets.
		http("http://column.app.example/assistant_edit.php?id=" + layout.user.id + "&column_id=" + cid + "&assistants=" + torsalor.up.util.Encode.encode("[" + annId + "]"));

		coachLine(layout, column, R.string.manage_assistantcoach);
		View row = ColumnSteps.waitText(layout, ann, 10000);
		while (!(row instanceof torsalor.up.util.layout.ListItemView)) row = (View) row.getParent();
		ColumnSteps.longPress(row);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				// Removing the only assistant leaves the decoded assistants field empty.
				return "".equals(torsalor.up.util.Encode.decode(ColumnSteps.column(cid).get("assistants")));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(top(layout), ann) == null, 5000));
	}

	@Test
	public void pendingAndBlackListsShowTheirMembers() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cato");
		final String column = ColumnSteps.unique("Approve");
		// need_approval=1 is passed so that ann's join is a pending request.
		final String cid = columnOf(layout.user.id, column, "&need_approval=1");
		final String ann = ColumnSteps.unique("Ann");
		final String annId = member(ann, cid);

		// One request waits: the members list opens on the pending ones.
		coachLine(layout, column, R.string.manage_members);
		final ColumnMembers members = ColumnSteps.top(ColumnMembers.class);
		ColumnSteps.waitText(layout, ann, 10000);
		ColumnSteps.waitText(layout, layout.context.getString(R.string.pending), 5000);

		// Tap the request → the join chat → blacklist it; the row leaves the pending list for the black one.
		ColumnSteps.tapText(layout, ann);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null, 5000));
		// Blacklisting asks for confirmation and then a reason, given as spam.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.setblack));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.hint_leavemessage), 5000);
		Host.find(top(layout), android.widget.EditText.class).get(0).setText("spam");
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> {
			try {
				// The test expects disabled to read -1 once the requester is blacklisted.
				return "-1".equals(ColumnSteps.record(follow(annId, cid).substring(4)).get("disabled"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// Back on the same ColumnMembers instance, ann must have left the pending list.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) == members && ColumnSteps.textIn(top(layout), ann) == null, 10000));

		ColumnSteps.tapText(layout, layout.context.getString(R.string.pending));
		// Switches the filter from pending to blacked, where ann must show.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.blacked));
		ColumnSteps.waitText(layout, ann, 10000);
	}

	@Test
	public void clearInactiveMembers() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cleo");
		final String column = ColumnSteps.unique("Dead");
		final String cid = columnOf(layout.user.id, column, null);
		final String idle = ColumnSteps.unique("Idle");
		final String idleId = member(idle, cid);
		final String busy = ColumnSteps.unique("Busy");
		final String busyId = member(busy, cid);
		checkIn(busyId, cid);
		checkIn(busyId, cid);

		coachLine(layout, column, R.string.manage_members);
		ColumnSteps.waitText(layout, idle, 10000);
		// Switches the filter from approved to members_dead.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.approved));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.members_dead));
		ColumnSteps.waitText(layout, idle, 10000);
		// 30 days, at most 1 check-in
		ColumnSteps.tapText(layout, layout.context.getString(R.string.members_dead_title).replace("{n}", "3").replace("{date}", "7"));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(DeadPrompt.class) != null, 5000));
		final java.util.List<Inputer> inputs = Host.find(top(layout), Inputer.class);
		// The first input is the day count and the second the check-in limit. Afterwards the title
		// must read with n=1 and date=30.
		inputs.get(0).setText("30");
		inputs.get(1).setText("1");
		ColumnSteps.ok(layout);
		ColumnSteps.waitText(layout, layout.context.getString(R.string.members_dead_title).replace("{n}", "1").replace("{date}", "30"), 5000);

		// Clearing and confirming must end the idle member's follow.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.members_dead_clear));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				return "no".equals(follow(idleId, cid));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(top(layout), idle) == null, 10000));
		// Two check-ins are more than the one allowed: that member stays.
		assertTrue(follow(busyId, cid).startsWith("_OK_"));
		// The prompt must have closed.
		assertNull(ColumnSteps.top(DeadPrompt.class));
	}

	@Test
	public void assistantCoachAddedFromMembers() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cody");
		final String column = ColumnSteps.unique("Assist");
		final String cid = columnOf(layout.user.id, column, null);
		final String ann = ColumnSteps.unique("Ann");
		final String annId = member(ann, cid);

		coachLine(layout, column, R.string.manage_assistantcoach);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnAssistants.class) != null, 5000));
		final ColumnAssistants assistants = ColumnSteps.top(ColumnAssistants.class);
		// The title menu opens the members list, and tapping ann there adds her as an assistant.
		Host.tap(assistants.frame.titleLayout.menu);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) != null, 5000));
		ColumnSteps.tapText(layout, ann);
		// Picking a member returns to the same assistants screen.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnAssistants.class) == assistants, 5000));
		ColumnSteps.waitText(layout, ann, 10000);
		assertTrue(Host.waitFor(() -> {
			try {
				// The decoded field must be exactly ann's id in square brackets.
				return ("[" + annId + "]").equals(torsalor.up.util.Encode.decode(ColumnSteps.column(cid).get("assistants")));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The coach's own id must not have been added as an assistant.
		assertFalse(torsalor.up.util.Encode.decode(ColumnSteps.column(cid).get("assistants")).contains("[" + layout.user.id + "]"));
	}
}
