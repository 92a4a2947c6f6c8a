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

/** snsD: jobs 33 (comments), 35 (related documents), 36 (share), 40 (mix viewer) on a column document. */
@RunWith(HostRunner.class)
public class DocJobsTest {

	@Test
	public void commentOnADocument() throws Exception {
		final Noza noza = UserSteps.start("Cora");
		final String url = SnsDSteps.document(noza, "Stretch notes", "Hamstrings", SnsDSteps.mix("Hamstrings", "Hold each stretch 30 s"));
		Url.open(SnsDSteps.layout(noza), url);
		SnsDSteps.waitText(noza, "Hold each stretch 30 s");
		SnsDSteps.waitText(noza, noza.getString(R.string.nocomment));
		SnsDSteps.comment(noza, Host.find(Host.top(noza), CommentInputer.class).get(0), "Felt great today");
		SnsDSteps.waitText(noza, "Felt great today");
		assertEquals(null, SnsDSteps.textIn(Host.top(noza), noza.getString(R.string.nocomment)));
		// its header tells its age in seconds
		View comment = box(noza, "Felt great today");
		while (!(comment instanceof CommentView)) comment = (View) comment.getParent();
		final String secondsAgo = noza.getString(R.string.second) + noza.getString(R.string.before);
		assertTrue(Host.texts(comment).toString(), Host.texts(comment).stream().anyMatch(t -> t.endsWith(secondsAgo)));
	}

	/** The comment box that shows text (CommentView's bordered box, which takes taps and long presses). */
	static View box(Noza noza, String text) throws Exception {
		final View[] found = new View[1];
		Host.waitFor(() -> {
			for (CommentView comment : Host.find(Host.top(noza), CommentView.class)) {
				for (torsalor.up.util.layout.Border border : Host.find(comment, torsalor.up.util.layout.Border.class)) {
					if (SnsDSteps.textIn(border, text) != null) found[0] = border;
				}
			}
			return found[0] != null;
		}, 10000);
		if (found[0] == null) throw new AssertionError("no comment <" + text + "> in " + Host.texts(Host.top(noza)));
		return found[0];
	}

	@Test
	public void replyQuotesTheComment() throws Exception {
		final Noza noza = UserSteps.start("Rey");
		Url.open(SnsDSteps.layout(noza), SnsDSteps.document(noza, "Rowing notes", "Catch", SnsDSteps.mix("Catch", "Legs first")));
		SnsDSteps.waitText(noza, "Legs first");
		final CommentInputer inputer = Host.find(Host.top(noza), CommentInputer.class).get(0);
		SnsDSteps.comment(noza, inputer, "Which legs");
		SnsDSteps.tap(box(noza, "Which legs"));
		SnsDSteps.waitText(noza, noza.getString(R.string.reply) + "\"Which ...\"");
		SnsDSteps.comment(noza, inputer, "Both of them");
		SnsDSteps.waitText(noza, "Both of them");
		// The reply's box quotes the first comment above its own text.
		final List<String> texts = Host.texts(box(noza, "Both of them"));
		assertEquals(texts.toString(), 4, texts.size());
		assertEquals("Which legs", texts.get(1));
		assertEquals("Both of them", texts.get(3));
		// and the bar is back to a plain comment
		assertEquals(noza.getString(R.string.hint_comment_inputer), Host.find(inputer, torsalor.up.util.layout.InputerCleanable.class).get(0).edit.getText().toString());
	}

	@Test
	public void longPressCopiesAndDeletesOwnComment() throws Exception {
		final Noza noza = UserSteps.start("Del");
		final String url = SnsDSteps.document(noza, "Bike notes", "Cadence", SnsDSteps.mix("Cadence", "Spin at 90"));
		Url.open(SnsDSteps.layout(noza), url);
		SnsDSteps.waitText(noza, "Spin at 90");
		SnsDSteps.comment(noza, Host.find(Host.top(noza), CommentInputer.class).get(0), "Too fast for me");
		UserSteps.longPress(box(noza, "Too fast for me"));
		UserSteps.tapText(noza, noza.getString(R.string.copy));
		final ClipboardManager clip = (ClipboardManager) noza.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Too fast for me", String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()));
		UserSteps.longPress(box(noza, "Too fast for me"));
		UserSteps.tapText(noza, noza.getString(R.string.delete));
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		SnsDSteps.waitText(noza, noza.getString(R.string.nocomment));
		final String[] parts = url.substring("document:".length()).split("/");
		assertEquals("", UserSteps.call(noza, "http://" + parts[0] + ".service.example/content/comment_list.php?column_id=" + parts[1] + "&content_id=" + parts[2]).trim());
	}

