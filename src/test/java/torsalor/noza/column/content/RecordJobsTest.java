/*
 * UI tests run under HostRunner that drive the app's record screens end to end. Each test starts a
 * session for a named user, seeds the backend by HTTP, either as that user or, through callAs, as
 * another user id. It then taps through the screens and polls with Host.waitFor, up to the given
 * milliseconds, for expected texts, dialogs or pie values. Static helpers open a task, check in
 * and close the medal, create a named member, and read pie items and member rows. Pie items are
 * read through private fields by reflection. Tests share no state: each builds its own column and
 * users, and member names carry a numeric suffix.
 */
package torsalor.noza.column.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.noza.HostRunner;
import torsalor.noza.JoinedColumnSteps;
import torsalor.noza.column.medal.MedalDialog;
import torsalor.up.util.Skin;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.layout.ListItemView;

/** Records: my check-ins in all columns, a column's push history, check-ins of one task button, vote records and pies, voters and one voter's votes, the answers of an alarm. */
@RunWith(HostRunner.class)
public class RecordJobsTest {

	@Test
	public void myCheckInsInAllColumns() throws Exception {
		final Noza noza = UserSteps.start("Rita");
		final HashMap<String, String> column = UserSteps.column(noza, "Core club");
		// The check-in is posted straight to the backend as a buttons item, choice 0. The "felt
		// good" data is the text the records screen must later show. A reply starting with "_OK_"
		// marks success.
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id="
				+ column.get("id") + "&column_name=" + Encode.encode("Core club") + "&content_id=7&content_title=" + Encode.encode("Plank 2 min")
				+ "&choice=0&choice_text=Done&data=" + Encode.encode("felt good") + "&mix_item=b1&mix_item_type=buttons");
		assertTrue(reply, reply.startsWith("_OK_"));
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.myrecord));
		// The failure message is the list of visible texts, so a timeout shows what was on screen
		// instead of the expected text.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains("felt good"), 10000));
	}

	@Test
	public void pushHistoryOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Pete");
		final HashMap<String, String> column = UserSteps.column(noza, "News club");
		// The push endpoint's reply is only checked for being non-empty; the pushed message is
		// what the history screen must list.
		final String reply = UserSteps.call(noza, "http://push.service.example/reminder/column_push.php?column_id=" + column.get("id")
				+ "&title=" + Encode.encode("Gym closed") + "&message=" + Encode.encode("Closed on Monday") + "&url=");
		assertTrue(reply, reply.length() > 0);
		UserSteps.coachMenu(noza, "News club");
		UserSteps.tapText(noza, noza.getString(R.string.view_pushhistory));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains("Closed on Monday"), 10000));
	}

	/** The user opens the task on the board. */
	static void openTask(Noza noza, String title) throws Exception {
		// Tapping the title opens the task; the wait passes once a TaskDialog is the top dialog,
		// and it fails after 10 s otherwise.
		UserSteps.tapText(noza, title);
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(TaskDialog.class) != null, 10000));
	}

	/** The user presses a check-in option; the first-check-in medal that comes with it is closed. */
	static void checkIn(Noza noza, String option) throws Exception {
		// A MedalDialog must appear after the press, or the assertion fails after 10 s. The helper
		// therefore fits a user's first check-in in a test.
		UserSteps.tapText(noza, option);
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(MedalDialog.class) != null, 10000));
		// Dismissing the medal makes the task dialog the top dialog again for the taps that
		// follow.
		JoinedColumnSteps.topDialog(MedalDialog.class).dismiss();
	}

	/** Another user named name; its id. */
	static String member(Noza noza, String name) {
		// The new user's name is set through the profile sync call, with sex=1. Tests then find
		// this user's rows by name, while they use the returned id for backend calls.
		final String id = UserSteps.otherUser(noza);
		UserSteps.callAs(noza, id, "http://user.app.example/sync.php?username=" + Encode.encode(name) + "&sex=1");
		return id;
	}

	/** The pie the pager shows on its choice tab (pieActions). */
	static List<PieChart.PieItem> choicePie(Object pager) throws Exception {
		// getDeclaredField searches only the runtime class of pager, not its superclasses. If the
		// field is missing it throws NoSuchFieldException, which is why callers poll inside a
		// try/catch.
		final Field field = pager.getClass().getDeclaredField("pieActions");
		field.setAccessible(true);
		return pie((View) field.get(pager));
	}

	/** The items of the first pie shown under view. */
	static List<PieChart.PieItem> pie(View view) throws Exception {
		final Field items = PieChart.PieView.class.getDeclaredField("items");
		items.setAccessible(true);
		// Returns the items of the first PieView whose items list is non-null. It returns null
		// when no pie exists yet or every pie still has null items, so callers poll until the
		// result is non-null.
		for (PieChart.PieView pie : Host.find(view, PieChart.PieView.class)) {
			@SuppressWarnings("unchecked") final List<PieChart.PieItem> rtn = (List<PieChart.PieItem>) items.get(pie);
			if (rtn != null) return rtn;
		}
		return null;
	}

	@Test
	public void checkInsOfATaskButton() throws Exception {
		final Noza noza = UserSteps.start("Eve");
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Jump club", null);
		JoinedColumnSteps.task(noza, coach, column, "Jump 100 times", JoinedColumnSteps.mix("Jump 100 times", JoinedColumnSteps.buttons("b1", "Done", "Half")));
		// nanoTime % 1000 gives a suffix from 0 to 999, for example "Lee437", so the member's
		// username differs between runs.
		final String lee = "Lee" + System.nanoTime() % 1000, other = member(noza, lee);
		// need_approval=0 makes the other user a member at once; this member never checks in.
		UserSteps.callAs(noza, other, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		JoinedColumnSteps.join(noza, column.get("id"));
		openTask(noza, "Jump 100 times");
		// "Half" is the second option, index 1, which the pie check below relies on.
		checkIn(noza, "Half");
		UserSteps.tapText(noza, noza.getString(R.string.task_buttons_detail_hint));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(RecordPagerByMixItem.class) != null, 10000));
		final View pager = Host.top(noza);
		final RecordPagerByMixItem dialog = JoinedColumnSteps.topDialog(RecordPagerByMixItem.class);
		assertTrue(Host.texts(pager).toString(), JoinedColumnSteps.showsPart(noza, "Half"));
		// Members: all of the column's, the one who checked in marked.
		final String mine = UserSteps.user(noza).profile.username;
		// Both names must be present before the marks are read, because the rows fill in
		// asynchronously; mine is the profile username, as the rows show names.
		assertTrue(marked(pager).toString(), Host.waitFor(() -> marked(pager).get(mine) != null && marked(pager).get(lee) != null, 10000));
		assertTrue(marked(pager).get(mine));
		// Lee is listed as a member but unmarked, since only Eve checked in.
		assertTrue(!marked(pager).get(lee));
		// The choice pie: all check-ins on the second option.
		UserSteps.tapText(noza, noza.getString(R.string.task_pie_choice));
		// Reflection errors count as "not ready" so the poll keeps waiting while the choice tab
		// builds its pie.
		assertTrue(Host.waitFor(() -> {
			try {
				return choicePie(dialog) != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		final List<PieChart.PieItem> choice = choicePie(dialog);
		// With one check-in on option 1, its rate is 1/1 = 1f and option 0's rate is 0/1 = 0f; the
		// rate is a fraction from 0 to 1, compared within 0.001.
		assertEquals(1f, choice.get(1).rate, 0.001f);
		assertEquals(0f, choice.get(0).rate, 0.001f);
	}

	@Test
	public void membersOfAScopedTaskAreItsScope() throws Exception {
		final Noza noza = UserSteps.start("Fay");
		final String coach = UserSteps.otherUser(noza);
		// Gus exists before the task, so his id can be put into the task's scope.
		final String gus = "Gus" + System.nanoTime() % 1000, other = member(noza, gus);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Box club", null);
		JoinedColumnSteps.join(noza, column.get("id"));
		final String me = UserSteps.user(noza).id;
		// The scope is a string of bracketed user ids, "[me][other]", so the task reaches exactly
		// these two users.
		JoinedColumnSteps.task(noza, coach, column, "Box 3 rounds", JoinedColumnSteps.mix("Box 3 rounds", JoinedColumnSteps.buttons("b1", "Done")), "[" + me + "][" + other + "]");
		// The task was added after joining, so the board syncs to show it before openTask taps its
		// title.
		JoinedColumnSteps.layout(noza).sync();
		openTask(noza, "Box 3 rounds");
		checkIn(noza, "Done");
		UserSteps.tapText(noza, noza.getString(R.string.task_buttons_detail_hint));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(RecordPagerByMixItem.class) != null, 10000));
		// Members: the two in scope, only the one who checked in marked.
		final View pager = Host.top(noza);
		final String mine = UserSteps.user(noza).profile.username;
		// Exactly two rows are expected: the two scoped users. The coach, who is outside the
		// scope, is not listed.
		assertTrue(marked(pager).toString(), Host.waitFor(() -> marked(pager).size() == 2 && marked(pager).get(mine) != null && marked(pager).get(gus) != null, 10000));
		assertTrue(marked(pager).get(mine));
		assertTrue(!marked(pager).get(gus));
	}

	/** The member rows under view: name → whether marked as checked in. */
	static HashMap<String, Boolean> marked(View view) {
		final HashMap<String, Boolean> rtn = new HashMap<String, Boolean>();
		for (ListItemView row : Host.find(view, ListItemView.class)) {
			// Only visible rows with a non-empty name count. The value is whether the row's
			// selector is visible. A repeated name keeps the last row's value.
			if (row.getVisibility() == View.VISIBLE && row.name.getText().length() > 0) rtn.put(row.name.getText().toString(), row.selector.getVisibility() == View.VISIBLE);
		}
		return rtn;
	}

	@Test
	public void recordSecretColumnHidesCheckIns() throws Exception {
		final Noza noza = UserSteps.start("Hal");
		final String coach = UserSteps.otherUser(noza);
		// The extra parameter record_secret=1 creates the column with hidden check-in records.
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Quiet club", "&record_secret=1");
		JoinedColumnSteps.task(noza, coach, column, "Stretch 5 min", JoinedColumnSteps.mix("Stretch 5 min", JoinedColumnSteps.buttons("b1", "Done")));
		JoinedColumnSteps.join(noza, column.get("id"));
		openTask(noza, "Stretch 5 min");
		checkIn(noza, "Done");
		// In such a column the detail hint is replaced by a secret-task notice, and tapping it
		// must not open the records pager.
		UserSteps.tapText(noza, noza.getString(R.string.task_column_secret_task));
		// A condition that never turns true makes waitFor a fixed 1000 ms pause, so a pager that
		// opens late would still be caught by the assert below.
		Host.waitFor(() -> false, 1000);
		assertNull(JoinedColumnSteps.topDialog(RecordPagerByMixItem.class));
	}

	@Test
	public void voteRecordsAndPies() throws Exception {
		final Noza noza = UserSteps.start("Ivy");
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Poll club", null);
		JoinedColumnSteps.task(noza, coach, column, "Pick a day", JoinedColumnSteps.mix("Pick a day", JoinedColumnSteps.choice("c1", "Monday", "Friday")));
		JoinedColumnSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a day");
		// Tapping "Friday" casts the vote on the second option, index 1.
		UserSteps.tapText(noza, "Friday");
		UserSteps.tapText(noza, noza.getString(R.string.choice_detail_hint));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(SingleChoicePager.class) != null, 10000));
		final View pager = Host.top(noza);
		final SingleChoicePager dialog = JoinedColumnSteps.topDialog(SingleChoicePager.class);
		// The vote record: me, on Friday.
		assertTrue(Host.texts(pager).toString(), JoinedColumnSteps.showsPart(noza, "Friday"));
		// My own vote row is labelled with the R.string.me text, not with my username.
		assertTrue(Host.texts(pager).toString(), Host.texts(pager).contains(noza.getString(R.string.me)));
		// The first pie tab is by option: the one vote on the second option.
		assertTrue(Host.waitFor(() -> {
			try {
				return choicePie(dialog) != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		final List<PieChart.PieItem> choice = choicePie(dialog);
		// The pie item at an option's index takes the colour Skin.OPTION_COLORS at the same index,
		// here 1; the rate is again 1/1 = 1f.
		assertEquals(Skin.OPTION_COLORS[1], choice.get(1).color);
		assertEquals(1f, choice.get(1).rate, 0.001f);
	}

	@Test
	public void votersAndOneVotersVotes() throws Exception {
		final Noza noza = UserSteps.start("Jo");
		final String coach = UserSteps.otherUser(noza);
		final String name = "Kim" + System.nanoTime() % 1000;
		final String other = member(noza, name);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Vote club", null);
		final String task = JoinedColumnSteps.task(noza, coach, column, "Pick a sport", JoinedColumnSteps.mix("Pick a sport", JoinedColumnSteps.choice("c1", "Tennis", "Golf")));
		// The other user votes choice=1, "Golf", directly on the backend, before Jo joins, so the
		// voters list already has an entry.
		UserSteps.callAs(noza, other, "http://" + column.get("domain") + ".service.example/content/singlechoice_add.php?column_id=" + column.get("id")
				+ "&content_id=" + task + "&choice_limit=0&choice=1&data=&mix_item=c1");
		JoinedColumnSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a sport");
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		UserSteps.tapText(noza, noza.getString(R.string.vote_record_all));
		// Tapping a voter's name opens SingleChoiceByUser for that voter, which must show the
		// option they picked.
		UserSteps.tapText(noza, name);
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(SingleChoiceByUser.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Golf"));
	}

	@Test
	public void myVotesBeforeAndAfterVoting() throws Exception {
		final Noza noza = UserSteps.start("Lu");
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Menu club", null);
		JoinedColumnSteps.task(noza, coach, column, "Pick a meal", JoinedColumnSteps.mix("Pick a meal", JoinedColumnSteps.choice("c1", "Soup", "Salad")));
		JoinedColumnSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a meal");
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		UserSteps.tapText(noza, noza.getString(R.string.vote_record_me));
		// Before any vote, "my votes" shows the no-vote text.
		assertTrue(JoinedColumnSteps.showsPart(noza, noza.getString(R.string.novote)));
		// The by-user dialog is closed so the task's own options can be tapped.
		JoinedColumnSteps.topDialog(SingleChoiceByUser.class).dismiss();
		UserSteps.tapText(noza, "Salad");
		// A fixed 1 s pause lets the vote go through before my votes are opened again.
		Host.waitFor(() -> false, 1000);
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		UserSteps.tapText(noza, noza.getString(R.string.vote_record_me));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Salad"));
	}

	@Test
	public void recordSecretColumnKeepsOthersVotesHidden() throws Exception {
		final Noza noza = UserSteps.start("Mo");
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Secret poll", "&record_secret=1");
		JoinedColumnSteps.task(noza, coach, column, "Pick a time", JoinedColumnSteps.mix("Pick a time", JoinedColumnSteps.choice("c1", "Morning", "Evening")));
		JoinedColumnSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a time");
		UserSteps.tapText(noza, "Evening");
		// No results to open, and the menu offers only my own votes.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.task_column_secret_choice)));
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.vote_record_me)));
		// Host.text returns null when no view shows the text, so a null result here means the
		// all-votes entry is absent from the menu.
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.vote_record_all)));
	}

	@Test
	public void theCoachOpensTheAnswersOfAnAlarm() throws Exception {
		final Noza noza = UserSteps.start("Ada");
		final HashMap<String, String> column = UserSteps.column(noza, "Drink club");
		// The alarm item is built by hand. Its time is the current minute plus 120 minutes: (ms /
		// 60000 + 120) * 60000, so 10:15:42 becomes 12:15:00. It has one option, "Drunk", with
		// mode 0 and score 0.
		final String alarm = "type=alarm;id=a1;time=" + Encode.encode(torsalor.up.util.Utils.getStandardTime((System.currentTimeMillis() / 60000 + 120) * 60000))
				+ ";tone=;tonename=;tonelength=0;message=" + Encode.encode("Drink water") + ";preview=false;options=[" + Encode.encode("Drunk<mode:0><score:0>") + "];";
		final String me = UserSteps.user(noza).id;
		// Ada is the coach here, so she can open the column's task list and see the alarm's
		// answers.
		final String task = JoinedColumnSteps.task(noza, me, column, "Drink 2 litres", JoinedColumnSteps.mix("Drink 2 litres", alarm, JoinedColumnSteps.buttons("b1", "Done")));
		// A member answered the alarm, as ItemAlarm sends it.
		final String name = "Ann" + System.nanoTime() % 1000, other = member(noza, name);
		UserSteps.callAs(noza, other, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		// mix_item=a1 matches the alarm's id, and choice 0 is its only option, "Drunk".
		UserSteps.callAs(noza, other, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id=" + column.get("id")
				+ "&column_name=Drink&content_id=" + task + "&choice=0&choice_text=Drunk&data=&mix_item=a1&mix_item_type=alarm");
		UserSteps.coachMenu(noza, "Drink club");
		UserSteps.tapText(noza, noza.getString(R.string.view_task));
		openTask(noza, "Drink 2 litres");
		assertTrue(UserSteps.shows(noza, "Drink water"));
		View item = Host.text(Host.top(noza), "Drink water");
		while (!(item instanceof torsalor.up.mix.MixItemView)) item = (View) item.getParent();
		// A finger on the item's edge, beside the option rows (they take their own touches).
		item.requestRectangleOnScreen(new android.graphics.Rect(0, 0, item.getWidth(), item.getHeight()), true);
		Host.waitFor(() -> false, 300);
		final int[] at = new int[2];
		item.getLocationInWindow(at);
		final long now = android.os.SystemClock.uptimeMillis();
		// The down event lands 2 px inside the item's top-left corner and is dispatched from the
		// root view, so normal hit-testing routes it. This keeps it clear of the option rows,
		// which consume their own touches.
		item.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		Host.waitFor(() -> false, 50);
		// The up event comes 50 ms later at the same point, which makes a tap rather than a long
		// press; the 1 s wait then lets the answers view open.
		item.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
		Host.waitFor(() -> false, 1000);
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, name));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Drunk"));
	}
}
