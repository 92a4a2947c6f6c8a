/*
 * Every test registers a fresh user and overwrites that user's alarms.cfg with lines built by
 * alarm(). It then triggers one path: the board's alarm menu, a direct UpReceiver.onReceive call,
 * or Url.open with a torsalor:alarmrunner link. The store helper must run before the trigger,
 * since it waits for the board's first sync to write the file. The link tests call
 * alarmCache.read() after storing and clear the started activities before opening the link.
 * Assertions read the shown texts, Robolectric's shadow notifications and started activities, the
 * stored file and the cache.
 */
package torsalor.up.util.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import torsalor.noza.HostRunner;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.service.UpReceiver;
import torsalor.up.util.Encode;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.Utils;

@RunWith(HostRunner.class)
public class AlarmTest {

	/** One line of alarms.cfg as a task's alarm item is stored (ItemAlarm). */
	private static String alarm(String id, long at, String message) {
		// Every line names column 41 in domain gym and content 9. The expected title "Morning
		// run>>>Week 1" and the click data "task:gym/41/9" come from these fields.
		return "type=alarm;id=" + id + ";time=" + Encode.encode(Utils.getStandardTime(at)) + ";tone=;tonename=;tonelength=0;message="
				+ Encode.encode(message) + ";preview=false;options=;columnId=41;columnDomain=gym;columnName=" + Encode.encode("Morning run")
				+ ";contentId=9;contentTitle=" + Encode.encode("Week 1") + ";";
	}

	/** Writes alarms.cfg once the board's first task sync has saved it (so that sync cannot overwrite it). */
	private static void store(NozaLayout layout, String... lines) throws Exception {
		// Converts the user root path to a File so that its existence can be polled.
		final File file = new File(Uri.parse(Utils.getUserRoot(layout.user.id) + "/alarms.cfg").getPath());
		// Waits up to 10 s for the board's sync to create the file, so the write below comes after
		// that sync's save.
		assertTrue("the board's sync saved the alarms", Host.waitFor(file::exists, 10000));
		// Replaces the whole file, writing the given lines separated by newlines.
		Utils.putFileContent(Utils.getUserRoot(layout.user.id) + "/alarms.cfg", String.join("\n", lines).getBytes());
	}

