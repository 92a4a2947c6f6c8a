/*
 * Tests the finger drawing screen reached from Register's image picker. A stroke is drawn with
 * synthetic touch events, then either confirmed back to the picker or saved over an existing file.
 * Both tests start the same way: launch, wait for the picker, pick(), choose finger drawing, then
 * find the FingerDrawingView. The resulting jpg is read back with ImageIO to check that it holds a
 * real image.
 */
package torsalor.up.util.finger;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;
import org.robolectric.annotation.GraphicsMode;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.InputerLayout;
import torsalor.up.util.layout.ImagePicker;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerDrawingTest {

	/** A finger's stroke across the view, from (x0,y0) to (x1,y1) in its own coordinates. */
	private static void stroke(View view, float x0, float y0, float x1, float y1) {
		// Events go to the root view in window coordinates, so the view's offset in the window is
		// added to each point. For example, a view placed at (0,100) gets its DOWN at (x0, 100 +
		// y0).
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final View root = view.getRootView();
		final long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
		// Ten MOVEs, 10 ms apart, step along a straight line. With x0=20 and x1=80, the fifth one
		// lands at x=50.
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, at[0] + x0 + (x1 - x0) * i / 10, at[1] + y0 + (y1 - y0) * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
		// Runs the work the touches posted to the main looper, so the stroke is in place before
		// the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Register's photo ▸ image picker ▸ finger drawing: a drawn stroke comes back as the picked jpg. */
	@Test
	public void fingerDrawingGivesTheDrawnImageToThePicker() throws Exception {
		final Noza noza = Host.launch(null).get();
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), ImagePicker.class).isEmpty(), 10000));
		final ImagePicker picker = Host.find(Host.top(noza), ImagePicker.class).get(0);
		picker.pick();
		UtilSteps.tapText(noza, noza.getString(R.string.fingerdrawing));
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), FingerDrawingView.class).isEmpty(), 3000));
		final FingerDrawingView canvas = Host.find(Host.top(noza), FingerDrawingView.class).get(0);
		// Draws a horizontal stroke through the vertical middle, from 20% to 80% of the width.
		stroke(canvas, canvas.getWidth() * 0.2f, canvas.getHeight() * 0.5f, canvas.getWidth() * 0.8f, canvas.getHeight() * 0.5f);
		Host.tap(Host.image(Host.top(noza), R.drawable.button_ok));

		assertTrue("the picker gets the drawing", Host.waitFor(() -> picker.getIcon() != null && picker.getIcon().endsWith(".jpg"), 5000));
		final File jpg = new File(Uri.parse(picker.getIcon()).getPath());
		final BufferedImage drawn = ImageIO.read(jpg);
		assertNotNull(drawn);
		// Alpha is masked off. The centre lies on the stroke and the point a tenth of the way down
		// does not, so their colours must differ.
		final int middle = drawn.getRGB(drawn.getWidth() / 2, drawn.getHeight() / 2) & 0xFFFFFF;
		assertNotEquals("the stroke is in the image", drawn.getRGB(drawn.getWidth() / 2, drawn.getHeight() / 10) & 0xFFFFFF, middle);
	}

	/** Save-as onto an existing file asks first; after Yes the drawing replaces the old file. */
	@Test
	public void saveAsOverAnExistingFileAsksThenOverwrites() throws Exception {
		final Noza noza = Host.launch(null).get();
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), ImagePicker.class).isEmpty(), 10000));
		Host.find(Host.top(noza), ImagePicker.class).get(0).pick();
		UtilSteps.tapText(noza, noza.getString(R.string.fingerdrawing));
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), FingerDrawingView.class).isEmpty(), 3000));
		final FingerDrawingView canvas = Host.find(Host.top(noza), FingerDrawingView.class).get(0);
		stroke(canvas, canvas.getWidth() * 0.2f, canvas.getHeight() * 0.5f, canvas.getWidth() * 0.8f, canvas.getHeight() * 0.5f);

		final File old = new File(Uri.parse(Utils.getSdCardRoot()).getPath(), "mine.jpg");
		// The three bytes "old" stand in for an existing file, so its length shows whether it was
		// replaced.
		Utils.putFileContent("file://" + old.getPath(), "old".getBytes());
		Host.tap(Host.image(Host.top(noza), R.drawable.menu_dropdown));
		UtilSteps.tapText(noza, noza.getString(R.string.saveas));
		assertTrue(Host.waitFor(() -> !Host.find(Host.top(noza), InputerLayout.class).isEmpty(), 3000));
		Host.find(Host.top(noza), InputerLayout.class).get(0).edit.setText("mine.jpg");
		Host.tap(Host.image(Host.top(noza), R.drawable.button_confirm));

		assertTrue("asks before overwriting", UtilSteps.shows(noza, noza.getString(R.string.cfm_copyfile_exists), 3000));
		// The file is still 3 bytes while the question is up, so nothing is written before the
		// answer.
		assertTrue("the old file is kept until Yes", old.length() == 3);
		UtilSteps.tapText(noza, noza.getString(android.R.string.ok));
		assertTrue("the drawing replaces it", Host.waitFor(() -> old.length() > 3, 5000));
		// ImageIO returns null for data it cannot read as an image, so a non-null result shows
		// that a real image replaced the text.
		assertNotNull(ImageIO.read(old));
	}
}
