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
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.NozaBSteps;
import torsalor.noza.NozaGSteps;
import torsalor.noza.R;
import torsalor.noza.column.medal.MedalDialog;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.file.PieChart;
import torsalor.up.util.layout.ListItemView;

/** nozaG: jobs 47-49: check-ins of one task button, vote records and pies, voters and one voter's votes. */
@RunWith(HostRunner.class)
public class RecordJobs2Test {

	/** The user opens the task on the board. */
	static void openTask(Noza noza, String title) throws Exception {
		NozaBSteps.tapText(noza, title);
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(TaskDialog.class) != null, 10000));
	}

	/** The user presses a check-in option; the first-check-in medal that comes with it is closed. */
	static void checkIn(Noza noza, String option) throws Exception {
		NozaBSteps.tapText(noza, option);
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(MedalDialog.class) != null, 10000));
		NozaGSteps.topDialog(MedalDialog.class).dismiss();
	}

	/** Another user named name; its id. */
	static String member(Noza noza, String name) {
		final String id = NozaBSteps.otherUser(noza);
		NozaBSteps.callAs(noza, id, "http://user.app.example/sync.php?username=" + Encode.encode(name) + "&sex=1");
		return id;
	}

	/** The pie the pager shows on its choice tab (pieActions). */
	static List<PieChart.PieItem> choicePie(Object pager) throws Exception {
		final Field field = pager.getClass().getDeclaredField("pieActions");
		field.setAccessible(true);
		return pie((View) field.get(pager));
	}

	/** The items of the first pie shown under view. */
	static List<PieChart.PieItem> pie(View view) throws Exception {
		final Field items = PieChart.PieView.class.getDeclaredField("items");
		items.setAccessible(true);
		for (PieChart.PieView pie : Host.find(view, PieChart.PieView.class)) {
			@SuppressWarnings("unchecked") final List<PieChart.PieItem> rtn = (List<PieChart.PieItem>) items.get(pie);
			if (rtn != null) return rtn;
		}
		return null;
	}

	@Test
	public void checkInsOfATaskButton() throws Exception {
		final Noza noza = NozaBSteps.start("Eve");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Jump club", null);
		NozaGSteps.task(noza, coach, column, "Jump 100 times", NozaGSteps.mix("Jump 100 times", NozaGSteps.buttons("b1", "Done", "Half")));
		final String lee = "Lee" + System.nanoTime() % 1000, other = member(noza, lee);
		NozaBSteps.callAs(noza, other, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		NozaGSteps.join(noza, column.get("id"));
		openTask(noza, "Jump 100 times");
		checkIn(noza, "Half");
		NozaBSteps.tapText(noza, noza.getString(R.string.task_buttons_detail_hint));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(RecordPagerByMixItem.class) != null, 10000));
		final View pager = Host.top(noza);
		final RecordPagerByMixItem dialog = NozaGSteps.topDialog(RecordPagerByMixItem.class);
		assertTrue(Host.texts(pager).toString(), NozaGSteps.showsPart(noza, "Half"));
		// Members: all of the column's, the one who checked in marked.
		final String mine = NozaBSteps.user(noza).profile.username;
		assertTrue(marked(pager).toString(), Host.waitFor(() -> marked(pager).get(mine) != null && marked(pager).get(lee) != null, 10000));
		assertTrue(marked(pager).get(mine));
		assertTrue(!marked(pager).get(lee));
		// The choice pie: all check-ins on the second option.
		NozaBSteps.tapText(noza, noza.getString(R.string.task_pie_choice));
		assertTrue(Host.waitFor(() -> {
			try {
				return choicePie(dialog) != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		final List<PieChart.PieItem> choice = choicePie(dialog);
		assertEquals(1f, choice.get(1).rate, 0.001f);
		assertEquals(0f, choice.get(0).rate, 0.001f);
	}

	@Test
	public void membersOfAScopedTaskAreItsScope() throws Exception {
		final Noza noza = NozaBSteps.start("Fay");
		final String coach = NozaBSteps.otherUser(noza);
		final String gus = "Gus" + System.nanoTime() % 1000, other = member(noza, gus);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Box club", null);
		NozaGSteps.join(noza, column.get("id"));
		final String me = NozaBSteps.user(noza).id;
		NozaGSteps.task(noza, coach, column, "Box 3 rounds", NozaGSteps.mix("Box 3 rounds", NozaGSteps.buttons("b1", "Done")), "[" + me + "][" + other + "]");
		NozaGSteps.layout(noza).sync();
		openTask(noza, "Box 3 rounds");
		checkIn(noza, "Done");
		NozaBSteps.tapText(noza, noza.getString(R.string.task_buttons_detail_hint));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(RecordPagerByMixItem.class) != null, 10000));
		// Members: the two in scope, only the one who checked in marked.
		final View pager = Host.top(noza);
		final String mine = NozaBSteps.user(noza).profile.username;
		assertTrue(marked(pager).toString(), Host.waitFor(() -> marked(pager).size() == 2 && marked(pager).get(mine) != null && marked(pager).get(gus) != null, 10000));
		assertTrue(marked(pager).get(mine));
		assertTrue(!marked(pager).get(gus));
	}

	/** The member rows under view: name → whether marked as checked in. */
	static HashMap<String, Boolean> marked(View view) {
		final HashMap<String, Boolean> rtn = new HashMap<String, Boolean>();
		for (ListItemView row : Host.find(view, ListItemView.class)) {
			if (row.getVisibility() == View.VISIBLE && row.name.getText().length() > 0) rtn.put(row.name.getText().toString(), row.selector.getVisibility() == View.VISIBLE);
		}
		return rtn;
	}

	@Test
	public void recordSecretColumnHidesCheckIns() throws Exception {
		final Noza noza = NozaBSteps.start("Hal");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Quiet club", "&record_secret=1");
		NozaGSteps.task(noza, coach, column, "Stretch 5 min", NozaGSteps.mix("Stretch 5 min", NozaGSteps.buttons("b1", "Done")));
		NozaGSteps.join(noza, column.get("id"));
		openTask(noza, "Stretch 5 min");
		checkIn(noza, "Done");
		NozaBSteps.tapText(noza, noza.getString(R.string.task_column_secret_task));
		Host.waitFor(() -> false, 1000);
		assertNull(NozaGSteps.topDialog(RecordPagerByMixItem.class));
	}

	@Test
	public void voteRecordsAndPies() throws Exception {
		final Noza noza = NozaBSteps.start("Ivy");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Poll club", null);
		NozaGSteps.task(noza, coach, column, "Pick a day", NozaGSteps.mix("Pick a day", NozaGSteps.choice("c1", "Monday", "Friday")));
		NozaGSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a day");
		NozaBSteps.tapText(noza, "Friday");
		NozaBSteps.tapText(noza, noza.getString(R.string.choice_detail_hint));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(SingleChoicePager.class) != null, 10000));
		final View pager = Host.top(noza);
		final SingleChoicePager dialog = NozaGSteps.topDialog(SingleChoicePager.class);
		// The vote record: me, on Friday.
		assertTrue(Host.texts(pager).toString(), NozaGSteps.showsPart(noza, "Friday"));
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
		assertEquals(Skin.OPTION_COLORS[1], choice.get(1).color);
		assertEquals(1f, choice.get(1).rate, 0.001f);
	}

	@Test
	public void votersAndOneVotersVotes() throws Exception {
		final Noza noza = NozaBSteps.start("Jo");
		final String coach = NozaBSteps.otherUser(noza);
		final String name = "Kim" + System.nanoTime() % 1000;
		final String other = member(noza, name);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Vote club", null);
		final String task = NozaGSteps.task(noza, coach, column, "Pick a sport", NozaGSteps.mix("Pick a sport", NozaGSteps.choice("c1", "Tennis", "Golf")));
		NozaBSteps.callAs(noza, other, "http://" + column.get("domain") + ".service.example/content/singlechoice_add.php?column_id=" + column.get("id")
				+ "&content_id=" + task + "&choice_limit=0&choice=1&data=&mix_item=c1");
		NozaGSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a sport");
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		NozaBSteps.tapText(noza, noza.getString(R.string.vote_record_all));
		NozaBSteps.tapText(noza, name);
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(SingleChoiceByUser.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Golf"));
	}

	@Test
	public void myVotesBeforeAndAfterVoting() throws Exception {
		final Noza noza = NozaBSteps.start("Lu");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Menu club", null);
		NozaGSteps.task(noza, coach, column, "Pick a meal", NozaGSteps.mix("Pick a meal", NozaGSteps.choice("c1", "Soup", "Salad")));
		NozaGSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a meal");
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		NozaBSteps.tapText(noza, noza.getString(R.string.vote_record_me));
		assertTrue(NozaGSteps.showsPart(noza, noza.getString(R.string.novote)));
		NozaGSteps.topDialog(SingleChoiceByUser.class).dismiss();
		NozaBSteps.tapText(noza, "Salad");
		Host.waitFor(() -> false, 1000);
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		NozaBSteps.tapText(noza, noza.getString(R.string.vote_record_me));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Salad"));
	}

	@Test
	public void recordSecretColumnKeepsOthersVotesHidden() throws Exception {
		final Noza noza = NozaBSteps.start("Mo");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Secret poll", "&record_secret=1");
		NozaGSteps.task(noza, coach, column, "Pick a time", NozaGSteps.mix("Pick a time", NozaGSteps.choice("c1", "Morning", "Evening")));
		NozaGSteps.join(noza, column.get("id"));
		openTask(noza, "Pick a time");
		NozaBSteps.tapText(noza, "Evening");
		// No results to open, and the menu offers only my own votes.
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.task_column_secret_choice)));
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.vote_record_me)));
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.vote_record_all)));
	}

	@Test
	public void theCoachOpensTheAnswersOfAnAlarm() throws Exception {
		final Noza noza = NozaBSteps.start("Ada");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Drink club");
		final String alarm = "type=alarm;id=a1;time=" + Encode.encode(torsalor.up.util.Utils.getStandardTime((System.currentTimeMillis() / 60000 + 120) * 60000))
				+ ";tone=;tonename=;tonelength=0;message=" + Encode.encode("Drink water") + ";preview=false;options=[" + Encode.encode("Drunk<mode:0><score:0>") + "];";
		final String me = NozaBSteps.user(noza).id;
		final String task = NozaGSteps.task(noza, me, column, "Drink 2 litres", NozaGSteps.mix("Drink 2 litres", alarm, NozaGSteps.buttons("b1", "Done")));
		// A member answered the alarm, as ItemAlarm sends it.
		final String name = "Ann" + System.nanoTime() % 1000, other = member(noza, name);
		NozaBSteps.callAs(noza, other, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		NozaBSteps.callAs(noza, other, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id=" + column.get("id")
				+ "&column_name=Drink&content_id=" + task + "&choice=0&choice_text=Drunk&data=&mix_item=a1&mix_item_type=alarm");
		NozaBSteps.coachMenu(noza, "Drink club");
		NozaBSteps.tapText(noza, noza.getString(R.string.view_task));
		openTask(noza, "Drink 2 litres");
		assertTrue(NozaBSteps.shows(noza, "Drink water"));
		View item = Host.text(Host.top(noza), "Drink water");
		while (!(item instanceof torsalor.up.mix.MixItemView)) item = (View) item.getParent();
		// A finger on the item's edge, beside the option rows (they take their own touches).
		item.requestRectangleOnScreen(new android.graphics.Rect(0, 0, item.getWidth(), item.getHeight()), true);
		Host.waitFor(() -> false, 300);
		final int[] at = new int[2];
		item.getLocationInWindow(at);
		final long now = android.os.SystemClock.uptimeMillis();
		item.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		Host.waitFor(() -> false, 50);
		item.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
		Host.waitFor(() -> false, 1000);
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, name));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Drunk"));
	}
}
