/*
 * UI tests for a column's tasks and documents, run under HostRunner. Helpers write task mixes and
 * post them straight to the backend. They also set up another coach's column with one task, and
 * open the task editor, the withdraw screen and the scope selector. Tests drive these screens and
 * then read the backend's content lists by HTTP to check what was posted, withdrawn or refused.
 * Dates come from Utils.getDate for today and from inDays for offsets. The editor and member
 * helpers come from ContentEditorSteps and CheckInsAndDocumentsTest.
 */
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

/** Tasks: a column's task list, a task's detail and check-in, publishing and the submitter (over several columns, repeated, for chosen members), clones with a date shift, bulk withdraw, scopes; a column's documents, an unpaid phase. */
@RunWith(HostRunner.class)
public class TaskJobsTest {

	/** A task's mix as the editor writes it: a text and one buttons item. */
	static String mix(String text, String option) {
		// The mix is a "[mixcontent]" header followed by CRLF-separated items of "key=value;"
		// pairs. It holds a title item, text item t1 with the URL-encoded text, and buttons item
		// b1, due today at 23:59:00. Its one option is encoded together with its
		// "<mode:0><score:0>" suffix.
		return "[mixcontent]\r\ntype=title;title=;allowClearChoices=false;\r\ntype=text;id=t1;text=" + Encode.encode(text) + ";"
				+ "\r\ntype=buttons;id=b1;time=" + Encode.encode(Utils.getDate() + " 23:59:00") + ";options=["
				+ Encode.encode(option + "<mode:0><score:0>") + "];";
	}

