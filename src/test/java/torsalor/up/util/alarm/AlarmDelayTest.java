package torsalor.up.util.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.util.Encode;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.Utils;

/** A reminder's delay: a reminder of a synced task, snoozed from the alarm list (ItemAlarm.delay), moves on and is reported to the coach. */
@RunWith(HostRunner.class)
public class AlarmDelayTest {

	@Test
	public void snoozingATasksReminderMovesItAndTellsTheCoach() throws Exception {
		final Noza noza = UserSteps.start("Ida");
		// the registration's first task sync has saved the reminders before the column is joined: any read of the user's
		// reminders drops one a sync has added but not yet saved, and later syncs don't add a task they already hold
		assertTrue(Host.waitFor(() -> Utils.getFileContent(Utils.getUserRoot(UtilSteps.layout(noza).user.id) + "/alarms.cfg") != null, 10000));
		final long at = (System.currentTimeMillis() / 60000 + 120) * 60000;
		final String[] task = DialogSteps.joinTask(noza, "Hydrate", "type=alarm;id=a1;time=" + Encode.encode(Utils.getStandardTime(at))
				+ ";tone=;tonename=;tonelength=0;message=" + Encode.encode("Drink water") + ";preview=false;options=;");
		// the board's task sync stores the reminder: read apart from the user's cache, which that sync fills before it saves
		assertTrue("the task's reminder is stored", Host.waitFor(() -> new AlarmCache(UtilSteps.layout(noza).user).read().getById("a1") != null, 10000));
		UtilSteps.menu(noza, R.string.alarm);
		assertTrue(UtilSteps.shows(noza, "Drink water", 5000));
		Host.waitFor(() -> false, 600); // the list's load closes open row menus for 300 ms
		DialogSteps.tap(noza, "Drink water");
		DialogSteps.tap(noza, noza.getString(R.string.delay));
		DialogSteps.tap(noza, noza.getString(R.string.hint_alarm_delay_30));

		assertTrue(Host.waitFor(() -> DialogSteps.answers(noza, task).contains("action_choice=-97;"), 10000));
		final String answers = DialogSteps.answers(noza, task);
		assertTrue(answers, answers.contains("action_data=30" + noza.getString(R.string.minute) + ";"));
		final ItemAlarm stored = (ItemAlarm) UtilSteps.layout(noza).user.alarmCache.read().getById("a1");
		assertEquals(Utils.getStandardTime(at + 30 * 60000L), stored.getTime());
	}
}
