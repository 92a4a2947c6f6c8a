/*
 * Registers a company with its first user over HTTP, adds a promotion to it, then deletes that
 * promotion through the manager hub's company promotion list. The test checks the deletion twice:
 * once on screen and once in the server's promotion listing.
 */
package torsalor.noza.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.ManagerSteps;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.noza.HostRunner;

@RunWith(HostRunner.class)
public class CompanyTest {

	/** A company the stand-in knows: its first user, registered for it. */
	private static String company(Noza noza, String tag) {
		final NozaLayout layout = ManagerSteps.layout(noza);
		// The tag comes from a random UUID, so each run registers a company of its own, and text
		// lookups never match companies left by earlier runs.
		final String name = "Acme" + tag;
		// The server answers "_OK_" on success, and any other reply fails the test here.
		// getUrlArgu appends the signed-in user's own query arguments to the request.
		assertEquals("_OK_", Network.getContent(noza, "http://user.service.example/register_company.php?company=" + name
				+ "&company_site=HQ&username=first" + tag + "&userpassword=pw1234&usersex=1&userbirthday=1990-01-01&userphone=&useremail=&"
				+ layout.user.getUrlArgu()));
		return name;
	}

	@Test
	public void companyPromotionsListAndDelete() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		// Six hex characters of a random UUID; the same tag marks both the company and the
		// promotion title.
		final String tag = UUID.randomUUID().toString().substring(0, 6);
		final String name = company(noza, tag);
		// The title and the target address go through Encode.encode because they hold spaces and
		// URL characters that would otherwise break the query string.
		assertEquals("_OK_", Network.getContent(noza, "http://user.service.example/promotion_company_add.php?company=" + name
				+ "&column_id=0&title=" + Encode.encode("Spring run " + tag) + "&icon=&url=" + Encode.encode("http://fitapp.example/run")));

		ManagerSteps.manager(noza);
		ManagerSteps.tap(noza, noza.getString(R.string.company_promotion));
		ManagerSteps.tap(noza, name);
		// The row is found by its unique title, and holding it opens the row's menu, where delete
		// is offered.
		ManagerSteps.longPress(ManagerSteps.row(noza, "Spring run " + tag));
		ManagerSteps.tap(noza, noza.getString(R.string.delete));
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));
		// Polls for up to 10000 ms until no text on the top window equals the title.
		assertTrue(Host.waitFor(() -> ManagerSteps.text(noza, "Spring run " + tag) == null, 10000));
		// (the row's text also goes while the progress dialog covers the list, so the server is read until the removal has landed)
		assertTrue(Host.waitFor(() -> Network.getContent(noza, "http://user.service.example/promotion_company.php?company=" + name).startsWith("<promotion></promotion>"), 10000));
	}
}
