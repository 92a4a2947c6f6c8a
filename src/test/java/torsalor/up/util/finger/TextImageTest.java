/*
 * Tests turning typed text into an image on the finger drawing. After the usual launch and pick,
 * go_text opens TextImageGenerator, and its OK renders the text to a png that is laid onto the
 * drawing as an ImageUnit. units() reads the drawing's private image list through reflection so
 * the tests can count what was added. The second test sets the padding to 0 with no text and
 * checks that saving ends without adding an image or leaving a Progress dialog on top.
 */
package torsalor.up.util.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.layout.ImagePicker;
import torsalor.up.util.layout.Inputer;

/** Text to image: finger drawing ▸ go_text, a text typed and OK'd → a png of the text in the cache, laid onto the drawing. */
@RunWith(HostRunner.class)
public class TextImageTest {

	/**
	 * Reads the private field images from the view's Images holder through reflection. A missing
	 * field or denied access fails the test as an AssertionError instead of a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static List<ImageUnit> units(FingerDrawingView view) {
		try {
			final java.lang.reflect.Field f = Images.class.getDeclaredField("images");
			f.setAccessible(true);
			return (List<ImageUnit>) f.get(view.images);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void textBecomesAnImageOnTheDrawing() throws Exception {
		final Noza noza = Host.launch(null).get();
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), ImagePicker.class).isEmpty(), 10000));
		Host.find(Host.top(noza), ImagePicker.class).get(0).pick();
		UtilSteps.tapText(noza, noza.getString(R.string.fingerdrawing));
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), FingerDrawingView.class).isEmpty(), 3000));
		final FingerDrawingView drawing = Host.find(Host.top(noza), FingerDrawingView.class).get(0);
		DialogSteps.button(noza, R.drawable.go_text);
		final TextImageGenerator generator = DialogSteps.dialog(TextImageGenerator.class);
		Host.find(generator.getWindow().getDecorView(), Inputer.class).get(0).setText("Hello\nworld");
		Host.tap(Host.image(generator.getWindow().getDecorView(), R.drawable.button_ok));
		// Waits for the generator to close and for exactly one unit, the text image, to be on the
		// drawing.
		assertTrue(DialogSteps.toast(), Host.waitFor(() -> !generator.isShowing() && units(drawing).size() == 1, 5000));
		final String path = units(drawing).get(0).path;
		// The png is named with a fingerText_ prefix and a .png ending.
		assertTrue(path, path.contains("/fingerText_") && path.endsWith(".png"));
		final android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, size);
		// two lines of 20 plus 5 each, and 20 padding above and below, all scaled alike: 90 units high, wider than its padding
		assertTrue(size.outWidth + "x" + size.outHeight, size.outHeight > 0 && size.outWidth * 90 > 40 * size.outHeight);
	}

	/** No text and the padding slid to 0 leave nothing to render: saving gives up without leaving its progress spinner up for good. */
	@Test
	public void nothingToRenderEndsTheSaving() throws Exception {
		final Noza noza = Host.launch(null).get();
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), ImagePicker.class).isEmpty(), 10000));
		Host.find(Host.top(noza), ImagePicker.class).get(0).pick();
		UtilSteps.tapText(noza, noza.getString(R.string.fingerdrawing));
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), FingerDrawingView.class).isEmpty(), 3000));
		final FingerDrawingView drawing = Host.find(Host.top(noza), FingerDrawingView.class).get(0);
		DialogSteps.button(noza, R.drawable.go_text);
		final TextImageGenerator generator = DialogSteps.dialog(TextImageGenerator.class);
		Host.tap(Host.image(generator.getWindow().getDecorView(), R.drawable.go_padding));
		final PaddingPicker padding = DialogSteps.dialog(PaddingPicker.class);
		assertTrue(Host.waitFor(() -> Host.find(padding.getWindow().getDecorView(), torsalor.up.util.layout.SliderView.class).get(0).getWidth() > 0, 3000));
		final torsalor.up.util.layout.SliderView slider = Host.find(padding.getWindow().getDecorView(), torsalor.up.util.layout.SliderView.class).get(0);
		final long t = android.os.SystemClock.uptimeMillis();
		// A tap at the slider's left edge, x=0, takes the padding to its minimum, which must be 0.
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, 5, 0));
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 0, 5, 0));
		assertEquals(0, generator.messagePadding);
		// Closes the padding picker so the next tap reaches the generator.
		padding.dismiss();
		Host.tap(Host.image(generator.getWindow().getDecorView(), R.drawable.button_ok));
		// A fixed 500 ms gives the save attempt time to start and end.
		Host.waitFor(() -> false, 500);
		// Polls up to 3 s until a Progress dialog is no longer on top.
		assertTrue("the spinner is gone", Host.waitFor(() -> !(DialogSteps.dialog() instanceof torsalor.up.util.dialog.Progress), 3000));
		// The generator stays open and the drawing gets no unit, because there was nothing to
		// render.
		assertTrue(generator.isShowing());
		assertEquals(0, units(drawing).size());
	}
}
