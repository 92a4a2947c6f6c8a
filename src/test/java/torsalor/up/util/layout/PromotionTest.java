/*
 * Checks the promotion banner against offers that a fresh company adds through the promotion
 * service. One case taps an offer and expects its page in a WebView. The other adds eight offers
 * and checks which become picture blocks, which become lines, and in what order.
 */
package torsalor.up.util.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.DialogSteps;

/** The promotion banner at the head of the board, filled from promotion.php. */
@RunWith(HostRunner.class)
public class PromotionTest {

	/** The company's offer, as its manager adds it (Manage ▸ company promotion). */
	private static void offer(String company, String title, String icon, String url) {
		// Each value is encoded into the query and column_id is left empty; any reply other than
		// _OK_ fails the test at once.
		assertEquals("_OK_", Network.getContent(RuntimeEnvironment.getApplication(), "http://user.service.example/promotion_company_add.php?company="
				+ company + "&column_id=&title=" + Encode.encode(title) + "&icon=" + Encode.encode(icon) + "&url=" + Encode.encode(url)));
	}

	private static PromotionLayout banner(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), PromotionLayout.class).get(0);
	}

	/**
	 * Matches on the simple class name only, across every view under root.
	 */
	private static long count(View root, String simpleName) {
		return Host.find(root, View.class).stream().filter(v -> v.getClass().getSimpleName().equals(simpleName)).count();
	}

	@Test
	public void bannerShowsTheCompanysOfferAndOpensIt() throws Exception {
		// The tag gives each run its own company, so offers added by other tests do not reach this
		// banner.
		final String company = "Acme" + DialogSteps.tag();
		offer(company, "Spring run", "", "http://news.fitapp.example/spring.html");
		final Noza noza = DialogSteps.ofCompany(company);
		assertTrue(Host.waitFor(() -> Host.text(banner(noza), "Spring run") != null, 10000));
		Host.tap(Host.text(banner(noza), "Spring run"));
		assertTrue("the offer's page opens", Host.waitFor(() -> !Host.find(Host.top(noza), WebView.class).isEmpty(), 5000));
		// The Robolectric shadow records the last URL the WebView was asked to load.
		assertEquals("http://news.fitapp.example/spring.html", shadowOf(Host.find(Host.top(noza), WebView.class).get(0)).getLastLoadedUrl());
	}

	/** Picture items among the first six positions take the blocks; an item without picture, and picture items further down, are lines. */
	@Test
	public void onlyTheFirstSixPositionsCanBePictureBlocks() throws Exception {
		final String company = "Acme" + DialogSteps.tag();
		// Seven offers with a picture, then Plain without one; the reply lists the newest first:
		// Plain, Offer 7, and so on down to Offer 1.
		for (int i = 1; i <= 7; i++) {
			offer(company, "Offer " + i, "http://api.map.baidu.com/staticimage?width=64&height=32&n=" + i, "http://news.fitapp.example/" + i + ".html");
		}
		offer(company, "Plain", "", "http://news.fitapp.example/plain.html"); // the newest: first in the reply
		final Noza noza = DialogSteps.ofCompany(company);
		assertTrue(Host.texts(banner(noza)) + " " + DialogSteps.toast(), Host.waitFor(() -> Host.text(banner(noza), "Offer 1") != null, 10000));
		final PromotionLayout banner = banner(noza);
		// Worked count: positions one to six hold Plain and Offers 7 to 3, and Plain has no
		// picture. So Offers 7 to 3 are the five blocks. Plain, Offer 2 and Offer 1 are the three
		// lines, and they follow the blocks in the order asserted below.
		assertEquals(Host.texts(banner).toString(), 5, count(banner, "PromotionItemBlock"));
		assertEquals(3, count(banner, "PromotionItemLine"));
		assertEquals(List.of("Offer 7", "Offer 6", "Offer 5", "Offer 4", "Offer 3", "Plain", "Offer 2", "Offer 1"), Host.texts(banner));
	}
}
