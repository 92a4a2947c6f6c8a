/*
 * Robolectric tests that drive a column owner's coach hub on screen and then check the backend
 * over HTTP. Each test starts a session with ColumnSteps.start, creates a column for that user,
 * and seeds members or friends through the backend's add endpoints. It then opens the hub either
 * from the group chat's title menu or with OwnColumnSteps.coachMenu, and taps entries by their
 * string resources. Results are read back from the column record, the members' inboxes and notice
 * lists, or the URL the export WebView last loaded. The requests finish asynchronously, so every
 * check polls with Host.waitFor under a timeout instead of asserting at once.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Encode;
import torsalor.up.util.layout.DropDownSelector;

/** The coach hub's actions: a pinned notice, exporting check-in records, messaging chosen members, pulling people in. */
@RunWith(HostRunner.class)
public class CoachHubActionsTest {

	/**
	 * Root view for the text and view lookups: the topmost view of the activity behind the layout,
	 * so a search reaches whichever dialog is showing now.
	 */
	private static View top(NozaLayout layout) {
		return Host.top((Activity) layout.context);
	}

	/** A member who joined the column and checked in once with the choice text; the member's id. */
	private static String member(String cid, String name, String choice) throws Exception {
		// The member follows the column before checking in, so the record is added for someone
		// already in it. The check-in is posted to the column's own domain host, read from the
		// column record. The choice text is encoded so that spaces or symbols survive the query
		// string.
		final String id = ColumnSteps.otherUser(name, false);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + id + "&column_id=" + cid);
		final String domain = ColumnSteps.column(cid).get("domain");
		ColumnSteps.http("http://" + domain + ".app.example/content/alarmaction_add.php?id=" + id + "&column_id=" + cid
				+ "&content_title=Run&choice_text=" + Encode.encode(choice));
		return id;
	}

	/** The group chat's title menu → Coach: the coach hub over the chat. */
	private static void coachMenuOfChat(NozaLayout layout, ColumnChat chat) throws Exception {
		final String coach = layout.context.getString(R.string.coach);
		// The Coach entry is looked for before each tap, so the loop stops as soon as the menu
		// shows it. There are at most four taps, each followed by a wait of up to one second;
		// after the fourth, the tap below runs anyway.
		for (int i = 0; i < 4 && ColumnSteps.textIn(top(layout), coach) == null; i++) { // the menu is set once the chat has started
			// Taps the menu button of the first TitleLayout found in the chat window's decor view.
			Host.tap(Host.find(chat.getWindow().getDecorView(), torsalor.up.util.dialog.UpDialog.TitleLayout.class).get(0).menu);
			Host.waitFor(() -> ColumnSteps.textIn(top(layout), coach) != null, 1000);
		}
		ColumnSteps.tapText(layout, coach);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(CoachMenu.class) != null, 5000));
	}

	/** Back from the coach hub (once the request's progress has gone). */
	private static void closeHub(NozaLayout layout) throws Exception {
		// Waits up to ten seconds for the hub to be on top again. On timeout it throws with every
		// text on screen, so the failure shows what was covering the hub.
		if (!Host.waitFor(() -> ColumnSteps.top(CoachMenu.class) != null, 10000)) throw new AssertionError(Host.texts(top(layout)).toString());
		ColumnSteps.top(CoachMenu.class).dismiss();
	}

	@Test
	public void pinnedNoticeShowsInTheChatAndCanBeRemoved() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Kim");
		final String name = ColumnSteps.unique("Swim");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		// The owner is also added as a follower of the column before its chat is opened by URL.
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);

		Url.open(layout, "torsalor:columnchat?id=" + cid);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnChat.class) != null, 10000));
		final ColumnChat chat = ColumnSteps.top(ColumnChat.class);
		coachMenuOfChat(layout, chat);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.column_editnotice));
		// The notice form has two inputs: index 0 takes the notice text and index 1 the link.
		// Waiting until both exist keeps the two setText calls from landing on a form that is not
		// yet built.
		assertTrue(Host.waitFor(() -> Host.find(top(layout), DropDownSelector.InputerWithOption.class).size() == 2, 5000));
		final List<DropDownSelector.InputerWithOption> fields = Host.find(top(layout), DropDownSelector.InputerWithOption.class);
		fields.get(0).setText("Pool closed Monday");
		fields.get(1).setText("fitapp.example/pool");
		ColumnSteps.ok(layout);
		// Polls the column record until the saved text appears. A failed request or an absent
		// field throws inside the lambda, and the catch turns that into false, so polling goes on
		// until the timeout.
		assertTrue(Host.waitFor(() -> {
			try {
				return "Pool closed Monday".equals(Encode.decode(ColumnSteps.column(cid).get("notice_text")));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// A link without a scheme is sent as http.
		assertEquals("http://fitapp.example/pool", Encode.decode(ColumnSteps.column(cid).get("notice_url")));

		// Back in the chat, it is pinned on top.
		closeHub(layout);
		// The notice text appearing on screen after the hub closes is what shows it is pinned in
		// the chat.
		ColumnSteps.waitText(layout, "Pool closed Monday", 10000);

		// The hub now offers to remove it, and that clears it.
		coachMenuOfChat(layout, chat);
		// Removing the notice asks for confirmation, hence the OK tap that follows.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.column_cancelnotice));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> {
			try {
				// A cleared notice is stored as an empty string. If the field were absent, get
				// would return null and isEmpty would throw, which the catch reports as not yet
				// cleared.
				return ColumnSteps.column(cid).get("notice_text").isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		closeHub(layout);
		// The notice text must no longer show once the hub is closed.
		assertTrue(OwnColumnSteps.gone(layout, "Pool closed Monday"));
	}

	@Test
	public void aNoticePictureIsUploadedFirst() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Lin");
		final String name = ColumnSteps.unique("Gym");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.column_editnotice));
		assertTrue(Host.waitFor(() -> Host.find(top(layout), DropDownSelector.InputerWithOption.class).size() == 2, 5000));
		// Only the picture and the text are filled, and the link input is left empty.
		Host.find(top(layout), torsalor.up.util.layout.ImagePicker.class).get(0).setIcon(OwnColumnSteps.picture(layout, "notice"));
		Host.find(top(layout), DropDownSelector.InputerWithOption.class).get(0).setText("New mats");
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> {
			try {
				return "New mats".equals(Encode.decode(ColumnSteps.column(cid).get("notice_text")));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The stored icon is an http URL, not a local path. This shows the picture was uploaded
		// before the notice was saved.
		assertTrue(Encode.decode(ColumnSteps.column(cid).get("notice_icon")).startsWith("http://"));
		assertEquals("", ColumnSteps.column(cid).get("notice_url"));
	}

	@Test
	public void exportAllRecordsOpensTheColumnExport() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Lou");
		final String name = ColumnSteps.unique("Row");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		// A unique choice text means a match on the export page can only come from this member's
		// check-in.
		final String choice = ColumnSteps.unique("rowed");
		member(cid, ColumnSteps.unique("Max"), choice);

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.exporeallrecords));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.exporerecords_30));
		// The export does not go through the backend client: it loads in a WebView, and the
		// Robolectric shadow reports the last URL that view loaded.
		assertTrue(Host.waitFor(() -> !Host.find(top(layout), WebView.class).isEmpty(), 5000));
		final String url = shadowOf(Host.find(top(layout), WebView.class).get(0)).getLastLoadedUrl();
		// The URL is passed as the assertion message so a failure prints it. The 30-day option
		// must end the query with dates=30.
		assertTrue(url, url.contains("/content/alarmaction_export.php?") && url.contains("&column_id=" + cid) && url.endsWith("&dates=30"));
		// With no user_id the export covers the whole column.
		assertFalse(url.contains("user_id="));
		// Fetching the same URL directly checks that the page holds the seeded record.
		assertTrue(ColumnSteps.http(url).contains(choice));
	}

	@Test
	public void exportByMemberAsksForTheMemberAndSendsTheirId() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Ned");
		final String name = ColumnSteps.unique("Lift");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		final String one = ColumnSteps.unique("Oli"), two = ColumnSteps.unique("Pam");
		// The two members check in with different texts, so the page's contents reveal whether the
		// export was filtered to one of them.
		final String oneId = member(cid, one, "first");
		member(cid, two, "second");

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.exporeuserrecords));
		ColumnSteps.tapText(layout, one);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.exporerecords_7));
		assertTrue(Host.waitFor(() -> !Host.find(top(layout), WebView.class).isEmpty(), 5000));
		final String url = shadowOf(Host.find(top(layout), WebView.class).get(0)).getLastLoadedUrl();
		// Checks the exact field order column_id, then user_id, then dates, with the 7-day option
		// giving dates=7.
		assertTrue(url, url.contains("&column_id=" + cid + "&user_id=" + oneId + "&dates=7"));
		final String page = ColumnSteps.http(url);
		assertTrue(page.contains("first"));
		assertFalse(page.contains("second"));
	}

	/** The stand-in's private messages waiting for the user (its inbox, as the chat sync reads it). */
	private static String inbox(String user) throws Exception {
		// Reads the given user's waiting private messages from the user host's share endpoint.
		return ColumnSteps.http("http://user.app.example/share/get.php?id=" + user);
	}

	@Test
	public void messageChosenMembersSendsEachAPrivateMessage() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Quin");
		final String name = ColumnSteps.unique("Hike");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		final String one = ColumnSteps.unique("Ray"), two = ColumnSteps.unique("Sue"), three = ColumnSteps.unique("Tom");
		// Three members are created and only the first two are chosen, so the third's inbox acts
		// as the control.
		final String oneId = member(cid, one, "a"), twoId = member(cid, two, "b"), threeId = member(cid, three, "c");

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.send_message_to_column));
		ColumnSteps.tapText(layout, one);
		ColumnSteps.tapText(layout, two);
		ColumnSteps.ok(layout);
		// Choosing members and pressing OK opens a PromptImagesAndEmoji dialog, where the message
		// is typed.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(torsalor.up.util.dialog.PromptImagesAndEmoji.class) != null, 5000));
		final String text = ColumnSteps.unique("meetat");
		ColumnSteps.top(torsalor.up.util.dialog.PromptImagesAndEmoji.class).message.input.setText(text);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> {
			try {
				// Both inboxes must hold the text within the same poll.
				return inbox(oneId).contains(text) && inbox(twoId).contains(text);
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// Checked only after the others have arrived, so an empty third inbox is not just a
		// delivery still under way.
		assertFalse(inbox(threeId).contains(text));
	}

	@Test
	public void memberMessageArrivesAsTyped() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Rae");
		final String name = ColumnSteps.unique("Jog");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		final String one = ColumnSteps.unique("Ole");
		final String oneId = member(cid, one, "a");

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.send_message_to_column));
		ColumnSteps.tapText(layout, one);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(torsalor.up.util.dialog.PromptImagesAndEmoji.class) != null, 5000));
		// The text has a percent sign and a plus sign. In URL form decoding those start an escape
		// and stand for a space, so a wrong encoding step would change the text.
		final String text = ColumnSteps.unique("give") + " 100% +1";
		ColumnSteps.top(torsalor.up.util.dialog.PromptImagesAndEmoji.class).message.input.setText(text);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> {
			try {
				// Waits for any record with a message field. The exact text is compared below,
				// after decoding.
				return inbox(oneId).contains("message=");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The reply is split on CRLF and the line at index 1 is parsed as the record, skipping
		// index 0.
		final String line = inbox(oneId).split("\r\n")[1];
		// Uri.decode undoes percent escapes but leaves '+' as it is. So the typed "+1" only
		// matches if the app sent the plus sign escaped.
		assertEquals(text, android.net.Uri.decode(ColumnSteps.record(line).get("message")));
	}

	@Test
	public void pullFriendsIntoTheColumn() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Uma");
		final String name = ColumnSteps.unique("Bike");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		final String one = ColumnSteps.unique("Vic"), two = ColumnSteps.unique("Wes");
		final String oneId = ColumnSteps.otherUser(one, false), twoId = ColumnSteps.otherUser(two, false);
		// Both users are made the owner's friends, so they are listed when the owner pulls people
		// in.
		ColumnSteps.http("http://friend.app.example/add.php?id=" + layout.user.id + "&friend_id=" + oneId);
		ColumnSteps.http("http://friend.app.example/add.php?id=" + layout.user.id + "&friend_id=" + twoId);

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.pullandjoin));
		ColumnSteps.tapText(layout, one);
		ColumnSteps.tapText(layout, two);
		ColumnSteps.ok(layout);
		// The members list opens and shows both; each was told.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) != null, 10000));
		ColumnSteps.waitText(layout, one, 10000);
		ColumnSteps.waitText(layout, two, 10000);
		for (String id : new String[] {oneId, twoId}) {
			// A reply starting with _OK_ from is_follow means the user now follows the column.
			assertTrue(ColumnSteps.http("http://follow.app.example/is_follow.php?id=" + id + "&column_id=" + cid).startsWith("_OK_"));
			// The user's notice list holding the encoded column name is what shows the user was
			// told.
			assertTrue(ColumnSteps.http("http://user.app.example/notice/list.php?id=" + id).contains(Encode.encode(name)));
		}
	}

	@Test
	public void pullCompanyUsersIntoACompanyColumnWithoutNotice() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Xia");
		final String name = ColumnSteps.unique("Desk");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, null);
		final String company = ColumnSteps.unique("Corp");
		// The column and the worker get the same company value, so the worker is listed under the
		// company-user choice.
		ColumnSteps.http("http://column.app.example/change_company.php?id=" + layout.user.id + "&column_id=" + cid + "&company=" + company);
		final String worker = ColumnSteps.unique("Yan");
		final String workerId = ColumnSteps.otherUser(worker, false);
		ColumnSteps.http("http://user.app.example/change_company.php?id=" + workerId + "&company=" + company);

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.pullandjoin));
		// Switches the picker from friends to users of the column's company before the worker is
		// tapped.
		ColumnSteps.tapText(layout, layout.context.getString(R.string.companyuser));
		ColumnSteps.tapText(layout, worker);
		ColumnSteps.ok(layout);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnMembers.class) != null, 10000));
		ColumnSteps.waitText(layout, worker, 10000);
		assertTrue(ColumnSteps.http("http://follow.app.example/is_follow.php?id=" + workerId + "&column_id=" + cid).startsWith("_OK_"));
		// Unlike pulling friends, pulling a company user must leave no notice naming the column.
		assertFalse(ColumnSteps.http("http://user.app.example/notice/list.php?id=" + workerId).contains(Encode.encode(name)));
	}
}
