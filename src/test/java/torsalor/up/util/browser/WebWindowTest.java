/*
 * Tests the in-app browser window and the SMS share. Opening an http address with `Url.open` shows
 * a `WebView` loading it, and its dropdown menu copies the address to the clipboard and shares it
 * by SMS. The invite-friend menu uses the same SMS share, filled with the app's name, slogan and
 * site. `smsShared` taps the SMS entry and takes the next activity Robolectric recorded as
 * started, so it is called right after a share menu opens. The last test checks the bridge method
 * is callable from page script.
 */
package torsalor.up.util.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.UtilSteps;

@RunWith(HostRunner.class)
public class WebWindowTest {

	/**
	 * A single address is used for the load, the clipboard and the SMS checks.
	 */
	private static final String PAGE = "http://news.fitapp.example/story.html?id=7";

	/** The SMS share the menu offers: its intent carries title, description and the address. */
	private static Intent smsShared(Noza noza) throws Exception {
		UtilSteps.tapText(noza, noza.getString(R.string.share_sms));
		// Robolectric records started activities instead of launching them; this takes the next
		// recorded intent.
		final Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("an SMS intent", sent);
		assertEquals("android.intent.action.SENDTO", sent.getAction());
		// `smsto:` with no number carries only the body, not a recipient.
		assertEquals("smsto:", sent.getDataString());
		return sent;
	}

	@Test
	public void browserWindowOpensTheAddressAndSharesIt() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		Url.open(UtilSteps.layout(noza), PAGE);
		Host.waitFor(() -> !Host.find(Host.top(noza), WebView.class).isEmpty(), 3000);
		final WebView web = Host.find(Host.top(noza), WebView.class).get(0);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		// Menu ▸ copy address puts the page's address on the clipboard.
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		UtilSteps.tapText(noza, noza.getString(R.string.web_copyaddress));
		final ClipboardManager clip = (ClipboardManager) noza.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip item's text is a `CharSequence`, so it is turned into a `String` before
		// comparing.
		assertEquals(PAGE, String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()));

		// Menu ▸ share ▸ SMS sends the page's address.
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		UtilSteps.tapText(noza, noza.getString(R.string.share));
		// Only the end of the body is checked: a newline and the address after the title and
		// description.
		assertTrue(smsShared(noza).getStringExtra("sms_body").endsWith("\n" + PAGE));
	}

	@Test
	public void inviteFriendSharesTheAppPage() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		UtilSteps.menu(noza, R.string.invite_friend);
		final Intent sent = smsShared(noza);
		// The invite body is `<app name> slogan`, a newline, then the site address.
		assertEquals("<" + noza.getString(R.string.app_name) + "> " + noza.getString(R.string.app_slogan) + "\nhttp://fitapp.example",
				sent.getStringExtra("sms_body"));
	}

	@Test
	public void pageScriptReachesTheBridgeCallback() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		Url.open(UtilSteps.layout(noza), PAGE);
		Host.waitFor(() -> !Host.find(Host.top(noza), WebView.class).isEmpty(), 3000);
		// The bridge object is looked up by the name the browser window registered it under.
		final Object bridge = shadowOf(Host.find(Host.top(noza), WebView.class).get(0)).getJavascriptInterface(NozaInterface.INTERFACE_NAME);
		// From API 17 a page's script reaches only @JavascriptInterface methods; the resource script calls runCallback.
		assertNotNull(bridge.getClass().getMethod("runCallback", String.class).getAnnotation(JavascriptInterface.class));
	}
}
