/*
 * Checks the audio and video players that file links open. media() writes a text file and
 * registers a duration for it with ShadowMediaPlayer under both its path and its file URI, so the
 * player's prepare finds it whichever data source it is given. The tests advance the main looper's
 * clock and check the countdown, the dialog closing at the end, the screen turning to landscape
 * and back, and playing going on after the surface is destroyed and created again.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torsalor.up.util.file.FileSteps.*;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.HostRunner;

/** The audio and the video player, from a media link. */
@RunWith(HostRunner.class)
public class MediaPlayersTest {

	/** The device's decoder knows the file: it lasts millis. */
	private static File media(NozaLayout layout, String name, int millis) throws Exception {
		final File file = text(name, "not really encoded");
		// The first argument is the duration in milliseconds that the player will report.
		final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
		// The same info is keyed by the file URI with a context, for a player given a Uri instead
		// of a path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(layout.context, Uri.parse("file://" + file.getPath())), info);
		return file;
	}

	private static int left(AudioPlayerDialog player) {
		// The hint shows the seconds left followed by apostrophes; without them it parses as an
		// int, and any other text makes parseInt throw.
		return Integer.parseInt(player.progressHint.getText().toString().replace("'", ""));
	}

	@Test
	public void mp3LinkPlaysAndCountsDownThenCloses() throws Exception {
		final NozaLayout layout = start();
		final File song = media(layout, "Music/run.mp3", 7000);
		open(layout, "file://" + song.getPath());
		final AudioPlayerDialog player = dialog(AudioPlayerDialog.class);
		assertNotNull(player);
		// prepared: the count starts from the song's length
		assertTrue(Host.waitFor(() -> left(player) >= 6, 3000));
		// Advancing the looper's clock by 3 s moves playback along.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// the count shows the seconds left
		assertTrue(Host.waitFor(() -> left(player) <= 4 && left(player) > 0, 3000));
		// 5 more seconds passes the song's 7 s end, so completion closes the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(Host.waitFor(() -> !player.isShowing(), 3000));
	}

	@Test
	public void mp4LinkPlaysFullScreenUntilItsEnd() throws Exception {
		final NozaLayout layout = start();
		final File clip = media(layout, "Movies/squat.mp4", 3000);
		open(layout, "file://" + clip.getPath());
		final VideoPlayer player = dialog(VideoPlayer.class);
		assertNotNull(player);
		// The player asks for landscape as soon as it is shown.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((android.app.Activity) layout.context).getRequestedOrientation());
		// the device creates the video surface
		final SurfaceView surface = Host.find(player.getWindow().getDecorView(), SurfaceView.class).get(0);
		final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		// Robolectric does not create the surface by itself, so each registered callback is told
		// by hand that it exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		Host.tap(surface);
		// The 3000 ms clip's length is expected as the text 00:00:03 in the player.
		assertTrue(Host.waitFor(() -> Host.texts(player.getWindow().getDecorView()).contains("00:00:03"), 3000));
		// 4 s passes the clip's 3 s end, so playback completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertTrue(Host.waitFor(() -> !player.isShowing(), 3000));
		// Closing the player puts the requested orientation back to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ((android.app.Activity) layout.context).getRequestedOrientation());
	}

	@Test
	public void videoPlaysOnWhenTheAppComesBack() throws Exception {
		final NozaLayout layout = start();
		final File clip = media(layout, "Movies/squat.mp4", 3000);
		open(layout, "file://" + clip.getPath());
		final VideoPlayer player = dialog(VideoPlayer.class);
		assertNotNull(player);
		final SurfaceView surface = Host.find(player.getWindow().getDecorView(), SurfaceView.class).get(0);
		final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		final torsalor.up.util.layout.VideoPlayerLayout video = Host.find(player.getWindow().getDecorView(), torsalor.up.util.layout.VideoPlayerLayout.class).get(0);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		// Playback starts only once the surface exists.
		assertTrue(Host.waitFor(() -> video.isPlaying(), 3000));
		// the app goes to the background, so the surface goes, and comes back
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
		// Destroying and then creating the surface, as leaving the app and coming back does, must
		// leave the clip playing with the player open.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		assertTrue(Host.waitFor(() -> video.isPlaying(), 3000));
		assertTrue(player.isShowing());
	}
}
