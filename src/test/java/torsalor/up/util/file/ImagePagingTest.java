/*
 * Checks paging in the image viewer. The test opens a list of file URLs of PNGs made on the card,
 * each with its own width, so the width of the shown bitmap identifies the page as well as the
 * title does. shown() finds the ImageView that holds a BitmapDrawable, width() reads that bitmap's
 * width, and swipe() sends one finger's down, two moves and up straight to that view. A drag of
 * 60% of the view's width pages the viewer, and a drag of 20% leaves it where it was.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;

/** Paging in the image viewer: a list of pictures opens in the viewer; a swipe pages to the next/previous one. */
@RunWith(HostRunner.class)
public class ImagePagingTest {

	/**
	 * Only a view holding a BitmapDrawable counts, so image views without a loaded bitmap are
	 * skipped; the result is null until a picture has loaded.
	 */
	static ImageView shown(ImageViewer viewer) {
		final java.util.List<ImageView> views = Host.find(viewer.frame.content, ImageView.class);
		for (ImageView v : views) if (v.getDrawable() instanceof BitmapDrawable) return v;
		return null;
	}

	static int width(ImageViewer viewer) {
		// The widths 10, 20 and 30 tell the three test pictures apart; this throws a
		// NullPointerException while nothing is shown, so callers wait for shown() first.
		return ((BitmapDrawable) shown(viewer).getDrawable()).getBitmap().getWidth();
	}

	/** Drags the shown picture by dx with one finger, then lifts it. */
	static void swipe(ImageViewer viewer, float dx) throws Exception {
		final ImageView view = shown(viewer);
		final long t = SystemClock.uptimeMillis();
		// Touch coordinates are in the view's own space, so the drag starts at the view's centre.
		final float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The move is split into two halves 50 ms apart, so the gesture has a path and a speed
		// instead of one jump.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Gives the page change time to settle before the caller asserts.
		Host.waitFor(() -> false, 300);
	}

	@Test
	public void swipingLeftShowsTheNextPictureAndRightTheOneBefore() throws Exception {
		final NozaLayout layout = start();
		final ArrayList<String> urls = new ArrayList<>();
		urls.add("file://" + png("Pictures/one.png", 10, 10, 0xffff0000).getPath());
		urls.add("file://" + png("Pictures/two.png", 20, 20, 0xff00ff00).getPath());
		urls.add("file://" + png("Pictures/three.png", 30, 30, 0xff0000ff).getPath());
		// Index 0 opens the viewer on the first picture, one.png.
		ImageViewer.view(layout, urls, 0);
		Host.waitFor(() -> false, 300);
		final ImageViewer viewer = dialog(ImageViewer.class);
		assertNotNull(viewer);
		assertTrue(Host.waitFor(() -> shown(viewer) != null, 3000));
		assertEquals("one.png", viewer.frame.title.getText().toString());
		assertEquals(10, width(viewer));
		// A zero width would make every 60% swipe below a zero-length drag.
		assertTrue("viewer has a size", shown(viewer).getWidth() > 0);

		// For a view width w, dx is -0.6w: a leftward drag past half the width, which is expected
		// to page to the next picture.
		swipe(viewer, -shown(viewer).getWidth() * 0.6f);
		assertTrue(Host.waitFor(() -> "two.png".equals(viewer.frame.title.getText().toString()), 2000));
		assertTrue(Host.waitFor(() -> width(viewer) == 20, 2000));
		swipe(viewer, -shown(viewer).getWidth() * 0.6f);
		assertTrue(Host.waitFor(() -> width(viewer) == 30, 2000));
		assertEquals("three.png", viewer.frame.title.getText().toString());
		// the last picture: a further swipe stays on it
		swipe(viewer, -shown(viewer).getWidth() * 0.6f);
		// There is no wait here: the title is read straight after the swipe to show that it did
		// not change at the end of the list.
		assertEquals("three.png", viewer.frame.title.getText().toString());
		// back to the one before
		swipe(viewer, shown(viewer).getWidth() * 0.6f);
		assertTrue(Host.waitFor(() -> width(viewer) == 20, 2000));
		assertEquals("two.png", viewer.frame.title.getText().toString());
	}

	@Test
	public void aShortDragStaysOnTheSamePicture() throws Exception {
		final NozaLayout layout = start();
		final ArrayList<String> urls = new ArrayList<>();
		urls.add("file://" + png("Pictures/a.png", 10, 10, 0xffff0000).getPath());
		urls.add("file://" + png("Pictures/b.png", 20, 20, 0xff00ff00).getPath());
		// Index 1 starts the viewer on b.png, so there is a picture before it that a long enough
		// rightward drag would page back to.
		ImageViewer.view(layout, urls, 1);
		Host.waitFor(() -> false, 300);
		final ImageViewer viewer = dialog(ImageViewer.class);
		assertTrue(Host.waitFor(() -> shown(viewer) != null, 3000));
		assertEquals("b.png", viewer.frame.title.getText().toString());
		// A rightward drag of 0.2 of the width is too short to page back to a.png.
		swipe(viewer, shown(viewer).getWidth() * 0.2f);
		assertEquals("b.png", viewer.frame.title.getText().toString());
		assertEquals(20, width(viewer));
	}
}
