/*
 * Robolectric UI tests for the app's articles. Each test starts the app, drives it with taps,
 * prompts and waits, then checks both the views on screen and the server's records, read back
 * through Network.getContent. Every text a test posts ends with a random UUID slice, so rows from
 * other runs never match. The static helpers support these steps: picture puts a real image where
 * the selector can list it, dialog finds the newest showing dialog of a type, newest and field
 * read server records, row and manage find a list row, and toBoard closes windows back to the
 * board.
 */
package torsalor.noza.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.ManagerSteps;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageSelector;

/** The articles pager and posting, the article list, search and moderation, the article detail, answers and votes, the global push history. */
@RunWith(HostRunner.class)
public class ArticlesTest {

	/** A picture the camera stored through the device's MediaStore; its path. */
	static String picture(NozaLayout layout, String name) throws Exception {
		// The insert asks the media provider for a PNG row under the camera folder, and the query
		// then reads back the file path the provider assigned to it.
		final ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("relative_path", "DCIM/Camera/");
		values.put("mime_type", "image/png");
		final Uri uri = layout.context.getContentResolver().insert(Uri.parse(ImageSelector.URI_MEDIA_IMAGE), values);
		final String path;
		// The cursor is expected to hold exactly one row for the new uri, so the first row's _data
		// column is the file path.
		try (android.database.Cursor c = layout.context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		// The provider only records a path, so the folder is created and a real 30x30 PNG is
		// written, letting the image selector find and decode an actual file.
		new File(path).getParentFile().mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	/** The newest showing dialog of a type. */
	static <T> T dialog(Class<T> type) {
		// Shown dialogs are listed in the order they were shown, so scanning from the end returns
		// the newest match.
		final List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dismissed dialogs stay in the list, so isShowing skips them; null means none is up yet,
		// and callers poll for that with waitFor.
		for (int i = dialogs.size() - 1; i >= 0; i--) if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
		return null;
	}

	static void tapView(View view) throws Exception {
		// Scrolling the view's parents to bring its whole rectangle on screen first lets the tap
		// land on it.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		// A condition that is never true makes waitFor a fixed 100 ms pause, so scrolling and
		// layout settle before the tap.
		Host.waitFor(() -> false, 100);
		Host.tap(view);
	}

	static void tapText(Noza noza, String text) throws Exception {
		// The text must show before it is looked up, or ManagerSteps.text could find nothing.
		ManagerSteps.wait(noza, text);
		tapView(ManagerSteps.text(noza, text));
	}

	/** The id of the user's newest article (the app's "my articles" request). */
	static String newest(Noza noza) {
		final NozaLayout layout = ManagerSteps.layout(noza);
		// Mode 2 is the list of the signed-in user's own articles; the user's id and URL arguments
		// select whose list it is.
		final String line = Network.getContent(noza, "http://q.app.example/question_list.php?mode=2&userid=" + layout.user.id + "&" + layout.user.getUrlArgu());
		// The response holds one article per CRLF-separated line, and the first line is taken as
		// the newest. For example, a first line "id=12;content=x" gives "12".
		return Utils.string2map(line.split("\r\n")[0], ";", "=", false).get("id");
	}

	static String field(Noza noza, String qid, String key) {
		final NozaLayout layout = ManagerSteps.layout(noza);
		// The detail response is a single ";"-separated record of key=value pairs for one qid.
		final String line = Network.getContent(noza, "http://q.app.example/question_detail.php?qid=" + qid + "&" + layout.user.getUrlArgu());
		// The result is null when the record has no such key, so callers that poll compare with
		// the constant first.
		return Utils.string2map(line, ";", "=", false).get(key);
	}

	/** The row of the list on top that shows text, held long (the manage menu). */
	static void manage(Noza noza, String text) throws Exception {
		ManagerSteps.longPress(row(noza, text));
	}

	static View row(Noza noza, String text) throws Exception {
		ManagerSteps.wait(noza, text);
		View row = ManagerSteps.text(noza, text);
		while (!(row instanceof QuestionItemView) && !(row instanceof QuestionItemBlock)) row = (View) row.getParent();
		return row;
	}

	/** Closes dialogs until the board is on top. */
	static void toBoard(Noza noza) throws Exception {
		// The loop runs at most eight rounds and stops as soon as the activity's own decor view is
		// the top window again.
		for (int i = 0; i < 8 && Host.top(noza) != noza.getWindow().getDecorView(); i++) {
			final View top = Host.top(noza);
			final List<UpDialog.TitleLayout> t = Host.find(top, UpDialog.TitleLayout.class);
			// Dialogs with a title bar close through its back button, and any other window closes
			// through the system back key.
			if (t.isEmpty()) ManagerSteps.back(); else Host.tap(t.get(0).back);
			// Waiting for the closed view to hide, for up to 2 s, keeps the next round from acting
			// on the same window again.
			Host.waitFor(() -> !top.isShown(), 2000);
		}
	}

	@Test
	public void memberPostsAPictureArticleFromTheArticlesPager() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		// Six hex characters are enough to keep this run's post apart from posts of earlier runs.
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		// The picture must exist before the selector opens, because the selector lists media as it
		// opens.
		picture(layout, "run" + tag + ".png");
		ManagerSteps.menu(noza, noza.getString(R.string.articals));
		ManagerSteps.wait(noza, noza.getString(R.string.articals_member));
		// The add button on the pager's top window starts posting by opening the image selector.
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_add));
		assertTrue(Host.waitFor(() -> dialog(ImageSelector.class) != null, 5000));
		final ImageSelector picker = dialog(ImageSelector.class);
		// Thumbnails fill in after the dialog shows, so the first cell is tapped only once a cell
		// view exists.
		Host.waitFor(() -> !Host.find(picker.getWindow().getDecorView(), ImageSelector.ImageSelectorView.class).isEmpty(), 5000);
		Host.tap(Host.find(picker.getWindow().getDecorView(), ImageSelector.ImageSelectorView.class).get(0));
		Host.tap(Host.image(picker.getWindow().getDecorView(), R.drawable.button_ok));
		assertTrue(Host.waitFor(() -> dialog(PromptImagesAndEmoji.class) != null, 5000));
		final PromptImagesAndEmoji prompt = dialog(PromptImagesAndEmoji.class);
		// The prompt's text becomes the article's content; this flow gives no title.
		prompt.message.input.setText("Morning run " + tag);
		Host.tap(Host.image(prompt.getWindow().getDecorView(), R.drawable.button_ok));
		assertTrue(Host.waitFor(() -> !prompt.isShowing(), 5000));

