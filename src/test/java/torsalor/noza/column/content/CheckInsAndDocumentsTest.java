/*
 * Robolectric UI tests, run under HostRunner, for comments on check-ins, publishing and opening
 * documents, check-in records, memories and per-column statistics. Each test starts a user and
 * makes a column through ContentEditorSteps.column, which waits until the column sits in the
 * user's column cache. The test then seeds the backend with HTTP calls (tasks, documents, other
 * members, check-ins), reaches a screen through the URL router or the coach menu, and asserts on
 * what the top window shows or on backend replies. The static helpers are shared by several tests:
 * member and checkInAs act as other users, othersColumn builds a column owned by another coach,
 * and memories and readMore reach into a record pager's memory list.
 */
package torsalor.noza.column.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.JoinedColumnSteps;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Comments on a check-in, publishing a document, the document detail, check-in records, memories and statistics of a column. */
@RunWith(HostRunner.class)
public class CheckInsAndDocumentsTest {

	/**
	 * The check-in's comment screen is opened by its action id and the column domain. A new
	 * comment must then appear as a shown comment row.
	 */
	@Test
	public void commentsOnACheckIn() throws Exception {
		final Noza noza = UserSteps.start("Gus");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Plank club");
		// Start and expire are both today's date, so the task is open on the day of the check-in.
		TaskJobsTest.task(noza, column, "Plank 1 min", "", Utils.getDate(), Utils.getDate());
		// newestId takes the last line of the task list, the task just made. checkIn answers with
		// the last line of the task's check-in list, a ';'-separated record of key=value pairs.
		final String action = ContentEditorSteps.checkIn(noza, column, ContentEditorSteps.newestId(noza, column, "task"), "Plank 1 min", "shaky arms");
		// string2map splits the record on ';' and '=', so a line such as "id=42;data=..." gives
		// "42" under "id".
		final String actionId = Utils.string2map(action, ";", "=", false).get("id");
		// A chat "alarmaction:" link opens the check-in's comments by URL.
		Url.open(ContentEditorSteps.layout(noza), "torsalor:action?id=" + actionId + "&domain=" + column.get("domain"));
		// The comment screen counts as open once its actioncomment title is shown.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.actioncomment)));
		ContentEditorSteps.comment(noza, "Hold it longer");
		// Posting is asynchronous, so the row is polled for up to 10 s. On failure the message
		// lists every text in the top window.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> listed(noza, "Hold it longer"), 10000));
	}

