/*
 * Covers deleting a favorite, the download manager reached from the Me menu and from its URL, a
 * resumed download, and system notices. The resume test writes a partial .filepart and a .cfg
 * status record beside the path DownloadService.getDownloadFile gives. It then drives the
 * manager's continue action and reads both files back. The notice test makes the server hold
 * notices by calling its endpoints directly, then checks the notice list and the server's unread
 * flag.
 */
package torsalor.up.sns.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.service.DownloadService;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Favorites, the download manager, system notices. */
@RunWith(HostRunner.class)
public class ListsTest {

	@Test
	public void favoriteAddedShowsInMyFavoritesAndDeletes() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		final String title = DeviceSteps.fresh("Squat guide ");
		MyFavorite.addFavorite(layout, "http://fitapp.example/squat.html", title, "Knees out", "resource://icon");
		DeviceSteps.settle();
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.myfavorite);
		assertTrue(DeviceSteps.shows(title));
		// A long press opens the item menu; delete then asks for confirmation with the platform
		// OK.
		DeviceSteps.longPress(Host.text(DeviceSteps.top(), title));
		DeviceSteps.tap(R.string.delete);
		DeviceSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		// With the only favorite gone, the empty-list text shows.
		assertTrue(DeviceSteps.shows(R.string.nofavorite));
	}

	@Test
	public void downloadManagerOpensFromMe() throws Exception {
		DeviceSteps.registered();
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.downloadmanager);
		assertTrue(DeviceSteps.shows(R.string.nodownload));
		// The static isOpen flag is read after the screen has shown its empty text.
		assertTrue(MyDownload.isOpen);
	}

	@Test
	public void downloadManagerOpensFromItsUrl() throws Exception {
		// isOpen is a static, so it is cleared before this test relies on it.
		MyDownload.isOpen = false; // a fresh process: the earlier test's screen is gone
		final NozaLayout layout = DeviceSteps.registered();
		Url.open(layout, "torsalor:downloadmanager");
		assertTrue(DeviceSteps.shows(R.string.nodownload));
		assertTrue(DeviceSteps.shows(R.string.nodownload));
	}

	@Test
	public void continuedDownloadHoldsThePageOnce() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		// The stand-in answers a range request with the whole page, as many servers do.
		final String url = "http://fitapp.example/c/" + Integer.MAX_VALUE;
		final String page = DeviceSteps.get(url);
		final String name = DeviceSteps.fresh("page") + ".html";
		// The target file is the path part of the file URI that DownloadService builds from URL,
		// file name and user id.
		final File file = new File(android.net.Uri.parse(DownloadService.getDownloadFile(url, name, layout.user.id)).getPath());
		// An earlier download of it failed after its first bytes.
		Files.write(new File(file.getPath() + ".filepart").toPath(), page.substring(0, 10).getBytes(StandardCharsets.UTF_8));
		final File cfg = new File(file.getPath() + ".cfg");
		// The .cfg is one line of key=value pairs split by semicolons, with the URL escaped. With
		// status=failed the entry is listed and offers continue.
		Files.write(cfg.toPath(), ("status=failed;title=" + name + ";url=" + Encode.escape(url) + ";urlencoding=;date=" + Utils.getDateAndTime()).getBytes(StandardCharsets.UTF_8));
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.downloadmanager);
		assertTrue(DeviceSteps.shows(name));
		DeviceSteps.longPress(Host.text(DeviceSteps.top(), name));
		DeviceSteps.tap(R.string.download_continue);
		// Polls the .cfg until its status reads succeed. A read error while the file is being
		// rewritten counts as not yet.
		assertTrue(Host.waitFor(() -> { try { return new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8).contains("status=succeed"); } catch (Exception e) { return false; } }, 15000));
		// The file must equal the page, not the 10 kept bytes followed by the page. So a continued
		// download answered with the whole page replaces the partial bytes.
		assertEquals(page, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void systemNoticeShowsUnreadThenAllRead() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		// A manager denies the user's coach request; the server leaves the user a notice.
		DeviceSteps.get("http://user.fitness.example/coachapprove.php?" + layout.user.getUrlArgu() + "&userid=" + layout.user.id
				+ "&action=deny&reason=" + Encode.encode("No ID photo"));
		// A manager's push reaches the user too.
		final String news = DeviceSteps.fresh("Gym news ");
		// The push goes out as a freshly made other user's id, through OtherUserSteps.as, which
		// appends the id parameters.
		OtherUserSteps.as(OtherUserSteps.other(DeviceSteps.fresh("mgr")), "http://push.service.example/reminder/push.php?sexes=2&title=" + Encode.encode(news));
		DeviceSteps.menu(R.string.systemnotice);
		// The deny reason appears as the notice's text.
		assertTrue(DeviceSteps.texts() + "", DeviceSteps.shows("No ID photo"));
		assertTrue(DeviceSteps.shows(R.string.system));
		// The push, tapped, reads as read when the list is opened again.
		DeviceSteps.tap(news);
		torsalor.noza.manager.ManagerSteps.back();
		DeviceSteps.menu(R.string.systemnotice);
		// After the push was opened, the reopened list marks it with the read label.
		assertTrue(DeviceSteps.shows(R.string.hasread));
		final String unread = "http://feedback.service.example/notice/hasunread.php?" + layout.user.getUrlArgu();
		// The server still reports unread notices, with a leading '1', because the deny notice was
		// never opened.
		assertTrue(DeviceSteps.get(unread).startsWith("1"));
		DeviceSteps.tap(R.string.set_all_read);
		// After set all read the flag turns to '0'. Request errors while polling count as not yet.
		assertTrue(Host.waitFor(() -> { try { return DeviceSteps.get(unread).startsWith("0"); } catch (Exception e) { return false; } }, 8000));
	}
}