		// The member flow shows it, its summary being the text (no title was given).
		final View pager = dialog(QuestionPager.class).getWindow().getDecorView();
		// The failure message lists every text on the pager, and the 20 s limit allows for the
		// upload and the reload.
		assertTrue(Host.texts(pager).toString(), Host.waitFor(() -> Host.text(pager, "Morning run " + tag) != null, 20000));
		final String qid = newest(noza);
		// The server stores the content encoded, so it is decoded and trimmed before comparing.
		assertEquals("Morning run " + tag, torsalor.up.util.Encode.decode(field(noza, qid, "content")).trim());
		// The xml field holds the encoded address of the content file; fetching that file must
		// show an item of type image.
		assertTrue(Network.getContent(noza, torsalor.up.util.Encode.decode(field(noza, qid, "xml"))).contains("type=image;"));
		// A progress dialog still showing would mean the post flow never finished.
		assertTrue(String.valueOf(Host.texts(Host.top(noza))), Host.waitFor(() -> dialog(torsalor.up.util.dialog.Progress.class) == null, 3000));
	}

	@Test
	public void memberArticleWhoseContentFailsToLoadLeavesTheOthersShowing() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		// An article whose content file is gone (the server answers 404 for it), then a good one.
		final boolean[] done = {false};
		final torsalor.up.mix.Mix mix = new torsalor.up.mix.Mix();
		final torsalor.up.mix.ItemText item = new torsalor.up.mix.ItemText(layout.user);
		item.text = "Lunges " + tag;
		mix.add(item);
		// The callback runs once the submission finishes, so the good article is posted strictly
		// after the broken one.
		QuestionAdd.submit(layout, mix, "http://u1.upapp.example/files/f/999999999/gone.xml", "member", () -> done[0] = true);
		assertTrue(Host.waitFor(() -> done[0], 15000));
		ManagerSteps.post(noza, "Squats " + tag);
		ManagerSteps.menu(noza, noza.getString(R.string.articals));
		ManagerSteps.wait(noza, noza.getString(R.string.articals_member));
		final View pager = dialog(QuestionPager.class).getWindow().getDecorView();
		assertTrue(Host.texts(pager).toString(), Host.waitFor(() -> Host.text(pager, "Squats " + tag) != null, 20000));
		// A 1 s pause gives the failing content load time to finish before the pager is checked
		// again.
		Host.waitFor(() -> false, 1000);
		// The pager is still showing, so the failed load did not close it.
		assertTrue(dialog(QuestionPager.class) != null);
	}

	@Test
	public void articleSearchFromThePagerMenuFindsItByText() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Kettlebell swings " + tag);
		ManagerSteps.post(noza, "Rowing " + tag);
		ManagerSteps.menu(noza, noza.getString(R.string.articals));
		ManagerSteps.wait(noza, noza.getString(R.string.articals_member));
		// The menu button sits on the first title bar in the pager window.
		final List<UpDialog.TitleLayout> titles = Host.find(Host.top(noza), UpDialog.TitleLayout.class);
		Host.tap(titles.get(0).menu);
		// The menu entry's label joins the search and article strings with no space, which is why
		// the same text is built here.
		tapText(noza, noza.getString(R.string.search) + noza.getString(R.string.artical));
		ManagerSteps.wait(noza, noza.getString(R.string.search) + noza.getString(R.string.artical));
		final View list = Host.top(noza);
		final torsalor.up.util.layout.InputerLayout query = Host.find(list, torsalor.up.util.layout.InputerLayout.class).get(0);
		query.edit.setText("swings " + tag);
		// The search runs when the input layout's own button is tapped, not when the text is set.
		Host.tap(Host.find(query, torsalor.up.util.layout.ResourceButton.class).get(0));
		assertTrue(Host.texts(list).toString(), Host.waitFor(() -> Host.text(list, "Kettlebell swings " + tag) != null, 10000));
		// Both posts share the tag, so only the query word "swings" tells them apart.
		assertTrue(Host.text(list, "Rowing " + tag) == null);
	}

	@Test
	public void deniedArticleStaysInMyListAndLeavesTheDeniedListWhenApproved() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Box jumps " + tag);
		final String qid = newest(noza);

		// My articles (questionmode:2): deny with a reason; the article stays there.
		torsalor.noza.Url.open(layout, "questionmode:2");
		manage(noza, "Box jumps " + tag);
		tapText(noza, noza.getString(R.string.deny));
		ManagerSteps.prompt(noza, "too short " + tag);
		// The detail's disabled field becomes -1 once the deny request is stored.
		assertTrue(Host.waitFor(() -> "-1".equals(field(noza, qid, "disabled")), 10000));
		// The pause lets the list redraw before checking that the row stays.
		Host.waitFor(() -> false, 500);
		assertTrue(ManagerSteps.text(noza, "Box jumps " + tag) != null);

		// The manager's denied list (questionmode:4) holds it; approving it takes it off that list.
		torsalor.noza.Url.open(layout, "questionmode:4");
		// The denied list's title, from Question.getModeTitle for mode 4, shows that the list has
		// opened.
		ManagerSteps.wait(noza, Question.getModeTitle(layout.user, 4, null));
		manage(noza, "Box jumps " + tag);
		// The manage menu for an already denied article offers approve and no deny.
		assertTrue(ManagerSteps.text(noza, noza.getString(R.string.deny)) == null);
		tapText(noza, noza.getString(R.string.approve));
		// Approving sets the disabled field back to 0.
		assertTrue(Host.waitFor(() -> "0".equals(field(noza, qid, "disabled")), 10000));
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, "Box jumps " + tag) == null, 5000));
	}

	@Test
	public void deletedArticleIsGoneAfterTheListReloads() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Burpees " + tag);
		torsalor.noza.Url.open(layout, "questionmode:2");
		manage(noza, "Burpees " + tag);
		tapText(noza, noza.getString(R.string.delete));
		// Deleting needs an OK on the confirm dialog.
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, "Burpees " + tag) == null, 10000));
		// The list is closed and opened again, so the check below sees a fresh load, not the row
		// that was removed in place.
		toBoard(noza);
		torsalor.noza.Url.open(layout, "questionmode:2");
		// A missing row can't be waited for, so a fixed 3 s pause lets the reloaded list arrive
		// first.
		Host.waitFor(() -> false, 3000);
		assertTrue(Host.texts(Host.top(noza)).toString(), ManagerSteps.text(noza, "Burpees " + tag) == null);
	}

	@Test
	public void commentOnAnOpenedArticleShowsUnderIt() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Pull ups " + tag);
		final String qid = newest(noza);
		// Tapping the article in my list opens its detail.
		torsalor.noza.Url.open(layout, "questionmode:2");
		// Tapping the row itself, not a long press, opens the detail dialog.
		Host.tap(row(noza, "Pull ups " + tag));
		assertTrue(Host.waitFor(() -> dialog(QuestionDialog.class) != null, 10000));
		final QuestionDialog detail = dialog(QuestionDialog.class);
		final torsalor.up.doc.CommentInputer inputer = Host.find(detail.getWindow().getDecorView(), torsalor.up.doc.CommentInputer.class).get(0);
		// Tapping the comment bar's edit field opens the image-and-emoji prompt, where the comment
		// is typed.
		tapView(Host.find(inputer, torsalor.up.util.layout.InputerCleanable.class).get(0).edit);
		assertTrue(Host.waitFor(() -> dialog(PromptImagesAndEmoji.class) != null, 5000));
		final PromptImagesAndEmoji prompt = dialog(PromptImagesAndEmoji.class);
		prompt.message.input.setText("Great form " + tag);
		Host.tap(Host.image(prompt.getWindow().getDecorView(), R.drawable.button_ok));
		final View root = detail.getWindow().getDecorView();
		assertTrue(Host.texts(root).toString(), Host.waitFor(() -> Host.texts(root).stream().anyMatch(t -> t.contains("Great form " + tag)), 10000));
		// The answers list for this qid is decoded whole and must hold the comment as a comment=
		// pair.
		assertTrue(torsalor.up.util.Encode.decode(Network.getContent(noza, "http://a.app.example/list.php?qid=" + qid + "&" + layout.user.getUrlArgu())).contains("comment=Great form " + tag));
		// The article's comment count goes up to exactly one.
		assertEquals("1", field(noza, qid, "comment_number"));
	}

	@Test
	public void articlePushedByTheManagerIsInTheGlobalPushHistory() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Sprint intervals " + tag);
		torsalor.noza.Url.open(layout, "questionmode:2");
		manage(noza, "Sprint intervals " + tag);
		tapText(noza, noza.getString(R.string.push));
		ManagerSteps.wait(noza, noza.getString(R.string.push));
		final View push = Host.top(noza);
		// No sex chosen: the hint; then one chosen, confirmed.
		Host.tap(Host.image(push, R.drawable.button_ok));
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		// Every option line is scanned, and the one whose value shows the sex name for code 2 is
		// tapped.
		for (torsalor.up.util.layout.DropDownSelector.DropDownOptionLine line : Host.find(push, torsalor.up.util.layout.DropDownSelector.DropDownOptionLine.class)) {
			if (line.valueView.getText().toString().equals(torsalor.up.sns.user.Profile.getSexName(noza, 2))) tapView(line);
		}
		Host.tap(Host.image(push, R.drawable.button_ok));
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		// A fixed pause gives the push request time to reach the server before the history is
		// read.
		Host.waitFor(() -> false, 1500);

		// Manager hub → push history: the article's push, newest first.
		toBoard(noza);
		ManagerSteps.manager(noza);
		tapText(noza, noza.getString(R.string.pushhistory));
		assertTrue(ManagerSteps.shows(noza, "Sprint intervals " + tag));
		// Its row opens the pushed article.
		tapText(noza, "Sprint intervals " + tag);
		assertTrue(Host.waitFor(() -> dialog(QuestionDialog.class) != null, 10000));
	}

	@Test
	public void labelAddedToAnArticleListsItUnderThatLabel() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Hip thrusts " + tag);
		// A question: URL carrying the newest id opens that article's detail directly.
		torsalor.noza.Url.open(ManagerSteps.layout(noza), "question:" + newest(noza));
		assertTrue(Host.waitFor(() -> dialog(QuestionDialog.class) != null, 10000));
		final View detail = dialog(QuestionDialog.class).getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> Host.text(detail, noza.getString(R.string.label_add)) != null, 10000));
		tapView(Host.text(detail, noza.getString(R.string.label_add)));
		// The label text goes into the prompt opened by the label_add link.
		ManagerSteps.prompt(noza, "glutes" + tag);
		assertTrue(Host.waitFor(() -> Host.text(detail, "glutes" + tag) != null, 10000));
		// Tapping the label shown in the detail opens the list of articles under that label.
		tapView(Host.text(detail, "glutes" + tag));
		ManagerSteps.wait(noza, "glutes" + tag);
		// The list is a QuestionList dialog, and the article must show in it.
		assertTrue(dialog(QuestionList.class) != null);
		ManagerSteps.wait(noza, "Hip thrusts " + tag);
	}

	@Test
	public void onlyCoachesWriteOnTheCoachTab() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		ManagerSteps.menu(noza, noza.getString(R.string.articals));
		// The coach tab is chosen before the add button is tapped.
		tapText(noza, noza.getString(R.string.articals_coach));
		Host.waitFor(() -> false, 500);
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_add));
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.articals_coach_add_err)));
		// The error is shown without opening either the post dialog or the image selector.
		assertTrue(dialog(QuestionAdd.class) == null && dialog(ImageSelector.class) == null);
	}
}
