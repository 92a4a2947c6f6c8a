/*
 * Drives the manager hub end to end on a Robolectric host. Every test starts a new manager device
 * and, where needed, prepares server data over HTTP: a company with its first user, a coupon with
 * a refund request, or exercise files in a library folder. The tests then walk the dialogs by
 * tapping visible texts and assert on what the top window shows. Shared helpers scroll rows into
 * view before tapping, close dialogs by their title back button or the back key, and fill the
 * add-one-by-one form. Random UUID tags keep text lookups on data made in the same run.
 */
package torsalor.noza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.column.content.ContentEditorSteps;
import torsalor.up.util.Network;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.DropDownSelector;

/** The manager hub: push history, company users created one by one or read from a text file, the coupon and cash refund queues, exercise components. */
@RunWith(HostRunner.class)
public class ManagerTest {

	@Test
	public void managerHubOpensFromTheMenuAndLeadsToPushHistory() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		ManagerSteps.manager(noza);
		// The cash refund queue entry stands as proof that the hub window is open.
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.cash_refund_queue)));
		ManagerSteps.tap(noza, noza.getString(R.string.pushhistory));
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.pushhistory)));
		// Host.text searches only the top window, so the hub's feedback entry being absent shows
		// that push history now covers the hub.
		assertTrue(ManagerSteps.text(noza, noza.getString(R.string.feedback_new)) == null);
	}

	/** A company with a site, as the stand-in makes one when its first user registers for it; its short name. */
	static String company(Noza noza, String tag) {
		final NozaLayout layout = ManagerSteps.layout(noza);
		// The site is "Plant", so the user creator lists this company as "Corp<tag>(Plant)".
		final String name = "Corp" + tag;
		// Fails the test unless the registration is answered with "_OK_"; the first user's name
		// "first<tag>" is used later as a name already taken.
		assertEquals("_OK_", Network.getContent(noza, "http://user.service.example/register_company.php?company=" + name
				+ "&company_site=Plant&username=first" + tag + "&userpassword=pw1234&usersex=1&userbirthday=1990-01-01&userphone=&useremail=&"
				+ layout.user.getUrlArgu()));
		return name;
	}

	/** Scrolls the row showing text into view, then taps it. */
	static void tapRow(Noza noza, String text) throws Exception {
		ManagerSteps.wait(noza, text);
		tapView(ManagerSteps.text(noza, text));
	}

	static void tapView(View view) throws Exception {
		// With immediate set to true, the request asks the scrolling parents to bring the whole
		// view on screen. The view's own bounds, from (0, 0) to its width and height, form the
		// rectangle.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		// The condition is never true, so this call is simply a 100 ms pause that lets the scroll
		// settle before the tap.
		Host.waitFor(() -> false, 100);
		Host.tap(view);
	}

	/** Back keys until the top window shows text. */
	static void backTo(Noza noza, String text) throws Exception {
		// Closes at most six windows and stops as soon as the text shows; if it is still missing,
		// wait throws with the top window's texts listed.
		for (int i = 0; i < 6 && ManagerSteps.text(noza, text) == null; i++) close(noza);
		ManagerSteps.wait(noza, text);
	}

	/** The top dialog's title back button. */
	static void close(Noza noza) throws Exception {
		final View top = Host.top(noza);
		final java.util.List<UpDialog.TitleLayout> titles = Host.find(top, UpDialog.TitleLayout.class);
		// Windows without a title bar, such as plain alerts, are closed through the back key
		// instead.
		if (titles.isEmpty()) ManagerSteps.back();
		else Host.tap(titles.get(0).back);
		// Waits up to 3000 ms for the closed window to leave the screen, so that the next Host.top
		// call sees the window below it.
		Host.waitFor(() -> !top.isShown(), 3000);
	}

	/** Closes dialogs until the board is on top. */
	static void toBoard(Noza noza) throws Exception {
		// Stops when the activity's decor view is the top window again, after eight closes at
		// most.
		for (int i = 0; i < 8 && Host.top(noza) != noza.getWindow().getDecorView(); i++) close(noza);
	}

	static void titleMenu(Noza noza) throws Exception {
		final java.util.List<UpDialog.TitleLayout> titles = Host.find(Host.top(noza), UpDialog.TitleLayout.class);
		// Uses the last title bar that Host.find returns in the top window.
		Host.tap(titles.get(titles.size() - 1).menu);
	}

	/** The creator's "add one by one" form, filled and confirmed. */
	static void addOne(Noza noza, String name, String birthday, int sex) throws Exception {
		titleMenu(noza);
		ManagerSteps.tap(noza, noza.getString(R.string.addonebyone));
		ManagerSteps.wait(noza, noza.getString(R.string.username));
		final View form = Host.top(noza);
		// The form's inputs are taken by position: index 0 is the user name and index 2 the
		// birthday, while index 1 is left as it is.
		final java.util.List<DropDownSelector.InputerWithOption> in = Host.find(form, DropDownSelector.InputerWithOption.class);
		in.get(0).edit.setText(name);
		in.get(2).edit.setText(birthday);
		// A negative sex chooses nothing, which is how the refusal test reaches the select-sex
		// hint. Otherwise each option line whose shown value equals the sex's name is tapped.
		if (sex >= 0) for (DropDownSelector.DropDownOptionLine line : Host.find(form, DropDownSelector.DropDownOptionLine.class)) {
			if (line.valueView.getText().toString().equals(torsalor.up.sns.user.Profile.getSexName(noza, sex))) tapView(line);
		}
		Host.tap(Host.image(form, R.drawable.button_ok));
	}

	/**
	 * The config runs this test on a screen 1000 dp tall.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void managerCreatesCompanyUsersOneByOne() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String company = company(noza, tag);
		ManagerSteps.manager(noza);
		tapRow(noza, noza.getString(R.string.create_users_by_company));
		// The company appears with its site in parentheses, as in "Corp<tag>(Plant)".
		tapRow(noza, company + "(Plant)");
		ManagerSteps.wait(noza, company);
		// The birthday is typed with slashes, yet the list row reads "Birthday:1991-02-03", so the
		// creator rewrites the separators.
		addOne(noza, "Ann" + tag, "1991/02/03", 3);
		ManagerSteps.wait(noza, "Ann" + tag);
		assertTrue(ManagerSteps.shows(noza, "Birthday:1991-02-03"));
		assertTrue(ManagerSteps.shows(noza, "Sex:" + torsalor.up.sns.user.Profile.getSexName(noza, 3)));
		// The new row waits until OK sends it; "Succeed!" then replaces the waiting text once the
		// server accepts it.
		assertTrue(ManagerSteps.shows(noza, "Waiting..."));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
		assertTrue(ManagerSteps.shows(noza, "Succeed!"));

		// The company's user list (manager hub, colleagues of a company) holds her now.
		backTo(noza, noza.getString(R.string.view_user_company));
		// Reaches the colleagues list through the hub entry that backTo stopped on.
		tapRow(noza, noza.getString(R.string.view_user_company));
		tapRow(noza, company);
		assertTrue(ManagerSteps.shows(noza, "Ann" + tag));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void companyUserCreationRefusesEmptyListShortNameNoSexAndTakenName() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String company = company(noza, tag);
		ManagerSteps.manager(noza);
		tapRow(noza, noza.getString(R.string.create_users_by_company));
		tapRow(noza, company + "(Plant)");
		ManagerSteps.wait(noza, company);

		// Nothing to create yet.
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
		// OK on an empty list brings up an alert with the no-valid-data text, and the following
		// line dismisses it.
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.no_valid_data)));
		Host.tap(ManagerSteps.text(noza, noza.getString(android.R.string.ok)));

		// A one-letter name, then no sex chosen: the form stays.
		addOne(noza, "A", "", -1);
		// A one-letter name is refused with a toast, so the latest toast text is polled for up to
		// 5000 ms.
		assertTrue(Host.waitFor(() -> noza.getString(R.string.error_username_toosimple).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000));
		final View form = Host.top(noza);
		// The same form is still open, so only its name is replaced and the sex stays unchosen.
		Host.find(form, DropDownSelector.InputerWithOption.class).get(0).edit.setText("Bo" + tag);
		Host.tap(Host.image(form, R.drawable.button_ok));
		// With a valid name but no sex chosen, OK shows the select-sex hint instead of adding the
		// row.
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.hint_selectsex)));
		Host.tap(ManagerSteps.text(noza, noza.getString(android.R.string.ok)));
		// Dismissing the hint leaves the form in place, with nothing added.
		assertTrue(form.isShown());
		// Closes the form until the creator's company list is on top again.
		backTo(noza, company);

		// The company's first user's name is taken: that row ends in the server's error.
		addOne(noza, "first" + tag, "", 2);
		// The creator lists the row locally, and only the server's check on OK finds that the name
		// belongs to the company's first user.
		ManagerSteps.wait(noza, "first" + tag);
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
		// The row's error reads "<name> exists.", beside an "Error:" label.
		assertTrue(ManagerSteps.shows(noza, "first" + tag + " exists."));
		assertTrue(ManagerSteps.shows(noza, "Error:"));
	}

	/** The company's users read from a text file (UTF-8) by the user creator; the texts it shows once the first name is listed. */
	private static java.util.List<String> importUsers(Noza noza, String company, java.io.File file, String first) throws Exception {
		ManagerSteps.manager(noza);
		tapRow(noza, noza.getString(R.string.create_users_by_company));
		tapRow(noza, company + "(Plant)");
		ManagerSteps.wait(noza, company);
		titleMenu(noza);
		ManagerSteps.tap(noza, noza.getString(R.string.addfromfile));
		// The file picker lists external storage, and scrolledTo waits until the file's name has
		// been scrolled into view.
		assertTrue(Host.waitFor(() -> ContentEditorSteps.scrolledTo(noza, file.getName()), 10000));
		tapView(ManagerSteps.text(noza, file.getName()));
		// The encoding chosen must match the UTF-8 bytes the tests write.
		ManagerSteps.tap(noza, "UTF-8");
		ManagerSteps.wait(noza, first);
		// The texts come back in the top window's order, and the callers rely on that order by
		// indexing into it.
		return Host.texts(Host.top(noza));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void companyUsersImportedFromATextFileAreReadLineByLine() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String company = company(noza, tag);
		// One user a line: name, sex, birthday, email, phone, password; commas, semicolons, tabs or spaces between.
		final java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "staff" + tag + ".txt");
		// The first line separates name and sex with a full-width semicolon, then uses ASCII
		// semicolons, and ends in CRLF followed by an empty line. The second line uses a tab and
		// spaces between its six fields.
		java.nio.file.Files.write(file.toPath(), ("Cleo" + tag + "；" + noza.getString(R.string.female) + ";1990/05/06;cleo@corp.example\r\n\r\n"
				+ "Dan" + tag + "\t" + noza.getString(R.string.male) + " 1985-01-02 dan@corp.example 555123 pw9999\n").getBytes("UTF-8"));
		final java.util.List<String> texts = importUsers(noza, company, file, "Cleo" + tag);
		// Each user's rows follow its name in a fixed order, so, for example, a name at index 10
		// puts its sex at 11 and its birthday at 12.
		final int cleo = texts.indexOf("Cleo" + tag), dan = texts.indexOf("Dan" + tag);
		assertTrue(texts.toString(), cleo >= 0 && dan > cleo);
		// The female name written in the file maps to sex code 3, and the male name maps to code 2
		// further down.
		assertEquals("Sex:" + torsalor.up.sns.user.Profile.getSexName(noza, 3), texts.get(cleo + 1));
		assertEquals("Birthday:1990-05-06", texts.get(cleo + 2));
		// Cleo's line gives no password, and the row between the two names shows
		// "Password:123456".
		assertTrue(texts.subList(cleo, dan).contains("Password:123456"));
		assertEquals("Sex:" + torsalor.up.sns.user.Profile.getSexName(noza, 2), texts.get(dan + 1));
		assertTrue(texts.subList(dan, texts.size()).containsAll(java.util.Arrays.asList("Phone:555123", "Email:dan@corp.example", "Password:pw9999")));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));
		// Exactly two "Succeed!" rows must appear within 15000 ms: one for each named user and
		// none for the empty line.
		assertTrue(Host.waitFor(() -> Host.texts(Host.top(noza)).stream().filter(t -> t.equals("Succeed!")).count() == 2, 15000));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void importedFieldsKeepTheirPlaceAfterACommaAndASpace() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String company = company(noza, tag);
		// A comma and a space part two fields; two commas leave the field between them empty.
		final java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "staff" + tag + ".txt");
		// The first line separates fields with a comma and a space. The second line leaves sex and
		// email empty, so its birthday is third and its phone fifth.
		java.nio.file.Files.write(file.toPath(), ("Eve" + tag + ", " + noza.getString(R.string.female) + ", 1992-03-04, eve@corp.example\n"
				+ "Fox" + tag + ",,1980-07-08,,555777\n").getBytes("UTF-8"));
		final java.util.List<String> texts = importUsers(noza, company, file, "Eve" + tag);
		final int eve = texts.indexOf("Eve" + tag), fox = texts.indexOf("Fox" + tag);
		assertTrue(texts.toString(), eve >= 0 && fox > eve);
		assertEquals("Sex:" + torsalor.up.sns.user.Profile.getSexName(noza, 3), texts.get(eve + 1));
		assertEquals("Birthday:1992-03-04", texts.get(eve + 2));
		assertTrue(texts.subList(eve, fox).contains("Email:eve@corp.example"));
		// Although Fox's sex field is empty, the birthday still sits two rows after the name, just
		// as it does for Eve.
		assertEquals("Birthday:1980-07-08", texts.get(fox + 2));
		assertTrue(texts.subList(fox, texts.size()).contains("Phone:555777"));
	}

	/** The manager's own coupon (delivered to itself, as a coach's client would deliver one) and its refund request; the coupon id. */
	static String couponRefundRequest(Noza noza) {
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String me = layout.user.id;
		// The password is the MD5 of "secret1", the password that ManagerSteps.start registered.
		// The manager delivers one coupon, with price 7 and a far expiry, to its own id.
		assertTrue(Network.getContent(noza, "http://user.service.example/pay/coupon_delivery.php?" + layout.user.getUrlArgu() + "&password="
				+ torsalor.up.util.Encode.md5("secret1", true) + "&type=coupon&price=7&expire=2099-01-01&consume_limitation=&users=" + me).startsWith("_OK_"));
		final String coupon = Network.getContent(noza, "https://user.shop.example/pay/coupons.php?userid=" + me + "&" + layout.user.getUrlArgu());
		// The coupon list is split on CRLF, and the first line's ';'-separated key=value pairs
		// give the id; for example, "id=12;price=7" yields "12".
		final String id = torsalor.up.util.Utils.string2map(coupon.split("\r\n")[0], ";", "=", false).get("id");
		// The refund request must be answered with "_OK_" before any queue shows it.
		assertEquals("_OK_", Network.getContent(noza, "https://user.shop.example/pay/coupon_refund_request.php?coupon_id=" + id + "&" + layout.user.getUrlArgu()));
		return id;
	}

	/** The first row's button of the queue, after checking the first row is the request for coupon id. */
	static void firstRow(Noza noza, String firstText, int button) throws Exception {
		ManagerSteps.wait(noza, firstText);
		final java.util.List<String> texts = Host.texts(Host.top(noza));
		// The coupon row's text must come before the button label in the window's text order; the
		// tap then goes to the view that ManagerSteps.text finds for that label.
		assertTrue(texts.toString(), texts.indexOf(firstText) < texts.indexOf(noza.getString(button)));
		tapView(ManagerSteps.text(noza, noza.getString(button)));
	}

	@Test
	public void couponRefundIsFinishedFromTheQueueByUrl() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String coupon = couponRefundRequest(noza);
		// Opens the queue through its torsalor: link instead of the hub menu.
		torsalor.noza.Url.open(ManagerSteps.layout(noza), "torsalor:couponrefundqueue");
		ManagerSteps.wait(noza, noza.getString(R.string.coupon_refund_queue));
		// Each queue row shows the coupon-id label followed directly by the id.
		final String line = noza.getString(R.string.coupon_id) + coupon;
		firstRow(noza, line, R.string.refunded);
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		// Once the refund is confirmed, the row must leave the open queue within 10000 ms.
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, line) == null, 10000));

		// The finished queue shows it refunded; the coupon is spent (no longer offered).
		toBoard(noza);
		// The hub is reopened from the board because toBoard closed every dialog.
		ManagerSteps.manager(noza);
		tapRow(noza, noza.getString(R.string.coupon_refund_queue_finished));
		ManagerSteps.wait(noza, line);
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.refund_date)));
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String coupons = Network.getContent(noza, "https://user.shop.example/pay/coupons.php?userid=" + layout.user.id + "&" + layout.user.getUrlArgu());
		// After the refund, the coupon listing no longer contains "id=<coupon>;".
		assertTrue(coupons, !coupons.contains("id=" + coupon + ";"));
	}

	@Test
	public void couponRefundDeniedWithAReasonShowsItInTheFinishedQueue() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String coupon = couponRefundRequest(noza);
		ManagerSteps.manager(noza);
		tapRow(noza, noza.getString(R.string.coupon_refund_queue));
		final String line = noza.getString(R.string.coupon_id) + coupon;
		// Denying a refund asks for a reason; the id inside the reason makes it unique to this
		// run.
		firstRow(noza, line, R.string.refund_deny);
		ManagerSteps.prompt(noza, "used already " + coupon);
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, line) == null, 10000));
		// Closes windows until the hub's finished-queue entry shows again.
		backTo(noza, noza.getString(R.string.coupon_refund_queue_finished));
		tapRow(noza, noza.getString(R.string.coupon_refund_queue_finished));
		ManagerSteps.wait(noza, line);
		assertTrue(ManagerSteps.shows(noza, "used already " + coupon));
	}

	@Test
	public void cashRefundQueueOpensByUrl() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		torsalor.noza.Url.open(ManagerSteps.layout(noza), "torsalor:cashrefundqueue");
		ManagerSteps.wait(noza, noza.getString(R.string.cash_refund_queue));
		// The https list answers: its rows or the empty-queue text, never an error.
		assertTrue(Host.waitFor(() -> Host.texts(Host.top(noza)).stream().anyMatch(t -> t.equals(noza.getString(R.string.nocashrefundrequest))
				|| t.startsWith(noza.getString(R.string.request_id))), 15000));
		// Checked once the list has answered, so an error line at any place in the queue fails the
		// test.
		assertTrue(Host.texts(Host.top(noza)).stream().noneMatch(t -> t.startsWith("Error")));
	}

	/** The operator's exercise library on the stand-in (its data folder holds the trust store): a component of an image and a text. */
	static String stockComponent(String tag, String text) throws Exception {
		// The library folder is named items and sits beside the trust store file given by the
		// javax.net.ssl.trustStore property.
		final java.io.File items = new java.io.File(new java.io.File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "items");
		final String stem = "plank" + tag;
		// mkdirs creates the image and text folders when they are missing and leaves existing ones
		// as they are.
		new java.io.File(items, "_IMG").mkdirs();
		new java.io.File(items, "_TXT").mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(items, "_IMG/" + stem + ".png"))) {
			// A blank 40 by 40 ARGB bitmap is written as PNG, which is lossless, so the quality
			// value of 100 has no effect.
			android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// The text file shares the image's stem, which makes the two files one component in the
		// picker.
		java.nio.file.Files.write(new java.io.File(items, "_TXT/" + stem + ".txt").toPath(), text.getBytes("UTF-8"));
		return stem;
	}

	@Test
	public void managerPicksAnExerciseComponentIntoATask() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String stem = stockComponent(tag, "Hold the plank " + tag);
		// The finally block deletes both library files even when an assertion fails.
		try {
			final String column = "Core " + tag;
			// Creates a column of its own so that the coach menu for it offers the task entries.
			torsalor.noza.UserSteps.column(noza, column);
			ManagerSteps.layout(noza).sync();
			torsalor.noza.UserSteps.coachMenu(noza, column);
			tapRow(noza, noza.getString(R.string.view_task));
			tapRow(noza, noza.getString(R.string.add_task));
			tapRow(noza, noza.getString(R.string.more));
			tapRow(noza, noza.getString(R.string.component));
			assertTrue(Host.waitFor(() -> ContentEditorSteps.scrolledTo(noza, stem), 10000));
			ManagerSteps.wait(noza, "2"); // its two files
			// Nothing chosen: OK keeps the picker.
			final View picker = Host.top(noza);
			// Tapped before any row is chosen.
			Host.tap(Host.image(picker, R.drawable.button_ok));
			assertTrue(picker.isShown());
			tapRow(noza, stem);
			// With the component chosen, OK closes the picker within 5000 ms.
			Host.tap(Host.image(picker, R.drawable.button_ok));
			assertTrue(Host.waitFor(() -> !picker.isShown(), 5000));
			// The task's mix now holds the component's text (fetched from the library, behind a spinner) and its picture.
			assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), torsalor.up.mix.MixView.class).isEmpty(), 5000));
			final torsalor.up.mix.Mix mix = Host.find(Host.top(noza), torsalor.up.mix.MixView.class).get(0).mix;
			// The mix must reach two items, the component's text and its picture, within 5000 ms.
			assertTrue(Host.waitFor(() -> mix.size() == 2, 5000));
			assertTrue(mix.toXML(), mix.toText().contains("Hold the plank " + tag));
			// The picture is kept in the mix's XML as the encoded library address of
			// "_IMG/<stem>.png".
			assertTrue(mix.toXML(), mix.toXML().contains(torsalor.up.util.Encode.encode("http://items.example/_IMG/" + stem + ".png")));
			assertTrue(ManagerSteps.shows(noza, stem));
		} finally {
			// Rebuilds the same items path that stockComponent used, so that the finally block can
			// delete the two files.
			final java.io.File items = new java.io.File(new java.io.File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "items");
			new java.io.File(items, "_IMG/" + stem + ".png").delete();
			new java.io.File(items, "_TXT/" + stem + ".txt").delete();
		}
	}
}
