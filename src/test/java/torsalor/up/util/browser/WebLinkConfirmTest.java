/*
 * Covers `WebLinkConfirm`, reached from the chat attachment palette. One test takes the current
 * position, confirms the map picture in `ImageConfirm`, and checks both the sent map message and
 * its uploaded 640x480 image. The other imports a web page from the clipboard: it first gets the
 * address rejected, then follows a link in place and sends the page shown at OK. Both tests record
 * the number of sent messages before acting, so `DialogSteps.sentOne` can pick out the single new
 * one.
 */
package torsalor.up.util.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.file.ImageConfirm;

/** A web page or the current position becomes a link item (chat ▸ attach ▸ Location). */
@RunWith(HostRunner.class)
public class WebLinkConfirmTest {

	@Test
	public void currentPositionSendsTheMapImage() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		DialogSteps.attach(noza);
		final int before = DialogSteps.sent(noza).size();
		DialogSteps.tap(noza, noza.getString(R.string.location));
		final WebLinkConfirm confirm = DialogSteps.dialog(WebLinkConfirm.class);
		final WebView web = Host.find(confirm.getWindow().getDecorView(), WebView.class).get(0);
		// The dialog starts on a geocoder URL whose `address` parameter is filled in.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://api.map.baidu.com/geocoder?address="));
		DialogSteps.tap(noza, noza.getString(R.string.current_position));
		DialogSteps.dialog(ImageConfirm.class);
		DialogSteps.button(noza, R.drawable.button_confirm);
		final String message = DialogSteps.sentOne(noza, before);
		// Messages are `;`-separated `key=value` fields; a position message is an image-type map
		// item with empty link and text.
		assertTrue(message, message.startsWith("map:type=image;") && message.contains(";link=;") && message.contains(";text=;"));
		final String icon = message.replaceAll(".*;icon=([^;]*);.*", "$1");
		// The uploaded file is fetched over HTTP and decoded with `ImageIO` to check its real
		// size.
		final BufferedImage map = ImageIO.read(new URL(icon));
		assertEquals("the stand-in's 640x480 map, uploaded", 640, map.getWidth());
		assertEquals(480, map.getHeight());
	}

	/** Import from a web page: links followed inside the dialog are followed in place, and OK takes the page shown then. */
	@Test
	public void importedPageGivesTheLinkOfThePageShownOnOk() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		DialogSteps.attach(noza);
		final int before = DialogSteps.sent(noza).size();
		DialogSteps.tap(noza, noza.getString(R.string.link));
		final ClipboardManager clip = (ClipboardManager) noza.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("", "ftp://news.fitapp.example/a.html"));
		DialogSteps.tap(noza, noza.getString(R.string.web_import));
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.open_address_in_clipboard_address_error), 3000));
		// The error dialog is dismissed so the second import starts from the link menu.
		DialogSteps.dialog().dismiss();

		clip.setPrimaryClip(ClipData.newPlainText("", "http://news.fitapp.example/a.html"));
		DialogSteps.tap(noza, noza.getString(R.string.web_import));
		final WebLinkConfirm confirm = DialogSteps.dialog(WebLinkConfirm.class);
		final WebView web = Host.find(confirm.getWindow().getDecorView(), WebView.class).get(0);
		// A true result means the dialog handled the link itself, and since it stays open, the
		// link was followed inside it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.fitapp.example/b.html"));
		assertTrue(confirm.isShowing());
		DialogSteps.ok(noza);
		// OK closes the import dialog and fills in the link editor; the wait keeps the next OK
		// from reaching the closing dialog.
		assertTrue(Host.waitFor(() -> !confirm.isShowing(), 3000));
		DialogSteps.ok(noza); // the link editor, now filled in
		final String message = DialogSteps.sentOne(noza, before);
		// The link is `b.html`, the page shown at OK, not the imported `a.html`.
		assertTrue(message, message.startsWith("link:type=link;") && message.contains(";link=http://news.fitapp.example/b.html;"));
		assertTrue(message, message.contains(";icon=http://"));
	}
}
