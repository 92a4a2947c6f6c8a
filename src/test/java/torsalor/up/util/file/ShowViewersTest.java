package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.HostRunner;

/** The GIF viewer, the TOC catalogue and the TIQ text show, each opened by a link. */
@RunWith(HostRunner.class)
public class ShowViewersTest {

	// Two 4x3 frames, red then blue, 300 ms each.
	static final String GIF = "47494638396104000300810000ff000000000000000000000021ff0b4e45545343415045322e30030100000021f904001e0000002c00000000040003000008080001081c485060400021f904001e0000002c0000000004000300810000ff00000000000000000008080001081c48506040003b";

	/**
	 * Turns each pair of hex digits into one byte, so the array is half the string's length. For
	 * example, "ff00" gives {-1, 0}, because 255 wraps in the signed byte cast. With an odd-length
	 * string, the last digit is dropped.
	 */
	static byte[] hex(String s) {
		final byte[] rtn = new byte[s.length() / 2];
		for (int i = 0; i < rtn.length; i++) rtn[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return rtn;
	}

	/**
	 * Lays the view out at 80x60, draws it once into a fresh bitmap and returns the ARGB pixel at
	 * the centre (40,30). The colour is therefore the frame the view holds at the moment it is
	 * drawn.
	 */
	private static int middle(GifView view) {
		final Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		view.layout(0, 0, 80, 60);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(40, 30);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gifLinkAnimatesItsFrames() throws Exception {
		final NozaLayout layout = start();
		final File gif = card("Pictures/wave.gif");
		Files.write(gif.toPath(), hex(GIF));
		open(layout, "file://" + gif.getPath());
		final GifViewer viewer = dialog(GifViewer.class);
		assertNotNull(viewer);
		assertEquals("wave.gif", viewer.frame.title.getText().toString());
		// Polls up to 2 s for playback to start before any pixel is read. The three draws below
		// expect each draw to show the next frame in turn: red, then blue, then red again after
		// wrapping past the second frame.
		assertTrue(Host.waitFor(() -> viewer.layout.mView.isPlaying(), 2000));
		assertEquals(0xffff0000, middle(viewer.layout.mView));
		// The interval is the delay per frame in milliseconds, and it must be 300 here.
		assertEquals(300, viewer.layout.mView.getInterval());
		assertEquals(0xff0000ff, middle(viewer.layout.mView));
		assertEquals(0xffff0000, middle(viewer.layout.mView));
	}

	/**
	 * A template with one %s for the first item's url, filled in by String.format. The other items
	 * carry placeholder urls, and item 3 has none, which the test expects to be left out of the
	 * list.
	 */
	private static final String TOC = "<toc id=\"gym\" title=\"Gym guide\">"
			+ "<category title=\"Classes\">"
			+ "<section title=\"Yoga\"><item id=\"1\" title=\"Morning flow\" url=\"%s\" description=\"Stretch\"/><item id=\"2\" title=\"Evening calm\" url=\"x\"/><item id=\"3\" title=\"No url\"/></section>"
			+ "<section title=\"Spin\"><item id=\"4\" title=\"Hill ride\" url=\"y\"/></section>"
			+ "</category>"
			+ "<category title=\"Coaches\"><section title=\"All\"><item id=\"5\" title=\"Mia\" url=\"z\"/></section></category>"
			+ "</toc>";

	@Test
	public void tocLinkListsSectionsAndOpensAnItem() throws Exception {
		final NozaLayout layout = start();
		final File target = text("toc/flow.txt", "breathe in");
		final File toc = text("toc/gym.toc", String.format(TOC, "file://" + target.getPath()));
		open(layout, "file://" + toc.getPath());
		// The catalogue dialog comes up asynchronously, so the test polls for it for up to 3 s
		// before reading it.
		assertTrue(Host.waitFor(() -> dialog(TocViewer.class) != null, 3000));
		final TocViewer viewer = dialog(TocViewer.class);
		// The condition is never true, so this waits the full 300 ms for the list to settle, and
		// the result is ignored.
		Host.waitFor(() -> false, 300);
		List<String> shown = Host.texts(viewer.getWindow().getDecorView());
		// With the first section open, its items that have urls show, Spin's items stay hidden,
		// and all section and category titles show.
		assertTrue(shown.toString(), shown.contains("Gym guide") && shown.contains("Morning flow") && shown.contains("Evening calm"));
		assertFalse("an item needs a url", shown.contains("No url"));
		assertFalse(shown.contains("Hill ride"));
		assertTrue(shown.contains("Spin") && shown.contains("Coaches"));

		// Opening Spin closes Yoga: Hill ride appears and Morning flow goes away, so only one
		// section is open at a time.
		tapText("Spin");
		Host.waitFor(() -> false, 300);
		shown = Host.texts(viewer.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Hill ride") && !shown.contains("Morning flow"));

		tapText("Yoga");
		Host.waitFor(() -> false, 300);
		// Yoga is reopened first so that Morning flow is visible to tap. Its url leads to
		// flow.txt, whose text must show in a TextViewer.
		tapText("Morning flow");
		assertTrue(Host.waitFor(() -> dialog(TextViewer.class) != null, 3000));
		assertTrue(Host.waitFor(() -> Host.texts(dialog().getWindow().getDecorView()).contains("breathe in"), 3000));
	}

	@Test
	public void tiqLinkTypesItsTextsThenOpensItsUrl() throws Exception {
		final NozaLayout layout = start();
		final File bg = png("tiq/bg.png", 32, 48, 0xff202020);
		final File after = text("tiq/after.txt", "show is over");
		// The show has two items of interval 10, a background picture, and an url that is opened
		// when the show ends. The second item leaves size and colour unset.
		final File tiq = text("tiq/hello.tiq", "<tiq id=\"t1\" bg=\"file://" + bg.getPath() + "\" cancelable=\"true\" url=\"file://" + after.getPath() + "\">"
				+ "<item interval=\"10\" size=\"18\" color=\"#ffffff\" text=\"Keep going\"/>"
				+ "<item interval=\"10\" text=\"Well done\"/></tiq>");
		open(layout, "file://" + tiq.getPath());
		assertTrue(Host.waitFor(() -> dialog(TiqViewer.class) != null, 3000));
		final TiqViewer viewer = dialog(TiqViewer.class);
		assertTrue(Host.waitFor(() -> Host.texts(viewer.getWindow().getDecorView()).contains("Keep going"), 5000));
		assertTrue(Host.waitFor(() -> Host.texts(viewer.getWindow().getDecorView()).contains("Well done"), 5000));
		// Waits up to 8 s for the show to close by itself and for a TextViewer to take its place,
		// then checks that after.txt is shown.
		assertTrue(Host.waitFor(() -> !viewer.isShowing() && dialog(TextViewer.class) != null, 8000));
		assertTrue(Host.waitFor(() -> Host.texts(dialog().getWindow().getDecorView()).contains("show is over"), 3000));
	}

	@Test
	public void tiqItemWithAMalformedColorStillShows() throws Exception {
		final NozaLayout layout = start();
		final File bg = png("tiq/bg2.png", 32, 48, 0xff202020);
		// The colour "#fff" has three digits instead of the six used in the other test. The test
		// only requires that the text still appears.
		final File tiq = text("tiq/short.tiq", "<tiq id=\"t2\" bg=\"file://" + bg.getPath() + "\" cancelable=\"true\">"
				+ "<item interval=\"10\" color=\"#fff\" text=\"Stay strong\"/></tiq>");
		open(layout, "file://" + tiq.getPath());
		assertTrue(Host.waitFor(() -> dialog(TiqViewer.class) != null, 3000));
		final TiqViewer viewer = dialog(TiqViewer.class);
		assertTrue(Host.waitFor(() -> Host.texts(viewer.getWindow().getDecorView()).contains("Stay strong"), 5000));
	}
}
