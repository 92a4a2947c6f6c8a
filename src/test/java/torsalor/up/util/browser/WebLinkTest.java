/*
 * Drives the `WebLink` dialogs that the Company menu opens for a user of a given company. `gyms`
 * opens the gym page and `web` finds a dialog's `WebView`; the tests check the loaded URLs and how
 * the dialog's `WebViewClient` treats links. Link handling is tested by calling
 * `shouldOverrideUrlLoading` directly, then looking at which `WebLink` dialog is on top
 * afterwards.
 */
package torsalor.up.util.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.UtilSteps;

/** The embedded server pages of the Company menu (WebLink). */
@RunWith(HostRunner.class)
public class WebLinkTest {

	/** Company ▸ "<company> Gym" opens the company's gym page, without a title bar. */
	private static WebLink gyms(Noza noza, String company) throws Exception {
		UtilSteps.menu(noza, R.string.company);
		// The menu entry's label is the company name followed directly by the gym string.
		UtilSteps.tapText(noza, company + noza.getString(R.string.gym));
		return DialogSteps.dialog(WebLink.class);
	}

	private static WebView web(WebLink link) {
		// Each `WebLink` holds one `WebView`; the first one in its window is taken.
		return Host.find(link.getWindow().getDecorView(), WebView.class).get(0);
	}

	@Test
	public void companyMenuOpensTheCompanysGymPage() throws Exception {
		final String company = "Acme" + DialogSteps.tag();
		final Noza noza = DialogSteps.ofCompany(company);
		final WebLink link = gyms(noza, company);
		// The company name is URL-encoded into the query; the `id` value after it is not checked.
		assertTrue(shadowOf(web(link)).getLastLoadedUrl().startsWith("http://user.fitapp.example/gyms.php?company=" + Encode.encode(company) + "&id="));
		assertFalse("no title bar", link.frame.titleLayout.isShown());

		// My body tests: the page of this user's results.
		link.dismiss();
		UtilSteps.menu(noza, R.string.company);
		UtilSteps.tapText(noza, noza.getString(R.string.mybodytest));
		final WebLink mine = DialogSteps.dialog(WebLink.class);
		// The results page is keyed by the current user's id, with more parameters after `&`.
		assertTrue(shadowOf(web(mine)).getLastLoadedUrl().startsWith("http://user.fitapp.example/inbody_result_by_user.php?userid=" + UtilSteps.layout(noza).user.id + "&"));
	}

	/** Links stack a new page unless they say target=_self; noza:closewindow closes the page; other schemes are ignored. */
	@Test
	public void linksStackOrStayAndClosewindowCloses() throws Exception {
		final String company = "Acme" + DialogSteps.tag();
		final Noza noza = DialogSteps.ofCompany(company);
		final WebLink link = gyms(noza, company);
		final WebView web = web(link);
		final WebViewClient client = shadowOf(web).getWebViewClient();

		// `Target=_Self` in mixed case still counts: the URL loads into the same `WebView` and no
		// new dialog appears.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://user.fitapp.example/gym.php?id=3&Target=_Self"));
		assertEquals("http://user.fitapp.example/gym.php?id=3&Target=_Self", shadowOf(web).getLastLoadedUrl());
		assertSame("the same page", link, DialogSteps.dialog());

		// Without that parameter, an https link here opens a second `WebLink` stacked on the
		// first.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://user.fitapp.example/branch.php?id=4"));
		// Polling a condition that is never true serves as a fixed 200 ms pause.
		Host.waitFor(() -> false, 200);
		final WebLink stacked = DialogSteps.dialog(WebLink.class);
		assertNotSame(link, stacked);
		assertEquals("https://user.fitapp.example/branch.php?id=4", shadowOf(web(stacked)).getLastLoadedUrl());

		final WebView top = web(stacked);
		// A `tel:` link is consumed without opening anything, so the stacked page stays shown.
		assertTrue(shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top, "tel:12345"));
		assertTrue(stacked.isShowing());
		// A leading space and upper case still match the close command; the return value is not
		// checked here.
		shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top, " NOZA:CloseWindow");
		Host.waitFor(() -> false, 200);
		assertFalse(stacked.isShowing());
		// Closing the stacked page leaves the first dialog on top, unchanged.
		assertSame("back on the first page", link, DialogSteps.dialog());
	}
}
