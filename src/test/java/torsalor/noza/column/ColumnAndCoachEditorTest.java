/*
 * Robolectric tests for the column editor and the coach request form. Column tests create a column
 * or open an existing one's editor, fill its fields and pickers, and submit with OK followed by a
 * confirming OK. They then wait for the editor to close and compare the stored column record field
 * by field, after decoding. Validation tests leave a required field empty and check that the error
 * text shows and nothing is stored. The coach form tests submit a profile request, then check the
 * backend profile and the app's own profile after its sync, and reopen the form to see the values
 * read back.
 */
package torsalor.noza.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Encode;

/** Creating or editing a column (ColumnEditor), the coach profile and qualification (CoachEditor). */
@RunWith(HostRunner.class)
public class ColumnAndCoachEditorTest {

	/**
	 * Returns boolean so it can end an || chain inside assertTrue. It always throws, carrying the
	 * screen's texts.
	 */
	private static boolean fail(String why) {
		throw new AssertionError(why);
	}

	/**
	 * Returns the editor only once it is on top and its content view is VISIBLE, so fields are set
	 * on a shown form. On timeout the fail branch reports every text on screen.
	 */
	private static ColumnEditor editor(NozaLayout layout) throws Exception {
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnEditor.class) != null
				&& ColumnSteps.top(ColumnEditor.class).frame.content.getVisibility() == View.VISIBLE, 10000)
				|| fail(Host.texts(Host.top((Activity) layout.context)).toString()));
		return ColumnSteps.top(ColumnEditor.class);
	}

	@Test
	public void createSelfStudyColumnFromMyGroups() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Fay");
		final String name = ColumnSteps.unique("Dawn");
		// Creates the column with type "self" from the owned-columns screen.
		final ColumnEditor editor = OwnColumnSteps.create(layout, "self");
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "dawn"));
		editor.name.setText(name);
		editor.intro.setText("Runs at six");
		ColumnSteps.ok(layout);
		// Submitting asks for confirmation. The editor closing afterwards shows the save went
		// through.
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));

		// The new column shows in My groups, and the stand-in holds it as sent.
		ColumnSteps.waitText(layout, name, 10000);
		// Finds the new record by owner and name, since the test has no id for a column created
		// through the screen.
		final HashMap<String, String> column = OwnColumnSteps.ownColumn(layout.user.id, name);
		assertEquals("self", column.get("type"));
		assertEquals("Runs at six", Encode.decode(column.get("intro")));
		// The picture is stored as an http URL, so it was uploaded before the column was saved.
		assertTrue(Encode.decode(column.get("icon")).startsWith("http://"));
	}

	@Test
	public void editFromTheViewerKeepsIdAndPictureAndChangesNameAndApproval() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Gus");
		final String name = ColumnSteps.unique("Old");
		final String pic = "http://u1.upapp.example/files/f/1/old.png";
		// The extra argument makes the column a self column without approval and gives it a known
		// picture URL, which the editor must show back.
		final String cid = ColumnSteps.columnOf(layout.user.id, name, "self&need_approval=0&pic=" + Encode.encode(pic));
		final String renamed = ColumnSteps.unique("New");

		OwnColumnSteps.coachMenu(layout, name);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.view_detail));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.editcolumn));
		final ColumnEditor editor = editor(layout);
		// The editor opens filled with the stored name and picture.
		assertEquals(name, editor.name.getText());
		assertEquals(pic, editor.imagePicker.getIcon());
		editor.name.setText(renamed);
		OwnColumnSteps.choose(layout, layout.context.getString(R.string.needapproval));
		ColumnSteps.ok(layout);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));

		final HashMap<String, String> column = ColumnSteps.column(cid);
		assertEquals(renamed, Encode.decode(column.get("name")));
		assertEquals("1", column.get("need_approval"));
		// The picture is kept as it was, since it was not touched.
		assertEquals(pic, Encode.decode(column.get("icon")));
		// No column is left under the old name, so the record was renamed in place and not copied.
		// The lookup by cid above shows the id is unchanged.
		assertNull(OwnColumnSteps.ownColumn(layout.user.id, name));
	}

	@Test
	public void editingARefusedColumnSendsItBackForReview() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Kay");
		final String name = ColumnSteps.unique("Redo");
		final String cid = ColumnSteps.columnOf(layout.user.id, name, "&pic=" + Encode.encode("http://u1.upapp.example/files/f/1/redo.png"));
		// Refuses the column on the backend with a reason, before the owner opens it.
		ColumnSteps.http("http://column.app.example/disable.php?id=1&column_id=" + cid + "&disable=true&reason=blurry");

		// My groups: a refused column asks first, then shows its detail, whose button edits it.
		OwnColumnSteps.menu(layout, R.string.me);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.myownedcolumn));
		ColumnSteps.longPress(ColumnSteps.row(layout, name));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.editcolumn));
		final ColumnEditor editor = editor(layout);
		editor.intro.setText("Sharper picture now");
		ColumnSteps.ok(layout);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));
		// After the edit, both the editor's column object and the stored record hold disabled as
		// 1.
		assertEquals(1, editor.column.disabled);
		assertEquals("1", ColumnSteps.column(cid).get("disabled"));
	}

	@Test
	public void onlyAnApprovedCoachCreatesACoachedColumn() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Lea");
		ColumnSteps.http("http://user.app.example/coachapprove.php?id=1&userid=" + layout.user.id + "&action=approve");
		final String name = ColumnSteps.unique("Coached");
		layout.user.sync(null, null);
		// Waits until the app's profile holds is_coach 2 after the approve request and the sync.
		// Otherwise the create flow would see a plain user and open the coach form instead, as in
		// the next test.
		assertTrue(Host.waitFor(() -> layout.user.profile.is_coach == 2, 10000));
		final ColumnEditor editor = OwnColumnSteps.create(layout, "");
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "coached"));
		editor.name.setText(name);
		editor.intro.setText("With a coach");
		ColumnSteps.ok(layout);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));
		// My groups reloads on dismiss: a reply after the test ends would lay the list out in the next test's setUp (no app yet, NPE)
		ColumnSteps.waitText(layout, name, 10000);
		// A column created with an empty type is stored with an empty type field.
		assertEquals("", OwnColumnSteps.ownColumn(layout.user.id, name).get("type"));
	}

	@Test
	public void aPlainUserCreatingACoachedColumnGetsTheCoachForm() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Mo");
		OwnColumnSteps.menu(layout, R.string.me);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.myownedcolumn));
		// Keeps tapping the create entry until a dialog with an OK button is up.
		OwnColumnSteps.tapUntil(layout, layout.context.getString(R.string.create_column),
				() -> ColumnSteps.textIn(Host.top((Activity) layout.context), layout.context.getString(android.R.string.ok)) != null);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		coachEditor(layout);
		// Confirming leads to the coach form, and no column editor is opened at all.
		assertNull(ColumnSteps.top(ColumnEditor.class));
	}

	@Test
	public void aColumnForWomenOnlyKeepsItsSexLimit() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Nia");
		final String name = ColumnSteps.unique("Ladies");
		final ColumnEditor editor = OwnColumnSteps.create(layout, "self");
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "ladies"));
		editor.name.setText(name);
		editor.intro.setText("Ladies run");
		OwnColumnSteps.choose(layout, layout.context.getString(R.string.column_limitsex_female));
		ColumnSteps.ok(layout);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));
		ColumnSteps.waitText(layout, name, 10000);
		final HashMap<String, String> column = OwnColumnSteps.ownColumn(layout.user.id, name);
		// The stored sex limit is compared verbatim with the value this choice produces.
		assertEquals("[1][3][5][7]", Encode.decode(column.get("limit_sex")));
	}

	@Test
	public void aColumnLimitedToAProvinceKeepsIt() throws Exception {
		final String province = "0" + ColumnSteps.unique("prov");
		// Another user is given the province first, so it is among the entries the province picker
		// lists for the tap below.
		ColumnSteps.http("http://user.app.example/sync.php?id=" + ColumnSteps.otherUser("Oz", false) + "&province=" + province);
		final NozaLayout layout = ColumnSteps.start("Pia");
		final String name = ColumnSteps.unique("Local");
		final ColumnEditor editor = OwnColumnSteps.create(layout, "self");
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "local"));
		editor.name.setText(name);
		editor.intro.setText("Neighbours");
		OwnColumnSteps.choose(layout, layout.context.getString(R.string.province));
		ColumnSteps.tapText(layout, province);
		// Picking the province returns to the same editor, which must be on top again before OK is
		// pressed.
		assertTrue(Host.waitFor(() -> ColumnSteps.top(ColumnEditor.class) == editor, 5000));
		ColumnSteps.ok(layout);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));
		ColumnSteps.waitText(layout, name, 10000);
		final HashMap<String, String> column = OwnColumnSteps.ownColumn(layout.user.id, name);
		assertEquals(province, Encode.decode(column.get("limit_province")));
		// Only the province is stored, and the city limit stays empty.
		assertEquals("", Encode.decode(column.get("limit_city")));
	}

	@Test
	public void aColumnWithoutIntroIsNotSent() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Hal");
		final String name = ColumnSteps.unique("Bare");
		final ColumnEditor editor = OwnColumnSteps.create(layout, "self");
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "bare"));
		editor.name.setText(name);
		ColumnSteps.ok(layout);
		// Submitting without an intro shows the short-intro error instead of the confirmation.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.shortintro_error), 5000);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		// After the error is dismissed the editor is still open, and no column exists under the
		// name.
		assertTrue(editor.isShowing());
		assertNull(OwnColumnSteps.ownColumn(layout.user.id, name));
	}

	/**
	 * Like editor, waits for the form to be on top with its content visible, but without the texts
	 * on timeout.
	 */
	private static CoachEditor coachEditor(NozaLayout layout) throws Exception {
		assertTrue(Host.waitFor(() -> ColumnSteps.top(CoachEditor.class) != null
				&& ColumnSteps.top(CoachEditor.class).frame.content.getVisibility() == View.VISIBLE, 10000));
		return ColumnSteps.top(CoachEditor.class);
	}

	@Test
	public void becomeACoachFromMe() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Ivy");
		OwnColumnSteps.menu(layout, R.string.me);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.coach_request));
		final CoachEditor editor = coachEditor(layout);
		// The condition is never true, so this is a fixed pause of one and a half seconds.
		Host.waitFor(() -> false, 1500); // the form fills in the bank card from the server first, as a user would see before typing
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "id"));
		editor.name.setText("Ivy Stone");
		editor.phone.setText("5551234");
		editor.qq.setText("778899");
		editor.intro.setText("Yoga since 2010");
		editor.cardBank.setText("River Bank");
		editor.cardNo.setText("6222000011112222");
		ColumnSteps.ok(layout);
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 10000));

		// The request is stored (pending coach), and the app's own profile holds it after the sync on dismiss.
		final HashMap<String, String> me = ColumnSteps.record(ColumnSteps.http("http://user.app.example/profile.php?userid=" + layout.user.id));
		assertEquals("1", me.get("is_coach"));
		assertEquals("Ivy Stone", Encode.decode(me.get("coach_name")));
		// The coach's ID picture is stored as an uploaded http URL.
		assertTrue(Encode.decode(me.get("coach_id")).startsWith("http://"));
		assertTrue(Host.waitFor(() -> "Ivy Stone".equals(layout.user.profile.coach_name), 10000));

		// Opened again, the editor shows what was sent, the bank card read back from the server.
		new CoachEditor(layout, null);
		final CoachEditor again = coachEditor(layout);
		assertEquals("5551234", again.phone.getText());
		// The phone is checked at once, but the card number is polled because it is read back from
		// the server after the form shows.
		assertTrue(Host.waitFor(() -> "6222000011112222".equals(again.cardNo.getText()), 10000));
		assertEquals("River Bank", again.cardBank.getText());
	}

	@Test
	public void coachFormWithoutPhoneIsNotSent() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Jon");
		OwnColumnSteps.menu(layout, R.string.me);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.coach_request));
		final CoachEditor editor = coachEditor(layout);
		editor.imagePicker.setIcon(OwnColumnSteps.picture(layout, "id"));
		editor.name.setText("Jon Doe");
		ColumnSteps.ok(layout);
		// Without a phone, the coach-phone error shows and the request is not sent.
		ColumnSteps.waitText(layout, layout.context.getString(R.string.coachphone_error), 5000);
		final HashMap<String, String> me = ColumnSteps.record(ColumnSteps.http("http://user.app.example/profile.php?userid=" + layout.user.id));
		// The backend profile still holds is_coach as "0", so nothing was stored.
		assertEquals("0", me.get("is_coach"));
	}
}
