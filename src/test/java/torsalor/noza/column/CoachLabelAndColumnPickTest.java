/*
 * Robolectric tests for two flows. The first lists coaches under a label, reached from a coach's
 * profile. The second picks a column in ColumnSelectorFollowed, to share a column into that
 * column's chat, or in ColumnSelectorOwned, to forward a document to another of the user's own
 * columns. Each test seeds users, columns, labels or documents through backend endpoints. It then
 * walks the screens by tapping texts and checks which entries are offered and what the backend
 * stored. Where a picker reads the user's cached columns, the test syncs and waits for the cache
 * first, so a missing entry reflects the picker's filter and not a stale cache.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Encode;

/** Coaches with a label (CoachByLabel), picking columns (ColumnSelectorFollowed / ColumnSelectorOwned). */
@RunWith(HostRunner.class)
public class CoachLabelAndColumnPickTest {

	/** A coach (approved when approved is true) with the training label; the coach's id. */
	private static String coach(String name, String label, boolean approved) throws Exception {
		// An unapproved coach is still given a coach name, so the pending coach has a name and the
		// label and differs from the others only in approval.
		final String id = ColumnSteps.otherUser(name, approved);
		if (!approved) ColumnSteps.http("http://user.app.example/coachedit.php?id=" + id + "&coach_name=" + name);
		// The coach adds the label to their own profile, which is why id and user_id are the same.
		ColumnSteps.http("http://user.app.example/label/add.php?id=" + id + "&user_id=" + id + "&label=" + Encode.encode(label));
		return id;
	}

