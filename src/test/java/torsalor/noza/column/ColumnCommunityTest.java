/*
 * Robolectric tests that drive the column screens by taps and check each result both on screen and
 * by direct HTTP queries to the server. Each test first builds its own users and columns through
 * HTTP setup calls, then starts the app as a user with ColumnSteps.start and opens a screen by
 * link or menu. Server state is checked by polling with Host.waitFor, where any exception inside
 * the lambda counts as not yet. The helpers here (http, top, tap, viewer, scrollDown) and those in
 * ColumnMembersTest are shared in both directions: ColumnMembersTest.photos calls scrollDown.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.doc.CommentInputer;
import torsalor.up.util.Encode;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.layout.InputerCleanable;

/** Columns among users: discovering columns, column comments, column labels, sharing a column, the join-request conversation. */
@RunWith(HostRunner.class)
public class ColumnCommunityTest {

	/**
	 * Goes through ColumnMembersTest.http, so a refused connection is retried instead of failing
	 * the test at once.
	 */
	static String http(String url) throws Exception {
		return ColumnMembersTest.http(url);
	}

	/**
	 * The cast requires layout.context to be an Activity; the result is the topmost view of that
	 * activity.
	 */
	static View top(NozaLayout layout) {
		return Host.top((Activity) layout.context);
	}

	/** Taps the view after scrolling it into sight. */
	static void tap(View view) throws Exception {
		// Asks the view's parents to scroll its whole area, from 0,0 to its width and height in
		// its own coordinates, into sight, with true asking for it at once instead of animated.
		// The short pause lets the scroll settle before the tap.
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Host.waitFor(() -> false, 100);
		Host.tap(view);
	}

	/** Opens the column's viewer by its link; the viewer. */
	static ColumnViewer viewer(NozaLayout layout, String cid, String name) throws Exception {
		Url.open(layout, "torsalor:column?id=" + cid);
		// The column name appearing is taken as the sign that the viewer has loaded before it is
		// fetched as the top ColumnViewer.
		ColumnSteps.waitText(layout, name, 10000);
		return ColumnSteps.top(ColumnViewer.class);
	}

	/** Scrolls the viewer's page down to its end (labels, comments), as a finger would. */
	static void scrollDown(ColumnViewer viewer) throws Exception {
		final torsalor.up.mix.MixView page = Host.find(viewer.getWindow().getDecorView(), torsalor.up.mix.MixView.class).get(0);
		// Selecting the last item jumps the list to its end. The pause after it gives the list
		// time to lay out the rows that came into view.
		page.setSelection(page.getCount() - 1);
		Host.waitFor(() -> false, 300);
	}

	@Test
	public void discoverRecommendedColumnsAndOpenOne() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Dora");
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		// Two columns by the same coach, of which only star gets priority 99, so the first tab can
		// be checked for showing one and hiding the other.
		final String plain = ColumnSteps.unique("Plain"), star = ColumnSteps.unique("Star");
		ColumnMembersTest.columnOf(coach, plain, null);
		final String sid = ColumnMembersTest.columnOf(coach, star, null);
		http("http://column.app.example/priority.php?id=1&column_id=" + sid + "&priority=99");

