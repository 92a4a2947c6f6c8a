package torsalor.noza.column.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.Intent;

import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.Url;
import torsalor.noza.wxapi.WXPayEntryActivity;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;
import torsalor.noza.HostRunner;

/** nozaB: jobs 31-37: task list, publish, submission, clone, bulk withdraw, scopes. */
@RunWith(HostRunner.class)
public class TaskJobsTest {

	/** A task's mix as the editor writes it: a text and one buttons item. */
	static String mix(String text, String option) {
		return "[mixcontent]\r\ntype=title;title=;allowClearChoices=false;\r\ntype=text;id=t1;text=" + Encode.encode(text) + ";"
				+ "\r\ntype=buttons;id=b1;time=" + Encode.encode(Utils.getDate() + " 23:59:00") + ";options=["
				+ Encode.encode(option + "<mode:0><score:0>") + "];";
	}

	/** A task on the backend, as TaskSubmitter posts it. */
	static void task(Noza noza, java.util.Map<String, String> column, String text, String scope, String start, String expire) {
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix(text, "Done")) + "&mix_title=&mix_summary=" + Encode.encode(text) + "&mix_icon="
				+ "&scope=" + Encode.encode(scope) + "&start=" + start + "&expire=" + expire);
		assertTrue(reply, reply.startsWith("_OK_"));
	}

	@Test
	public void taskListOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Tina");
		final java.util.HashMap<String, String> column = UserSteps.column(noza, "Morning runs");
		task(noza, column, "Run 5 km", "", Utils.getDate(), Utils.getDate());
		UserSteps.coachMenu(noza, "Morning runs");
		UserSteps.tapText(noza, noza.getString(R.string.view_task));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Run 5 km"));
	}

	/** Another coach's column with one task for everyone; {column, domain, task id}. */
	static String[] othersTask(Noza noza, String coach, String name, String text) {
		UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode(name));
		final HashMap<String, String> column = Utils.string2map(UserSteps.callAs(noza, coach,
				"http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")[0], ";", "=", false);
		final String base = "http://" + column.get("domain") + ".service.example/content/";
		UserSteps.callAs(noza, coach, base + "content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix(text, "Done")) + "&mix_title=" + Encode.encode(text) + "&mix_summary=" + Encode.encode(text)
				+ "&mix_icon=&scope=&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		final String list = UserSteps.callAs(noza, coach, base + "content_list.php?type=task&mode=0&column_id=" + column.get("id"));
		return new String[] {column.get("id"), column.get("domain"), list.substring(3, list.indexOf(';'))};
	}

	static NozaLayout layout(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	@Test
	public void taskDetailAndCheckIn() throws Exception {
		final Noza noza = UserSteps.start("Mia");
		final String coach = UserSteps.otherUser(noza);
		final String[] task = othersTask(noza, coach, "Swim club", "Swim 20 laps");
		// The member has joined the column (ColumnViewer's join request) and the board synced.
		UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + task[0] + "&need_approval=0&joinchat=");
		layout(noza).sync();
		assertTrue(Host.waitFor(() -> UserSteps.user(noza).columnCache.findById(task[0]) != null, 10000));
		Url.open(layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[2]);
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Swim 20 laps"));
		UserSteps.tapText(noza, "Done");
		final String me = UserSteps.user(noza).id;
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> UserSteps.callAs(noza, coach, "http://" + task[1]
				+ ".service.example/content/alarmaction_users.php?column_id=" + task[0]).contains("user_id=" + me + ";"), 10000));
	}

	@Test
	public void checkInNeedsMembership() throws Exception {
		final Noza noza = UserSteps.start("Kai");
		final String coach = UserSteps.otherUser(noza);
		final String[] task = othersTask(noza, coach, "Row club", "Row 2 km");
		Url.open(layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[2]);
		assertTrue(UserSteps.shows(noza, "Row 2 km"));
		UserSteps.tapText(noza, "Done");
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.hint_buttons_press_error3)));
		assertEquals("", UserSteps.callAs(noza, coach, "http://" + task[1] + ".service.example/content/alarmaction_users.php?column_id=" + task[0]).trim());
	}

	@Test
	public void columnDocuments() throws Exception {
		final Noza noza = UserSteps.start("Dora");
		final HashMap<String, String> column = UserSteps.column(noza, "Yoga notes");
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode("[mixcontent]\r\ntype=title;title=Breathing;\r\ntype=text;id=t1;text=Breathe%20slowly;")
				+ "&mix_title=Breathing&mix_summary=" + Encode.encode("Breathe slowly") + "&mix_icon=");
		assertTrue(reply, reply.startsWith("_OK_"));
		UserSteps.coachMenu(noza, "Yoga notes");
		UserSteps.tapText(noza, noza.getString(R.string.view_document));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains("Breath"), 10000));
	}

	@Test
	public void cancellingAPushOfADocumentLeavesNoSpinner() throws Exception {
		final Noza noza = UserSteps.start("Dax");
		final HashMap<String, String> column = UserSteps.column(noza, "Pilates notes");
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode("[mixcontent]\r\ntype=title;title=Posture;\r\ntype=text;id=t1;text=Stand%20tall;")
				+ "&mix_title=Posture&mix_summary=" + Encode.encode("Stand tall") + "&mix_icon=");
		assertTrue(reply, reply.startsWith("_OK_"));
		UserSteps.coachMenu(noza, "Pilates notes");
		UserSteps.tapText(noza, noza.getString(R.string.view_document));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.text(Host.top(noza), "Posture") != null, 10000));
		// The coach's long press on the document ▸ push, then cancels the confirmation.
		UserSteps.longPress(Host.text(Host.top(noza), "Posture"));
		UserSteps.tapText(noza, noza.getString(R.string.push));
		UserSteps.tapText(noza, noza.getString(android.R.string.cancel));
		Host.waitFor(() -> false, 500);
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof torsalor.up.util.dialog.Progress && d.isShowing()));
	}

	@Test
	public void unpaidPhaseKeepsTheTaskClosed() throws Exception {
		final Noza noza = UserSteps.start("Ola");
		final String coach = UserSteps.otherUser(noza);
		final String[] task = othersTask(noza, coach, "Paid camp", "Lift weights");
		UserSteps.callAs(noza, coach, "http://column.example/phase/add.php?column_id=" + task[0] + "&intro=Camp&start="
				+ Utils.getDate() + "&end=2099-01-01&price=9.9&discount_limit=0&mix=");
		Url.open(layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[2]);
		final Intent[] pay = new Intent[1];
		assertTrue(Host.waitFor(() -> (pay[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& pay[0].getComponent() != null && WXPayEntryActivity.class.getName().equals(pay[0].getComponent().getClassName()), 10000));
		Host.waitFor(() -> false, 1000);
		assertFalse(Host.find(Host.top(noza), TaskDialog.class).size() > 0 || ShadowDialog.getLatestDialog() instanceof TaskDialog);
		assertEquals("", UserSteps.call(noza, "http://follow.service.example/purchase_list.php?user_id=" + UserSteps.user(noza).id).trim());
	}
}