	@Test
	public void othersCommentOffersOnlyCopy() throws Exception {
		final Noza noza = UserSteps.start("Ola");
		final String coach = UserSteps.otherUser(noza), other = UserSteps.otherUser(noza);
		final String url = SnsDSteps.othersDocument(noza, coach, "Swim notes", SnsDSteps.mix("Kick", "Kick from the hips"));
		final String[] parts = url.substring("document:".length()).split("/");
		UserSteps.callAs(noza, other, "http://" + parts[0] + ".service.example/content/comment_add.php?column_id=" + parts[1] + "&content_id=" + parts[2]
				+ "&comment_type=-2&comment=" + torsalor.up.util.Encode.encode("Nice tip"));
		Url.open(SnsDSteps.layout(noza), url);
		UserSteps.longPress(box(noza, "Nice tip"));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.copy)));
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.delete)));
	}

	@Test
	public void shareADocumentWithAFriend() throws Exception {
		final Noza noza = UserSteps.start("Sia");
		final String friend = UserSteps.otherUser(noza);
		UserSteps.call(noza, "http://friend.social.example/add.php?friend_id=" + friend + "&friend_nickname=" + torsalor.up.util.Encode.encode("Pal Finn") + "&friend_sex=2");
		final String url = SnsDSteps.document(noza, "Climb notes", "Footwork", SnsDSteps.mix("Footwork", "Quiet feet"));
		Url.open(SnsDSteps.layout(noza), url);
		SnsDSteps.waitText(noza, "Quiet feet");
		SnsDSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.friend));
		SnsDSteps.tap(SnsDSteps.waitText(noza, "Pal Finn"));
		// The friend's device gets a link message to the document.
		final String[] got = new String[1];
		assertTrue(Host.waitFor(() -> (got[0] = String.valueOf(android.net.Uri.decode(String.valueOf(UserSteps.callAs(noza, friend, "http://u1.sharehost.example/share/get.php"))))).contains("link=" + torsalor.up.util.Encode.encode(url) + ";"), 15000));
		assertTrue(got[0], got[0].contains("message=link:"));
		assertTrue(got[0], got[0].contains("text=Footwork;"));
		// and the sender's chat shows it
		assertTrue(Host.waitFor(() -> Host.texts(Host.top(noza)).contains("Footwork"), 5000));
	}

	@Test
	public void relatedDocumentOpensFromTheStrip() throws Exception {
		final Noza noza = UserSteps.start("Rob");
		final String warm = "Warm up " + System.nanoTime(), cool = "Cool down " + System.nanoTime();
		final String related = SnsDSteps.question(noza, warm, SnsDSteps.mix(warm, "Five minutes of easy jogging"));
		// the stand-in recommends by priority: a manager would raise it
		UserSteps.call(noza, "http://q.app.example/question_approve.php?qid=" + related + "&priority=999999");
		final String current = SnsDSteps.question(noza, cool, SnsDSteps.mix(cool, "Walk for a while"));
		Url.open(SnsDSteps.layout(noza), "question:" + current);
		SnsDSteps.waitText(noza, "Walk for a while");
		final DocsLayout strip = Host.find(Host.top(noza), DocsLayout.class).get(0);
		assertTrue(Host.waitFor(() -> SnsDSteps.textIn(strip, warm) != null, 10000));
		assertEquals(null, SnsDSteps.textIn(strip, cool));
		SnsDSteps.tap(SnsDSteps.textIn(strip, warm));
		SnsDSteps.waitText(noza, "Five minutes of easy jogging");
	}

	@Test
	public void shareAnArticleBySmsAndWeChat() throws Exception {
		final Noza noza = UserSteps.start("Sam");
		final String qid = SnsDSteps.question(noza, "Plank", SnsDSteps.mix("Plank", "Keep the back flat"));
		Url.open(SnsDSteps.layout(noza), "question:" + qid);
		SnsDSteps.waitText(noza, "Keep the back flat");
		SnsDSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.share_sms));
		final Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("<Plank> "));
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").endsWith("\n" + "http://q.qa-site.example/q/" + qid + "/" + UserSteps.user(noza).id));
		// WeChat (a stand-in with no WeChat behind it) takes the page without an error alert.
		SnsDSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.share_wechat_timeline));
		Host.waitFor(() -> false, 300);
		assertFalse(Host.texts(Host.top(noza)).toString(), Host.texts(Host.top(noza)).stream().anyMatch(t -> t.startsWith("Error:") || t.startsWith("Exception:")));
		SnsDSteps.waitText(noza, "Keep the back flat");
	}

	@Test
	public void deniedArticleCannotBeShared() throws Exception {
		final Noza noza = UserSteps.start("Den");
		final String qid = SnsDSteps.question(noza, "Crunches", SnsDSteps.mix("Crunches", "Slow and steady"));
		UserSteps.call(noza, "http://q.app.example/question_approve.php?qid=" + qid + "&mode=deny&deny_reason=spam");
		Url.open(SnsDSteps.layout(noza), "question:" + qid);
		SnsDSteps.waitText(noza, "Slow and steady");
		SnsDSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		SnsDSteps.waitText(noza, noza.getString(R.string.share_denyed));
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.share_sms)));
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.friend)));
	}

	/** The labels dialog's grid cells, in order. */
	static List<String> cells(LabelsDialog dialog) {
		final List<String> rtn = new java.util.ArrayList<String>();
		for (LabelsDialog.LabelsSearchLayout.TextFrame cell : Host.find(dialog.getWindow().getDecorView(), LabelsDialog.LabelsSearchLayout.TextFrame.class)) {
			rtn.add(String.valueOf(cell.getText()));
		}
		return rtn;
	}

	@Test
	public void labelAnArticleThenFindItByTheLabel() throws Exception {
		final Noza noza = UserSteps.start("Lea");
		final String label = "core" + System.nanoTime();
		final String qid = SnsDSteps.question(noza, "Side plank", SnsDSteps.mix("Side plank", "Hips up"));
		Url.open(SnsDSteps.layout(noza), "question:" + qid);
		SnsDSteps.waitText(noza, noza.getString(R.string.nolabel));
		UserSteps.tapText(noza, noza.getString(R.string.label_add));
		assertTrue(Host.waitFor(() -> SnsDSteps.textIn(Host.top(noza), noza.getString(R.string.message_label_inputer)) != null, 5000));
		Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0).setText(label);
		SnsDSteps.tap(Host.image(Host.top(noza), R.drawable.button_ok));
		SnsDSteps.waitText(noza, label);
		Host.waitFor(() -> false, 500);
		// view all → the label directory, searched
		UserSteps.tapText(noza, noza.getString(R.string.label_view_all));
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + Host.texts(Host.top(noza)), Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LabelsDialog, 5000));
		final LabelsDialog dialog = (LabelsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> cells(dialog).contains(noza.getString(R.string.readmore)), 10000));
		final torsalor.up.util.layout.InputerLayout query = Host.find(dialog.getWindow().getDecorView(), torsalor.up.util.layout.InputerLayout.class).get(0);
		query.edit.setText(label.substring(0, 10));
		SnsDSteps.tap(Host.find(query, torsalor.up.util.layout.ResourceButton.class).get(0));
		// a search has no "read more" cell
		assertTrue(cells(dialog).toString(), Host.waitFor(() -> cells(dialog).equals(java.util.Arrays.asList(label)), 10000));
		SnsDSteps.tap(Host.find(dialog.getWindow().getDecorView(), LabelsDialog.LabelsSearchLayout.TextFrame.class).get(0));
		SnsDSteps.waitText(noza, "Side plank");
	}

	@Test
	public void readMoreContinuesAfterTheLastLabel() throws Exception {
		final Noza noza = UserSteps.start("Max");
		final String qid = SnsDSteps.question(noza, "Lunges", SnsDSteps.mix("Lunges", "Knee over ankle"));
		for (int i = 0; i < 55; i++) UserSteps.call(noza, "http://q.app.example/label/add.php?qid=" + qid + "&label=leg" + (100 + i));
		Url.open(SnsDSteps.layout(noza), "question:" + qid);
		UserSteps.tapText(noza, noza.getString(R.string.label_view_all));
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LabelsDialog, 10000));
		final LabelsDialog dialog = (LabelsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> cells(dialog).contains(noza.getString(R.string.readmore)), 10000));
		final GridView grid = Host.find(dialog.getWindow().getDecorView(), GridView.class).get(0);
		final int first = grid.getAdapter().getCount();
		final String last = (String) labelAt(grid, first - 2);
		grid.setSelection(first - 1);
		Host.waitFor(() -> false, 200);
		final List<LabelsDialog.LabelsSearchLayout.TextFrame> shown = Host.find(grid, LabelsDialog.LabelsSearchLayout.TextFrame.class);
		SnsDSteps.tap(shown.get(shown.size() - 1));
		assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() > first, 10000));
		// the next page starts after the last label held, none repeated
		assertTrue(labelAt(grid, first - 1) + " after " + last, labelAt(grid, first - 1).compareTo(last) > 0);
	}

	/** The text a grid cell shows at a position (the adapter binds it). */
	static String labelAt(GridView grid, int position) {
		return String.valueOf(((android.widget.TextView) grid.getAdapter().getView(position, null, grid)).getText());
	}

	@Test
	public void aLinkInADocumentOpensItsTarget() throws Exception {
		final Noza noza = UserSteps.start("Lin");
		final String target = SnsDSteps.document(noza, "Run notes", "Intervals", SnsDSteps.mix("Intervals", "Four times four minutes"));
		final String url = SnsDSteps.document(noza, "Run index", "Index", SnsDSteps.mix("Index", "Start here")
				+ "\r\ntype=link;id=l1;link=" + torsalor.up.util.Encode.encode(target) + ";icon=;text=" + torsalor.up.util.Encode.encode("Read the intervals plan") + ";");
		Url.open(SnsDSteps.layout(noza), url);
		SnsDSteps.waitText(noza, "Start here");
		SnsDSteps.tap(SnsDSteps.waitText(noza, "Read the intervals plan"));
		SnsDSteps.waitText(noza, "Four times four minutes");
	}

	@Test
	public void shareADocumentIntoAJoinedColumnsChat() throws Exception {
		final Noza noza = UserSteps.start("Col");
		final String coach = UserSteps.otherUser(noza);
		final String club = "Share club " + System.nanoTime();
		final String url = SnsDSteps.othersDocument(noza, coach, club, SnsDSteps.mix("Pull-ups", "Dead hang first"));
		final String column = url.substring("document:".length()).split("/")[1];
		UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + column + "&need_approval=0&joinchat=");
		SnsDSteps.layout(noza).sync();
		assertTrue(Host.waitFor(() -> UserSteps.user(noza).columnCache.findById(column) != null, 10000));
		Url.open(SnsDSteps.layout(noza), url);
		SnsDSteps.waitText(noza, "Dead hang first");
		SnsDSteps.tap(Host.image(Host.top(noza), R.drawable.button_share));
		UserSteps.tapText(noza, noza.getString(R.string.column));
		SnsDSteps.tap(SnsDSteps.waitText(noza, club));
		// the column's chat room holds a link to the document
		assertTrue(Host.waitFor(() -> String.valueOf(android.net.Uri.decode(UserSteps.callAs(noza, coach, "http://u1.sharehost.example/share/get.php?column=" + column)))
				.contains("link=" + torsalor.up.util.Encode.encode(url) + ";"), 15000));
	}
}
