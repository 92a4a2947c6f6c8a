/*
 * Runs chats between registered users, each on a simulated device of its own through ChatSteps.on,
 * which clears stored preferences and restarts the app, so switching users means starting the
 * other device again. send is the common path: open a chat: URL, put the text in the input bar,
 * tap send, then wait for the cleared input, the bubble and its seconds-ago age. The receiving
 * side is checked after its device starts again, through notifications (id 30000 for a chat, 30001
 * for a friend request), the CHATRECEIVED broadcast, the session cache and the friend cache.
 * Chat.dialog is static and on resets it, so waits on it only see the dialog opened afterwards.
 */
package torsalor.up.sns.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.EmojiSelectorLayout;
import torsalor.up.util.layout.ResourceButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torsalor.up.sns.chat.ChatSteps.*;
import torsalor.noza.HostRunner;

/** Chat sessions, the conversation, and delivery from one registered user to another through the stand-in. */
@RunWith(HostRunner.class)
public class ChatTest {

	/** Bob's id: his device registers him on its first start. */
	static String bob() throws Exception {
		// Bob's device starts first in every test that uses it, so an id exists for the other
		// users to address.
		return on("B", "Bob").user.id;
	}

	/** Ann opens a chat with user id by its chat: URL and sends text through the input bar. */
	static void send(NozaLayout ann, String id, String text) throws Exception {
		// Chat.dialog is set once the chat opens, and the wait then checks that it is showing.
		open(ann, "chat:?id=" + id);
		assertTrue("chat opens", Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isShowing(), 10000));
		final View top = Chat.dialog.getWindow().getDecorView();
		// A fixed half-second pause lets the chat finish its layout before typing.
		Host.waitFor(() -> false, 500);
		// The text goes straight into the inputer's field rather than key by key.
		Host.find(top, EmojiInputer.class).get(0).input.setText(text);
		final View sendButton = Host.find(top, ResourceButton.ConfirmButton.class).get(0);
		// This waits until the send button is laid out; its result is not checked and the tap
		// happens either way.
		Host.waitFor(() -> sendButton.isShown() && sendButton.getWidth() > 0, 3000);
		Host.tap(sendButton);
		final EmojiInputer input = Host.find(top, EmojiInputer.class).get(0);
		// The input clearing is taken as the sign the send went through; the message adds the
		// latest toast and the screen texts.
		assertTrue("sent: the input clears " + toast() + Host.texts(top), Host.waitFor(() -> input.input.getText().length() == 0, 10000));
		assertTrue("the sent bubble shows", shows(top, text));
		final String secondsAgo = ann.context.getString(R.string.second) + ann.context.getString(R.string.before);
		// The age must be in the same ChatItemView as the text, so an older bubble's age cannot
		// satisfy it.
		assertTrue("sent seconds ago: " + Host.texts(top), Host.waitFor(() -> Host.find(top, ChatItemView.class).stream().anyMatch(
				row -> Host.texts(row).contains(text) && Host.texts(row).stream().anyMatch(t -> t.endsWith(secondsAgo))), 10000));
	}

	@Test
	public void chatConversationSendsTextToTheCounterpart() throws Exception {
		final String bob = bob();
		final NozaLayout ann = on("A", "Ann");
		send(ann, bob, "Hello Bob 27");
		// The stand-in holds it for Bob: the session file keeps the record with the server's id.
		final SessionCache.Session session = new SessionCache.Session(ann.user, bob, null, 0).read();
		final ChatContent last = session.items.get(session.items.size() - 1);
		assertEquals("Hello Bob 27", last.message);
		// A non-null id shows the server stored and numbered the record.
		assertNotNull("stored by share/add.php", last.id);
	}

	@Test
	public void chatTextWithAnAmpersandSequenceShowsAsTyped() throws Exception {
		final String bob = bob();
		final NozaLayout hal = on("H", "Hal");
		// send waits for the bubble to show the text exactly as typed, not "Fish & chips <3"
		send(hal, bob, "Fish &amp; chips &lt;3");
	}

	@Test
	public void incomingChatReachesTheReceiverWithNotification() throws Exception {
		final String bob = bob();
		final NozaLayout ann = on("A", "Ann");
		final String annId = ann.user.id;
		send(ann, bob, "Hi from Ann 30");
		// Starting Bob's device makes his app fetch the waiting message and notify.
		final NozaLayout b = on("B", "Bob");
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("notification 30000", Host.waitFor(() -> shadowOf(nm).getNotification(30000) != null, 15000));
		final Notification n = shadowOf(nm).getNotification(30000);
		assertEquals(b.context.getString(R.string.share_new_ticker), shadowOf(n).getContentTitle().toString());
		assertTrue(b.user.hasUnRead());
		boolean broadcast = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The broadcast must carry Ann's chat URL with her id and domain, e.g.
			// chat:?id=<annId>&domain=<domain>.
			if ("torsalor.up.noza.CHATRECEIVED".equals(i.getAction()) && ("chat:?id=" + annId + "&domain=" + ann.user.domain).equals(i.getStringExtra("url"))) broadcast = true;
		}
		assertTrue("CHATRECEIVED broadcast", broadcast);
		final SessionCache.Session session = new SessionCache.Session(b.user, annId, null, 0).read();
		assertEquals("Hi from Ann 30", session.items.get(session.items.size() - 1).message);
	}

	@Test
	public void chatSessionsListTheCounterpartAndOpenTheChat() throws Exception {
		final String bob = bob();
		final NozaLayout ann = on("A", "Ann");
		send(ann, bob, "Session 26");
		// The chat is closed and the screen given 300 ms so the board's menu is on top again.
		Chat.dialog.dismiss();
		Host.waitFor(() -> false, 300);
		boardMenu(ann, R.string.chat);
		final View list = dialog().getWindow().getDecorView();
		assertTrue("session summary shows the last message", shows(list, "Session 26"));
		assertTrue("and the counterpart's name", shows(list, "Bob"));
		View row = Host.text(list, "Session 26");
		while (!row.getClass().getSimpleName().equals("SessionItemView")) row = (View) row.getParent();
		assertTrue("and its age in seconds: " + Host.texts(row), Host.texts(row).stream().anyMatch(t -> t.endsWith(ann.context.getString(R.string.second) + ann.context.getString(R.string.before))));
		tapText("Session 26");
		// isTa confirms the chat that opens is with Bob.
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isTa(bob), 10000));
	}

	/** user (on device tag) asks Bob for friendship from the chat header; Bob's device receives it. The notification 30001 it shows. */
	static Notification friendRequest(String tag, String name, String bob) throws Exception {
		// Starts the asker's device again; it is already registered, so on only signs it in.
		final NozaLayout asker = on(tag, name);
		open(asker, "chat:?id=" + bob);
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Host.text(Chat.dialog.getWindow().getDecorView(), asker.context.getString(R.string.session_command_friend)) != null, 10000));
		Host.tap(Host.text(Chat.dialog.getWindow().getDecorView(), asker.context.getString(R.string.session_command_friend)));
		// stored by the server before Bob's device starts and fetches once
		assertTrue("request sent", Host.waitFor(() -> String.valueOf(ChatTestAccess.lastMessage(asker.user, bob)).startsWith(":newfriendrequest:"), 10000));
		// Starting Bob's device makes it fetch the request and show notification 30001.
		on("B", "Bob");
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("friend-request notification 30001", Host.waitFor(() -> shadowOf(nm).getNotification(30001) != null, 15000));
		return shadowOf(nm).getNotification(30001);
	}

	@Test
	public void acceptFriendRequestMakesBothFriends() throws Exception {
		final String bob = bob();
		// Cara's device is started once to learn her id before the request.
		final String cara = on("C", "Cara").user.id;
		final Notification n = friendRequest("C", "Cara", bob);
		// Bob taps the notification: UpReceiver opens the chat with its Accept button.
		n.contentIntent.send();
		assertTrue("chat with Cara opens", Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isTa(cara), 10000));
		final View top = Chat.dialog.getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> Host.text(top, noza.getString(R.string.accept)) != null, 5000));
		Host.tap(Host.text(top, noza.getString(R.string.accept)));
		// noza is Bob's app, the last one started, so this is his layout.
		final NozaLayout b = Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
		assertTrue("Cara is Bob's friend", Host.waitFor(() -> b.user.friendCache.findFriend(cara) != null && b.user.friendCache.findFriend(cara).isFriend(), 10000));
		// The accept button goes away once the request is handled.
		assertTrue("request marked processed", Host.waitFor(() -> Host.text(top, noza.getString(R.string.accept)) == null, 5000));
		// Cara's device: the accept notice arrives and the server lists Bob as her friend.
		final NozaLayout c = on("C", "Cara");
		// Cara's friend cache is synced with the server so Bob shows up as her friend.
		c.user.friendCache.syncWithServer(false, null);
		assertTrue("Bob is Cara's friend", Host.waitFor(() -> c.user.friendCache.findFriend(bob) != null && c.user.friendCache.findFriend(bob).isFriend(), 10000));
	}

	@Test
	public void refuseFriendRequestSendsTheRefusal() throws Exception {
		final String bob = bob();
		final String dan = on("D", "Dan").user.id;
		friendRequest("D", "Dan", bob);
		// noza is still Bob's app after friendRequest, so Bob opens the chat with Dan.
		open(Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0), "chat:?id=" + dan);
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isTa(dan), 10000));
		final View top = Chat.dialog.getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> Host.text(top, noza.getString(R.string.refuse)) != null, 5000));
		Host.tap(Host.text(top, noza.getString(R.string.refuse)));
		assertTrue("request marked processed", Host.waitFor(() -> Host.text(top, noza.getString(R.string.refuse)) == null, 10000));
		final NozaLayout d = on("D", "Dan");
		// This only waits for the refusal to arrive; the assertion below checks it.
		Host.waitFor(() -> ":newfriendrefuse".equals(ChatTestAccess.lastMessage(d.user, bob)), 15000);
		final SessionCache.Session session = new SessionCache.Session(d.user, bob, null, 0).read();
		assertEquals(":newfriendrefuse", session.items.get(session.items.size() - 1).message);
		// Dan either has no entry for Bob or the entry is not a friend.
		assertTrue(d.user.friendCache.findFriend(bob) == null || !d.user.friendCache.findFriend(bob).isFriend());
	}

	@Test
	public void randomChatSettingsAreSavedToTheServer() throws Exception {
		final String bob = bob();
		final NozaLayout eve = on("E", "Eve");
		open(eve, "chat:?id=" + bob);
		final String settings = eve.context.getString(R.string.randomchatsettings);
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Host.text(Chat.dialog.getWindow().getDecorView(), settings) != null, 10000));
		Host.tap(Host.text(Chat.dialog.getWindow().getDecorView(), settings));
		assertTrue(Host.waitFor(() -> dialog() instanceof ChatSettings, 5000));
		final ChatSettings dialog = (ChatSettings) dialog();
		// Sex 3 is chosen here; the saved accept value below is therefore [3].
		tapText(torsalor.up.sns.user.Profile.getSexName(eve.context, 3));
		tapText(eve.context.getString(R.string.randomchat_time));
		// the pager's smooth scroll moves on each drawn frame; until a frame ends it (settling, even at the page) the pager takes a finger itself
		final android.support.v4.view.ViewPager pager = Host.find(dialog.getWindow().getDecorView(), android.support.v4.view.ViewPager.class).get(0);
		final java.lang.reflect.Field state = android.support.v4.view.ViewPager.class.getDeclaredField("mScrollState");
		state.setAccessible(true);
		// Draws frames in 200 ms slices, at most 50 times, until the pager sits exactly one page
		// width in and mScrollState is 0, the idle state.
		for (int i = 0; i < 50 && (pager.getScrollX() != pager.getWidth() || (int) state.get(pager) != 0); i++) frames(dialog.getWindow().getDecorView(), 200);
		tapText(eve.context.getString(R.string.accepttime_evening));
		// The evening choice sets accept_time to 2 at once in the local profile.
		assertEquals("chosen", 2, eve.user.profile.accept_time);
		dialog.dismiss();
		// its dismissal syncs the profile in the background
		Host.waitFor(() -> torsalor.noza.UserSteps.callAs(noza, eve.user.id, "http://user.service.example/profile.php?userid=" + eve.user.id).contains("accept_time=2;"), 10000);
		// The next start reads the profile the server keeps.
		final NozaLayout again = on("E", "Eve");
		// The restarted device reads these values back from the server.
		assertEquals("[3]", again.user.profile.accept);
		assertEquals(2, again.user.profile.accept_time);
	}

	@Test
	public void chatUrlWhileAnotherChatIsOpenTurnsToTheNewCounterpart() throws Exception {
		final String bob = bob();
		final String fay = on("F", "Fay").user.id;
		final NozaLayout gus = on("G", "Gus");
		open(gus, "chat:?id=" + bob);
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isTa(bob), 10000));
		// A chat: link (e.g. a notification) for Fay arrives while Bob's chat shows.
		open(gus, "chat:?id=" + fay);
		// The dialog must now be for Fay and still showing.
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isTa(fay) && Chat.dialog.isShowing(), 10000));
		final View top = Chat.dialog.getWindow().getDecorView();
		assertTrue("title names Fay", shows(top, "Fay"));
		// Bob's name must be gone from the whole screen, title included.
		assertTrue("not Bob any more: " + Host.texts(top), !Host.texts(top).contains("Bob"));
		// Blocking from this screen blocks Fay, not Bob.
		assertTrue(Host.waitFor(() -> Host.text(top, gus.context.getString(R.string.session_command_black)) != null, 5000));
		Host.tap(Host.text(top, gus.context.getString(R.string.session_command_black)));
		tapText(gus.context.getString(android.R.string.ok));
		assertTrue("Fay blocked", Host.waitFor(() -> gus.user.friendCache.findFriend(fay) != null && gus.user.friendCache.findFriend(fay).isBlack(), 10000));
		// Bob has no entry at all in Gus's friend cache.
		assertTrue("Bob untouched", gus.user.friendCache.findFriend(bob) == null);
	}

	@Test
	public void blockingACounterpartWhoseNameHasASpaceKeepsTheName() throws Exception {
		// The space in the name is what this test keeps track of.
		final String ida = on("I", "Ida Mae").user.id;
		final NozaLayout hal = on("H", "Hal");
		open(hal, "chat:?id=" + ida);
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isTa(ida) && Host.text(Chat.dialog.getWindow().getDecorView(), hal.context.getString(R.string.session_command_black)) != null, 10000));
		Host.tap(Host.text(Chat.dialog.getWindow().getDecorView(), hal.context.getString(R.string.session_command_black)));
		tapText(hal.context.getString(android.R.string.ok));
		assertTrue("Ida blocked " + toast(), Host.waitFor(() -> hal.user.friendCache.findFriend(ida) != null && hal.user.friendCache.findFriend(ida).isBlack(), 10000));
		// The blocked entry keeps the full name, space included.
		assertEquals("Ida Mae", hal.user.friendCache.findFriend(ida).nickname);
	}

	@Test
	public void smileyOpensTheEmojiPanelAgainAfterBackClosedIt() throws Exception {
		final String bob = bob();
		final NozaLayout jo = on("J", "Jo");
		open(jo, "chat:?id=" + bob);
		assertTrue(Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isShowing(), 10000));
		final View top = Chat.dialog.getWindow().getDecorView();
		final EmojiInputer input = Host.find(top, EmojiInputer.class).get(0);
		final View panel = Host.find(top, EmojiSelectorLayout.class).get(0);
		Host.waitFor(() -> input.smiley.isShown() && input.smiley.getWidth() > 0, 3000);
		Host.tap(input.smiley);
		assertTrue("the panel opens", Host.waitFor(() -> panel.getVisibility() == View.VISIBLE, 3000));
		// Back is sent as a down event then an up event to the chat's decor view.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The panel must hide while the chat dialog stays open.
		assertTrue("back closes only the panel", Host.waitFor(() -> panel.getVisibility() == View.GONE, 3000) && Chat.dialog.isShowing());
		Host.tap(input.smiley);
		// A single tap after back must show the panel again.
		assertTrue("one tap opens it again", Host.waitFor(() -> panel.getVisibility() == View.VISIBLE, 3000));
	}
}