	/** A task on the backend, as TaskSubmitter posts it. */
	static void task(Noza noza, java.util.Map<String, String> column, String text, String scope, String start, String expire) {
		// The task is posted as the session's user, with the given scope, start and expire dates.
		// An empty scope targets every member. The mix_summary carries the text, which later list
		// checks search for.
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix(text, "Done")) + "&mix_title=&mix_summary=" + Encode.encode(text) + "&mix_icon="
				+ "&scope=" + Encode.encode(scope) + "&start=" + start + "&expire=" + expire);
		// A reply starting with "_OK_" means the backend stored the task; any other reply fails
		// the test, with the reply as the message.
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
		// The coach, not the session user, creates the column, so the session user is initially
		// not a member.
		UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode(name));
		// The first CRLF line of the coach's column list is parsed into a map by splitting on ";"
		// and "=". The new column must therefore be the first listed.
		final HashMap<String, String> column = Utils.string2map(UserSteps.callAs(noza, coach,
				"http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")[0], ";", "=", false);
		final String base = "http://" + column.get("domain") + ".service.example/content/";
		UserSteps.callAs(noza, coach, base + "content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix(text, "Done")) + "&mix_title=" + Encode.encode(text) + "&mix_summary=" + Encode.encode(text)
				+ "&mix_icon=&scope=&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		final String list = UserSteps.callAs(noza, coach, base + "content_list.php?type=task&mode=0&column_id=" + column.get("id"));
		// The task id is taken from the first three characters of the list reply up to the first
		// ';'. A reply starting "id=42;" would give "42".
		return new String[] {column.get("id"), column.get("domain"), list.substring(3, list.indexOf(';'))};
	}

	static NozaLayout layout(Noza noza) {
		// The board is the first NozaLayout under the window's decor view.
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
		// The wait ensures the column cache knows the column before the task link is opened, so
		// the check-in is accepted.
		assertTrue(Host.waitFor(() -> UserSteps.user(noza).columnCache.findById(task[0]) != null, 10000));
		// Task links have the form "task:<domain>/<column id>/<task id>".
		Url.open(layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[2]);
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Swim 20 laps"));
		UserSteps.tapText(noza, "Done");
		final String me = UserSteps.user(noza).id;
		// The coach's list of check-in users is polled until it contains "user_id=<my id>;", which
		// proves the tap reached the backend.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> UserSteps.callAs(noza, coach, "http://" + task[1]
				+ ".service.example/content/alarmaction_users.php?column_id=" + task[0]).contains("user_id=" + me + ";"), 10000));
	}

	@Test
	public void checkInNeedsMembership() throws Exception {
		final Noza noza = UserSteps.start("Kai");
		final String coach = UserSteps.otherUser(noza);
		final String[] task = othersTask(noza, coach, "Row club", "Row 2 km");
		// This user never joins, so the check-in must be refused.
		Url.open(layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[2]);
		assertTrue(UserSteps.shows(noza, "Row 2 km"));
		UserSteps.tapText(noza, "Done");
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.hint_buttons_press_error3)));
		// Trimming the reply lets a whitespace-only reply count as no check-ins.
		assertEquals("", UserSteps.callAs(noza, coach, "http://" + task[1] + ".service.example/content/alarmaction_users.php?column_id=" + task[0]).trim());
	}

	@Test
	public void columnDocuments() throws Exception {
		final Noza noza = UserSteps.start("Dora");
		final HashMap<String, String> column = UserSteps.column(noza, "Yoga notes");
		// A document is posted with type=document and a mix of a title, "Breathing", and one text
		// item.
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode("[mixcontent]\r\ntype=title;title=Breathing;\r\ntype=text;id=t1;text=Breathe%20slowly;")
				+ "&mix_title=Breathing&mix_summary=" + Encode.encode("Breathe slowly") + "&mix_icon=");
		assertTrue(reply, reply.startsWith("_OK_"));
		UserSteps.coachMenu(noza, "Yoga notes");
		UserSteps.tapText(noza, noza.getString(R.string.view_document));
		// "Breath" is a shared prefix of the title and the summary, so either one shown satisfies
		// the check.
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
		// After a 500 ms pause, no Progress dialog may still be showing among all dialogs shown so
		// far.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof torsalor.up.util.dialog.Progress && d.isShowing()));
	}

	@Test
	public void unpaidPhaseKeepsTheTaskClosed() throws Exception {
		final Noza noza = UserSteps.start("Ola");
		final String coach = UserSteps.otherUser(noza);
		final String[] task = othersTask(noza, coach, "Paid camp", "Lift weights");
		// The coach adds a priced phase starting today, which puts the column's tasks behind a
		// payment.
		UserSteps.callAs(noza, coach, "http://column.example/phase/add.php?column_id=" + task[0] + "&intro=Camp&start="
				+ Utils.getDate() + "&end=2099-01-01&price=9.9&discount_limit=0&mix=");
		Url.open(layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[2]);
		// A one-element array lets the lambda store the intent it finds, since it can only capture
		// effectively final locals.
		final Intent[] pay = new Intent[1];
		// Each poll takes the next started activity from the application's queue. Intents for
		// other activities are passed over until one targets WXPayEntryActivity or 10 s pass.
		assertTrue(Host.waitFor(() -> (pay[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& pay[0].getComponent() != null && WXPayEntryActivity.class.getName().equals(pay[0].getComponent().getClassName()), 10000));
		Host.waitFor(() -> false, 1000);
		// Neither a TaskDialog in the view tree nor a TaskDialog as the latest dialog may appear
		// while the phase is unpaid.
		assertFalse(Host.find(Host.top(noza), TaskDialog.class).size() > 0 || ShadowDialog.getLatestDialog() instanceof TaskDialog);
		// No purchase is recorded for the user, since payment was never completed.
		assertEquals("", UserSteps.call(noza, "http://follow.service.example/purchase_list.php?user_id=" + UserSteps.user(noza).id).trim());
	}

	/** Coach menu → Tasks → Add task. */
	static void openTaskAdd(Noza noza, String columnName) throws Exception {
		ContentEditorSteps.coachMenu(noza, columnName);
		UserSteps.tapText(noza, noza.getString(R.string.view_task));
		UserSteps.tapText(noza, noza.getString(R.string.add_task));
		// Seeing the text item entry confirms the task editor is open before items are added.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.text)));
	}

	@Test
	public void publishTask() throws Exception {
		final Noza noza = UserSteps.start("Tom");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Evening walks");
		openTaskAdd(noza, "Evening walks");
		ContentEditorSteps.addText(noza, "Walk 3 km");
		ContentEditorSteps.addButtons(noza);
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		// Submitting without a title brings up a prompt, and its OK continues with the task
		// anyway.
		UserSteps.tapText(noza, "OK"); // no title: continue anyway
		ContentEditorSteps.runSubmitter(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit_finished)));
		final String list = ContentEditorSteps.contents(noza, column, "task");
		// mix_summary values come back encoded, so the list is decoded before the summary is
		// matched. The start date and empty mix_icon are matched on the raw list.
		assertTrue(list, Encode.decode(list).contains("mix_summary=Walk 3 km;"));
		assertTrue(list, list.contains("start=" + Utils.getDate() + ";"));
		assertTrue(list, list.contains("mix_icon=;")); // no picture
	}

	@Test
	public void submissionProgressOverTwoColumns() throws Exception {
		final Noza noza = UserSteps.start("Una");
		final HashMap<String, String> first = ContentEditorSteps.column(noza, "Hill runs");
		final HashMap<String, String> second = ContentEditorSteps.column(noza, "Stair runs");
		openTaskAdd(noza, "Hill runs");
		ContentEditorSteps.addText(noza, "Climb 10 floors");
		ContentEditorSteps.addButtons(noza);
		ContentEditorSteps.addTargetColumn(noza, "Stair runs");
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		UserSteps.tapText(noza, "OK");
		// The submitter lists one row per target column, then posts them one after another.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit) + noza.getString(R.string.task) + "("
				+ noza.getString(R.string.total_task).replace("{n}", "2") + ")"));
		// Each target row shows its period as "(start~expire)". A one-day task shows today's date
		// on both sides.
		final String period = "(" + Utils.getDate() + "~" + Utils.getDate() + ")";
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submitto) + "Stair runs" + period));
		ContentEditorSteps.runSubmitter(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit_finished)));
		assertTrue(Encode.decode(ContentEditorSteps.contents(noza, first, "task")).contains("mix_summary=Climb 10 floors;"));
		assertTrue(Encode.decode(ContentEditorSteps.contents(noza, second, "task")).contains("mix_summary=Climb 10 floors;"));
	}

	@Test
	public void submitAgainRightAfterPausePostsEachTaskOnce() throws Exception {
		final Noza noza = UserSteps.start("Xia");
		final HashMap<String, String> first = ContentEditorSteps.column(noza, "Lap swims");
		final HashMap<String, String> second = ContentEditorSteps.column(noza, "Pool swims");
		final HashMap<String, String> third = ContentEditorSteps.column(noza, "Lake swims");
		openTaskAdd(noza, "Lap swims");
		ContentEditorSteps.addText(noza, "Swim 20 laps");
		ContentEditorSteps.addButtons(noza);
		ContentEditorSteps.addTargetColumn(noza, "Pool swims");
		ContentEditorSteps.addTargetColumn(noza, "Lake swims");
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		UserSteps.tapText(noza, "OK");
		// Submit, pause, and submit again while the run is still on its tasks.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit)));
		final android.widget.TextView button = Host.text(Host.top(noza), noza.getString(R.string.submit));
		// The first tap submits, the second pauses, and the third resumes while the worker is
		// still going through the three tasks.
		Host.tap(button);
		Host.tap(button);
		Host.tap(button);
		// The worker reads the pause between tasks and posts its stop; landing after the third tap, that stop
		// undoes the resume and leaves the run paused (the button reads submit again, with no error shown): submit once more then.
		Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.submit_finished)) != null || button.getText().toString().equals(noza.getString(R.string.submit)), 20000);
		// A paused run with no error shown is resumed with one more tap. If the
		// finished-with-error text is showing, the test does not tap again.
		if (button.getText().toString().equals(noza.getString(R.string.submit))
				&& Host.text(Host.top(noza), noza.getString(R.string.submit_finished_error)) == null) Host.tap(button);
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.submit_finished)) != null, 20000));
		for (HashMap<String, String> column : java.util.Arrays.asList(first, second, third)) {
			// Each column must hold exactly one task line, so pausing and resuming posted none
			// twice.
			assertEquals(1, ContentEditorSteps.contents(noza, column, "task").trim().split("\r\n").length);
		}
	}

	static String inDays(int days) {
		// The 24L makes the product a long. For days = -7 it gives -604800000 ms, and int
		// arithmetic would overflow from about 25 days onward.
		return Utils.getStandardDate(System.currentTimeMillis() + days * 24L * 3600 * 1000);
	}

	/** TaskAdd on the target ▸ menu ▸ import tasks from another group ▸ the source ▸ pick its task ▸ OK ▸ new first date ▸ confirm. */
	static void cloneFirstTask(Noza noza, String source, String target, String extraTarget, String date) throws Exception {
		// Cloning starts from the target column's editor. The source's task "Run 5 km" is picked,
		// an optional extra target column is added, and OK asks for the new first date. The chosen
		// date shifts the copied task.
		openTaskAdd(noza, target);
		ContentEditorSteps.tapImage(noza, R.drawable.menu_dropdown);
		UserSteps.tapText(noza, noza.getString(R.string.import_task_from_other_column));
		UserSteps.tapText(noza, source);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.select_task)));
		UserSteps.tapText(noza, "Run 5 km");
		if (extraTarget != null) ContentEditorSteps.addTargetColumn(noza, extraTarget);
		ContentEditorSteps.tapImage(noza, R.drawable.button_ok);
		ContentEditorSteps.pickDate(noza, date);
		UserSteps.tapText(noza, "OK");
		ContentEditorSteps.runSubmitter(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit_finished)));
	}

	@Test
	public void cloneTasksWithADateShift() throws Exception {
		final Noza noza = UserSteps.start("Vic");
		final HashMap<String, String> source = ContentEditorSteps.column(noza, "Old plan");
		task(noza, source, "Run 5 km", "", Utils.getDate(), Utils.getDate());
		final HashMap<String, String> target = ContentEditorSteps.column(noza, "New plan");
		cloneFirstTask(noza, "Old plan", "New plan", null, inDays(2));
		final String list = Encode.decode(ContentEditorSteps.contents(noza, target, "task"));
		// Both start and expire move to the chosen date, two days ahead, for the one-day task.
		assertTrue(list, list.contains("mix_summary=Run 5 km;") && list.contains("start=" + inDays(2) + ";expire=" + inDays(2) + ";"));
		// The check-in button's time moves with the task.
		assertEquals(inDays(2) + " 23:59:00", ContentEditorSteps.buttonsTime(noza, ContentEditorSteps.contents(noza, target, "task")));
	}

	@Test
	public void cloneIntoTwoColumnsShiftsTheButtonTimeOnce() throws Exception {
		final Noza noza = UserSteps.start("Wes");
		final HashMap<String, String> source = ContentEditorSteps.column(noza, "Base plan");
		task(noza, source, "Run 5 km", "", Utils.getDate(), Utils.getDate());
		final HashMap<String, String> target = ContentEditorSteps.column(noza, "Plan A");
		final HashMap<String, String> other = ContentEditorSteps.column(noza, "Plan B");
		cloneFirstTask(noza, "Base plan", "Plan A", "Plan B", inDays(3));
		// With two target columns, each copy must carry the shifted date exactly once. The time
		// would be further off if the shift were applied again per column.
		assertEquals(inDays(3) + " 23:59:00", ContentEditorSteps.buttonsTime(noza, ContentEditorSteps.contents(noza, target, "task")));
		assertEquals(inDays(3) + " 23:59:00", ContentEditorSteps.buttonsTime(noza, ContentEditorSteps.contents(noza, other, "task")));
	}

	/** Coach menu ▸ Tasks ▸ Withdraw tasks. */
	static void openTaskDeleter(Noza noza, String columnName) throws Exception {
		ContentEditorSteps.coachMenu(noza, columnName);
		UserSteps.tapText(noza, noza.getString(R.string.view_task));
		UserSteps.tapText(noza, noza.getString(R.string.withdraw_task));
		// The earliest-start field shows the withdraw screen is open before it is used.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.task_earliest_start)));
	}

	static void withdraw(Noza noza) throws Exception {
		UserSteps.tapText(noza, noza.getString(R.string.withdraw));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.cfm_withdraw)));
		UserSteps.tapText(noza, "OK");
		// The withdraw is done once no TaskDeleter dialog is showing any more.
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof TaskDeleter && d.isShowing()), 10000));
	}

	@Test
	public void bulkWithdrawTasks() throws Exception {
		final Noza noza = UserSteps.start("Xia");
		final String member = UserSteps.otherUser(noza);
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Spring camp");
		task(noza, column, "Jog at dawn", "", Utils.getDate(), Utils.getDate());
		// This task's scope holds one member's id, and the next task started seven days ago, so
		// the tests can show how the default filter treats each.
		task(noza, column, "Jog for one", "[" + member + "]", Utils.getDate(), Utils.getDate());
		task(noza, column, "Jog last week", "", inDays(-7), Utils.getDate());
		// The withdraw screen's default filter covers tasks starting from today, for all scopes.
		openTaskDeleter(noza, "Spring camp");
		// From today, all members: both of today's tasks are listed, and withdrawn.
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Jog for one"));
		assertTrue(UserSteps.shows(noza, "Jog at dawn"));
		withdraw(noza);
		final String left = Encode.decode(ContentEditorSteps.contents(noza, column, "task"));
		assertFalse(left, left.contains("Jog at dawn") || left.contains("Jog for one"));
		// The task that started a week ago falls before the earliest start, so it stays.
		assertTrue(left, left.contains("Jog last week"));
	}

	@Test
	public void withdrawOnlyTasksWithoutAScope() throws Exception {
		final Noza noza = UserSteps.start("Yan");
		final String member = UserSteps.otherUser(noza);
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Summer camp");
		task(noza, column, "Swim at dawn", "", Utils.getDate(), Utils.getDate());
		task(noza, column, "Swim for one", "[" + member + "]", Utils.getDate(), Utils.getDate());
		openTaskDeleter(noza, "Summer camp");
		ContentEditorSteps.tapInputer(noza, R.string.task_public_scope);
		// Choosing no scope narrows the list to tasks without a scope.
		UserSteps.tapText(noza, noza.getString(R.string.choose_scope_none));
		assertTrue(UserSteps.shows(noza, "Swim at dawn"));
		// The scoped task must drop off the list within 5 s, before withdrawing.
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), "Swim for one") == null, 5000));
		withdraw(noza);
		final String left = Encode.decode(ContentEditorSteps.contents(noza, column, "task"));
		assertFalse(left, left.contains("Swim at dawn"));
		assertTrue(left, left.contains("Swim for one"));
	}

	/** Another user with a name, as a second phone registers and saves its profile; its id. */
	static String named(Noza noza, String name) {
		final String id = UserSteps.otherUser(noza);
		// Here the name goes into the URL unencoded, which holds for these letter-and-digit names.
		UserSteps.callAs(noza, id, "http://user.app.example/sync.php?username=" + name);
		return id;
	}

	/** Withdraw tasks ▸ "Who can see it" ▸ Choose members: the scopes used before, by the names of their members. */
	static void openScopeSelector(Noza noza, String columnName, String shownScope) throws Exception {
		openTaskDeleter(noza, columnName);
		ContentEditorSteps.tapInputer(noza, R.string.task_public_scope);
		UserSteps.tapText(noza, noza.getString(R.string.choose_scope));
		// A member scope is listed by its members' names joined with a comma, for example
		// "Ann123,Bob456".
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, shownScope));
	}

	@Test
	public void chooseAnEarlierScope() throws Exception {
		final Noza noza = UserSteps.start("Zed");
		final String ann = "Ann" + System.nanoTime() % 10000, bob = "Bob" + System.nanoTime() % 10000;
		final String pair = "[" + named(noza, ann) + "][" + named(noza, bob) + "]";
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Rowing");
		task(noza, column, "Row for two", pair, Utils.getDate(), Utils.getDate());
		// A label scope is written "[label:Starters]" and listed under the label's name.
		task(noza, column, "Row for starters", "[label:Starters]", Utils.getDate(), Utils.getDate());
		task(noza, column, "Row for all", "", Utils.getDate(), Utils.getDate());
		openScopeSelector(noza, "Rowing", ann + "," + bob);
		assertTrue(UserSteps.shows(noza, "Starters"));
		UserSteps.tapText(noza, ann + "," + bob);
		// The withdraw screen now lists only that scope's tasks, and withdraws only them.
		assertTrue(UserSteps.shows(noza, ann + "," + bob));
		assertTrue(UserSteps.shows(noza, "Row for two"));
		// After picking the pair's scope, tasks with another scope or no scope must leave the list
		// before the withdraw.
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), "Row for all") == null && Host.text(Host.top(noza), "Row for starters") == null, 5000));
		withdraw(noza);
		final String left = Encode.decode(ContentEditorSteps.contents(noza, column, "task"));
		assertFalse(left, left.contains("Row for two"));
		assertTrue(left, left.contains("Row for all") && left.contains("Row for starters"));
	}

	@Test
	public void scopeMembers() throws Exception {
		final Noza noza = UserSteps.start("Abe");
		final String cat = "Cat" + System.nanoTime() % 10000, dan = "Dan" + System.nanoTime() % 10000;
		final String pair = "[" + named(noza, cat) + "][" + named(noza, dan) + "]";
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Cycling");
		task(noza, column, "Ride for two", pair, Utils.getDate(), Utils.getDate());
		openScopeSelector(noza, "Cycling", cat + "," + dan);
		// A long press on a listed scope opens its member view, which names each member.
		UserSteps.longPress(Host.text(Host.top(noza), cat + "," + dan));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.task_scope)));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, cat));
		assertTrue(UserSteps.shows(noza, dan));
	}

	@Test
	public void labelScopeTellsWhoGetsIt() throws Exception {
		final Noza noza = UserSteps.start("Gil");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Levels");
		task(noza, column, "Ride uphill", "[label:Climbers]", Utils.getDate(), Utils.getDate());
		openScopeSelector(noza, "Levels", "Climbers");
		UserSteps.longPress(Host.text(Host.top(noza), "Climbers"));
		// For a label scope, the long press shows a hint with {scopelabel} replaced by the label.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.select_task_scope_label_hint).replace("{scopelabel}", "Climbers")));
	}

	@Test
	public void taskNeedsACheckInButton() throws Exception {
		final Noza noza = UserSteps.start("Bea");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Plain notes");
		openTaskAdd(noza, "Plain notes");
		ContentEditorSteps.addText(noza, "Just read this");
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		// Without a buttons item, submit shows the buttons hint, and nothing reaches the backend.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.hint_content_mix_buttons)));
		assertEquals("", ContentEditorSteps.contents(noza, column, "task").trim());
	}

	@Test
	public void taskForChosenMembers() throws Exception {
		final Noza noza = UserSteps.start("Cy");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Pairs");
		final String eve = "Eve" + System.nanoTime() % 10000;
		// Both users are made column members. Eve's id is kept to check the posted scope, and
		// Fay's id to check she does not get the task.
		final String id = CheckInsAndDocumentsTest.member(noza, column, eve);
		final String fay = CheckInsAndDocumentsTest.member(noza, column, "Fay" + System.nanoTime() % 10000);
		openTaskAdd(noza, "Pairs");
		ContentEditorSteps.addText(noza, "Partner drills");
		ContentEditorSteps.addButtons(noza);
		ContentEditorSteps.tapInputer(noza, R.string.scope);
		UserSteps.tapText(noza, noza.getString(R.string.member));
		// The member picker fills in asynchronously, so the test waits until it has scrolled to
		// Eve before tapping her.
		assertTrue(Host.waitFor(() -> ContentEditorSteps.scrolledTo(noza, eve), 10000));
		UserSteps.tapText(noza, eve);
		ContentEditorSteps.tapImage(noza, R.drawable.button_ok);
		assertTrue(UserSteps.shows(noza, eve)); // the scope line names her
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		UserSteps.tapText(noza, "OK");
		ContentEditorSteps.runSubmitter(noza);
		final String list = ContentEditorSteps.contents(noza, column, "task");
		// Picking one member stores the scope as that member's bracketed id.
		assertTrue(list, Encode.decode(list).contains("scope=[" + id + "];"));
		// Only she finds it among her pending tasks.
		final String pending = "http://" + column.get("domain") + ".service.example/content/task_pendings.php?column_id=" + column.get("id");
		assertTrue(UserSteps.callAs(noza, id, pending).contains("Partner"));
		// The pending-tasks endpoint, called as each user, shows the task only to the chosen
		// member.
		assertFalse(UserSteps.callAs(noza, fay, pending).contains("Partner"));
	}

	@Test
	public void repeatedTaskIsOneTaskADay() throws Exception {
		final Noza noza = UserSteps.start("Dee");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Daily core");
		openTaskAdd(noza, "Daily core");
		ContentEditorSteps.addText(noza, "Crunches");
		ContentEditorSteps.addButtons(noza);
		ContentEditorSteps.tapInputer(noza, R.string.repeat);
		// Daily repeat over the default one-day period must be refused with the period error.
		UserSteps.tapText(noza, noza.getString(R.string.repeat_day_1));
		// Repeating needs a period longer than one day.
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.repeat_period_error)));
		UserSteps.tapText(noza, "OK");
		ContentEditorSteps.tapInputer(noza, R.string.dates);
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), torsalor.up.util.layout.DateSelector.class).size() == 2, 5000));
		// The second date selector is moved two days ahead, so the period runs from today to today
		// + 2. That is three days, and each gets one task.
		ContentEditorSteps.turn(Host.find(Host.top(noza), torsalor.up.util.layout.DateSelector.class).get(1), inDays(2));
		ContentEditorSteps.tapImage(noza, R.drawable.button_ok);
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		UserSteps.tapText(noza, "OK");
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit) + noza.getString(R.string.task) + "("
				+ noza.getString(R.string.total_task).replace("{n}", "3") + ")"));
		ContentEditorSteps.runSubmitter(noza);
		final String list = ContentEditorSteps.contents(noza, column, "task");
		// Each of the three days must have a one-day task, with start and expire equal to that
		// day.
		for (int day = 0; day < 3; day++) assertTrue(list, list.contains("start=" + inDays(day) + ";expire=" + inDays(day) + ";"));
		// The trimmed list must have exactly three CRLF lines: one task a day, no extras.
		assertEquals(list, 3, list.trim().split("\r\n").length);
	}

	@Test
	public void submitterAsksBeforeClosingWithTasksLeft() throws Exception {
		final Noza noza = UserSteps.start("Eli");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Late club");
		openTaskAdd(noza, "Late club");
		ContentEditorSteps.addText(noza, "Stretch");
		ContentEditorSteps.addButtons(noza);
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		UserSteps.tapText(noza, "OK");
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit)));
		// Closing (the back key) before the task is sent asks first; "Cancel" keeps the submitter.
		final android.app.Dialog submitter = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(submitter instanceof TaskSubmitter);
		// A back key is sent as a down and an up event to the submitter's decor view, as a
		// hardware press would arrive.
		submitter.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		submitter.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.cfm_close_when_somthing_task_submit)));
		UserSteps.tapText(noza, "Cancel");
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit)));
		// Cancelling the confirmation keeps the submitter open with nothing posted yet.
		assertEquals("", ContentEditorSteps.contents(noza, column, "task").trim());
		// After a clean run the button closes it.
		ContentEditorSteps.runSubmitter(noza);
		// After the run, OK dismisses the finish notice. The close button then dismisses the
		// submitter without asking, and the posted task must be listed.
		UserSteps.tapText(noza, "OK");
		UserSteps.tapText(noza, noza.getString(R.string.close));
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.close)) == null, 5000));
		assertTrue(Encode.decode(ContentEditorSteps.contents(noza, column, "task")).contains("mix_summary=Stretch;"));
	}
}
