package torsalor.up.mix.buttons;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.NozaLayout;
import torsalor.noza.Url;
import torsalor.noza.column.medal.MedalDialog;
import torsalor.up.doc.DocumentSteps;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.AlarmRunner;

/** Answering a task's alarm on the ringer (ItemAlarm.onOptionClick): the coach gets the answer, a first answer earns a medal. */
@RunWith(HostRunner.class)
public class AlarmAnswerTest {

	/** A coach's column with a task whose alarm item has the options; the user joined it and synced. {column, domain, coach}. */
	static String[] joinTask(Noza noza, String text, String item) throws Exception {
		final NozaLayout layout = DocumentSteps.layout(noza);
		// the registration's sync has done its task pass (which saves the alarms) before the column is joined: a later pass
		// would save its list, the task's alarm in it, over the ringer's removal or a test's change of the stored alarm
		assertTrue(Host.waitFor(() -> Utils.getFileContent(Utils.getUserRoot(layout.user.id) + "/alarms.cfg") != null, 10000));
		final String coach = UserSteps.otherUser(noza);
		final String name = "Club " + System.nanoTime();
		UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode(name));
		final java.util.HashMap<String, String> column = Utils.string2map(UserSteps.callAs(noza, coach,
				"http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")[0], ";", "=", false);
		final String mix = DocumentSteps.mix("", text) + "\r\n" + item;
		UserSteps.callAs(noza, coach, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(text) + "&mix_summary=" + Encode.encode(text)
				+ "&mix_icon=&scope=&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		layout.sync();
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(column.get("id")) != null, 10000));
		return new String[] {column.get("id"), column.get("domain"), coach};
	}

	static String alarm(String id, String message, String... options) {
		String rtn = "type=alarm;id=" + id + ";time=" + Encode.encode(Utils.getStandardTime((System.currentTimeMillis() / 60000 + 120) * 60000))
				+ ";tone=;tonename=;tonelength=0;message=" + Encode.encode(message) + ";preview=false;options=";
		for (String option : options) rtn += "[" + Encode.encode(option + "<mode:0><score:0>") + "]";
		return rtn + ";";
	}

	/** The alarm as the device stores it (read apart from the user's cache, which a running sync fills before it saves). */
	static torsalor.up.util.alarm.Alarm stored(NozaLayout layout, String id) {
		return new torsalor.up.util.alarm.AlarmCache(layout.user).read().getById(id);
	}

	/** The alarm rings: the ringer the torsalor:alarmrunner link starts. */
	static AlarmRunner ring(Noza noza, String id) throws Exception {
		final NozaLayout layout = DocumentSteps.layout(noza);
		assertTrue("the task's alarm is stored", Host.waitFor(() -> stored(layout, id) != null, 15000));
		shadowOf(noza.getApplication()).clearNextStartedActivities();
		Url.open(layout, "torsalor:alarmrunner?id=" + id);
		final Intent start = shadowOf(noza.getApplication()).getNextStartedActivity();
		assertNotNull("the ringer starts", start);
		return Robolectric.buildActivity(AlarmRunner.class, start).setup().get();
	}

	@Test
	public void answerATaskAlarmOnTheRinger() throws Exception {
		final Noza noza = UserSteps.start("Ria");
		final String[] task = joinTask(noza, "Stretch", alarm("a1", "Time to stretch", "Skip", "Stretched"));
		final AlarmRunner runner = ring(noza, "a1");
		final View screen = runner.getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> Host.text(screen, "Stretched") != null, 5000));
		Host.tap(Host.text(screen, "Stretched"));
		final String me = UserSteps.user(noza).id;
		assertTrue(Host.waitFor(() -> Encode.decode(UserSteps.callAs(noza, task[2], "http://" + task[1] + ".service.example/content/alarmaction_users.php?column_id=" + task[0]))
				.contains("user_id=" + me + ";"), 10000));
		final String answers = Encode.decode(UserSteps.callAs(noza, task[2], "http://" + task[1] + ".service.example/content/alarmaction_users.php?column_id=" + task[0]));
		assertTrue(answers, answers.contains("action_choice=1;") && answers.contains("action_choice_text=Stretched;") && answers.contains("mix_item=a1;"));
		// the first answer in the column earns a medal, shown before the ringer closes; the alarm is done
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MedalDialog, 10000));
		assertNull(stored(DocumentSteps.layout(noza), "a1"));
	}

	@Test
	public void anAnswerThatCannotBeSentMustBeSnoozed() throws Exception {
		final Noza noza = UserSteps.start("Fay");
		joinTask(noza, "Walk", alarm("w1", "Time to walk", "Skip", "Walked"));
		final NozaLayout layout = DocumentSteps.layout(noza);
		assertTrue("the task's alarm is stored", Host.waitFor(() -> stored(layout, "w1") != null, 15000));
		// the stored alarm names a column host that is no host name, so the answer is not sent
		final torsalor.up.util.alarm.AlarmCache disk = new torsalor.up.util.alarm.AlarmCache(layout.user).read();
		final ItemAlarm stored = (ItemAlarm) disk.getById("w1");
		stored.columnDomain = "no host";
		disk.replace(stored);
		disk.save();
		final String time = stored.getTime();
		final AlarmRunner runner = ring(noza, "w1");
		final View screen = runner.getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> Host.text(screen, "Walked") != null, 5000));
		Host.tap(Host.text(screen, "Walked"));
		assertTrue(Host.waitFor(() -> Host.text(Host.top(runner), runner.getString(torsalor.noza.R.string.error_send)) != null, 5000));
		Host.tap(Host.text(Host.top(runner), runner.getString(android.R.string.ok)));
		// then a snooze menu that only a choice closes
		assertTrue(Host.waitFor(() -> Host.text(Host.top(runner), runner.getString(torsalor.noza.R.string.hint_alarm_delay_30)) != null, 5000));
		Host.tap(Host.text(Host.top(runner), runner.getString(torsalor.noza.R.string.hint_alarm_delay_30)));
		assertTrue(Host.waitFor(() -> stored(layout, "w1") != null
				&& Utils.getStandardTime(Utils.string2Timestamp(time) + 30 * 60000L).equals(stored(layout, "w1").getTime()), 5000));
	}

	@Test
	public void aStoredTaskAlarmKeepsTheTasksStartAndExpire() throws Exception {
		final Noza noza = UserSteps.start("Ivy");
		joinTask(noza, "Run", alarm("r1", "Time to run", "Skip", "Ran"));
		final NozaLayout layout = DocumentSteps.layout(noza);
		assertTrue("the task's alarm is stored", Host.waitFor(() -> stored(layout, "r1") != null, 15000));
		// the answer sends these as the task's content_start and content_expire
		final ItemAlarm alarm = (ItemAlarm) stored(layout, "r1");
		assertTrue(alarm.contentStart + "/" + alarm.contentExpire, alarm.contentStart.length() > 0 && alarm.contentExpire.length() > 0);
	}
}
