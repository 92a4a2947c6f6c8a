/*
 * Robolectric UI tests for column documents and articles: comments, replies, copy and delete,
 * sharing to a friend, to a column chat or by SMS, the related strip, labels, and links inside a
 * document. Each test creates its data through DocumentSteps and UserSteps server calls, opens it
 * by a document: or question: URL through Url.open, then checks the screen and often the server's
 * own records as well. The helpers box, cells, firstPage and labelAt find comment boxes and label
 * grid cells. In the labels tests, firstPage must return before a search or a read more, so that
 * no late first-page load replaces their results.
 */
package torsalor.up.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.noza.Url;

/** A column document's comments, related documents, sharing and mix viewer. */
@RunWith(HostRunner.class)
public class DocJobsTest {

	@Test
	public void commentOnADocument() throws Exception {
		final Noza noza = UserSteps.start("Cora");
		// The returned URL has the form document:prefix/column/content, and the later tests split
		// it on that form.
		final String url = DocumentSteps.document(noza, "Stretch notes", "Hamstrings", DocumentSteps.mix("Hamstrings", "Hold each stretch 30 s"));
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, "Hold each stretch 30 s");
		// The no-comment placeholder shows until the first comment arrives.
		DocumentSteps.waitText(noza, noza.getString(R.string.nocomment));
		DocumentSteps.comment(noza, Host.find(Host.top(noza), CommentInputer.class).get(0), "Felt great today");
		DocumentSteps.waitText(noza, "Felt great today");
		assertEquals(null, DocumentSteps.textIn(Host.top(noza), noza.getString(R.string.nocomment)));
		// its header tells its age in seconds
		View comment = box(noza, "Felt great today");
		while (!(comment instanceof CommentView)) comment = (View) comment.getParent();
		// The age suffix joins the second and before strings with no separator, so any number of
		// seconds matches by its end.
		final String secondsAgo = noza.getString(R.string.second) + noza.getString(R.string.before);
		assertTrue(Host.texts(comment).toString(), Host.texts(comment).stream().anyMatch(t -> t.endsWith(secondsAgo)));
	}

	/** The comment box that shows text (CommentView's bordered box, which takes taps and long presses). */
	static View box(Noza noza, String text) throws Exception {
		// A one-element array carries the match out of the polling lambda.
		final View[] found = new View[1];
		Host.waitFor(() -> {
			for (CommentView comment : Host.find(Host.top(noza), CommentView.class)) {
				// Every bordered box of every comment view is checked; when several hold the text,
				// the last one found wins.
				for (torsalor.up.util.layout.Border border : Host.find(comment, torsalor.up.util.layout.Border.class)) {
					if (DocumentSteps.textIn(border, text) != null) found[0] = border;
				}
			}
			return found[0] != null;
		}, 10000);
		// On timeout, the error names the missing text and lists every text on the screen.
		if (found[0] == null) throw new AssertionError("no comment <" + text + "> in " + Host.texts(Host.top(noza)));
		return found[0];
	}

	@Test
	public void replyQuotesTheComment() throws Exception {
		final Noza noza = UserSteps.start("Rey");
		Url.open(DocumentSteps.layout(noza), DocumentSteps.document(noza, "Rowing notes", "Catch", DocumentSteps.mix("Catch", "Legs first")));
		DocumentSteps.waitText(noza, "Legs first");
		final CommentInputer inputer = Host.find(Host.top(noza), CommentInputer.class).get(0);
		DocumentSteps.comment(noza, inputer, "Which legs");
		// Tapping a comment's box sets the comment bar to reply to that comment.
		DocumentSteps.tap(box(noza, "Which legs"));
		// The bar's hint becomes the reply string followed by a shortened quote of the comment,
		// here "Which ...".
		DocumentSteps.waitText(noza, noza.getString(R.string.reply) + "\"Which ...\"");
		DocumentSteps.comment(noza, inputer, "Both of them");
		DocumentSteps.waitText(noza, "Both of them");
		// The reply's box quotes the first comment above its own text.
		final List<String> texts = Host.texts(box(noza, "Both of them"));
		// The reply's box holds exactly four texts: the quoted comment at index 1 and the reply's
		// own text at index 3.
		assertEquals(texts.toString(), 4, texts.size());
		assertEquals("Which legs", texts.get(1));
		assertEquals("Both of them", texts.get(3));
		// and the bar is back to a plain comment
		assertEquals(noza.getString(R.string.hint_comment_inputer), Host.find(inputer, torsalor.up.util.layout.InputerCleanable.class).get(0).edit.getText().toString());
	}

	@Test
	public void longPressCopiesAndDeletesOwnComment() throws Exception {
		final Noza noza = UserSteps.start("Del");
		final String url = DocumentSteps.document(noza, "Bike notes", "Cadence", DocumentSteps.mix("Cadence", "Spin at 90"));
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, "Spin at 90");
		DocumentSteps.comment(noza, Host.find(Host.top(noza), CommentInputer.class).get(0), "Too fast for me");
		UserSteps.longPress(box(noza, "Too fast for me"));
		UserSteps.tapText(noza, noza.getString(R.string.copy));
		final ClipboardManager clip = (ClipboardManager) noza.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the comment's plain text as the clip's first item.
		assertEquals("Too fast for me", String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()));
		UserSteps.longPress(box(noza, "Too fast for me"));
		UserSteps.tapText(noza, noza.getString(R.string.delete));
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		DocumentSteps.waitText(noza, noza.getString(R.string.nocomment));
		// Splitting after the document: prefix gives the host prefix, the column id and the
		// content id; for example "document:u1/7/9" gives {"u1","7","9"}.
		final String[] parts = url.substring("document:".length()).split("/");
		// The server's comment list for the document is empty after the delete.
		assertEquals("", UserSteps.call(noza, "http://" + parts[0] + ".service.example/content/comment_list.php?column_id=" + parts[1] + "&content_id=" + parts[2]).trim());
	}

	@Test
	public void othersCommentOffersOnlyCopy() throws Exception {
		final Noza noza = UserSteps.start("Ola");
		// Two extra users take part: one owns the document and the other writes the comment.
		final String coach = UserSteps.otherUser(noza), other = UserSteps.otherUser(noza);
		final String url = DocumentSteps.othersDocument(noza, coach, "Swim notes", DocumentSteps.mix("Kick", "Kick from the hips"));
		final String[] parts = url.substring("document:".length()).split("/");
		// The comment is added as the other user, so the signed-in user does not own it.
		UserSteps.callAs(noza, other, "http://" + parts[0] + ".service.example/content/comment_add.php?column_id=" + parts[1] + "&content_id=" + parts[2]
				+ "&comment_type=-2&comment=" + torsalor.up.util.Encode.encode("Nice tip"));
		Url.open(DocumentSteps.layout(noza), url);
		UserSteps.longPress(box(noza, "Nice tip"));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.copy)));
		// A comment by someone else offers copy but no delete.
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.delete)));
	}

	@Test
	public void shareADocumentWithAFriend() throws Exception {
		final Noza noza = UserSteps.start("Sia");
		final String friend = UserSteps.otherUser(noza);
		// Adding the friend with a nickname lets the share list show "Pal Finn" as a row to tap.
		UserSteps.call(noza, "http://friend.social.example/add.php?friend_id=" + friend + "&friend_nickname=" + torsalor.up.util.Encode.encode("Pal Finn") + "&friend_sex=2");
		final String url = DocumentSteps.document(noza, "Climb notes", "Footwork", DocumentSteps.mix("Footwork", "Quiet feet"));
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, "Quiet feet");
		DocumentSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.friend));
		DocumentSteps.tap(DocumentSteps.waitText(noza, "Pal Finn"));
		// The friend's device gets a link message to the document.
		final String[] got = new String[1];
		// The friend's share inbox is polled and URL-decoded, and its last reading is kept in got
		// for the messages below; it must hold the document's encoded URL as a link pair.
		assertTrue(Host.waitFor(() -> (got[0] = String.valueOf(android.net.Uri.decode(String.valueOf(UserSteps.callAs(noza, friend, "http://u1.sharehost.example/share/get.php"))))).contains("link=" + torsalor.up.util.Encode.encode(url) + ";"), 15000));
		assertTrue(got[0], got[0].contains("message=link:"));
		assertTrue(got[0], got[0].contains("text=Footwork;"));
		// and the sender's chat shows it
		assertTrue(Host.waitFor(() -> Host.texts(Host.top(noza)).contains("Footwork"), 5000));
	}

	@Test
	public void relatedDocumentOpensFromTheStrip() throws Exception {
		final Noza noza = UserSteps.start("Rob");
		// nanoTime suffixes keep both titles apart from articles made by earlier runs.
		final String warm = "Warm up " + System.nanoTime(), cool = "Cool down " + System.nanoTime();
		final String related = DocumentSteps.question(noza, warm, DocumentSteps.mix(warm, "Five minutes of easy jogging"));
		// the stand-in recommends by priority: a manager would raise it
		UserSteps.call(noza, "http://q.app.example/question_approve.php?qid=" + related + "&priority=999999");
		// The current article is made after the related one, so the strip has the raised article
		// to show.
		final String current = DocumentSteps.question(noza, cool, DocumentSteps.mix(cool, "Walk for a while"));
		Url.open(DocumentSteps.layout(noza), "question:" + current);
		DocumentSteps.waitText(noza, "Walk for a while");
		final DocsLayout strip = Host.find(Host.top(noza), DocsLayout.class).get(0);
		assertTrue(Host.waitFor(() -> DocumentSteps.textIn(strip, warm) != null, 10000));
		// The strip never lists the article that is open.
		assertEquals(null, DocumentSteps.textIn(strip, cool));
		DocumentSteps.tap(DocumentSteps.textIn(strip, warm));
		DocumentSteps.waitText(noza, "Five minutes of easy jogging");
	}

	@Test
	public void shareAnArticleBySmsAndWeChat() throws Exception {
		final Noza noza = UserSteps.start("Sam");
		final String qid = DocumentSteps.question(noza, "Plank", DocumentSteps.mix("Plank", "Keep the back flat"));
		Url.open(DocumentSteps.layout(noza), "question:" + qid);
		DocumentSteps.waitText(noza, "Keep the back flat");
		DocumentSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.share_sms));
		// Choosing SMS starts an activity, and the application shadow records its intent.
		final Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body starts with the title in angle brackets.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("<Plank> "));
		// The body ends with a newline and the article's page address, built from the qid and the
		// sender's user id.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").endsWith("\n" + "http://q.qa-site.example/q/" + qid + "/" + UserSteps.user(noza).id));
		// WeChat (a stand-in with no WeChat behind it) takes the page without an error alert.
		DocumentSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.share_wechat_timeline));
		// A short pause lets any error alert appear before the screen is checked.
		Host.waitFor(() -> false, 300);
		assertFalse(Host.texts(Host.top(noza)).toString(), Host.texts(Host.top(noza)).stream().anyMatch(t -> t.startsWith("Error:") || t.startsWith("Exception:")));
		DocumentSteps.waitText(noza, "Keep the back flat");
	}

	@Test
	public void deniedArticleCannotBeShared() throws Exception {
		final Noza noza = UserSteps.start("Den");
		final String qid = DocumentSteps.question(noza, "Crunches", DocumentSteps.mix("Crunches", "Slow and steady"));
		// The deny request, with a reason, is sent straight to the server before the article is
		// opened.
		UserSteps.call(noza, "http://q.app.example/question_approve.php?qid=" + qid + "&mode=deny&deny_reason=spam");
		Url.open(DocumentSteps.layout(noza), "question:" + qid);
		DocumentSteps.waitText(noza, "Slow and steady");
		DocumentSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		DocumentSteps.waitText(noza, noza.getString(R.string.share_denyed));
		// A denied article shows the denial message in place of any share option.
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.share_sms)));
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.friend)));
	}

	/** The labels dialog's grid cells, in order. */
	static List<String> cells(LabelsDialog dialog) {
		final List<String> rtn = new java.util.ArrayList<String>();
		// Cells are read in the order Host.find returns them, which is the order this helper and
		// its callers treat as the grid's order.
		for (LabelsDialog.LabelsSearchLayout.TextFrame cell : Host.find(dialog.getWindow().getDecorView(), LabelsDialog.LabelsSearchLayout.TextFrame.class)) {
			rtn.add(String.valueOf(cell.getText()));
		}
		return rtn;
	}

	@Test
	public void labelAnArticleThenFindItByTheLabel() throws Exception {
		final Noza noza = UserSteps.start("Lea");
		final String label = "core" + System.nanoTime();
		final String qid = DocumentSteps.question(noza, "Side plank", DocumentSteps.mix("Side plank", "Hips up"));
		Url.open(DocumentSteps.layout(noza), "question:" + qid);
		DocumentSteps.waitText(noza, noza.getString(R.string.nolabel));
		UserSteps.tapText(noza, noza.getString(R.string.label_add));
		// The label input prompt has opened once its message text shows.
		assertTrue(Host.waitFor(() -> DocumentSteps.textIn(Host.top(noza), noza.getString(R.string.message_label_inputer)) != null, 5000));
		Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0).setText(label);
		DocumentSteps.tap(Host.image(Host.top(noza), R.drawable.button_ok));
		DocumentSteps.waitText(noza, label);
		// The pause lets the label save before the view-all link is used.
		Host.waitFor(() -> false, 500);
		// view all → the label directory, searched
		UserSteps.tapText(noza, noza.getString(R.string.label_view_all));
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + Host.texts(Host.top(noza)), Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LabelsDialog, 5000));
		final LabelsDialog dialog = (LabelsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The read more cell appears as soon as the grid binds, even before the first page is in.
		assertTrue(Host.waitFor(() -> cells(dialog).contains(noza.getString(R.string.readmore)), 10000));
		firstPage(dialog);
		final torsalor.up.util.layout.InputerLayout query = Host.find(dialog.getWindow().getDecorView(), torsalor.up.util.layout.InputerLayout.class).get(0);
		// The first ten characters are "core" plus six digits of the nanoTime, so the search is by
		// prefix.
		query.edit.setText(label.substring(0, 10));
		DocumentSteps.tap(Host.find(query, torsalor.up.util.layout.ResourceButton.class).get(0));
		// a search has no "read more" cell
		assertTrue(cells(dialog).toString(), Host.waitFor(() -> cells(dialog).equals(java.util.Arrays.asList(label)), 10000));
		// Tapping the label's cell opens its article.
		DocumentSteps.tap(Host.find(dialog.getWindow().getDecorView(), LabelsDialog.LabelsSearchLayout.TextFrame.class).get(0));
		DocumentSteps.waitText(noza, "Side plank");
	}

	@Test
	public void readMoreContinuesAfterTheLastLabel() throws Exception {
		final Noza noza = UserSteps.start("Max");
		final String qid = DocumentSteps.question(noza, "Lunges", DocumentSteps.mix("Lunges", "Knee over ankle"));
		// The fifty-five labels, leg100 to leg154, are more than the first page holds, so a read
		// more cell follows them. All have three digits, so string order matches number order.
		for (int i = 0; i < 55; i++) UserSteps.call(noza, "http://q.app.example/label/add.php?qid=" + qid + "&label=leg" + (100 + i));
		Url.open(DocumentSteps.layout(noza), "question:" + qid);
		UserSteps.tapText(noza, noza.getString(R.string.label_view_all));
		// The row sits far down the question's list, so tapText scrolls to it. Never touched through its window (not in touch
		// mode), the list keeps its first row selected and goes back to it at its next layout: a load of the question landing
		// late (comments, choices) takes the row off screen again before the tap, which is lost. The tap opens the dialog at
		// once: if it did not, tap again (no wait first, the dialog's first page must not be in yet below).
		for (int i = 0; i < 3 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LabelsDialog); i++) {
			UserSteps.tapText(noza, noza.getString(R.string.label_view_all));
		}
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LabelsDialog, 10000));
		final LabelsDialog dialog = (LabelsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> cells(dialog).contains(noza.getString(R.string.readmore)), 10000));
		final GridView grid = firstPage(dialog);
		// The count includes the read more cell at the end, so first - 1 is that cell and first -
		// 2 is the last label of the first page.
		final int first = grid.getAdapter().getCount();
		final String last = labelAt(grid, first - 2);
		// Selecting the read more position scrolls it into view for the tap.
		grid.setSelection(first - 1);
		DocumentSteps.tap(DocumentSteps.waitText(noza, noza.getString(R.string.readmore)));
		assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() > first, 10000));
		// the next page starts after the last label held, none repeated
		assertTrue(labelAt(grid, first - 1) + " after " + last, labelAt(grid, first - 1).compareTo(last) > 0);
	}

	/**
	 * The labels grid once its first page is in (before, it holds the "read more" cell alone). The dialog loads that page
	 * twice (its constructor and QuestionDialog both refresh it): a late one would put the first page back over a search or a read more.
	 */
	static GridView firstPage(LabelsDialog dialog) throws Exception {
		final GridView grid = Host.find(dialog.getWindow().getDecorView(), GridView.class).get(0);
		// The one-element counter can be changed from the observer.
		final int[] loads = {0};
		// The observer sees only data changes after it is registered, and each of the dialog's two
		// first-page loads counts as one change.
		grid.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
			@Override
			public void onChanged() {
				loads[0]++;
			}
		});
		// Waiting for the second load means neither load can arrive after this returns; after 10
		// s, it returns even without it.
		Host.waitFor(() -> loads[0] == 2, 10000);
		return grid;
	}

	/** The text a grid cell shows at a position (the adapter binds it). */
	static String labelAt(GridView grid, int position) {
		// With a null convertView the adapter binds a new view for the position, read as a
		// TextView.
		return String.valueOf(((android.widget.TextView) grid.getAdapter().getView(position, null, grid)).getText());
	}

	@Test
	public void aLinkInADocumentOpensItsTarget() throws Exception {
		final Noza noza = UserSteps.start("Lin");
		final String target = DocumentSteps.document(noza, "Run notes", "Intervals", DocumentSteps.mix("Intervals", "Four times four minutes"));
		// A link item line in the mix format is appended: its link holds the encoded target URL,
		// and its text is the caption to tap.
		final String url = DocumentSteps.document(noza, "Run index", "Index", DocumentSteps.mix("Index", "Start here")
				+ "\r\ntype=link;id=l1;link=" + torsalor.up.util.Encode.encode(target) + ";icon=;text=" + torsalor.up.util.Encode.encode("Read the intervals plan") + ";");
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, "Start here");
		DocumentSteps.tap(DocumentSteps.waitText(noza, "Read the intervals plan"));
		DocumentSteps.waitText(noza, "Four times four minutes");
	}

	@Test
	public void shareADocumentIntoAJoinedColumnsChat() throws Exception {
		final Noza noza = UserSteps.start("Col");
		final String coach = UserSteps.otherUser(noza);
		final String club = "Share club " + System.nanoTime();
		final String url = DocumentSteps.othersDocument(noza, coach, club, DocumentSteps.mix("Pull-ups", "Dead hang first"));
		// The column id is the middle segment of the document URL.
		final String column = url.substring("document:".length()).split("/")[1];
		UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + column + "&need_approval=0&joinchat=");
		// sync refreshes the user's data, and the column cache holds the joined column only after
		// it runs, which the share list needs.
		DocumentSteps.layout(noza).sync();
		assertTrue(Host.waitFor(() -> UserSteps.user(noza).columnCache.findById(column) != null, 10000));
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, "Dead hang first");
		DocumentSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.column));
		// Tapping the club's name picks that column as the share target.
		DocumentSteps.tap(DocumentSteps.waitText(noza, club));
		// the column's chat room holds a link to the document
		assertTrue(Host.waitFor(() -> String.valueOf(android.net.Uri.decode(UserSteps.callAs(noza, coach, "http://u1.sharehost.example/share/get.php?column=" + column)))
				.contains("link=" + torsalor.up.util.Encode.encode(url) + ";"), 15000));
	}
}
