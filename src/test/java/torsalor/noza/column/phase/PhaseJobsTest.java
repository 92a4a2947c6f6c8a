/*
 * Drives the app through the host runner to check a column's paid phases end to end, comparing
 * what the screens show with what the backend stores. phaseList and preview walk the coach's menus
 * to the phase list or a phase's preview. ok waits for and taps the OK image of whatever dialog is
 * on top. phases reads the column's phases straight from the backend. boughtPhase builds the
 * common setup of a free current phase bought by a second user. The purchase tests then complain,
 * freeze, refund or settle, checking the purchase's stored cleared value after each step.
 */
package torsalor.noza.column.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.noza.HostRunner;
import torsalor.noza.JoinedColumnSteps;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Phases of a column: the coach's phase list, creating and editing a phase, its preview and detail, a member's preview, purchases, refunds, disputes and settling. */
@RunWith(HostRunner.class)
public class PhaseJobsTest {

	@Test
	public void phasesOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Pia");
		final HashMap<String, String> column = UserSteps.column(noza, "Summer camp");
		// The phase is added on the backend directly, with its intro URL-encoded, so the test only
		// checks that the coach's list shows it.
		UserSteps.call(noza, "http://column.example/phase/add.php?column_id=" + column.get("id")
				+ "&intro=Week%20one&start=2030-07-01&end=2030-07-07&price=19.9&discount_limit=0&mix=");
		UserSteps.coachMenu(noza, "Summer camp");
		UserSteps.tapText(noza, noza.getString(R.string.phase));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Week one"));
	}

	/** The coach's phase list of the column: title menu → Me → own columns → long press → Phases. */
	static PhaseList phaseList(Noza noza, String column) throws Exception {
		UserSteps.coachMenu(noza, column);
		UserSteps.tapText(noza, noza.getString(R.string.phase));
		// The list loads after the tap, so the helper waits up to 10 s and then reads the top
		// dialog again to return it.
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseList.class) != null, 10000));
		return JoinedColumnSteps.topDialog(PhaseList.class);
	}

	/** Taps OK on the dialog on top. */
	static void ok(Noza noza) throws Exception {
		// The lookup may throw while the top window is changing, so a failed lookup counts as not
		// ready yet instead of ending the wait.
		assertTrue(Host.waitFor(() -> {
			try {
				return Host.image(Host.top(noza), R.drawable.button_ok) != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
	}

	/** The stand-in's phases of the column. */
	static String phases(Noza noza, String column) {
		// The reply holds one line per phase, split on \r\n by callers, each a ;-separated list of
		// key=value pairs with encoded values.
		return UserSteps.call(noza, "http://column.example/phase/list.php?column_id=" + column);
	}

	@Test
	public void createAPhase() throws Exception {
		final Noza noza = UserSteps.start("Max");
		final HashMap<String, String> column = UserSteps.column(noza, "Run camp");
		phaseList(noza, "Run camp");
		UserSteps.tapText(noza, noza.getString(R.string.add_phase));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = JoinedColumnSteps.topDialog(PhaseEditor.class);
		Host.waitFor(() -> editor.period.isShown(), 5000);
		// Tapping the period field opens the date chooser, and ok accepts the dates as shown.
		Host.tap(editor.period.edit);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.choosedate)));
		ok(noza);
		editor.price.edit.setText("19.9");
		editor.intro.edit.setText("Week one");
		// The first OK submits the editor; the OK text then closes the confirmation that follows.
		ok(noza);
		UserSteps.tapText(noza, "OK");
		// Back on the list, the new phase shows; the backend holds it as entered.
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Week one"));
		// With a single phase the whole reply parses as one map; intro and start are stored
		// encoded, so they are decoded before comparing.
		final HashMap<String, String> phase = Utils.string2map(phases(noza, column.get("id")), ";", "=", false);
		assertEquals("Week one", Encode.decode(phase.get("phase_intro")));
		assertEquals(19.9f, Utils.getFloat(phase.get("price"), 0), 0.001f);
		// Because the chooser was confirmed unchanged, the test expects the phase to start today.
		assertEquals(Utils.getDate(), Encode.decode(phase.get("phase_start")));
	}

	@Test
	public void phaseEditorNeedsIntroPeriodAndPrice() throws Exception {
		final Noza noza = UserSteps.start("Ned");
		final HashMap<String, String> column = UserSteps.column(noza, "Swim camp");
		phaseList(noza, "Swim camp");
		UserSteps.tapText(noza, noza.getString(R.string.add_phase));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = JoinedColumnSteps.topDialog(PhaseEditor.class);
		Host.waitFor(() -> editor.period.isShown(), 5000);
		// Checks run in a fixed order: with everything empty, the intro error shows first, then
		// the period error once an intro is set, then the price error.
		ok(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.shortintro_error)));
		UserSteps.tapText(noza, "OK");
		editor.intro.edit.setText("Week two");
		ok(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.period_error)));
		UserSteps.tapText(noza, "OK");
		Host.tap(editor.period.edit);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.choosedate)));
		ok(noza);
		// A price of 0.004 is refused with the price error, the same as a missing one.
		editor.price.edit.setText("0.004");
		ok(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.price_error)));
		// After three refused submits the backend lists nothing; trim makes a reply of only line
		// breaks count as empty.
		assertEquals("", phases(noza, column.get("id")).trim());
	}

	/** Opens the phase's preview from the coach's list. */
	static PhasePreview preview(Noza noza, String column, String intro) throws Exception {
		phaseList(noza, column);
		UserSteps.tapText(noza, intro);
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePreview.class) != null, 10000));
		return JoinedColumnSteps.topDialog(PhasePreview.class);
	}

	@Test
	public void previewAndEditAPhase() throws Exception {
		final Noza noza = UserSteps.start("Oli");
		final HashMap<String, String> column = UserSteps.column(noza, "Row camp");
		final String me = UserSteps.user(noza).id;
		// The last argument sets a discount limit of 0.5, which the edit below must keep.
		JoinedColumnSteps.phase(noza, me, column.get("id"), "Week three", JoinedColumnSteps.day(1), JoinedColumnSteps.day(7), "9.9", "0.5");
		preview(noza, "Row camp", "Week three");
		// The preview's title is the phase text followed by the column's name in brackets.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.phase) + "(Row camp)"));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Week three"));
		// The coach edits it: the editor comes filled in, and the same phase takes the new price, keeping its discount limit.
		UserSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = JoinedColumnSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> "Week three".equals(editor.intro.edit.getText().toString()), 5000));
		assertEquals("9.9", editor.price.edit.getText().toString());
		editor.price.edit.setText("12.5");
		ok(noza);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.submit_ok)));
		// One line means the edit updated the existing phase instead of adding a second.
		final String[] lines = phases(noza, column.get("id")).trim().split("\r\n");
		assertEquals(1, lines.length);
		assertEquals(12.5f, Utils.getFloat(Utils.string2map(lines[0], ";", "=", false).get("price"), 0), 0.001f);
		assertEquals(0.5f, Utils.getFloat(Utils.string2map(lines[0], ";", "=", false).get("discount_limit"), 0), 0.001f);
	}

	@Test
	public void aPhaseDetailAtASecureAddressShowsInPreviewAndEditor() throws Exception {
		final Noza noza = UserSteps.start("Pam");
		final HashMap<String, String> column = UserSteps.column(noza, "Dive camp");
		// The detail mix, uploaded as the editor uploads it, kept at its https address.
		final java.io.File file = new java.io.File(noza.getExternalFilesDir(null), "detail.mix");
		// The detail is written as a mix file and uploaded the way the editor uploads it; the
		// returned address is switched from http to https before it is stored on the phase.
		java.nio.file.Files.write(file.toPath(), JoinedColumnSteps.mix("Dive twice a week").getBytes("UTF-8"));
		final String url = torsalor.noza.Url.uploadData(UserSteps.user(noza), "file://" + file.getPath(), null).replaceFirst("^http://", "https://");
		final String reply = UserSteps.call(noza, "http://column.example/phase/add.php?column_id=" + column.get("id") + "&intro=" + Encode.encode("Week six")
				+ "&start=" + JoinedColumnSteps.day(1) + "&end=" + JoinedColumnSteps.day(7) + "&price=9.9&discount_limit=-1&mix=" + Encode.encode(url));
		// A discount limit of -1 is sent here; the test only needs the add to be accepted.
		assertTrue(reply, reply.startsWith("_OK_"));
		preview(noza, "Dive camp", "Week six");
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Dive twice a week"));
		UserSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = JoinedColumnSteps.topDialog(PhaseEditor.class);
		// The editor fetches the detail from its https address, so its mix field fills in later;
		// the test waits up to 10 s for it.
		assertTrue(Host.waitFor(() -> editor.xml.edit.getText().toString().contains("Dive twice a week"), 10000));
	}

	@Test
	public void aNewDetailShowsWhenThePhaseIsOpenedAgain() throws Exception {
		final Noza noza = UserSteps.start("Rae");
		final HashMap<String, String> column = UserSteps.column(noza, "Sail camp");
		JoinedColumnSteps.phase(noza, UserSteps.user(noza).id, column.get("id"), "Week seven", JoinedColumnSteps.day(1), JoinedColumnSteps.day(7), "9.9");
		preview(noza, "Sail camp", "Week seven");
		UserSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = JoinedColumnSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> "Week seven".equals(editor.intro.edit.getText().toString()), 5000));
		// The coach writes the phase's detail in the mix editor, then submits the phase.
		torsalor.up.doc.DocumentSteps.tap(editor.xml.edit);
		// Tapping the mix field opens a MixEditor as the newest dialog; the short pause lets its
		// function bar be laid out before it is searched.
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.mix.MixEditor, 10000));
		Host.waitFor(() -> false, 300);
		final torsalor.up.mix.MixEditor mixEditor = (torsalor.up.mix.MixEditor) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The text function in the mix editor's function bar opens an item text editor, which
		// becomes the newest dialog.
		torsalor.up.doc.DocumentSteps.tap(Host.text(Host.find(mixEditor.getWindow().getDecorView(), torsalor.up.util.layout.FunctionsLayout.class).get(0), noza.getString(R.string.text)));
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.mix.ItemTextEditor, 5000));
		final android.app.Dialog textEditor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Host.find(textEditor.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("Bring a towel");
		torsalor.up.doc.DocumentSteps.tap(Host.image(textEditor.getWindow().getDecorView(), R.drawable.button_ok));
		// OK on the text editor closes it, and only then is the mix editor submitted.
		assertTrue(Host.waitFor(() -> !textEditor.isShowing(), 5000));
		torsalor.up.doc.DocumentSteps.tap(Host.image(mixEditor.getWindow().getDecorView(), R.drawable.button_submit));
		// Submitting the mix editor writes the new detail back into the phase editor's field; this
		// is the longest wait in the file.
		assertTrue(Host.waitFor(() -> editor.xml.edit.getText().toString().contains("Bring a towel"), 15000));
		ok(noza);
		UserSteps.tapText(noza, "OK");
		// After the phase is saved and the confirmation is closed, the list is back on top and the
		// phase is opened from it again.
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseList.class) != null, 10000));
		// Opened again from the list, the phase shows its new detail.
		UserSteps.tapText(noza, "Week seven");
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePreview.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Bring a towel"));
	}

	@Test
	public void aStartedPhaseCantBeMovedIntoThePast() throws Exception {
		final Noza noza = UserSteps.start("Pat");
		final HashMap<String, String> column = UserSteps.column(noza, "Ski camp");
		final String me = UserSteps.user(noza).id;
		// The phase started two days ago, so moving its period is refused.
		JoinedColumnSteps.phase(noza, me, column.get("id"), "Week four", JoinedColumnSteps.day(-2), JoinedColumnSteps.day(5), "9.9");
		preview(noza, "Ski camp", "Week four");
		UserSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = JoinedColumnSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> "Week four".equals(editor.intro.edit.getText().toString()), 5000));
		editor.price.edit.setText("1");
		ok(noza);
		// The save is refused with the period error, and the backend keeps the old price of 9.9.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.period_error_1)));
		assertEquals(9.9f, Utils.getFloat(Utils.string2map(phases(noza, column.get("id")), ";", "=", false).get("price"), 0), 0.001f);
	}

	@Test
	public void aMemberPreviewsAPhaseWithoutCoachButtons() throws Exception {
		final Noza noza = UserSteps.start("Quin");
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Yoga camp", null);
		JoinedColumnSteps.phase(noza, coach, column.get("id"), "Week five", JoinedColumnSteps.day(3), JoinedColumnSteps.day(9), "5");
		// A member opens the coach's column through the in-app column link.
		torsalor.noza.Url.open(JoinedColumnSteps.layout(noza), "torsalor:column?id=" + column.get("id"));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(torsalor.noza.column.ColumnViewer.class) != null, 10000));
		// The user scrolls down to the charges.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> {
			// Each poll scrolls every list to its last row so the charges row is laid out; the
			// wait ends once a text containing 1 phases shows.
			for (android.widget.ListView list : Host.find(Host.top(noza), android.widget.ListView.class)) list.setSelection(list.getCount() - 1);
			return textWith(noza, "1 phases") != null;
		}, 10000));
		UserSteps.tapText(noza, textWith(noza, "1 phases"));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhaseList.class) != null, 10000));
		// A member's phase list has neither the add button nor the column's purchase list.
		assertTrue(Host.text(Host.top(noza), noza.getString(R.string.add_phase)) == null && Host.text(Host.top(noza), noza.getString(R.string.column_purchase_list)) == null);
		UserSteps.tapText(noza, "Week five");
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePreview.class) != null, 10000));
		// A member's preview shows the pay hint but neither the edit button nor the phase's
		// purchase list.
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.pay_preview_hint)));
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.edit_phase_)));
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.phase_purchase_list)));
	}

	/** The first shown text on top that contains part. */
	static String textWith(Noza noza, String part) {
		// Texts are searched in the order the top window lists them, and null means none matched.
		for (String text : Host.texts(Host.top(noza))) if (text.contains(part)) return text;
		return null;
	}

	@Test
	public void aBuyerComplainsAboutAPurchase() throws Exception {
		final Noza noza = UserSteps.start("Ray");
		final String coach = UserSteps.otherUser(noza);
		final HashMap<String, String> column = JoinedColumnSteps.columnOf(noza, coach, "Dance camp", null);
		// A price of 0 starting today makes a free current phase, which the user buys after
		// joining.
		final HashMap<String, String> phase = JoinedColumnSteps.phase(noza, coach, column.get("id"), "Week six", JoinedColumnSteps.day(0), JoinedColumnSteps.day(6), "0");
		final String me = UserSteps.user(noza).id;
		JoinedColumnSteps.join(noza, column.get("id"));
		JoinedColumnSteps.purchase(noza, me, column, phase);
		// The purchase shortcut opens the buyer's own purchase list.
		torsalor.noza.Url.open(JoinedColumnSteps.layout(noza), PhasePurchase.SHORTCUT);
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.my_purchase_list)));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		UserSteps.tapText(noza, noza.getString(R.string.complain_));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(torsalor.up.util.dialog.Prompt.class) != null, 10000));
		// The complaint prompt takes its reason from its first input field.
		Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0).setText("No lessons");
		ok(noza);
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, noza.getString(R.string.reason_) + "No lessons"));
		final HashMap<String, String> stored = JoinedColumnSteps.purchaseOf(noza, me);
		// After the complaint the purchase is stored with cleared -1 and the reason encoded.
		assertEquals("-1", stored.get("cleared"));
		assertEquals("No lessons", Encode.decode(stored.get("clear_deny_reason")));
		// Withdrawn, the purchase waits for settling again.
		UserSteps.tapText(noza, noza.getString(R.string.complain_cancel));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		// Withdrawing sets cleared back to 0, the pending value.
		assertEquals("0", JoinedColumnSteps.purchaseOf(noza, me).get("cleared"));
	}

	/** The registered coach's column with a free current phase, bought by another user; {column, phase, buyer id}. */
	static Object[] boughtPhase(Noza noza, String name, String intro) {
		// The test's own user is the coach here, so the purchase lists opened later belong to the
		// coach.
		final HashMap<String, String> column = UserSteps.column(noza, name);
		final HashMap<String, String> phase = JoinedColumnSteps.phase(noza, UserSteps.user(noza).id, column.get("id"), intro, JoinedColumnSteps.day(0), JoinedColumnSteps.day(6), "0");
		final String buyer = UserSteps.otherUser(noza);
		// The buyer gets the name Buyer plus their id, which paidMembersOfTheCurrentPhase looks
		// for on screen.
		UserSteps.callAs(noza, buyer, "http://user.app.example/sync.php?username=Buyer" + buyer + "&sex=1");
		// The buyer follows the column with no approval needed before buying.
		UserSteps.callAs(noza, buyer, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		JoinedColumnSteps.purchase(noza, buyer, column, phase);
		// Callers cast the parts back: index 0 is the column map, 1 the phase map, 2 the buyer's
		// id.
		return new Object[] {column, phase, buyer};
	}

	@Test
	public void theCoachRefundsAPurchase() throws Exception {
		final Noza noza = UserSteps.start("Sam");
		final String buyer = (String) boughtPhase(noza, "Golf camp", "Week seven")[2];
		phaseList(noza, "Golf camp");
		UserSteps.tapText(noza, noza.getString(R.string.column_purchase_list));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		// The coach can't complain about his own income, only give it back.
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.complain_)));
		UserSteps.tapText(noza, noza.getString(R.string.return_to_user));
		// The platform OK confirms the refund dialog.
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.pay_cleared_return)));
		// A coach refund of a pending purchase is stored as cleared -3.
		assertEquals("-3", JoinedColumnSteps.purchaseOf(noza, buyer).get("cleared"));
	}

	@Test
	public void theCoachAsksToSettleAPhase() throws Exception {
		final Noza noza = UserSteps.start("Tom");
		final String buyer = (String) boughtPhase(noza, "Judo camp", "Week eight")[2];
		phaseList(noza, "Judo camp");
		// The coach's list shows how many purchases are not settled, with {n} filled in as 1.
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, noza.getString(R.string.purchase_not_cleared).replace("{n}", "1")));
		UserSteps.tapText(noza, "Week eight");
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePreview.class) != null, 10000));
		UserSteps.tapText(noza, noza.getString(R.string.phase_purchase_list));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_liquidation));
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		// Asking to settle is shown by a non-empty clear_request_date on the buyer's purchase,
		// which appears after a delay.
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.purchaseOf(noza, buyer).get("clear_request_date").length() > 0, 10000));
	}

	@Test
	public void theManagerSettlesADispute() throws Exception {
		// The app starts as the manager, who is also the coach for boughtPhase.
		final Noza noza = torsalor.noza.manager.ManagerSteps.start(null);
		final Object[] bought = boughtPhase(noza, "Polo camp", "Week nine");
		final String buyer = (String) bought[2];
		final String id = JoinedColumnSteps.purchaseOf(noza, buyer).get("id");
		// The buyer's complaint is posted on the backend with cleared -1 and an encoded reason, as
		// the complain prompt would send it.
		UserSteps.callAs(noza, buyer, "http://follow.service.example/purchase_status.php?purchase_id=" + id + "&column_name=Polo&cleared=-1&extra=" + Encode.encode("Coach left"));
		torsalor.noza.manager.ManagerSteps.manager(noza);
		UserSteps.tapText(noza, noza.getString(R.string.column_purchase_complained));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, noza.getString(R.string.reason_) + "Coach left"));
		UserSteps.tapText(noza, noza.getString(R.string.return_to_user));
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, noza.getString(R.string.pay_cleared_complain_manager_return)));
		// A manager refund of a disputed purchase is stored as cleared -5.
		assertEquals("-5", JoinedColumnSteps.purchaseOf(noza, buyer).get("cleared"));
	}

	@Test
	public void paidMembersOfTheCurrentPhase() throws Exception {
		final Noza noza = UserSteps.start("Uma");
		final Object[] bought = boughtPhase(noza, "Kite camp", "Week ten");
		final String buyer = (String) bought[2];
		// Another member who has not paid.
		final String other = UserSteps.otherUser(noza);
		// A second member, named Free plus their id, joins the column but buys nothing.
		UserSteps.callAs(noza, other, "http://user.app.example/sync.php?username=Free" + other + "&sex=1");
		UserSteps.callAs(noza, other, "http://follow.service.example/add.php?column_id=" + ((HashMap<?, ?>) bought[0]).get("id") + "&need_approval=0&joinchat=");
		preview(noza, "Kite camp", "Week ten");
		UserSteps.tapText(noza, noza.getString(R.string.view_pay_members));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, "Buyer" + buyer));
		// An absence can't be waited for, so a plain pause lets the list finish before the unpaid
		// member is checked as missing.
		Host.waitFor(() -> false, 500);
		assertNull(textWith(noza, "Free" + other));
	}

	@Test
	public void theManagerFreezesAPendingPurchase() throws Exception {
		final Noza noza = torsalor.noza.manager.ManagerSteps.start(null);
		final String buyer = (String) boughtPhase(noza, "Surf camp", "Week eleven")[2];
		torsalor.noza.manager.ManagerSteps.manager(noza);
		// The manager reaches the phase through the list of all phases, not the coach's menu.
		UserSteps.tapText(noza, noza.getString(R.string.all_phase));
		UserSteps.tapText(noza, "Week eleven");
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePreview.class) != null, 10000));
		UserSteps.tapText(noza, noza.getString(R.string.phase_purchase_list));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePurchase.class) != null, 10000));
		UserSteps.tapText(noza, noza.getString(R.string.freeze));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(torsalor.up.util.dialog.Prompt.class) != null, 10000));
		Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0).setText("Checking");
		ok(noza);
		// The purchase row shows the freeze text, then ##, then the reason.
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, noza.getString(R.string.pay_cleared_freeze) + " ## " + noza.getString(R.string.reason_) + "Checking"));
		// A frozen purchase is stored as cleared -2, and unfreezing sets it back to 0.
		assertEquals("-2", JoinedColumnSteps.purchaseOf(noza, buyer).get("cleared"));
		// Unfrozen, it waits for settling again.
		UserSteps.tapText(noza, noza.getString(R.string.freeze_cancel));
		assertTrue(UserSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		assertEquals("0", JoinedColumnSteps.purchaseOf(noza, buyer).get("cleared"));
	}

	@Test
	public void theCoachRefundsADisputeFromHisIncome() throws Exception {
		final Noza noza = UserSteps.start("Vic");
		final String buyer = (String) boughtPhase(noza, "Chess camp", "Week twelve")[2];
		final String id = JoinedColumnSteps.purchaseOf(noza, buyer).get("id");
		UserSteps.callAs(noza, buyer, "http://follow.service.example/purchase_status.php?purchase_id=" + id + "&column_name=Chess&cleared=-1&extra=" + Encode.encode("Too easy"));
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.myaccount));
		// The coach's income list is reached through the account page.
		UserSteps.tapText(noza, noza.getString(R.string.my_coach_purchase_list));
		assertTrue(Host.waitFor(() -> JoinedColumnSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, noza.getString(R.string.reason_) + "Too easy"));
		// The coach can't withdraw the buyer's complaint, only give the money back.
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.complain_cancel)));
		UserSteps.tapText(noza, noza.getString(R.string.return_to_user));
		UserSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.texts(Host.top(noza)).toString(), JoinedColumnSteps.showsPart(noza, noza.getString(R.string.pay_cleared_complain_coach_return)));
		// A coach refund of a disputed purchase is stored as cleared -4.
		assertEquals("-4", JoinedColumnSteps.purchaseOf(noza, buyer).get("cleared"));
	}
}
