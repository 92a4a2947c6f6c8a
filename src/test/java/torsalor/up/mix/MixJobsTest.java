/*
 * Tests that drive the mix editor through the user interface as a user would, from the coach form
 * to the upload, the draft box and the item editors. The static helpers build on one another:
 * editor opens a MixEditor, and addText, submit, menu and itemMenu all act on that open editor, so
 * editor has to be called first. Each test starts its own user. Uploaded results are checked by
 * fetching the URL the profile's coach_homepage holds and searching the encoded mix text. Draft
 * results are checked both on screen and by reading MixDraft back from storage.
 */
package torsalor.up.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.noza.column.ColumnSteps;
import torsalor.up.doc.DocumentSteps;
import torsalor.up.util.Encode;
import torsalor.up.util.layout.FunctionsLayout;

/** The mix editor and its upload, the draft box, the item editors. */
@RunWith(HostRunner.class)
public class MixJobsTest {

	/** Me ▸ coach request ▸ CoachEditor ▸ the homepage field: the mix editor. */
	static MixEditor editor(Noza noza) throws Exception {
		// Me page, then the coach request entry; the assert makes sure the coach form with its
		// homepage field is on top before the fields are searched.
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.coach_request));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.coachdetail)));
		// Only the titled field whose subtree holds the coachdetail text is tapped; if more than
		// one matched, each would be tapped.
		for (torsalor.up.util.layout.InputerWithTitle field : Host.find(Host.top(noza), torsalor.up.util.layout.InputerWithTitle.class)) {
			if (Host.text(field, noza.getString(R.string.coachdetail)) != null) DocumentSteps.tap(field.edit);
		}
		// The editor opens as a dialog, so it is found as Robolectric's latest dialog rather than
		// in the top window.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MixEditor, 10000));
		// A condition that is never true turns waitFor into a fixed 300 ms pause, so the editor is
		// laid out before the caller taps into it.
		Host.waitFor(() -> false, 300);
		return (MixEditor) ShadowDialog.getLatestDialog();
	}

	/** The editor's footer "text" function → ItemTextEditor: types the text and confirms. */
	static void addText(Noza noza, MixEditor editor, String text) throws Exception {
		// The footer is the first FunctionsLayout in the editor's own window, not in the activity
		// behind it.
		final View footer = Host.find(editor.getWindow().getDecorView(), FunctionsLayout.class).get(0);
		DocumentSteps.tap(Host.text(footer, noza.getString(R.string.text)));
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ItemTextEditor, 5000));
		final Dialog textEditor = ShadowDialog.getLatestDialog();
		// The text editor's first EditText is the body field typed into here.
		Host.find(textEditor.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText(text);
		DocumentSteps.tap(Host.image(textEditor.getWindow().getDecorView(), R.drawable.button_ok));
		// Waiting for the dialog to close ensures the item was accepted before the caller goes on.
		// A following addText would otherwise still find this editor as the latest dialog.
		assertTrue(Host.waitFor(() -> !textEditor.isShowing(), 5000));
	}

	static void submit(MixEditor editor) throws Exception {
		// The submit button is found by its drawable, because it has no text label.
		DocumentSteps.tap(Host.image(editor.getWindow().getDecorView(), R.drawable.button_submit));
	}

	@Test
	public void writeAndUploadACoachHomepage() throws Exception {
		final Noza noza = UserSteps.start("Hal");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "Ten years of coaching swimmers");
		submit(editor);
		// The editor closes only once the upload has finished, so 15 s are allowed.
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 15000));
		// The coach form holds the uploaded mix's URL; the file there is the mix.
		final String url = UserSteps.user(noza).profile.coach_homepage;
		assertTrue(url, url != null && url.startsWith("http://"));
		// A text item is written as "text=<encoded>;", as DocumentSteps.mix does, so the fetched
		// file must hold that exact piece.
		assertTrue(ColumnSteps.http(url).contains("text=" + Encode.encode("Ten years of coaching swimmers") + ";"));
		assertTrue(DocumentSteps.showsPart(noza, "Ten years of coaching swimmers"));
	}

	@Test
	public void submitNeedsAText() throws Exception {
		final Noza noza = UserSteps.start("Ned");
		final MixEditor editor = editor(noza);
		submit(editor);
		// With no item, submit shows the empty-mix hint instead of uploading.
		DocumentSteps.waitText(noza, noza.getString(R.string.hint_content_mix_null));
		assertTrue(editor.isShowing());
		final String url = UserSteps.user(noza).profile.coach_homepage;
		// Nothing was uploaded, so the profile keeps no homepage URL (null or empty).
		assertTrue(url, url == null || url.isEmpty());
	}

	/** The editor's title menu, then the entry. */
	static void menu(Noza noza, MixEditor editor, int entry) throws Exception {
		// The dropdown image opens the title menu, and the entry is then tapped by its string
		// resource.
		DocumentSteps.tap(Host.image(editor.getWindow().getDecorView(), R.drawable.menu_dropdown));
		UserSteps.tapText(noza, noza.getString(entry));
	}

	/** The texts the editor's mix list shows. */
	static java.util.List<String> shown(MixEditor editor) {
		// Returns every text the list's views show; moves and deletes are checked by membership
		// and order in this list.
		return Host.texts(editor.mixList);
	}

	@Test
	public void saveADraftAndOpenItAgain() throws Exception {
		final Noza noza = UserSteps.start("Dru");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "Squat deep");
		menu(noza, editor, R.string.save_draft);
		// The toast with the save-success text confirms the first draft was written.
		assertTrue(Host.waitFor(() -> noza.getString(R.string.file_save_succeed).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000));
		addText(noza, editor, "Not in the draft");
		// The second item is present before the draft is opened, so its later absence shows that
		// the draft replaced the list.
		assertTrue(shown(editor).toString(), Host.waitFor(() -> shown(editor).contains("Not in the draft"), 5000));
		menu(noza, editor, R.string.open_draft);
		// Tapping the draft row loads that draft's mix into the editor.
		DocumentSteps.tap(DocumentSteps.waitText(noza, "Squat deep"));
		assertTrue(Host.waitFor(() -> !shown(editor).contains("Not in the draft"), 5000));
		assertTrue(shown(editor).toString(), shown(editor).contains("Squat deep"));
	}

	@Test
	public void emptyMixIsNotSavedAsDraft() throws Exception {
		final Noza noza = UserSteps.start("Emy");
		final MixEditor editor = editor(noza);
		menu(noza, editor, R.string.save_draft);
		// Saving a mix with no items shows an error and writes nothing.
		DocumentSteps.waitText(noza, noza.getString(R.string.save_draft_error));
		// A fresh MixDraft reads storage directly, so the count of 0 comes from disk and not from
		// editor state.
		final MixDraft drafts = new MixDraft(UserSteps.user(noza));
		drafts.read();
		assertEquals(0, drafts.size());
	}

	@Test
	public void draftsFilterByTag() throws Exception {
		final Noza noza = UserSteps.start("Tag");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "Bench press");
		menu(noza, editor, R.string.save_draft);
		addText(noza, editor, "Deadlift");
		// This second save happens after "Deadlift" was added, so this draft holds both texts.
		menu(noza, editor, R.string.save_draft);
		menu(noza, editor, R.string.open_draft);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MixDraftDialog, 5000));
		final MixDraftDialog box = (MixDraftDialog) ShadowDialog.getLatestDialog();
		// long press the first draft ▸ add tag
		// (the second draft holds both texts; the first is titled "Bench press" alone)
		assertTrue(UserSteps.shows(noza, "Bench press"));
		// The row is found by its text and then climbed through parents up to the HistoryItemView
		// that takes the long press.
		View row = Host.text(Host.top(noza), "Bench press");
		while (!(row instanceof MixDraftDialog.HistoryItemView)) row = (View) row.getParent();
		UserSteps.longPress(row);
		UserSteps.tapText(noza, noza.getString(R.string.label_add));
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).size() > 0, 5000));
		final torsalor.up.util.layout.Inputer tagInput = Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0);
		Host.waitFor(() -> tagInput.hasFocus(), 2000); // the prompt takes the focus after 150 ms
		tagInput.setText("chest");
		DocumentSteps.tap(Host.image(tagInput.getRootView(), R.drawable.button_ok));
		// The tag prompt has closed once the draft box's window is top again, and the row then
		// shows the new tag.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.top(noza) == box.getWindow().getDecorView() && Host.text(Host.top(noza), "chest") != null, 5000));
		// the filter: all ▸ chest
		UserSteps.tapText(noza, noza.getString(R.string.all));
		// Tapping the "all" filter opens a dropdown that becomes the top window.
		final View dropdown = Host.top(noza);
		// Takes the last TextView reading exactly "chest" among those in the dropdown.
		final android.widget.TextView chest = Host.find(dropdown, android.widget.TextView.class).stream().filter(t -> "chest".equals(String.valueOf(t.getText()))).reduce((a, b) -> b).get();
		DocumentSteps.tap(chest);
		// With the filter on "chest", the untagged draft drops out of the box.
		assertTrue(Host.waitFor(() -> DocumentSteps.textIn(box.getWindow().getDecorView(), "Deadlift") == null, 5000));
		assertTrue(DocumentSteps.textIn(box.getWindow().getDecorView(), "Bench press") != null);
	}

	/** The edit button of the mix item that shows text, then the menu entry. */
	static void itemMenu(Noza noza, MixEditor editor, String text, int entry) throws Exception {
		// Climbs from the text view to its MixItemView, because the edit button lives in the item
		// row.
		View item = DocumentSteps.waitText(noza, text);
		while (!(item instanceof MixItemView)) item = (View) item.getParent();
		DocumentSteps.tap(Host.image(item, R.drawable.button_edit));
		UserSteps.tapText(noza, noza.getString(entry));
	}

	@Test
	public void editATextItemsWordsAndStyle() throws Exception {
		final Noza noza = UserSteps.start("Ivy");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "Plank one minute");
		itemMenu(noza, editor, "Plank one minute", R.string.edit);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ItemTextEditor, 5000));
		final Dialog textEditor = ShadowDialog.getLatestDialog();
		final android.widget.EditText input = Host.find(textEditor.getWindow().getDecorView(), android.widget.EditText.class).get(0);
		// The editor opens filled with the item's current text.
		assertEquals("Plank one minute", input.getText().toString());
		input.setText("Plank two minutes");
		DocumentSteps.tap(Host.image(textEditor.getWindow().getDecorView(), R.drawable.go_bold));
		// The align button opens a menu, and the centre entry is chosen from it.
		DocumentSteps.tap(Host.image(textEditor.getWindow().getDecorView(), R.drawable.go_align));
		UserSteps.tapText(noza, noza.getString(R.string.align_center));
		DocumentSteps.tap(Host.image(textEditor.getWindow().getDecorView(), R.drawable.button_ok));
		assertTrue(Host.waitFor(() -> !textEditor.isShowing(), 5000));
		DocumentSteps.waitText(noza, "Plank two minutes");
		// Editing replaced the item in place; the list still has one entry.
		assertEquals(1, editor.mixList.mix.size());
		submit(editor);
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 15000));
		final String mix = ColumnSteps.http(UserSteps.user(noza).profile.coach_homepage);
		assertTrue(mix, mix.contains("text=" + Encode.encode("Plank two minutes") + ";"));
		// Bold and centre alignment are stored as "bold=true;" and "gravity=center;" in the
		// uploaded mix.
		assertTrue(mix, mix.contains("gravity=center;") && mix.contains("bold=true;"));
	}

	@Test
	public void moveAndDeleteItems() throws Exception {
		final Noza noza = UserSteps.start("Mo");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "First step");
		addText(noza, editor, "Second step");
		itemMenu(noza, editor, "Second step", R.string.mixcontent_movebefore);
		// After "move before", the second item's index in the shown texts is lower than the
		// first's.
		assertTrue(Host.waitFor(() -> shown(editor).indexOf("Second step") < shown(editor).indexOf("First step"), 5000));
		// the first item offers no "move before"
		View item = DocumentSteps.waitText(noza, "Second step");
		while (!(item instanceof MixItemView)) item = (View) item.getParent();
		// The edit menu is reopened on the moved item, which is now first in the list.
		DocumentSteps.tap(Host.image(item, R.drawable.button_edit));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.mixcontent_moveafter)));
		assertEquals(null, Host.text(Host.top(noza), noza.getString(R.string.mixcontent_movebefore)));
		// The menu is hidden and a 200 ms pause follows, so the delete tap reaches the item row
		// and not the menu.
		torsalor.up.util.dialog.Menu.hide(noza);
		Host.waitFor(() -> false, 200);
		DocumentSteps.tap(Host.image(item, R.drawable.button_delete));
		assertTrue(Host.waitFor(() -> !shown(editor).contains("Second step"), 5000));
		// Deleting one of two items leaves exactly one in the mix.
		assertEquals(1, editor.mixList.mix.size());
	}

	@Test
	public void aMixThatCouldNotBeFetchedIsFetchedAgain() throws Exception {
		final Noza noza = UserSteps.start("Fay");
		// a homepage file that is not (yet) on the file host
		final String url = "http://u1.upapp.example/files/f/" + Integer.MAX_VALUE + "/homepage" + System.nanoTime() + ".mix";
		final String[] error = { "none" };
		Mix.silentLoadMix(UserSteps.user(noza), url, new torsalor.up.util.Utils.StringRunnable() { public void run(String e) { error[0] = e; } });
		// The assert right after the call relies on the callback having set the error by the time
		// silentLoadMix returns.
		assertTrue(error[0], !"none".equals(error[0]));
		// nothing is cached for it, so the next load asks the host again
		assertFalse(Mix.isCached(UserSteps.user(noza), url));
	}

	@Test
	public void itemsBoundDuringAFlingGetTheirEditButtonsBack() throws Exception {
		final Noza noza = UserSteps.start("Fli");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "Row one");
		final MixView list = editor.mixList;
		// a fling, caught by the finger, then let go
		list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// invalidateViews rebinds the rows while the fling state holds, which is the case under
		// test.
		list.invalidateViews();
		Host.waitFor(() -> false, 300);
		View item = DocumentSteps.waitText(noza, "Row one");
		while (!(item instanceof MixItemView)) item = (View) item.getParent();
		final View row = item;
		// A row bound during a fling shows no edit button.
		assertEquals(null, Host.image(row, R.drawable.button_edit));
		// Touch and then idle follow, as when a finger stops a fling and lets go.
		list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(Host.waitFor(() -> {
			// Any exception is wrapped as unchecked so the lambda fits waitFor; the wait ends once
			// any item row shows an edit button again.
			try {
				for (MixItemView view : Host.find(list, MixItemView.class)) if (Host.image(view, R.drawable.button_edit) != null) return true;
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 3000));
	}

	@Test
	public void aLinkTypedWithoutSchemeBecomesHttp() throws Exception {
		final Noza noza = UserSteps.start("Lou");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "More reading");
		final View footer = Host.find(editor.getWindow().getDecorView(), FunctionsLayout.class).get(0);
		DocumentSteps.tap(Host.text(footer, noza.getString(R.string.link)));
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ItemLinkEditor, 5000));
		final Dialog linkEditor = ShadowDialog.getLatestDialog();
		// The first field takes the link's title and the second its address.
		final java.util.List<torsalor.up.util.layout.DropDownSelector.InputerWithOption> fields =
				Host.find(linkEditor.getWindow().getDecorView(), torsalor.up.util.layout.DropDownSelector.InputerWithOption.class);
		fields.get(0).edit.setText("Pacing guide");
		fields.get(1).edit.setText("example.org/pacing");
		// the clipboard holds no web address: the import says so
		((android.content.ClipboardManager) noza.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(android.content.ClipData.newPlainText("", "just words"));
		// The clipboard holds plain words, so the web import reports an address error instead of
		// filling the fields.
		DocumentSteps.tap(Host.text(linkEditor.getWindow().getDecorView(), noza.getString(R.string.web_import)));
		DocumentSteps.waitText(noza, noza.getString(R.string.open_address_in_clipboard_address_error));
		Host.tap(Host.text(Host.top(noza), noza.getString(android.R.string.ok)));
		// Dismissing the error must bring back the link editor before it is confirmed.
		assertTrue(Host.waitFor(() -> Host.top(noza) == linkEditor.getWindow().getDecorView(), 5000));
		DocumentSteps.tap(Host.image(linkEditor.getWindow().getDecorView(), R.drawable.button_ok));
		DocumentSteps.waitText(noza, "Pacing guide");
		submit(editor);
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 15000));
		final String mix = ColumnSteps.http(UserSteps.user(noza).profile.coach_homepage);
		assertTrue(mix, mix.contains("link=" + Encode.encode("http://example.org/pacing") + ";"));
	}

	@Test
	public void deleteADraft() throws Exception {
		final Noza noza = UserSteps.start("Dex");
		final MixEditor editor = editor(noza);
		addText(noza, editor, "Hill repeats");
		menu(noza, editor, R.string.save_draft);
		menu(noza, editor, R.string.open_draft);
		assertTrue(UserSteps.shows(noza, "Hill repeats"));
		View row = Host.text(Host.top(noza), "Hill repeats");
		while (!(row instanceof MixDraftDialog.HistoryItemView)) row = (View) row.getParent();
		// A long press on the draft row opens its menu; delete then asks for confirmation with OK.
		UserSteps.longPress(row);
		UserSteps.tapText(noza, noza.getString(R.string.delete));
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		// With its only draft gone, the box shows the no-draft text.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.nodraft)));
		final MixDraft drafts = new MixDraft(UserSteps.user(noza));
		drafts.read();
		assertEquals(0, drafts.size());
	}
}
