/*
 * Runs a first start through registration, checks that the board shows with its tasks and that the
 * refresh header reports the last sync in seconds, then starts again in the same test and expects
 * the board to open directly for the registered user.
 */
package torsalor.noza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.up.util.layout.RefreshHeader;

@RunWith(HostRunner.class)
public class StartTest {

	@Test
	public void firstRunRegistersThenTheBoardShows() throws Exception {
		final Noza noza = Host.launch(null).get();
		assertTrue("Register shows and takes the new account", Host.register(noza, "Anna", "secret1"));
		// Register has closed and no dialog is still showing, so the activity's own window is on
		// top.
		assertSame(noza.getWindow().getDecorView(), Host.top(noza));
		assertFalse(Host.find(noza.getWindow().getDecorView(), TasksLayout.class).isEmpty());
		// Once the board has synced, its header tells when: seconds ago (hours on a device outside the app's GMT+8).
		final RefreshHeader header = Host.find(Host.top(noza), RefreshHeader.class).get(0);
		assertTrue(Host.waitFor(() -> header.getSecondSinceLastUpdate() >= 0, 10000));
		// The condition is never true, so the main looper simply runs for the whole 300 ms.
		Host.waitFor(() -> false, 300);
		final String updated = noza.getString(R.string.refresh_lasttime), secondsAgo = noza.getString(R.string.second) + noza.getString(R.string.before);
		assertTrue(Host.texts(header).toString(), Host.texts(header).stream().anyMatch(t -> t.startsWith(updated) && t.endsWith(secondsAgo)));

		// The next start finds the registered user and goes straight to the board.
		final Noza again = Host.launch(null).get();
		// Launch sets a device id only when none exists, so this second start keeps the first
		// one's id and its account.
		Host.waitFor(() -> false, 1500);
		assertSame(again.getWindow().getDecorView(), Host.top(again));
		final NozaLayout layout = Host.find(again.getWindow().getDecorView(), NozaLayout.class).get(0);
		assertEquals("Anna", layout.user.profile.username);
		assertNotNull(layout.user.id);
	}
}