		ColumnPager.dialog = null; // a new process: no pager left open by an earlier test
		// The pager opens from the menu_add image in the main window.
		Host.tap(Host.image(((Activity) layout.context).getWindow().getDecorView(), R.drawable.menu_add));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnPager.class) != null, 5000));
		// The first tab lists only the columns given a priority (the six tabs load at once: give them time).
		ColumnSteps.waitText(layout, star, 30000);
		// The column with no priority must not be shown in the top view.
		assertNull(ColumnSteps.textIn(top(layout), plain));
		ColumnSteps.tapText(layout, star);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnViewer.class) != null, 10000));
		ColumnSteps.waitText(layout, star, 5000);
		// Backing out closes the pager (its one open instance is kept in a static field).
		ColumnSteps.top(ColumnViewer.class).dismiss();
		// The pager is dismissed through its static field. The wait lets that field return to
		// null, but its result is not asserted.
		ColumnPager.dialog.dismiss();
		Host.waitFor(() -> ColumnPager.dialog == null, 2000);
	}

	@Test
	public void searchColumnsFromDiscover() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Sid");
		final String name = ColumnSteps.unique("Findme");
		ColumnMembersTest.columnOf(ColumnMembersTest.otherUser("Coach", true), name, null);

		ColumnPager.dialog = null; // a new process: no pager left open by an earlier test
		Host.tap(Host.image(((Activity) layout.context).getWindow().getDecorView(), R.drawable.menu_add));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnPager.class) != null, 5000));
		// Search opens from the pager's own top view and leads to a ColumnList.
		Host.tap(Host.image(top(layout), R.drawable.menu_search));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnList.class) != null, 5000));
		// The name goes straight into the first InputerLayout's edit field, and button_query then
		// starts the search.
		Host.find(top(layout), torsalor.up.util.layout.InputerLayout.class).get(0).edit.setText(name);
		Host.tap(Host.image(top(layout), R.drawable.button_query));
		// A one-slot array lets the lambda record the matched row, since a lambda can only read
		// effectively final locals.
		final ColumnItemView[] row = new ColumnItemView[1];
		assertTrue(Host.waitFor(() -> {
			for (ColumnItemView item : Host.find(top(layout), ColumnItemView.class)) {
				// Only rows currently shown are accepted. If several match, the last one found is
				// kept.
				if (item.isShown() && ColumnSteps.textIn(item, name) != null) row[0] = item;
			}
			return row[0] != null;
		}, 10000));
		Host.tap(row[0]);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnViewer.class) != null, 10000));
	}

	@Test
	public void commentOnAColumn() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Talk");
		final String cid = ColumnMembersTest.columnOf(coach, name, null);
		// The column is created before the app starts as the commenting user, who is not its
		// owner.
		final NozaLayout layout = ColumnSteps.start("Nia");
		final ColumnViewer viewer = viewer(layout, cid, name);

		final String words = ColumnSteps.unique("Nice");
		// Tapping the comment inputer's edit field opens a PromptImagesAndEmoji dialog. The text
		// is then set on that dialog's input, not on the field tapped.
		tap(Host.find(Host.find(viewer.getWindow().getDecorView(), CommentInputer.class).get(0), InputerCleanable.class).get(0).edit);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PromptImagesAndEmoji, 5000));
		((PromptImagesAndEmoji) ShadowDialog.getLatestDialog()).message.input.setText(words);
		// button_ok is looked up in the top view, which at this point belongs to the dialog.
		tap(Host.image(top(layout), R.drawable.button_ok));
		// The same viewer coming back on top shows that the dialog has closed.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnViewer.class) == viewer, 10000));
		scrollDown(viewer);
		ColumnSteps.waitText(layout, words, 10000);
		// The coach's comment list, read from the server. The reply is decoded before the search
		// for the words.
		final String list = http("http://column.app.example/comment/list.php?id=" + coach + "&column_id=" + cid);
		assertTrue(list, Encode.decode(list).contains(words));
		// A member's new comment is marked so (star -2), not as the coach's.
		assertEquals("-2", ColumnSteps.record(list).get("star"));

		// Its author takes it back: long press → delete → OK.
		View box = ColumnSteps.waitText(layout, words, 5000);
		while (!(box.getParent() instanceof torsalor.up.doc.CommentView)) box = (View) box.getParent();
		// The long press goes to the CommentView's direct child found by the loop above. That loop
		// needs a CommentView among the text's ancestors. The press opens a menu with delete and
		// then a confirm dialog with OK.
		ColumnSteps.longPress(box);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// An empty list reply means the comment is gone from the server. After that, the words
		// must also leave the screen.
		assertTrue(Host.waitFor(() -> {
			try {
				return http("http://column.app.example/comment/list.php?id=" + coach + "&column_id=" + cid).trim().isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(top(layout), words) == null, 10000));
	}

	@Test
	public void managerLabelsAColumnAndTheLabelListsIt() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Tagged");
		final String cid = ColumnMembersTest.columnOf(coach, name, null);
		// Sets a device id starting with manager-, plus a random part, before the app starts. The
		// next assertion expects the started user to get canManage with it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("manager-" + UUID.randomUUID());
		final NozaLayout layout = ColumnSteps.start("Max");
		assertTrue(layout.user.canManage);
		final ColumnViewer viewer = viewer(layout, cid, name);

		final String label = ColumnSteps.unique("tag");
		// The label controls sit at the page end, so the page is scrolled down before they are
		// looked for.
		scrollDown(viewer);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.label_add));
		// Adding a label goes through the repeat_select choice, which leads to the label input
		// prompt awaited next.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.repeat_select));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.message_label_inputer), 5000);
		Host.find(top(layout), android.widget.EditText.class).get(0).setText(label);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnViewer.class) == viewer, 10000));
		scrollDown(viewer);
		ColumnSteps.waitText(layout, label, 10000);
		// After trimming, the server's label list must be exactly this one label.
		assertEquals(label, http("http://column.app.example/label/list.php?id=1&column_id=" + cid).trim());

		// The label lists its columns.
		ColumnSteps.tapText(layout, label);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnList.class) != null, 5000));
		ColumnSteps.waitText(layout, name, 10000);

		// Back on the column, a long press takes the label off.
		ColumnSteps.top(ColumnList.class).dismiss();
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnViewer.class) == viewer, 5000));
		// The long press goes to the shown label text itself.
		ColumnSteps.longPress(ColumnSteps.waitText(layout, label, 5000));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// An empty label list on the server confirms the removal.
		assertTrue(Host.waitFor(() -> {
			try {
				return http("http://column.app.example/label/list.php?id=1&column_id=" + cid).trim().isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	@Test
	public void plainUserCannotLabel() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Untagged");
		final String cid = ColumnMembersTest.columnOf(coach, name, null);
		final NozaLayout layout = ColumnSteps.start("Pat");
		// The user starts without the manager device id set in the test above.
		scrollDown(viewer(layout, cid, name));
		// Waiting for label_view_all shows that the label section has loaded, so the absence of
		// label_add checked next is meaningful.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.label_view_all), 10000);
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.label_add)));
	}

	@Test
	public void shareAColumnBySms() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Shared");
		final String cid = ColumnMembersTest.columnOf(coach, name, null);
		final NozaLayout layout = ColumnSteps.start("Sal");
		final ColumnViewer viewer = viewer(layout, cid, name);

		tap(Host.image(viewer.getWindow().getDecorView(), R.drawable.button_share));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.share_sms));
		// Robolectric records activities started by the app, and the next one must be the SMS
		// compose intent.
		final Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The address part is empty; only the body carries the share.
		assertEquals("smsto:", sms.getDataString());
		// The body must begin with the column name in angle brackets and end with a /c/ path
		// holding the column id. For example, a name X and an id 42 give a body that starts <X>
		// and ends /c/42.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("<" + name + ">"));
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").endsWith("/c/" + cid));
	}

	@Test
	public void aDeniedColumnIsNotShared() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Denied");
		final String cid = ColumnMembersTest.columnOf(coach, name, null);
		// Disables the column on the server, with a reason, before the app starts, so the viewer
		// loads it already disabled.
		http("http://column.app.example/disable.php?id=1&column_id=" + cid + "&disable=true&reason=spam");
		final NozaLayout layout = ColumnSteps.start("Sue");
		final ColumnViewer viewer = viewer(layout, cid, name);

		tap(Host.image(viewer.getWindow().getDecorView(), R.drawable.button_share));
		// Share shows the share_denyed notice instead of the share choices, so share_sms must be
		// absent.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.share_denyed), 5000);
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.share_sms)));
	}

	@Test
	public void shareAColumnIntoAFollowedColumnsChat() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Shown");
		final String cid = ColumnMembersTest.columnOf(coach, name, null);
		final String room = ColumnSteps.unique("Room");
		final String rid = ColumnMembersTest.columnOf(coach, room, null);
		final String domain = ColumnSteps.column(rid).get("domain");
		final NozaLayout layout = ColumnSteps.start("Sam");
		http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + rid);
		// sync refreshes the user's data. Waiting until columnCache finds the room makes it
		// available as a share target before the viewer opens.
		layout.sync();
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(rid) != null, 10000));
		final ColumnViewer viewer = viewer(layout, cid, name);

		tap(Host.image(viewer.getWindow().getDecorView(), R.drawable.button_share));
		// Choosing the column target and then the room by name posts a link into that room's chat.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.column));
		ColumnSteps.tapText(layout, room);
		// The room's chat gets a link to the column, shown with its name.
		assertTrue(Host.waitFor(() -> {
			try {
				// The fetched messages are decoded twice before the search for the link text,
				// including its trailing semicolon.
				return Encode.decode(Encode.decode(http("http://" + domain + ".app.example/share/get.php?id=" + coach + "&column=" + rid))).contains("link=torsalor:column?id=" + cid + ";");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// After sharing, the room's chat opens and shows the shared column's name.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnChat.class) != null, 5000));
		ColumnSteps.waitText(layout, name, 5000);
	}

	@Test
	public void coachApprovesAJoinRequestInItsConversation() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cara");
		final String name = ColumnSteps.unique("Ask");
		// The started user owns this column, and need_approval=1 is passed so that a join becomes
		// a request.
		final String cid = ColumnMembersTest.columnOf(layout.user.id, name, "&need_approval=1");
		final String joiner = ColumnMembersTest.otherUser(ColumnSteps.unique("Jo"), false);
		final String message = ColumnSteps.unique("letmein");
		// Following with a joinchat message creates the request. The id field of the returned
		// record feeds the joinchat: link below.
		final String fid = ColumnSteps.record(http("http://follow.app.example/add.php?id=" + joiner + "&column_id=" + cid + "&joinchat=" + message)).get("id");

		Url.open(layout, "joinchat:" + fid);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null, 10000));
		ColumnSteps.waitText(layout, message, 10000);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.approve));
		Host.waitFor(() -> false, 300);
		// Approving may or may not ask for confirmation, so after a short pause OK is tapped only
		// if it is shown.
		if (ColumnSteps.textIn(top(layout), layout.context.getString(android.R.string.ok)) != null) ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				// The follow reply starts with _OK_. substring(4) drops those four characters
				// before parsing, and the test expects disabled to read 0 once the joiner is
				// approved.
				return "0".equals(ColumnSteps.record(ColumnMembersTest.follow(joiner, cid).substring(4)).get("disabled"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The join conversation closes itself after the approval.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) == null, 5000));
	}

	@Test
	public void coachDeletesAJoinRequestAfterAnswering() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Cass");
		final String name = ColumnSteps.unique("Ask");
		final String cid = ColumnMembersTest.columnOf(layout.user.id, name, "&need_approval=1");
		final String joiner = ColumnMembersTest.otherUser(ColumnSteps.unique("Jo"), false);
		final String fid = ColumnSteps.record(http("http://follow.app.example/add.php?id=" + joiner + "&column_id=" + cid + "&joinchat=hi")).get("id");

		Url.open(layout, "joinchat:" + fid);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null, 10000));
		final String answer = ColumnSteps.unique("full");
		// The coach answers through leavemessage, which asks for the text with the
		// hint_leavemessage prompt.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.leavemessage));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.hint_leavemessage), 5000);
		Host.find(top(layout), android.widget.EditText.class).get(0).setText(answer);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null && ColumnSteps.textIn(top(layout), answer) != null, 10000));
		// The requester's thread carries the coach's answer.
		assertTrue(Encode.decode(http("http://follow.app.example/chat.php?id=" + joiner + "&column_id=" + cid + "&userid=" + joiner)).contains(answer));

		// Deleting the request removes the follow, so is_follow answers no.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.delete));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				return "no".equals(ColumnMembersTest.follow(joiner, cid));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) == null, 5000));
	}

	@Test
	public void aBlackedRequesterIsToldSo() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Closed");
		final String cid = ColumnMembersTest.columnOf(coach, name, "&need_approval=1");
		final NozaLayout layout = ColumnSteps.start("Vic");
		final String fid = ColumnSteps.record(http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid + "&joinchat=please")).get("id");
		// The coach denies the requester directly on the server before the app opens the request.
		http("http://follow.app.example/remove.php?id=" + coach + "&mode=deny&reason=no&userid=" + layout.user.id + "&column_id=" + cid);

		Url.open(layout, "joinchat:" + fid);
		// Opening the request first shows the denied alert, which is closed with OK.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.hint_column_status_denyed_alert), 10000);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// No buttons to message or withdraw.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null, 5000));
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.withdrawrequest)));
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.leavemessage)));
	}

	@Test
	public void requesterLeavesAMessageThenWithdraws() throws Exception {
		final String coach = ColumnMembersTest.otherUser("Coach", true);
		final String name = ColumnSteps.unique("Wait");
		final String cid = ColumnMembersTest.columnOf(coach, name, "&need_approval=1");
		final NozaLayout layout = ColumnSteps.start("Rex");
		// The requester here is the started user, who opens its own request.
		final String fid = ColumnSteps.record(http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid + "&joinchat=please")).get("id");

		Url.open(layout, "joinchat:" + fid);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null, 10000));
		// The requester's own view has no approve button.
		assertNull(ColumnSteps.textIn(top(layout), layout.context.getString(R.string.approve)));
		final String note = ColumnSteps.unique("note");
		ColumnSteps.tapText(layout, layout.context.getString(R.string.leavemessage));
		ColumnSteps.waitText(layout, layout.context.getString(R.string.hint_leavemessage), 5000);
		Host.find(top(layout), android.widget.EditText.class).get(0).setText(note);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnJoinChat.class) != null && ColumnSteps.textIn(top(layout), note) != null, 10000));
		// The thread is queried as the coach, with userid set to the requester, and must hold the
		// note.
		final String thread = Encode.decode(http("http://follow.app.example/chat.php?id=" + coach + "&column_id=" + cid + "&userid=" + layout.user.id));
		assertTrue(thread, thread.contains(note));

		// Withdrawing and confirming must end the follow, so is_follow answers no.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.withdrawrequest));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				return "no".equals(ColumnMembersTest.follow(layout.user.id, cid));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}
}
