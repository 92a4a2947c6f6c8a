/*
 * Runs the column group chat end to end. A message posted to the column's share endpoint must
 * appear in the chat screen. Text typed and sent from that screen must then reach the server's
 * message list and show on screen.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.Url;
import torsalor.up.sns.chat.ChatInputer;
import torsalor.up.util.Encode;
import torsalor.up.util.layout.CnEditText;
import torsalor.up.util.layout.ResourceButton;
import torsalor.noza.HostRunner;

/** The column group chat. */
@RunWith(HostRunner.class)
public class ColumnChatTest {

	@Test
	public void columnChatShowsTheRoomAndSends() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Gus");
		final String coach = ColumnSteps.otherUser("Coach", true);
		final String cid = ColumnSteps.columnOf(coach, ColumnSteps.unique("Chat"), null);
		// The chat endpoints sit on a host built from the column's domain field, so it is read
		// once and reused for both posting and fetching.
		final String domain = ColumnSteps.column(cid).get("domain");
		// Makes the started user a follower of the column before its chat is opened.
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);
		final String hello = ColumnSteps.unique("hello");
		ColumnSteps.http("http://" + domain + ".app.example/share/add.php?id=" + coach + "&fromId=" + coach + "&toId=" + cid + "&message=" + Encode.encode(hello));

		Url.open(layout, "torsalor:columnchat?id=" + cid);
		ColumnSteps.waitText(layout, hello, 10000);
		final ColumnChat chat = ColumnSteps.top(ColumnChat.class);
		final ChatInputer inputer = Host.find(chat.getWindow().getDecorView(), ChatInputer.class).get(0);
		final String mine = ColumnSteps.unique("hiall");
		Host.find(inputer, CnEditText.class).get(0).setText(mine);
		final ResourceButton.ConfirmButton send = Host.find(inputer, ResourceButton.ConfirmButton.class).get(0);
		Host.waitFor(() -> false, 300); // the send button shows once the text watcher has run
		Host.tap(send);
		// Polls the column's message list until it holds the sent text. A failed request counts as
		// not yet, so a passing server error does not end the wait before its 10 second limit.
		assertTrue(Host.waitFor(() -> {
			try {
				return ColumnSteps.http("http://" + domain + ".app.example/share/get.php?id=" + coach + "&column=" + cid).contains(mine);
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		ColumnSteps.waitText(layout, mine, 10000);
	}
}