	@Test
	public void coachesWithALabelFromACoachsProfile() throws Exception {
		final String label = "0" + ColumnSteps.unique("pilates");
		// Four coaches are seeded. Two are approved and carry the label, and these are the ones
		// that must be listed. One is approved but carries another label, and one carries the
		// label but is not approved.
		final String a = ColumnSteps.unique("Ann"), b = ColumnSteps.unique("Bob"), other = ColumnSteps.unique("Cat"), pending = ColumnSteps.unique("Dan");
		final String aId = coach(a, label, true);
		coach(b, label, true);
		coach(other, ColumnSteps.unique("boxing"), true);
		coach(pending, label, false);
		// The label is one of the label directory's (a column carries it).
		final String cid = ColumnSteps.columnOf(aId, ColumnSteps.unique("Core"), null);
		ColumnSteps.http("http://column.app.example/label/add.php?id=" + aId + "&column_id=" + cid + "&label=" + Encode.encode(label));
		final NozaLayout layout = ColumnSteps.start("Eda");

		// Opens the first coach's profile, then goes from its label list to the label's coach
		// list.
		Url.open(layout, "torsalor:coach?id=" + aId);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.label_view_all));
		ColumnSteps.tapText(layout, label);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(CoachByLabel.class) != null, 5000));
		ColumnSteps.waitText(layout, a, 10000);
		ColumnSteps.waitText(layout, b, 10000);
		// Neither the coach with the other label nor the pending coach may be listed.
		assertNull(ColumnSteps.textIn(Host.top((Activity) layout.context), other));
		assertNull(ColumnSteps.textIn(Host.top((Activity) layout.context), pending));
	}

	@Test
	public void shareAColumnIntoAFollowedColumnsChat() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Fen");
		final String coach = ColumnSteps.otherUser("Coach", true);
		final String mine = ColumnSteps.unique("Mine"), waiting = ColumnSteps.unique("Wait"), shown = ColumnSteps.unique("Show");
		final String mineId = ColumnSteps.columnOf(coach, mine, null);
		// The third argument asks this column for approval, so following it below leaves the
		// membership waiting.
		final String waitingId = ColumnSteps.columnOf(coach, waiting, "&need_approval=1");
		final String shownId = ColumnSteps.columnOf(coach, shown, null);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + mineId);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + waitingId);
		// Syncs and waits until even the waiting column is cached. Its absence from the picker
		// then comes from the approval filter, not from a cache not yet filled.
		layout.sync();
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(waitingId) != null, 10000));

		Url.open(layout, "torsalor:column?id=" + shownId);
		ColumnSteps.waitText(layout, shown, 10000);
		// The share button has no text to tap, so it is found by its drawable.
		Host.tap(ColumnSteps.image(Host.top((Activity) layout.context), R.drawable.button_share));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.column));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnSelectorFollowed.class) != null, 5000));
		ColumnSteps.waitText(layout, mine, 10000);
		// Only columns whose membership is approved are offered.
		assertNull(ColumnSteps.textIn(Host.top((Activity) layout.context), waiting));
		ColumnSteps.tapText(layout, mine);

		// The chosen column's chat opens with the shared column in it.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnChat.class) != null, 10000));
		ColumnSteps.waitText(layout, shown, 10000);
		final String domain = ColumnSteps.column(mineId).get("domain");
		// Reads the chosen column's room from its domain host. The link must end with ";" right
		// after the shared id, so an id that merely begins with the same digits cannot match.
		assertTrue(Host.waitFor(() -> {
			try {
				// the room's message is a link item, its fields encoded inside the encoded message
				return Encode.decode(Encode.decode(ColumnSteps.http("http://" + domain + ".app.example/share/get.php?id=" + coach + "&column=" + mineId)))
						.contains("link=torsalor:column?id=" + shownId + ";");
			} catch (Exception e) {
				// A failure here only means not yet, and polling goes on until the timeout.
				return false;
			}
		}, 10000) || fail(Host.texts(Host.top((Activity) layout.context)) + " / " + ColumnSteps.http("http://" + domain + ".app.example/share/get.php?id=" + coach + "&column=" + mineId)));
	}

	/** A document of one text, published in the column as DocumentAdd posts it (its mix inline). */
	private static void document(String owner, String cid, String title) throws Exception {
		// Builds the document's inline content: a [mixcontent] header line, then one
		// CRLF-separated line per item. Each item is a run of key=value pairs ending in ';', with
		// text values encoded.
		final String mix = "[mixcontent]\r\ntype=title;title=" + Encode.encode(title) + ";allowClearChoices=false;\r\ntype=text;id=t0;text=" + Encode.encode("Stretch first") + ";";
		// The document is posted to the source column's domain host as a public document, with the
		// title also used as its summary and an empty icon.
		final String reply = ColumnSteps.http("http://" + ColumnSteps.column(cid).get("domain") + ".app.example/content/content_add.php?id=" + owner
				+ "&type=document&is_private=0&column_id=" + cid + "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(title)
				+ "&mix_summary=" + Encode.encode(title) + "&mix_icon=");
		// Any reply not starting with _OK_ fails here, and the reply is printed as the message.
		assertTrue(reply, reply.startsWith("_OK_"));
	}

	@Test
	public void forwardADocumentToAnotherOwnColumn() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Gil");
		final String from = ColumnSteps.unique("From"), to = ColumnSteps.unique("To"), theirs = ColumnSteps.unique("Theirs");
		final String toId = ColumnSteps.columnOf(layout.user.id, to, null);
		final String fromId = ColumnSteps.columnOf(layout.user.id, from, null); // newest: first in My groups
		final String theirsId = ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), theirs, null);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + theirsId);
		final String title = ColumnSteps.unique("Warmup");
		document(layout.user.id, fromId, title);
		// Both the followed and the owned target columns must be cached before the picker opens.
		// The owned one must be listed and the followed one left out.
		layout.sync();
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(theirsId) != null && layout.user.columnCache.findById(toId) != null, 10000));

		OwnColumnSteps.coachMenu(layout, from);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.view_document));
		// holdOn is applied to the view that waitText returns for the document's title, after
		// which the forward entry is tapped.
		OwnColumnSteps.holdOn(ColumnSteps.waitText(layout, title, 10000));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.fowward_to_document));
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnSelectorOwned.class) != null, 10000));
		ColumnSteps.waitText(layout, to, 10000);
		// Only the user's own columns are offered.
		assertNull(ColumnSteps.textIn(Host.top((Activity) layout.context), theirs));
		ColumnSteps.tapText(layout, to);
		final String domain = ColumnSteps.column(toId).get("domain");
		// The forward counts as done once the target column's document list holds the encoded
		// title.
		assertTrue(Host.waitFor(() -> {
			try {
				return ColumnSteps.http("http://" + domain + ".app.example/content/content_list.php?id=" + layout.user.id + "&column_id=" + toId
						+ "&type=document&mode=0").contains(Encode.encode(title));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	/**
	 * Returns boolean only so it can sit at the end of an || chain inside assertTrue. It always
	 * throws, so the assertion fails with this message instead of a bare one.
	 */
	private static boolean fail(String why) {
		throw new AssertionError(why);
	}
}
