package torsalor.noza.column.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.NozaBSteps;
import torsalor.noza.NozaGSteps;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** nozaG: jobs 55-57: create or edit a phase, phase preview, purchases and disputes. */
@RunWith(HostRunner.class)
public class PhaseJobs2Test {

	/** The coach's phase list of the column: title menu → Me → own columns → long press → Phases. */
	static PhaseList phaseList(Noza noza, String column) throws Exception {
		NozaBSteps.coachMenu(noza, column);
		NozaBSteps.tapText(noza, noza.getString(R.string.phase));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseList.class) != null, 10000));
		return NozaGSteps.topDialog(PhaseList.class);
	}

	/** Taps OK on the dialog on top. */
	static void ok(Noza noza) throws Exception {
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
		return NozaBSteps.call(noza, "http://column.example/phase/list.php?column_id=" + column);
	}

	@Test
	public void createAPhase() throws Exception {
		final Noza noza = NozaBSteps.start("Max");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Run camp");
		phaseList(noza, "Run camp");
		NozaBSteps.tapText(noza, noza.getString(R.string.add_phase));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = NozaGSteps.topDialog(PhaseEditor.class);
		Host.waitFor(() -> editor.period.isShown(), 5000);
		Host.tap(editor.period.edit);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.choosedate)));
		ok(noza);
		editor.price.edit.setText("19.9");
		editor.intro.edit.setText("Week one");
		ok(noza);
		NozaBSteps.tapText(noza, "OK");
		// Back on the list, the new phase shows; the backend holds it as entered.
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaBSteps.shows(noza, "Week one"));
		final HashMap<String, String> phase = Utils.string2map(phases(noza, column.get("id")), ";", "=", false);
		assertEquals("Week one", Encode.decode(phase.get("phase_intro")));
		assertEquals(19.9f, Utils.getFloat(phase.get("price"), 0), 0.001f);
		assertEquals(Utils.getDate(), Encode.decode(phase.get("phase_start")));
	}

	@Test
	public void phaseEditorNeedsIntroPeriodAndPrice() throws Exception {
		final Noza noza = NozaBSteps.start("Ned");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Swim camp");
		phaseList(noza, "Swim camp");
		NozaBSteps.tapText(noza, noza.getString(R.string.add_phase));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = NozaGSteps.topDialog(PhaseEditor.class);
		Host.waitFor(() -> editor.period.isShown(), 5000);
		ok(noza);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.shortintro_error)));
		NozaBSteps.tapText(noza, "OK");
		editor.intro.edit.setText("Week two");
		ok(noza);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.period_error)));
		NozaBSteps.tapText(noza, "OK");
		Host.tap(editor.period.edit);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.choosedate)));
		ok(noza);
		editor.price.edit.setText("0.004");
		ok(noza);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.price_error)));
		assertEquals("", phases(noza, column.get("id")).trim());
	}

	/** Opens the phase's preview from the coach's list. */
	static PhasePreview preview(Noza noza, String column, String intro) throws Exception {
		phaseList(noza, column);
		NozaBSteps.tapText(noza, intro);
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePreview.class) != null, 10000));
		return NozaGSteps.topDialog(PhasePreview.class);
	}

	@Test
	public void previewAndEditAPhase() throws Exception {
		final Noza noza = NozaBSteps.start("Oli");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Row camp");
		final String me = NozaBSteps.user(noza).id;
		NozaGSteps.phase(noza, me, column.get("id"), "Week three", NozaGSteps.day(1), NozaGSteps.day(7), "9.9", "0.5");
		preview(noza, "Row camp", "Week three");
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.phase) + "(Row camp)"));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Week three"));
		// The coach edits it: the editor comes filled in, and the same phase takes the new price, keeping its discount limit.
		NozaBSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = NozaGSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> "Week three".equals(editor.intro.edit.getText().toString()), 5000));
		assertEquals("9.9", editor.price.edit.getText().toString());
		editor.price.edit.setText("12.5");
		ok(noza);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.submit_ok)));
		final String[] lines = phases(noza, column.get("id")).trim().split("\r\n");
		assertEquals(1, lines.length);
		assertEquals(12.5f, Utils.getFloat(Utils.string2map(lines[0], ";", "=", false).get("price"), 0), 0.001f);
		assertEquals(0.5f, Utils.getFloat(Utils.string2map(lines[0], ";", "=", false).get("discount_limit"), 0), 0.001f);
	}

	@Test
	public void aPhaseDetailAtASecureAddressShowsInPreviewAndEditor() throws Exception {
		final Noza noza = NozaBSteps.start("Pam");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Dive camp");
		// The detail mix, uploaded as the editor uploads it, kept at its https address.
		final java.io.File file = new java.io.File(noza.getExternalFilesDir(null), "detail.mix");
		java.nio.file.Files.write(file.toPath(), NozaGSteps.mix("Dive twice a week").getBytes("UTF-8"));
		final String url = torsalor.noza.Url.uploadData(NozaBSteps.user(noza), "file://" + file.getPath(), null).replaceFirst("^http://", "https://");
		final String reply = NozaBSteps.call(noza, "http://column.example/phase/add.php?column_id=" + column.get("id") + "&intro=" + Encode.encode("Week six")
				+ "&start=" + NozaGSteps.day(1) + "&end=" + NozaGSteps.day(7) + "&price=9.9&discount_limit=-1&mix=" + Encode.encode(url));
		assertTrue(reply, reply.startsWith("_OK_"));
		preview(noza, "Dive camp", "Week six");
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Dive twice a week"));
		NozaBSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = NozaGSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> editor.xml.edit.getText().toString().contains("Dive twice a week"), 10000));
	}

	@Test
	public void aNewDetailShowsWhenThePhaseIsOpenedAgain() throws Exception {
		final Noza noza = NozaBSteps.start("Rae");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Sail camp");
		NozaGSteps.phase(noza, NozaBSteps.user(noza).id, column.get("id"), "Week seven", NozaGSteps.day(1), NozaGSteps.day(7), "9.9");
		preview(noza, "Sail camp", "Week seven");
		NozaBSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = NozaGSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> "Week seven".equals(editor.intro.edit.getText().toString()), 5000));
		// The coach writes the phase's detail in the mix editor, then submits the phase.
		torsalor.up.doc.SnsDSteps.tap(editor.xml.edit);
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.mix.MixEditor, 10000));
		Host.waitFor(() -> false, 300);
		final torsalor.up.mix.MixEditor mixEditor = (torsalor.up.mix.MixEditor) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		torsalor.up.doc.SnsDSteps.tap(Host.text(Host.find(mixEditor.getWindow().getDecorView(), torsalor.up.util.layout.FunctionsLayout.class).get(0), noza.getString(R.string.text)));
		assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.mix.ItemTextEditor, 5000));
		final android.app.Dialog textEditor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Host.find(textEditor.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("Bring a towel");
		torsalor.up.doc.SnsDSteps.tap(Host.image(textEditor.getWindow().getDecorView(), R.drawable.button_ok));
		assertTrue(Host.waitFor(() -> !textEditor.isShowing(), 5000));
		torsalor.up.doc.SnsDSteps.tap(Host.image(mixEditor.getWindow().getDecorView(), R.drawable.button_submit));
		assertTrue(Host.waitFor(() -> editor.xml.edit.getText().toString().contains("Bring a towel"), 15000));
		ok(noza);
		NozaBSteps.tapText(noza, "OK");
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseList.class) != null, 10000));
		// Opened again from the list, the phase shows its new detail.
		NozaBSteps.tapText(noza, "Week seven");
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePreview.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Bring a towel"));
	}

	@Test
	public void aStartedPhaseCantBeMovedIntoThePast() throws Exception {
		final Noza noza = NozaBSteps.start("Pat");
		final HashMap<String, String> column = NozaBSteps.column(noza, "Ski camp");
		final String me = NozaBSteps.user(noza).id;
		NozaGSteps.phase(noza, me, column.get("id"), "Week four", NozaGSteps.day(-2), NozaGSteps.day(5), "9.9");
		preview(noza, "Ski camp", "Week four");
		NozaBSteps.tapText(noza, noza.getString(R.string.edit_phase_));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseEditor.class) != null, 10000));
		final PhaseEditor editor = NozaGSteps.topDialog(PhaseEditor.class);
		assertTrue(Host.waitFor(() -> "Week four".equals(editor.intro.edit.getText().toString()), 5000));
		editor.price.edit.setText("1");
		ok(noza);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.period_error_1)));
		assertEquals(9.9f, Utils.getFloat(Utils.string2map(phases(noza, column.get("id")), ";", "=", false).get("price"), 0), 0.001f);
	}

	@Test
	public void aMemberPreviewsAPhaseWithoutCoachButtons() throws Exception {
		final Noza noza = NozaBSteps.start("Quin");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Yoga camp", null);
		NozaGSteps.phase(noza, coach, column.get("id"), "Week five", NozaGSteps.day(3), NozaGSteps.day(9), "5");
		torsalor.noza.Url.open(NozaGSteps.layout(noza), "torsalor:column?id=" + column.get("id"));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(torsalor.noza.column.ColumnViewer.class) != null, 10000));
		// The user scrolls down to the charges.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> {
			for (android.widget.ListView list : Host.find(Host.top(noza), android.widget.ListView.class)) list.setSelection(list.getCount() - 1);
			return textWith(noza, "1 phases") != null;
		}, 10000));
		NozaBSteps.tapText(noza, textWith(noza, "1 phases"));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhaseList.class) != null, 10000));
		assertTrue(Host.text(Host.top(noza), noza.getString(R.string.add_phase)) == null && Host.text(Host.top(noza), noza.getString(R.string.column_purchase_list)) == null);
		NozaBSteps.tapText(noza, "Week five");
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePreview.class) != null, 10000));
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.pay_preview_hint)));
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.edit_phase_)));
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.phase_purchase_list)));
	}

	/** The first shown text on top that contains part. */
	static String textWith(Noza noza, String part) {
		for (String text : Host.texts(Host.top(noza))) if (text.contains(part)) return text;
		return null;
	}

	@Test
	public void aBuyerComplainsAboutAPurchase() throws Exception {
		final Noza noza = NozaBSteps.start("Ray");
		final String coach = NozaBSteps.otherUser(noza);
		final HashMap<String, String> column = NozaGSteps.columnOf(noza, coach, "Dance camp", null);
		final HashMap<String, String> phase = NozaGSteps.phase(noza, coach, column.get("id"), "Week six", NozaGSteps.day(0), NozaGSteps.day(6), "0");
		final String me = NozaBSteps.user(noza).id;
		NozaGSteps.join(noza, column.get("id"));
		NozaGSteps.purchase(noza, me, column, phase);
		torsalor.noza.Url.open(NozaGSteps.layout(noza), PhasePurchase.SHORTCUT);
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.my_purchase_list)));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaBSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		NozaBSteps.tapText(noza, noza.getString(R.string.complain_));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(torsalor.up.util.dialog.Prompt.class) != null, 10000));
		Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0).setText("No lessons");
		ok(noza);
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, noza.getString(R.string.reason_) + "No lessons"));
		final HashMap<String, String> stored = NozaGSteps.purchaseOf(noza, me);
		assertEquals("-1", stored.get("cleared"));
		assertEquals("No lessons", Encode.decode(stored.get("clear_deny_reason")));
		// Withdrawn, the purchase waits for settling again.
		NozaBSteps.tapText(noza, noza.getString(R.string.complain_cancel));
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		assertEquals("0", NozaGSteps.purchaseOf(noza, me).get("cleared"));
	}

	/** The registered coach's column with a free current phase, bought by another user; {column, phase, buyer id}. */
	static Object[] boughtPhase(Noza noza, String name, String intro) {
		final HashMap<String, String> column = NozaBSteps.column(noza, name);
		final HashMap<String, String> phase = NozaGSteps.phase(noza, NozaBSteps.user(noza).id, column.get("id"), intro, NozaGSteps.day(0), NozaGSteps.day(6), "0");
		final String buyer = NozaBSteps.otherUser(noza);
		NozaBSteps.callAs(noza, buyer, "http://user.app.example/sync.php?username=Buyer" + buyer + "&sex=1");
		NozaBSteps.callAs(noza, buyer, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		NozaGSteps.purchase(noza, buyer, column, phase);
		return new Object[] {column, phase, buyer};
	}

	@Test
	public void theCoachRefundsAPurchase() throws Exception {
		final Noza noza = NozaBSteps.start("Sam");
		final String buyer = (String) boughtPhase(noza, "Golf camp", "Week seven")[2];
		phaseList(noza, "Golf camp");
		NozaBSteps.tapText(noza, noza.getString(R.string.column_purchase_list));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaBSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		// The coach can't complain about his own income, only give it back.
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.complain_)));
		NozaBSteps.tapText(noza, noza.getString(R.string.return_to_user));
		NozaBSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaBSteps.shows(noza, noza.getString(R.string.pay_cleared_return)));
		assertEquals("-3", NozaGSteps.purchaseOf(noza, buyer).get("cleared"));
	}

	@Test
	public void theCoachAsksToSettleAPhase() throws Exception {
		final Noza noza = NozaBSteps.start("Tom");
		final String buyer = (String) boughtPhase(noza, "Judo camp", "Week eight")[2];
		phaseList(noza, "Judo camp");
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaBSteps.shows(noza, noza.getString(R.string.purchase_not_cleared).replace("{n}", "1")));
		NozaBSteps.tapText(noza, "Week eight");
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePreview.class) != null, 10000));
		NozaBSteps.tapText(noza, noza.getString(R.string.phase_purchase_list));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_liquidation));
		NozaBSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> NozaGSteps.purchaseOf(noza, buyer).get("clear_request_date").length() > 0, 10000));
	}

	@Test
	public void theManagerSettlesADispute() throws Exception {
		final Noza noza = torsalor.noza.manager.ManagerSteps.start(null);
		final Object[] bought = boughtPhase(noza, "Polo camp", "Week nine");
		final String buyer = (String) bought[2];
		final String id = NozaGSteps.purchaseOf(noza, buyer).get("id");
		NozaBSteps.callAs(noza, buyer, "http://follow.service.example/purchase_status.php?purchase_id=" + id + "&column_name=Polo&cleared=-1&extra=" + Encode.encode("Coach left"));
		torsalor.noza.manager.ManagerSteps.manager(noza);
		NozaBSteps.tapText(noza, noza.getString(R.string.column_purchase_complained));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, noza.getString(R.string.reason_) + "Coach left"));
		NozaBSteps.tapText(noza, noza.getString(R.string.return_to_user));
		NozaBSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, noza.getString(R.string.pay_cleared_complain_manager_return)));
		assertEquals("-5", NozaGSteps.purchaseOf(noza, buyer).get("cleared"));
	}

	@Test
	public void paidMembersOfTheCurrentPhase() throws Exception {
		final Noza noza = NozaBSteps.start("Uma");
		final Object[] bought = boughtPhase(noza, "Kite camp", "Week ten");
		final String buyer = (String) bought[2];
		// Another member who has not paid.
		final String other = NozaBSteps.otherUser(noza);
		NozaBSteps.callAs(noza, other, "http://user.app.example/sync.php?username=Free" + other + "&sex=1");
		NozaBSteps.callAs(noza, other, "http://follow.service.example/add.php?column_id=" + ((HashMap<?, ?>) bought[0]).get("id") + "&need_approval=0&joinchat=");
		preview(noza, "Kite camp", "Week ten");
		NozaBSteps.tapText(noza, noza.getString(R.string.view_pay_members));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, "Buyer" + buyer));
		Host.waitFor(() -> false, 500);
		assertNull(textWith(noza, "Free" + other));
	}

	@Test
	public void theManagerFreezesAPendingPurchase() throws Exception {
		final Noza noza = torsalor.noza.manager.ManagerSteps.start(null);
		final String buyer = (String) boughtPhase(noza, "Surf camp", "Week eleven")[2];
		torsalor.noza.manager.ManagerSteps.manager(noza);
		NozaBSteps.tapText(noza, noza.getString(R.string.all_phase));
		NozaBSteps.tapText(noza, "Week eleven");
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePreview.class) != null, 10000));
		NozaBSteps.tapText(noza, noza.getString(R.string.phase_purchase_list));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePurchase.class) != null, 10000));
		NozaBSteps.tapText(noza, noza.getString(R.string.freeze));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(torsalor.up.util.dialog.Prompt.class) != null, 10000));
		Host.find(Host.top(noza), torsalor.up.util.layout.Inputer.class).get(0).setText("Checking");
		ok(noza);
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, noza.getString(R.string.pay_cleared_freeze) + " ## " + noza.getString(R.string.reason_) + "Checking"));
		assertEquals("-2", NozaGSteps.purchaseOf(noza, buyer).get("cleared"));
		// Unfrozen, it waits for settling again.
		NozaBSteps.tapText(noza, noza.getString(R.string.freeze_cancel));
		assertTrue(NozaBSteps.shows(noza, noza.getString(R.string.pay_cleared_pending)));
		assertEquals("0", NozaGSteps.purchaseOf(noza, buyer).get("cleared"));
	}

	@Test
	public void theCoachRefundsADisputeFromHisIncome() throws Exception {
		final Noza noza = NozaBSteps.start("Vic");
		final String buyer = (String) boughtPhase(noza, "Chess camp", "Week twelve")[2];
		final String id = NozaGSteps.purchaseOf(noza, buyer).get("id");
		NozaBSteps.callAs(noza, buyer, "http://follow.service.example/purchase_status.php?purchase_id=" + id + "&column_name=Chess&cleared=-1&extra=" + Encode.encode("Too easy"));
		NozaBSteps.me(noza);
		NozaBSteps.tapText(noza, noza.getString(R.string.myaccount));
		NozaBSteps.tapText(noza, noza.getString(R.string.my_coach_purchase_list));
		assertTrue(Host.waitFor(() -> NozaGSteps.topDialog(PhasePurchase.class) != null, 10000));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, noza.getString(R.string.reason_) + "Too easy"));
		// The coach can't withdraw the buyer's complaint, only give the money back.
		assertNull(Host.text(Host.top(noza), noza.getString(R.string.complain_cancel)));
		NozaBSteps.tapText(noza, noza.getString(R.string.return_to_user));
		NozaBSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue(Host.texts(Host.top(noza)).toString(), NozaGSteps.showsPart(noza, noza.getString(R.string.pay_cleared_complain_coach_return)));
		assertEquals("-4", NozaGSteps.purchaseOf(noza, buyer).get("cleared"));
	}
}