	@Test
	public void alarmListShowsComingAlarmsSoonestFirst() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		final long now = System.currentTimeMillis();
		// The alarms are stored out of order and one of them is a minute past, so the list must
		// sort them and drop the past one.
		store(UtilSteps.layout(noza), alarm("a3", now + 3 * 3600000L, "Stretch"), alarm("a1", now - 60000L, "Past one"),
				alarm("a2", now + 3600000L, "Drink water"));
		UtilSteps.menu(noza, R.string.alarm);
		assertTrue(UtilSteps.shows(noza, "Drink water", 5000));
		final List<String> texts = Host.texts(Host.top(noza));
		// a2 is due in one hour and a3 in three hours, so "Drink water" must come before
		// "Stretch".
		assertTrue(texts.toString(), texts.indexOf("Drink water") < texts.indexOf("Stretch"));
		assertFalse("a passed alarm is not listed", texts.contains("Past one"));
		assertTrue(texts.contains("Morning run>>>Week 1"));
		// a3 was set three hours ahead, but time passes before the list renders, so less than 3 h
		// remains and the hour figure shows 2.
		assertTrue("the countdown, 3 h ahead less the moments gone: " + texts, texts.contains("2" + noza.getString(R.string.hour) + noza.getString(R.string.after)));
	}

	/** AlarmManager's broadcast reaches UpReceiver: due alarms become notifications that open their task, later ones stay stored. */
	@Test
	public void dueAlarmFiresANotificationThatOpensItsTask() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		final NozaLayout layout = UtilSteps.layout(noza);
		final long now = System.currentTimeMillis();
		store(layout, alarm("d1", now - 60000L, "Drink water"), alarm("d2", now + 3600000L, "Stretch"));

		// Calls the receiver directly with the alarm runner data for d1, which was due a minute
		// ago.
		new UpReceiver().onReceive(noza.getApplication(), new Intent(noza, UpReceiver.class).setData(Uri.parse("torsalor:alarmrunner?id=d1")));

		final NotificationManager manager = (NotificationManager) noza.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Keeps only the notifications whose text is d1's message before counting them.
		shown.removeIf(n -> !"Drink water".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
		assertEquals(1, shown.size());
		final Notification notification = shown.get(0);
		assertEquals("Morning run>>>Week 1", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// The notification's content intent holds an Intent aimed at UpReceiver, carrying the task
		// link built from the alarm's column fields.
		final Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UpReceiver.class.getName(), click.getComponent().getClassName());
		assertEquals("task:gym/41/9", click.getDataString());

		final String stored = new String(Utils.getFileContent(Utils.getUserRoot(layout.user.id) + "/alarms.cfg"));
		// The file is read back after the receiver ran: d1 has been removed and d2, still an hour
		// away, is kept.
		assertFalse("the fired alarm is gone", stored.contains("id=d1;"));
		assertTrue("the later one stays", stored.contains("id=d2;"));
	}

	/** A torsalor:alarmrunner link starts the full-screen ringer, which shows the alarm's message. */
	@Test
	public void alarmRunnerLinkRingsTheAlarmFullScreen() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		final NozaLayout layout = UtilSteps.layout(noza);
		store(layout, alarm("r1", System.currentTimeMillis() + 600000L, "Drink water"));
		// Reads the cache after the file is overwritten, before the link is opened.
		layout.user.alarmCache.read();
		// Clearing the started activities lets the next check see only what the link starts.
		shadowOf(noza.getApplication()).clearNextStartedActivities();
		Url.open(layout, "torsalor:alarmrunner?id=r1&preview=true");
		final Intent start = shadowOf(noza.getApplication()).getNextStartedActivity();
		assertNotNull("the ringer starts", start);
		assertEquals(AlarmRunner.class.getName(), start.getComponent().getClassName());
		// Builds and sets up the ringer activity from the intent the link started.
		final AlarmRunner runner = Robolectric.buildActivity(AlarmRunner.class, start).setup().get();
		// Gives the ringer up to 3 s to show the message; the assertion that follows reports the
		// texts if it never appears.
		Host.waitFor(() -> Host.texts(runner.getWindow().getDecorView()).contains("Drink water"), 3000);
		assertTrue(Host.texts(runner.getWindow().getDecorView()).toString(), Host.texts(runner.getWindow().getDecorView()).contains("Drink water"));
	}

	/** Without preview, an alarm whose task is no longer cached does not ring: it is dropped; an unknown id posts an error. */
	@Test
	public void alarmRunnerDropsAlarmsOfGoneTasksAndReportsUnknownIds() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		final NozaLayout layout = UtilSteps.layout(noza);
		// g1 names column 41, a task that this freshly registered user does not hold.
		store(layout, alarm("g1", System.currentTimeMillis() + 600000L, "Drink water"));
		layout.user.alarmCache.read();
		shadowOf(noza.getApplication()).clearNextStartedActivities();
		// Without preview=true the runner checks for the alarm's task before it rings.
		Url.open(layout, "torsalor:alarmrunner?id=g1");
		// No activity starts and the alarm is removed from the cache.
		assertNull(shadowOf(noza.getApplication()).getNextStartedActivity());
		assertNull(layout.user.alarmCache.read().getById("g1"));

		// An id that is not in the cache starts nothing either.
		Url.open(layout, "torsalor:alarmrunner?id=nosuch");
		assertNull(shadowOf(noza.getApplication()).getNextStartedActivity());
		final NotificationManager manager = (NotificationManager) noza.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure is posted as a notification whose text contains the alarm-not-found message.
		assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(
				n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(noza.getString(R.string.error_alarmnotfound))));
	}
}
