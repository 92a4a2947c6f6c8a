/*
 * Checks the image viewer that links open. A file link to a PNG on the card shows the picture at
 * its own size, and Save copies it into DCIM/camera. A cached HTTP link keeps showing the first
 * copy after the file behind it is replaced. Share on a picture that never loaded leaves the
 * viewer open. The class runs with Robolectric's native graphics mode.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.HostRunner;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

	@Test
	public void imageLinkShowsThePictureAndSaveCopiesItToTheCamera() throws Exception {
		final NozaLayout layout = start();
		final File photo = png("Pictures/beach.png", 40, 30, 0xff336699);
		open(layout, "file://" + photo.getPath());
		final ImageViewer viewer = dialog(ImageViewer.class);
		assertNotNull(viewer);
		assertTrue(Host.waitFor(() -> !Host.find(viewer.frame.content, ImageView.class).isEmpty(), 3000));
		assertEquals("beach.png", viewer.frame.title.getText().toString());
		// The 40x30 size is the one png() gave the file, which shows the bitmap was decoded from
		// it.
		final Bitmap shown = ((BitmapDrawable) Host.find(viewer.frame.content, ImageView.class).get(0).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());

		menu(layout.context.getString(torsalor.noza.R.string.save));
		final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/camera");
		assertTrue(Host.waitFor(() -> camera.list() != null && camera.list().length == 1, 3000));
		// The test accepts a file in the folder with the same byte length as the source, and a
		// .png ending, as the saved copy.
		assertEquals(photo.length(), camera.listFiles()[0].length());
		assertTrue(camera.listFiles()[0].getName().endsWith(".png"));
	}

	/** A png of that size in the stand-in's item files (its data folder holds the trust store). */
	private static File serverPng(String name, int width, int height) throws Exception {
		// Item files live under items/_IMG beside the file named by the javax.net.ssl.trustStore
		// system property, so that property must be set for this path to resolve.
		final File file = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "items/_IMG/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The PNG's pixels are left blank; only its width and height matter to the tests.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Opens url, waits up to 5 s for a decoded bitmap and reads its width. It then dismisses the
	 * viewer, so the next call finds a freshly opened viewer with dialog().
	 */
	private static int shownWidth(String url, NozaLayout layout) throws Exception {
		open(layout, url);
		final ImageViewer viewer = dialog(ImageViewer.class);
		assertNotNull(viewer);
		assertTrue(Host.waitFor(() -> !Host.find(viewer.frame.content, ImageView.class).isEmpty()
				&& Host.find(viewer.frame.content, ImageView.class).get(0).getDrawable() instanceof BitmapDrawable, 5000));
		final int width = ((BitmapDrawable) Host.find(viewer.frame.content, ImageView.class).get(0).getDrawable()).getBitmap().getWidth();
		viewer.dismiss();
		Host.waitFor(() -> false, 300);
		return width;
	}

	@Test
	public void imageLinkKeptForAMonthShowsTheCachedCopy() throws Exception {
		final NozaLayout layout = start();
		// The nanoTime suffix gives each run a new name, so no copy cached by an earlier run can
		// answer the first open.
		final String name = "month" + System.nanoTime() + ".png";
		final File onServer = serverPng(name, 40, 30);
		try {
			// 43200 minutes: a month.
			final String url = "http://assets.example/_IMG/" + name + "?cache=43200";
			assertEquals(40, shownWidth(url, layout));
			// Replaces the file with a 20x10 picture; a width of still 40 on the second open means
			// the cached copy was shown.
			serverPng(name, 20, 10);
			assertEquals(40, shownWidth(url, layout));
		} finally {
			// Removes the item file even when an assertion fails, so later runs start without it.
			onServer.delete();
		}
	}

	@Test
	public void shareOfAnImageThatFailedToLoadLeavesTheViewerOpen() throws Exception {
		final NozaLayout layout = start();
		open(layout, "http://photo.app.example/none/gone.png");
		// the picture isn't on the server: nothing is loaded
		assertTrue(Host.waitFor(() -> dialog(ImageViewer.class) != null, 5000));
		// Gives the failed load a second to finish before the menu is used.
		Host.waitFor(() -> false, 1000);
		final ImageViewer viewer = dialog(ImageViewer.class);
		assertNotNull(viewer);
		menu(layout.context.getString(torsalor.noza.R.string.share));
		Host.waitFor(() -> false, 300);
		// The viewer must still be showing after Share was chosen on a picture that has no bitmap.
		assertTrue(viewer.isShowing());
	}
}
