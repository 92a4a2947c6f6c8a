package torsalor.noza.column.content;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.layout.DateSelector;
import torsalor.up.util.layout.EmojiInputer;

/** Steps of the task and document editor tests: a coach whose columns are on the board, the editors filled in as a user does. */
public class ContentEditorSteps {

	public static NozaLayout layout(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** A column of the user's own, synced onto the board (the column caches the editors pick from). */
	public static HashMap<String, String> column(Noza noza, String name) throws Exception {
		final HashMap<String, String> column = UserSteps.column(noza, name);
		layout(noza).sync();
		// Syncs run side by side: one that read the list before the column was made may end last and save over it; then sync again.
		final BooleanSupplier cached = () -> UserSteps.user(noza).columnCache.findById(column.get("id")) != null;
		if (!Host.waitFor(cached, 5000)) layout(noza).sync();
		assertTrue(Host.waitFor(cached, 10000));
		return column;
	}

	/** The column's content lines on the backend (type task or document), as the coach's list asks for them. */
	public static String contents(Noza noza, HashMap<String, String> column, String type) {
		return UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_list.php?type=" + type
				+ "&mode=0&user_id=&column_id=" + column.get("id"));
	}

	/** Text function of a mix editor: types the text and confirms. */
	public static void addText(Noza noza, String text) throws Exception {
		UserSteps.tapText(noza, noza.getString(R.string.text));
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), EmojiInputer.class).size() > 0, 5000));
		Host.find(Host.top(noza), EmojiInputer.class).get(0).input.setText(text);
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
	}

	/** Task (buttons) function of the task editor, with its two preset options. */
	public static void addButtons(Noza noza) throws Exception {
		UserSteps.tapText(noza, noza.getString(R.string.task));
		assertTrue(Host.waitFor(() -> Host.texts(Host.top(noza)).contains(noza.getString(R.string.hint_button_option_1)), 5000));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
	}

	/** Taps the shown image button of the top window. */
	public static void tapImage(Noza noza, int drawable) throws Exception {
		assertTrue("button " + drawable, Host.waitFor(() -> {
			try {
				return Host.image(Host.top(noza), drawable) != null;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		Host.tap(Host.image(Host.top(noza), drawable));
	}

	/** The task submitter: Submit, then waits for the end of the run. */
	public static void runSubmitter(Noza noza) throws Exception {
		UserSteps.tapText(noza, noza.getString(R.string.submit));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.text(Host.top(noza), noza.getString(R.string.submit_finished)) != null
				|| Host.text(Host.top(noza), noza.getString(R.string.submit_finished_error)) != null, 20000));
	}

	/** A date picker's wheels turned to date (yyyy-MM-dd), then its OK. */
	public static void pickDate(Noza noza, String date) throws Exception {
		assertTrue(Host.waitFor(() -> Host.find(Host.top(noza), DateSelector.class).size() > 0, 5000));
		turn(Host.find(Host.top(noza), DateSelector.class).get(0), date);
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
	}

	/** A date selector's wheels turned to date (yyyy-MM-dd). */
	public static void turn(DateSelector selector, String date) {
		final String[] now = selector.getString().split("-"), to = date.split("-");
		selector.year.setCurrentItem(selector.year.getCurrentItem() + Integer.parseInt(to[0]) - Integer.parseInt(now[0]));
		selector.month.setCurrentItem(Integer.parseInt(to[1]) - 1);
		selector.date.setCurrentItem(Integer.parseInt(to[2]) - 1);
		assertTrue(selector.getString(), selector.getString().startsWith(date));
	}

	/** Picks more target columns in the editor's "Group" line (ColumnFixedList ▸ + ▸ My groups). */
	public static void addTargetColumn(Noza noza, String name) throws Exception {
		tapInputer(noza, R.string.column);
		tapImage(noza, R.drawable.menu_add);
		UserSteps.tapText(noza, name);
		assertTrue(UserSteps.shows(noza, name));
		tapImage(noza, R.drawable.button_ok);
	}

	/** The buttons time written in the mix file a content line points to. */
	public static String buttonsTime(Noza noza, String contentLine) {
		final String mix = torsalor.up.util.Network.getContent(noza, torsalor.up.util.Utils.string2map(contentLine, ";", "=", false).get("mix_url"));
		for (String line : mix.split("\r?\n")) {
			if (line.contains("type=buttons;")) return torsalor.up.util.Encode.decode(torsalor.up.util.Utils.string2map(line, ";", "=", false).get("time"));
		}
		throw new AssertionError(mix);
	}

	/** UserSteps.coachMenu, telling what shows when the column is not there. */
	public static void coachMenu(Noza noza, String columnName) throws Exception {
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.myownedcolumn));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> scrolledTo(noza, columnName), 10000));
		android.view.View item = Host.text(Host.top(noza), columnName);
		while (!(item instanceof torsalor.noza.column.ColumnItemView)) item = (android.view.View) item.getParent();
		UserSteps.longPress(item);
		assertTrue("coach menu", UserSteps.shows(noza, noza.getString(R.string.view_task)));
	}

	/** True once the top window shows the text; meanwhile its lists are scrolled on, as a finger would. */
	public static boolean scrolledTo(Noza noza, String text) {
		if (Host.text(Host.top(noza), text) != null) return true;
		for (android.widget.ListView list : Host.find(Host.top(noza), android.widget.ListView.class)) {
			if (list.getCount() > 0) list.setSelection(list.getLastVisiblePosition() + 1 < list.getCount() ? list.getLastVisiblePosition() + 1 : 0);
		}
		return false;
	}

	/** Taps the value side of the editor line titled title (a TitleInputer). */
	public static void tapInputer(Noza noza, int title) throws Exception {
		assertTrue(UserSteps.shows(noza, noza.getString(title)));
		for (torsalor.up.util.layout.TitleInputer line : Host.find(Host.top(noza), torsalor.up.util.layout.TitleInputer.class)) {
			if (line.isShown() && noza.getString(title).equals(String.valueOf(((android.widget.TextView) line.getChildAt(0)).getText()))) {
				final android.view.View edit = line.getChildAt(2);
				edit.requestRectangleOnScreen(new android.graphics.Rect(0, 0, edit.getWidth(), edit.getHeight()), true);
				Host.waitFor(() -> false, 100);
				Host.tap(edit);
				return;
			}
		}
		throw new AssertionError("no line " + noza.getString(title));
	}

	/** A comment bar (CommentInputer): its field opens the compose prompt; types the text and taps OK. */
	public static void comment(Noza noza, String text) throws Exception {
		assertTrue("comment bar", Host.waitFor(() -> Host.find(Host.top(noza), torsalor.up.doc.CommentInputer.class).size() > 0, 10000));
		final torsalor.up.doc.CommentInputer inputer = Host.find(Host.top(noza), torsalor.up.doc.CommentInputer.class).get(0);
		Host.tap(Host.find(inputer, torsalor.up.util.layout.InputerCleanable.class).get(0).edit);
		assertTrue("compose prompt", Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.util.dialog.PromptImagesAndEmoji, 5000));
		((torsalor.up.util.dialog.PromptImagesAndEmoji) org.robolectric.shadows.ShadowDialog.getLatestDialog()).message.input.setText(text);
		Host.waitFor(() -> false, 200);
		tapImage(noza, R.drawable.button_ok);
		assertTrue("prompt closed", Host.waitFor(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.util.dialog.PromptImagesAndEmoji)
				|| !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000));
	}

	/** A check-in of the user's own on a task of the column, as TaskDialog posts it; the action's record line. */
	public static String checkIn(Noza noza, HashMap<String, String> column, String taskId, String title, String data) {
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id="
				+ column.get("id") + "&column_name=" + torsalor.up.util.Encode.encode(column.get("name")) + "&content_id=" + taskId
				+ "&content_title=" + torsalor.up.util.Encode.encode(title) + "&choice=0&choice_text=Done&data=" + torsalor.up.util.Encode.encode(data)
				+ "&mix_item=b1&mix_item_type=buttons");
		assertTrue(reply, reply.startsWith("_OK_"));
		final String[] lines = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/alarmaction_users.php?column_id="
				+ column.get("id") + "&content_id=" + taskId).split("\r\n");
		return lines[lines.length - 1];
	}

	/** The id of the column's newest content of the type. */
	public static String newestId(Noza noza, HashMap<String, String> column, String type) {
		final String[] lines = contents(noza, column, type).split("\r\n");
		return torsalor.up.util.Utils.string2map(lines[lines.length - 1], ";", "=", false).get("id");
	}
}
