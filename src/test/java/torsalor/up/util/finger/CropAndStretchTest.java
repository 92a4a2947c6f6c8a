package torsalor.up.util.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.layout.ImagePicker;

/** Crop and stretch: Register's photo picker ▸ go_cut / go_ratior, a corner dragged, confirmed → a new image in the user's cache. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAndStretchTest {

	/** Register's photo picker with a 40x20 photo picked, as a first start shows it. */
	private static ImagePicker picked(Noza noza) throws Exception {
		final java.io.File photo = new java.io.File(noza.getExternalFilesDir(null), "me.png");
		photo.getParentFile().mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), "Noza ~ " + noza.getString(R.string.registeraccount)) != null
				&& Host.find(Host.top(noza), ImagePicker.class).get(0).getWidth() > 0, 10000));
		Host.waitFor(() -> false, 300);
		final ImagePicker picker = Host.find(Host.top(noza), ImagePicker.class).get(0);
		picker.setIcon("file://" + photo.getPath());
		return picker;
	}

	/** The editor's drawing view (its content's only child), laid out and drawn once. */
	private static View editorView(android.app.Dialog editor) throws Exception {
		final java.util.List<View> views = Host.find(editor.getWindow().getDecorView(), View.class);
		View found = null;
		for (View v : views) if (v.getClass().getSimpleName().endsWith("View") && v.getClass().getEnclosingClass() == editor.getClass()) found = v;
		final View view = found;
		assertTrue("editor view", view != null && Host.waitFor(() -> view.getWidth() > 100 && view.getHeight() > 100, 5000));
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		return view;
	}

	/** A finger drag from (x0,y0) by (dx,dy). */
	private static void drag(View view, int x0, int y0, int dx, int dy) throws Exception {
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x0 + dx / 2, y0 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x0 + dx, y0 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
		Host.waitFor(() -> false, 100);
	}

	private static int[] size(String uri) {
		final android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(uri).getPath(), size);
		return new int[] {size.outWidth, size.outHeight};
	}

	/** Crop: the bottom-right corner dragged to the middle keeps the top-left quarter (of the 40x20 photo: 20x10), saved anew. */
	@Test
	public void cropKeepsTheFramedPart() throws Exception {
		final Noza noza = Host.launch(null).get();
		final ImagePicker picker = picked(noza);
		final String before = picker.getIcon();
		DialogSteps.tap(Host.image(picker, R.drawable.go_cut));
		final ImageCutter cutter = DialogSteps.dialog(ImageCutter.class);
		final View view = editorView(cutter);
		// the photo is fitted across the view's width, centred: 2:1
		final int w = view.getWidth(), h = w / 2, top = (view.getHeight() - h) / 2;
		drag(view, w - 2, top + h - 2, -w / 2, -h / 2);
		DialogSteps.button(noza, R.drawable.button_confirm);
		assertTrue(picker.getIcon() + " " + DialogSteps.toast(), Host.waitFor(() -> !cutter.isShowing() && !before.equals(picker.getIcon())
				&& picker.getIcon().contains("/cache/finger_reproduced_"), 5000));
		final int[] size = size(picker.getIcon());
		assertEquals(20, size[0], 1);
		assertEquals(10, size[1], 1);
	}

	/** Stretch: the bottom-right corner dragged up to a square frame gives a square picture (longer side 1024), nothing cut away. */
	@Test
	public void stretchGivesTheFramesRatio() throws Exception {
		final Noza noza = Host.launch(null).get();
		final ImagePicker picker = picked(noza);
		DialogSteps.tap(Host.image(picker, R.drawable.go_ratior));
		final ImageRatior ratior = DialogSteps.dialog(ImageRatior.class);
		final View view = editorView(ratior);
		final int w = view.getWidth(), h = w / 2, top = (view.getHeight() - h) / 2;
		// bottom edge down by h/2, top edge up by h/2: the frame becomes w x 2h → 1:1
		drag(view, w - 2, top + h - 2, 0, h / 2);
		drag(view, 2, top + 2, 0, -h / 2);
		DialogSteps.button(noza, R.drawable.button_confirm);
		assertTrue(picker.getIcon() + " " + DialogSteps.toast(), Host.waitFor(() -> !ratior.isShowing()
				&& picker.getIcon().contains("/cache/finger_reproduced_"), 5000));
		final int[] size = size(picker.getIcon());
		assertEquals(1024, Math.max(size[0], size[1]));
		assertEquals(size[0], size[1], 12);
	}

	/** Stretch: the top-left corner dragged past a narrowed frame's right edge stops short of it; confirming saves a tall picture. */
	@Test
	public void stretchFrameNeverTurnsInsideOut() throws Exception {
		final Noza noza = Host.launch(null).get();
		final ImagePicker picker = picked(noza);
		DialogSteps.tap(Host.image(picker, R.drawable.go_ratior));
		final ImageRatior ratior = DialogSteps.dialog(ImageRatior.class);
		final View view = editorView(ratior);
		final int w = view.getWidth(), h = w / 2, top = (view.getHeight() - h) / 2;
		drag(view, w - 2, top + h - 2, -w / 2, 0);
		drag(view, 2, top + 2, w, 0);
		DialogSteps.button(noza, R.drawable.button_confirm);
		assertTrue(picker.getIcon() + " " + DialogSteps.toast(), Host.waitFor(() -> !ratior.isShowing()
				&& picker.getIcon().contains("/cache/finger_reproduced_"), 5000));
		final int[] size = size(picker.getIcon());
		assertEquals(1024, size[1]);
		assertTrue(size[0] + "x" + size[1], size[0] > 0 && size[0] < size[1]);
	}

	/** A drag from inside the frame but off its corners moves nothing; a corner dragged past the opposite one stops short of it. */
	@Test
	public void cropFrameMovesOnlyByItsCornersAndNeverTurnsInsideOut() throws Exception {
		final Noza noza = Host.launch(null).get();
		final ImagePicker picker = picked(noza);
		DialogSteps.tap(Host.image(picker, R.drawable.go_cut));
		ImageCutter cutter = DialogSteps.dialog(ImageCutter.class);
		View view = editorView(cutter);
		final int w = view.getWidth(), h = w / 2, top = (view.getHeight() - h) / 2;
		drag(view, w / 2, top + h / 2, -w / 4, -h / 4);
		DialogSteps.button(noza, R.drawable.button_confirm);
		final ImageCutter first = cutter;
		assertTrue(Host.waitFor(() -> !first.isShowing() && picker.getIcon().contains("/cache/finger_reproduced_"), 5000));
		int[] size = size(picker.getIcon());
		assertEquals(40, size[0]);
		assertEquals(20, size[1]);
		// again on the new photo: bottom-right dragged far beyond top-left
		final String before = picker.getIcon();
		DialogSteps.tap(Host.image(picker, R.drawable.go_cut));
		Host.waitFor(() -> DialogSteps.dialog() != first && DialogSteps.dialog() instanceof ImageCutter, 5000);
		cutter = DialogSteps.dialog(ImageCutter.class);
		view = editorView(cutter);
		drag(view, w - 2, top + h - 2, -2 * w, -2 * h);
		DialogSteps.button(noza, R.drawable.button_confirm);
		final ImageCutter second = cutter;
		assertTrue(Host.waitFor(() -> !second.isShowing() && !before.equals(picker.getIcon()), 5000));
		size = size(picker.getIcon());
		assertTrue(size[0] + "x" + size[1], size[0] > 0 && size[0] < 20 && size[1] > 0 && size[1] < 20);
	}
}
