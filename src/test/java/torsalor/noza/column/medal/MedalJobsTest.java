/*
 * Drives the app through the host runner to check medals. A first check-in on a joined column's
 * task shows the share post, the help sign, the column's name and, after share, a saved medal
 * picture. The medal count on the me page opens a summary whose rows are the three medal kinds,
 * and only a kind the user holds opens its list. checkIn sends a check-in straight to the column's
 * backend so a test can earn medals without the task dialog. rows collects the summary's item
 * views so a test can tap them by position.
 */
package torsalor.noza.column.medal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.JoinedColumnSteps;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Medal award and share, medal summary and list. */
@RunWith(HostRunner.class)
public class MedalJobsTest {

	@Test
	public void firstCheckInAwardsAMedal() throws Exception {
		final Noza noza = UserSteps.start("Abe");
		// Another user coaches the column, so the test user is only a member after join and sees
		// the award as a member.
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Bike club", null);
		// The task's mix holds one buttons item, b1, with a single Done button; tapping the task
		// and then Done is the check-in.
		JoinedColumnSteps.task(noza, coach, column, "Ride 10 km", JoinedColumnSteps.mix("Ride 10 km", JoinedColumnSteps.buttons("b1", "Done")));
		JoinedColumnSteps.join(noza, column.get("id"));
		UserSteps.tapText(noza, "Ride 10 km");
		UserSteps.tapText(noza, "Done");
		// The expected post is the share text with its {medal} placeholder replaced by the first
		// medal's name.
		final String post = noza.getString(R.string.medal_share_post).replace("{medal}", noza.getString(R.string.medal_1));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, post));
		assertNotNull("help on an early medal", Host.image(Host.top(noza), R.drawable.sign_info));
		// The column's name comes in, and share saves the medal picture and offers where to send it.
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Bike club"));
		// The cache folder comes back as a URI string, so its path is taken before the picture
		// files are listed.
		final File cache = new File(android.net.Uri.parse(Utils.getCacheDir(UserSteps.user(noza).id)).getPath());
		Host.tap(Host.image(Host.top(noza), R.drawable.button_share));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.friend)));
		// Only files named medal_*.jpg count; the test expects exactly one, and it must decode
		// into a bitmap.
		final File[] shots = cache.listFiles((dir, name) -> name.startsWith("medal_") && name.endsWith(".jpg"));
		assertEquals(1, shots.length);
		assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));
	}

	/** The user's check-in on the column's backend, as TaskDialog sends it (test input). */
	static String checkIn(Noza noza, HashMap<String, String> column, String task) {
		// The query carries what tapping button b1 sends: choice 0, choice text Done and the
		// buttons item type. The column name is encoded because it may hold spaces.
		return UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id=" + column.get("id")
				+ "&column_name=" + Encode.encode(column.get("name")) + "&content_id=" + task + "&choice=0&choice_text=Done&data=&mix_item=b1&mix_item_type=buttons");
	}

	@Test
	public void medalSummaryAndList() throws Exception {
		final Noza noza = UserSteps.start("Bea");
		final HashMap<String, String> column = UserSteps.column(noza, "Step club");
		// The test expects a reply longer than a bare _OK_.
		assertTrue(checkIn(noza, column, "1").length() > "_OK_".length());
		UserSteps.me(noza);
		// With one medal the me page shows the count label as 1 plus the medal-number text.
		UserSteps.tapText(noza, "1" + noza.getString(R.string.numbermedal));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.mymedal)));
		final MedalSummary summary = JoinedColumnSteps.topDialog(MedalSummary.class);
		// Only a kind the user holds opens its list: no 10-check-in medal yet.
		final List<View> rows = rows(summary);
		// Its condition never holds, so the call is a plain pause that lets the summary fill its
		// rows before they are tapped.
		Host.waitFor(() -> false, 500);
		Host.tap(rows.get(1));
		Host.waitFor(() -> false, 500);
		// Row 1 is the 10-check-in kind, which the user doesn't hold yet, so the same summary
		// stays on top.
		assertEquals(summary, JoinedColumnSteps.topDialog(MedalSummary.class));
		Host.tap(rows.get(0));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.medal_1)));
		final MedalList list = JoinedColumnSteps.topDialog(MedalList.class);
		assertNotNull(list);
		// The list loads its cells over time; the test waits up to 10 s for the grid to hold two.
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), android.widget.GridView.class).get(0).getCount() == 2, 10000));
		// A medal in the list opens its award.
		final android.widget.GridView grid = Host.find(Host.top(noza), android.widget.GridView.class).get(0);
		// Cells are laid out after the count changes, so the test waits for two child views before
		// tapping the first.
		Host.waitFor(() -> grid.getChildCount() == 2, 5000);
		Host.tap(grid.getChildAt(0));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Step club"));
	}

	/** The three medal rows of the summary (first check-in, 10, 100). */
	static List<View> rows(MedalSummary summary) {
		final List<View> rtn = new ArrayList<View>();
		for (android.widget.LinearLayout view : Host.find(summary.getWindow().getDecorView(), android.widget.LinearLayout.class)) {
			// Rows are matched by class-name suffix, and they come in layout order, which the
			// tests use as first check-in, 10, 100.
			if (view.getClass().getName().endsWith("MedalSummaryItemView")) rtn.add(view);
		}
		return rtn;
	}

	@Test
	public void noMedalOpensNoSummary() throws Exception {
		final Noza noza = UserSteps.start("Cid");
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.nomedal));
		Host.waitFor(() -> false, 500);
		// With no medals the summary never opens, so no MedalSummary is on top after the pause.
		assertNull(JoinedColumnSteps.topDialog(MedalSummary.class));
	}

	@Test
	public void anotherUsersMedals() throws Exception {
		final Noza noza = UserSteps.start("Eli");
		final String other = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, other, "Hike club", null);
		// The check-in is sent as the other user, so the medal belongs to them and not to the
		// viewer.
		final String reply = UserSteps.callAs(noza, other, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id=" + column.get("id")
				+ "&column_name=Hike&content_id=1&choice=0&choice_text=Done&data=&mix_item=b1&mix_item_type=buttons");
		assertTrue(reply, reply.length() > "_OK_".length());
		torsalor.noza.Url.open(JoinedColumnSteps.layout(noza), "torsalor:user?id=" + other);
		UserSteps.tapText(noza, "1" + noza.getString(R.string.numbermedal));
		// Another user's medals show under a different title than the viewer's own.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.tamedal)));
		Host.waitFor(() -> false, 500);
		Host.tap(rows(JoinedColumnSteps.topDialog(MedalSummary.class)).get(0));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(MedalList.class) != null, 10000));
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), android.widget.GridView.class).get(0).getCount() == 2, 10000));
	}

	@Test
	public void theTenCheckInMedalNeedsNoHelp() throws Exception {
		final Noza noza = UserSteps.start("Fox");
		final HashMap<String, String> column = UserSteps.column(noza, "Ten club");
		// Ten check-ins on the same task; the me page then counts two medals.
		for (int i = 0; i < 10; i++) checkIn(noza, column, "1");
		UserSteps.me(noza);
		UserSteps.tapText(noza, "2" + noza.getString(R.string.numbermedal));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.mymedal)));
		Host.waitFor(() -> false, 500);
		Host.tap(rows(JoinedColumnSteps.topDialog(MedalSummary.class)).get(1));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.medal_10)));
		final android.widget.GridView grid = Host.find(Host.top(noza), android.widget.GridView.class).get(0);
		assertTrue(Host.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2, 10000));
		Host.tap(grid.getChildAt(0));
		final String post = noza.getString(R.string.medal_share_post).replace("{medal}", noza.getString(R.string.medal_10));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, post));
		// Unlike the first medal, the 10-check-in award shows no help sign.
		assertNull(Host.image(Host.top(noza), R.drawable.sign_info));
	}
}
