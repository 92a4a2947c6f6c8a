/*
 * Checks the quit path from the board's back button. A file is written into the user's cache
 * directory, and the quit confirmation is answered with clear cache ticked. The test then waits
 * for the app to exit and checks that the directory is gone and that the user's id is null.
 */
package torsalor.up.util.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.Utils;

@RunWith(HostRunner.class)
public class QuitDialogTest {

	/**
	 * Back on the board asks to quit; with "clear cache" ticked, Yes clears the user's cache and
	 * login off the UI thread, then exits on the UI thread.
	 */
	@Test
	public void quitWithCacheClearRemovesTheCacheAndLogin() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		final NozaLayout layout = UtilSteps.layout(noza);
		// `getCacheDir` returns a URI string, so its path part gives the directory on disk.
		final File cache = new File(Uri.parse(Utils.getCacheDir(layout.user.id)).getPath());
		final File cached = new File(cache, "page.html");
		Utils.putFileContent("file://" + cached.getPath(), "<p>x</p>".getBytes());
		assertTrue(cached.exists());

		Host.tap(Host.image(noza.getWindow().getDecorView(), R.drawable.menu_back));
		final View quit = Host.top(noza);
		assertTrue(Host.texts(quit).contains(noza.getString(R.string.cfm_quitapp)));
		// Clear cache is ticked before OK, so the yes branch clears as well as exits.
		Host.tap(Host.text(quit, noza.getString(R.string.settings_clearcache)));
		Host.tap(Host.text(quit, noza.getString(android.R.string.ok)));

		// The cache and login are checked only after the exit, which comes after the clearing
		// finishes.
		assertTrue("the app exits", Host.waitFor(Host::exited, 10000));
		assertFalse("the user's cache is gone", cache.exists());
		assertNull("the login is cleared", layout.user.id);
	}
}