	/**
	 * Tapping a comment turns the bar into a reply to it, so its text is no longer the plain hint.
	 * Once the reply is sent, the bar must show the hint again.
	 */
	@Test
	public void aReplyOnACheckInEndsReplying() throws Exception {
		final Noza noza = UserSteps.start("Ira");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Crunch club");
		TaskJobsTest.task(noza, column, "Crunch 50", "", Utils.getDate(), Utils.getDate());
		final String action = ContentEditorSteps.checkIn(noza, column, ContentEditorSteps.newestId(noza, column, "task"), "Crunch 50", "sore belly");
		Url.open(ContentEditorSteps.layout(noza), "torsalor:action?id=" + Utils.string2map(action, ";", "=", false).get("id") + "&domain=" + column.get("domain"));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.actioncomment)));
		ContentEditorSteps.comment(noza, "Keep going");
		assertTrue(Host.waitFor(() -> listed(noza, "Keep going"), 10000));
		// The user taps the comment to answer it, and sends the answer.
		UserSteps.tapText(noza, "Keep going");
		// The first CommentInputer's InputerCleanable field is held, so the later waits re-read
		// the same TextView's text.
		final android.widget.TextView bar = Host.find(Host.find(Host.top(noza), torsalor.up.doc.CommentInputer.class).get(0), torsalor.up.util.layout.InputerCleanable.class).get(0).edit;
		final String hint = noza.getString(R.string.hint_comment_inputer);
		// Reply mode is detected only by the bar text differing from hint_comment_inputer.
		assertTrue(Host.waitFor(() -> !hint.equals(bar.getText().toString()), 5000));
		ContentEditorSteps.comment(noza, "Will do");
		assertTrue(Host.waitFor(() -> listed(noza, "Will do"), 10000));
		// Sent: the bar is back to a new comment.
		assertTrue(Host.waitFor(() -> hint.equals(bar.getText().toString()), 5000));
	}

	/** True when a comment row of the top window shows the text. */
	static boolean listed(Noza noza, String text) {
		// Only rows that are shown count, so rows that still exist but are off screen or hidden do
		// not match. With no rows the method returns false.
		for (torsalor.up.doc.CommentView row : Host.find(Host.top(noza), torsalor.up.doc.CommentView.class)) {
			if (row.isShown() && Host.texts(row).toString().contains(text)) return true;
		}
		return false;
	}

	/** Coach menu ▸ Documents ▸ Add document. */
	static void openDocumentAdd(Noza noza, String columnName) throws Exception {
		// coachMenu long-presses the column in the owned-columns list and checks that the coach
		// menu is up. This method then goes on to the document list and its add button.
		ContentEditorSteps.coachMenu(noza, columnName);
		UserSteps.tapText(noza, noza.getString(R.string.view_document));
		UserSteps.tapText(noza, noza.getString(R.string.add_document));
		// The editor is ready once its Text function label shows.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.text)));
	}

	/**
	 * A document with one text function is submitted without a title. The top window must then
	 * show the new document's text and the add_document_hint text, and the backend list must hold
	 * it.
	 */
	@Test
	public void publishADocument() throws Exception {
		final Noza noza = UserSteps.start("Hal");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Diet notes");
		openDocumentAdd(noza, "Diet notes");
		ContentEditorSteps.addText(noza, "Eat more greens");
		// Submitting without a title asks first, and "OK" goes on.
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		UserSteps.tapText(noza, "OK"); // no title: continue anyway
		// The editor closes and the column's document list shows the new document.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains("Eat more greens")
				&& Host.texts(Host.top(noza)).contains(noza.getString(R.string.add_document_hint)), 10000));
		// The backend content list is decoded before matching. Each field is matched with its
		// trailing ';', so "mix_summary=Eat more greens;" cannot match a longer summary that only
		// starts with the same words.
		final String list = Encode.decode(ContentEditorSteps.contents(noza, column, "document"));
		assertTrue(list, list.contains("mix_summary=Eat more greens;") && list.contains("type=document;"));
	}

	/**
	 * Submitting an editor with no functions shows hint_content_mix_null and stores nothing.
	 */
	@Test
	public void emptyDocumentIsNotPublished() throws Exception {
		final Noza noza = UserSteps.start("Ida");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Sleep notes");
		openDocumentAdd(noza, "Sleep notes");
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.hint_content_mix_null)));
		// trim makes a reply made only of whitespace or line breaks count as an empty list.
		assertEquals("", ContentEditorSteps.contents(noza, column, "document").trim());
	}

	@Test
	public void documentDetail() throws Exception {
		final Noza noza = UserSteps.start("Jo");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Stretch notes");
		// The document is made straight on the backend, with no editor. Its text is encoded inside
		// the mix lines, and the whole mix is encoded again as the mix_url parameter, so the text
		// is encoded twice.
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode("[mixcontent]\r\ntype=title;title=Hamstrings;\r\ntype=text;id=t1;text="
				+ Encode.encode("Reach for your toes") + ";") + "&mix_title=Hamstrings&mix_summary=" + Encode.encode("Reach for your toes") + "&mix_icon=");
		// A backend reply starting with "_OK_" marks success. The reply itself is the failure
		// message.
		assertTrue(reply, reply.startsWith("_OK_"));
		// A chat link to the document opens it through the URL router.
		Url.open(ContentEditorSteps.layout(noza), "document:" + column.get("domain") + "/" + column.get("id") + "/" + ContentEditorSteps.newestId(noza, column, "document"));
		// The "document:" route takes domain/column id/document id and must show the document's
		// text.
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Reach for your toes"));
		// The document detail carries its own comment bar, used here the same way as on a
		// check-in.
		ContentEditorSteps.comment(noza, "Felt the stretch");
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> listed(noza, "Felt the stretch"), 10000));
	}

	/** A member of the column: another user with a name who joined it; its id. */
	static String member(Noza noza, HashMap<String, String> column, String name) {
		// TaskJobsTest.named gives the id of a second user. The follow call is made as that user,
		// with need_approval=0, so the user joins the column as a member.
		final String id = TaskJobsTest.named(noza, name);
		UserSteps.callAs(noza, id, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		return id;
	}

	/** A check-in of the member's on the column's task. */
	static void checkInAs(Noza noza, String uid, HashMap<String, String> column, String taskId, String data) {
		// The check-in is posted as uid on choice 0 of the buttons item b1. content_title is
		// always "Squats", whatever the task's title.
		final String reply = UserSteps.callAs(noza, uid, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id="
				+ column.get("id") + "&content_id=" + taskId + "&content_title=Squats&choice=0&choice_text=Done&data=" + Encode.encode(data)
				+ "&mix_item=b1&mix_item_type=buttons");
		assertTrue(reply, reply.startsWith("_OK_"));
	}

	/**
	 * The coach's all-records view must list both a member's check-in and the coach's own.
	 */
	@Test
	public void checkInRecordsOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Kim");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Squat club");
		TaskJobsTest.task(noza, column, "Squats", "", Utils.getDate(), Utils.getDate());
		final String task = ContentEditorSteps.newestId(noza, column, "task");
		// The nanoTime remainder adds 0 to 9999 to the name, for example "Lea4821", so names
		// seldom repeat across runs.
		checkInAs(noza, member(noza, column, "Lea" + System.nanoTime() % 10000), column, task, "legs burning");
		ContentEditorSteps.checkIn(noza, column, task, "Squats", "easy today");
		ContentEditorSteps.coachMenu(noza, "Squat club");
		UserSteps.tapText(noza, noza.getString(R.string.managerview_record_all));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "legs burning"));
		assertTrue(UserSteps.shows(noza, "easy today"));
	}

	/**
	 * By-user records are filtered to one member. The other member's check-in in the same column
	 * must not show.
	 */
	@Test
	public void checkInRecordsByUserAndColumn() throws Exception {
		final Noza noza = UserSteps.start("Max");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Lunge club");
		TaskJobsTest.task(noza, column, "Squats", "", Utils.getDate(), Utils.getDate());
		final String task = ContentEditorSteps.newestId(noza, column, "task");
		// The name is kept so the by-user list can be searched for it and tapped.
		final String ned = "Ned" + System.nanoTime() % 10000;
		checkInAs(noza, member(noza, column, ned), column, task, "knees fine");
		checkInAs(noza, member(noza, column, "Oli" + System.nanoTime() % 10000), column, task, "knees sore");
		ContentEditorSteps.coachMenu(noza, "Lunge club");
		UserSteps.tapText(noza, noza.getString(R.string.managerview_record_byuser));
		// scrolledTo scrolls each list one row past its last visible position, wrapping to 0,
		// until the name shows.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> ContentEditorSteps.scrolledTo(noza, ned), 10000));
		UserSteps.tapText(noza, ned);
		// Only that member's check-ins in this column.
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "knees fine"));
		// Host.text returning null means no view in the top window shows that text.
		assertTrue(Host.text(Host.top(noza), "knees sore") == null);
	}

	/**
	 * A comment is removed through long-press, Delete and OK confirm. It must disappear at once,
	 * and a fresh open must show the empty-list text.
	 */
	@Test
	public void removeACommentOnACheckIn() throws Exception {
		final Noza noza = UserSteps.start("Pia");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Burpee club");
		TaskJobsTest.task(noza, column, "Burpees", "", Utils.getDate(), Utils.getDate());
		final String action = ContentEditorSteps.checkIn(noza, column, ContentEditorSteps.newestId(noza, column, "task"), "Burpees", "ten done");
		final String url = "torsalor:action?id=" + Utils.string2map(action, ";", "=", false).get("id") + "&domain=" + column.get("domain");
		Url.open(ContentEditorSteps.layout(noza), url);
		ContentEditorSteps.comment(noza, "Typo here");
		assertTrue(Host.waitFor(() -> listed(noza, "Typo here"), 10000));
		UserSteps.longPress(Host.text(Host.top(noza), "Typo here"));
		UserSteps.tapText(noza, noza.getString(R.string.delete));
		UserSteps.tapText(noza, "OK");
		// This only proves the row left the local list. The reopen below checks the backend.
		assertTrue(Host.waitFor(() -> !listed(noza, "Typo here"), 10000));
		// Opened again, the list asks the backend: the comment is gone there too.
		Url.open(ContentEditorSteps.layout(noza), url);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.nocomment2)));
	}

	/** Another coach's column (record_secret as given) with a task for scope, joined by me; {column record..., task id}. */
	static HashMap<String, String> othersColumn(Noza noza, String name, String recordSecret, String scope, String[] taskId) {
		// Steps, all but the last made as the other coach: create the column, take the first line
		// of the coach's column list as that column, and add a task with the given scope. Then
		// take the first line of the task list as the task id and write it into taskId[0]. taskId
		// works as an output slot and needs length of at least 1.
		final String coach = UserSteps.otherUser(noza);
		UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&record_secret=" + recordSecret + "&name=" + Encode.encode(name));
		// The new column is taken to be the first line of the coach's list, split on "\r\n".
		final HashMap<String, String> column = Utils.string2map(UserSteps.callAs(noza, coach,
				"http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")[0], ";", "=", false);
		// The task's mix comes from TaskJobsTest.mix. Scope is passed encoded, with the empty
		// string and "[1]" both used by the tests.
		UserSteps.callAs(noza, coach, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=task&is_private=0&column_id="
				+ column.get("id") + "&mix_url=" + Encode.encode(TaskJobsTest.mix("Skip rope", "Done")) + "&mix_title=&mix_summary=" + Encode.encode("Skip rope")
				+ "&mix_icon=&scope=" + Encode.encode(scope) + "&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		final String list = UserSteps.callAs(noza, coach, "http://" + column.get("domain") + ".service.example/content/content_list.php?type=task&mode=0&column_id=" + column.get("id"));
		taskId[0] = Utils.string2map(list.split("\r\n")[0], ";", "=", false).get("id");
		// This call is made as the current user, who joins the other coach's column without
		// approval.
		UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		return column;
	}

	/** Another member's check-in on the task; the URL of its comments. */
	static String othersCheckIn(Noza noza, HashMap<String, String> column, String taskId) {
		// A fresh member joins and checks in. That member's first check-in line then supplies the
		// action id for the comment route.
		final String other = member(noza, column, "Quinn" + System.nanoTime() % 10000);
		checkInAs(noza, other, column, taskId, "skipped 200");
		final String line = UserSteps.callAs(noza, other, "http://" + column.get("domain") + ".service.example/content/alarmaction_users.php?column_id="
				+ column.get("id") + "&user_id=" + other);
		return "torsalor:action?id=" + Utils.string2map(line.split("\r\n")[0], ";", "=", false).get("id") + "&domain=" + column.get("domain");
	}

	/**
	 * In a column with record_secret=1, a member opening another member's check-in gets
	 * task_column_secret_task and no comment screen. With open records and scope "[1]", the
	 * message is task_scope_not_in instead.
	 */
	@Test
	public void othersCheckInsStayClosedInASecretColumnOrOutOfScope() throws Exception {
		final Noza noza = UserSteps.start("Rex");
		final String[] task = new String[1];
		// Records are secret: only the coach may read another member's check-in.
		HashMap<String, String> column = othersColumn(noza, "Rope club", "1", "", task);
		Url.open(ContentEditorSteps.layout(noza), othersCheckIn(noza, column, task[0]));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.task_column_secret_task)));
		assertTrue(Host.text(Host.top(noza), noza.getString(R.string.actioncomment)) == null);
		// The message dialog is closed before the second column is built.
		UserSteps.tapText(noza, "OK");
		// Open records, but a task for someone else.
		column = othersColumn(noza, "Hoop club", "0", "[1]", task);
		Url.open(ContentEditorSteps.layout(noza), othersCheckIn(noza, column, task[0]));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.task_scope_not_in)));
	}

	/**
	 * Only check-ins whose data carry an "[images:...]" part become memories. Of these two
	 * check-ins one has a picture, so exactly one memory item must show.
	 */
	@Test
	public void memoriesOfAColumnAreTheCheckInsWithImages() throws Exception {
		final Noza noza = UserSteps.start("Sal");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Photo club");
		TaskJobsTest.task(noza, column, "Squats", "", Utils.getDate(), Utils.getDate());
		final String task = ContentEditorSteps.newestId(noza, column, "task");
		final String member = member(noza, column, "Tia" + System.nanoTime() % 10000);
		checkInAs(noza, member, column, task, "no picture today");
		checkInAs(noza, member, column, task, "look[images:http://u1.upapp.example/files/squat.jpg]");
		ContentEditorSteps.coachMenu(noza, "Photo club");
		UserSteps.tapText(noza, noza.getString(R.string.managerview_record_all));
		assertTrue(UserSteps.shows(noza, "no picture today"));
		UserSteps.tapText(noza, noza.getString(R.string.task_memory));
		// First wait for one shown item. Then waitFor with a false condition just waits 500 ms,
		// and the count is checked again so a late second item would fail.
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), MemoryItemView.class).stream().filter(v -> v.isShown()).count() == 1, 10000));
		Host.waitFor(() -> false, 500);
		assertEquals(1, Host.find(Host.top(noza), MemoryItemView.class).stream().filter(v -> v.isShown()).count());
	}

	/**
	 * There are 22 check-ins: one with a picture, 20 without, and one more with a picture. The
	 * first load must show one memory, and only after read more does the count reach two.
	 */
	@Test
	public void olderMemoriesLoadPastAPageWithoutPictures() throws Exception {
		final Noza noza = UserSteps.start("Ros");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Album club");
		TaskJobsTest.task(noza, column, "Squats", "", Utils.getDate(), Utils.getDate());
		final String task = ContentEditorSteps.newestId(noza, column, "task");
		final String member = member(noza, column, "Ula" + System.nanoTime() % 10000);
		// A check-in with a picture, a page (20) without, and one more with a picture.
		checkInAs(noza, member, column, task, "first[images:http://u1.upapp.example/files/first.jpg]");
		for (int i = 0; i < 20; i++) checkInAs(noza, member, column, task, "no picture " + i);
		checkInAs(noza, member, column, task, "last[images:http://u1.upapp.example/files/last.jpg]");
		ContentEditorSteps.coachMenu(noza, "Album club");
		UserSteps.tapText(noza, noza.getString(R.string.managerview_record_all));
		UserSteps.tapText(noza, noza.getString(R.string.task_memory));
		// topDialog gives the open RecordPagerByColumn, and memories pulls its memory list out of
		// it.
		final torsalor.up.util.layout.CnListFrame memories = memories(JoinedColumnSteps.topDialog(RecordPagerByColumn.class));
		assertTrue(Host.waitFor(() -> memories.list.getItemCount() == 1, 10000));
		// Read more: the rest of that page, then the first memory.
		readMore(memories);
		assertTrue(Host.waitFor(() -> memories.list.getItemCount() == 2, 10000));
	}

	/** The memories tab of a record pager. */
	static torsalor.up.util.layout.CnListFrame memories(Object pager) throws Exception {
		// getDeclaredField searches only the pager's own class, not its superclasses, and
		// setAccessible lets a private field be read.
		final java.lang.reflect.Field field = pager.getClass().getDeclaredField("actionMemory");
		field.setAccessible(true);
		return (torsalor.up.util.layout.CnListFrame) field.get(pager);
	}

	/** A tap on the list's read-more button (the pager's page slides in only when drawn, so the button gets the tap itself). */
	static void readMore(torsalor.up.util.layout.CnListFrame list) throws Exception {
		// Child 1 of the LoadMore view is taken as the button. It must be shown and laid out with
		// a height above 0, or the tap's centre point would be 0,0.
		final android.view.View more = Host.find(list, torsalor.up.util.layout.LoadMore.class).get(0).getChildAt(1);
		assertTrue(Host.waitFor(() -> more.isShown() && more.getHeight() > 0, 5000));
		// DOWN and UP are sent 10 ms apart at the view's centre, straight to the view. Window hit
		// testing is skipped because the pager page may not be drawn.
		final long now = android.os.SystemClock.uptimeMillis();
		more.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, more.getWidth() / 2f, more.getHeight() / 2f, 0));
		more.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, more.getWidth() / 2f, more.getHeight() / 2f, 0));
	}

	/**
	 * Same paging as with the coach's records, reached through the user's own records pager with
	 * the user's own check-ins.
	 */
	@Test
	public void myOlderMemoriesLoadPastAPageWithoutPictures() throws Exception {
		final Noza noza = UserSteps.start("Sam");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Diary club");
		TaskJobsTest.task(noza, column, "Squats", "", Utils.getDate(), Utils.getDate());
		final String task = ContentEditorSteps.newestId(noza, column, "task");
		ContentEditorSteps.checkIn(noza, column, task, "Squats", "first[images:http://u1.upapp.example/files/first.jpg]");
		for (int i = 0; i < 20; i++) ContentEditorSteps.checkIn(noza, column, task, "Squats", "no picture " + i);
		ContentEditorSteps.checkIn(noza, column, task, "Squats", "last[images:http://u1.upapp.example/files/last.jpg]");
		// Me ▸ my records ▸ memories, then read more.
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.myrecord));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(RecordPagerByUser.class) != null, 10000));
		UserSteps.tapText(noza, noza.getString(R.string.task_memory));
		final torsalor.up.util.layout.CnListFrame memories = memories(JoinedColumnSteps.topDialog(RecordPagerByUser.class));
		assertTrue(Host.waitFor(() -> memories.list.getItemCount() == 1, 10000));
		readMore(memories);
		assertTrue(Host.waitFor(() -> memories.list.getItemCount() == 2, 10000));
	}

	/**
	 * A document holds a single-choice item s1 with the options Monday and Friday. Tapping Friday
	 * must be saved, and singlechoice_my is polled until its reply contains "s1=1".
	 */
	@Test
	public void voteOnADocument() throws Exception {
		final Noza noza = UserSteps.start("Uma");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Poll notes");
		// Each option text, with its tags, is encoded on its own inside brackets, and the whole
		// mix is encoded again as mix_url.
		final String mix = "[mixcontent]\r\ntype=title;title=Poll;allowClearChoices=false;\r\ntype=text;id=t1;text=" + Encode.encode("Which day suits you") + ";"
				+ "\r\ntype=singlechoice;id=s1;options=[" + Encode.encode("Monday<mode:0><score:0>") + "][" + Encode.encode("Friday<mode:0><score:0>") + "];";
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode(mix) + "&mix_title=Poll&mix_summary=" + Encode.encode("Which day suits you") + "&mix_icon=");
		assertTrue(reply, reply.startsWith("_OK_"));
		final String doc = ContentEditorSteps.newestId(noza, column, "document");
		Url.open(ContentEditorSteps.layout(noza), "document:" + column.get("domain") + "/" + column.get("id") + "/" + doc);
		assertTrue(UserSteps.shows(noza, "Which day suits you"));
		UserSteps.tapText(noza, "Friday");
		final String my = "http://" + column.get("domain") + ".service.example/content/singlechoice_my.php?content_id=" + doc;
		// The vote is posted asynchronously, so the backend is polled for up to 10 s.
		assertTrue(Host.waitFor(() -> UserSteps.call(noza, my).contains("s1=1"), 10000));
	}

	/**
	 * A task mix with a buttons item, saved as a draft, is opened in the document editor.
	 * Submitting must show hint_content_mix_document_nobuttons, and the backend must hold no
	 * document.
	 */
	@Test
	public void documentCannotHoldACheckInButton() throws Exception {
		final Noza noza = UserSteps.start("Val");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Mixed notes");
		// A task saved as a draft earlier, opened in the document editor.
		torsalor.up.mix.MixDraft.save(UserSteps.user(noza), new torsalor.up.mix.Mix().parse(UserSteps.user(noza),
				TaskJobsTest.mix("Do ten push-ups", "Done").replace("type=title;title=;", "type=title;title=Push%20draft;")));
		// The draft's title was set to "Push%20draft", which URL decoding turns into "Push draft",
		// the text tapped in the draft list.
		openDocumentAdd(noza, "Mixed notes");
		ContentEditorSteps.tapImage(noza, R.drawable.menu_dropdown);
		UserSteps.tapText(noza, noza.getString(R.string.open_draft));
		UserSteps.tapText(noza, "Push draft");
		// The editor has loaded the draft once its title shows.
		assertTrue(Host.waitFor(() -> Host.texts(Host.top(noza)).contains("Push draft"), 5000));
		ContentEditorSteps.tapImage(noza, R.drawable.button_submit);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.hint_content_mix_document_nobuttons)));
		assertEquals("", ContentEditorSteps.contents(noza, column, "document").trim());
	}

	/**
	 * In another coach's secret column, My records from the column chat must show only this user's
	 * check-in. All records must show the secret message.
	 */
	@Test
	public void myCheckInsInAColumnAndSecretRecords() throws Exception {
		final Noza noza = UserSteps.start("Wyn");
		final String[] task = new String[1];
		final HashMap<String, String> column = othersColumn(noza, "Quiet club", "1", "", task);
		othersCheckIn(noza, column, task[0]);
		ContentEditorSteps.checkIn(noza, column, task[0], "Skip rope", "my own skips");
		// The route below opens the chat by column id. Syncing and waiting until the column cache
		// holds the joined column comes first.
		ContentEditorSteps.layout(noza).sync();
		assertTrue(Host.waitFor(() -> UserSteps.user(noza).columnCache.findById(column.get("id")) != null, 10000));
		// The column's chat ▸ menu ▸ My records: mine only.
		Url.open(ContentEditorSteps.layout(noza), "torsalor:columnchat?id=" + column.get("id"));
		ContentEditorSteps.tapImage(noza, R.drawable.menu_dropdown);
		UserSteps.tapText(noza, noza.getString(R.string.myrecord));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "my own skips"));
		assertTrue(Host.text(Host.top(noza), "skipped 200") == null);
		// All records of a secret column stay closed to a member.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		ContentEditorSteps.tapImage(noza, R.drawable.menu_dropdown);
		UserSteps.tapText(noza, noza.getString(R.string.allrecord));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.task_column_secret_task)));
	}

	/**
	 * One check-in is made in the column. The pies view must then show a PieLayout titled with the
	 * column's name.
	 */
	@Test
	public void statisticsOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Xan");
		final HashMap<String, String> column = ContentEditorSteps.column(noza, "Pie club");
		TaskJobsTest.task(noza, column, "Squats", "", Utils.getDate(), Utils.getDate());
		ContentEditorSteps.checkIn(noza, column, ContentEditorSteps.newestId(noza, column, "task"), "Squats", "done twice");
		ContentEditorSteps.coachMenu(noza, "Pie club");
		UserSteps.tapText(noza, noza.getString(R.string.managerview_record_all));
		assertTrue(UserSteps.shows(noza, "done twice"));
		UserSteps.tapText(noza, noza.getString(R.string.task_pies));
		// One pie per column the check-ins went to, under the column's name.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.find(Host.top(noza), torsalor.up.util.file.PieChart.PieLayout.class).stream()
				.anyMatch(v -> v.isShown() && "Pie club".equals(String.valueOf(v.title.getText()))), 10000));
	}
}
