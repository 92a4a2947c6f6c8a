/*
 * Tests editing Register's picked photo through the picker's buttons. One test flips a 40x20 PNG
 * and checks the saved copy, and the other taps each editing button with no photo picked.
 * register() waits for Register and a laid-out picker, which both tests need before any button is
 * tapped.
 */
package torsalor.up.util.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.layout.ImagePicker;

/** Image editing from Register's photo picker (its go_effect/go_magic/go_cut/go_ratior buttons). */
@RunWith(HostRunner.class)
public class ImageEditTest {

	/** Register's photo picker, as a first start shows it. */
	private static ImagePicker register(Noza noza) throws Exception {
		// Polls up to 10 s for the Register title and for a picker with a width. The fixed 300 ms
		// wait afterwards lets the screen settle before the picker is fetched.
		assertTrue(Host.waitFor(() -> Host.text(Host.top(noza), "Noza ~ " + noza.getString(R.string.registeraccount)) != null
				&& Host.find(Host.top(noza), ImagePicker.class).get(0).getWidth() > 0, 10000));
		Host.waitFor(() -> false, 300);
		return Host.find(Host.top(noza), ImagePicker.class).get(0);
	}

	/** Effects ▸ Flip ▸ horizontally, confirmed: the picker now shows the edited copy, saved in the user's cache. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void flipEffectGivesTheEditedPhoto() throws Exception {
		final Noza noza = Host.launch(null).get();
		final java.io.File photo = new java.io.File(noza.getExternalFilesDir(null), "me.png");
		photo.getParentFile().mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		final ImagePicker picker = register(noza);
		picker.setIcon("file://" + photo.getPath()); // as if picked, as Host.register does
		DialogSteps.tap(Host.image(picker, R.drawable.go_magic));
		final ImageEffect effect = DialogSteps.dialog(ImageEffect.class);
		// Chooses Flip and then its horizontal variant, in that order.
		DialogSteps.tap(noza, noza.getString(R.string.effect_flip));
		DialogSteps.tap(noza, noza.getString(R.string.effect_flipx));
		Host.waitFor(() -> false, 500);
		DialogSteps.button(noza, R.drawable.button_confirm);
		// The edited copy must land under a path containing /cache/finger_reproduced_, and the
		// effect dialog must have closed.
		assertTrue(picker.getIcon() + " " + DialogSteps.toast(), Host.waitFor(() -> !effect.isShowing() && picker.getIcon().contains("/cache/finger_reproduced_"), 5000));
		final android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
		// Reads only the image bounds, not the pixels. A horizontal flip keeps the size at 40x20.
		size.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(picker.getIcon()).getPath(), size);
		assertEquals(40, size.outWidth);
		assertEquals(20, size.outHeight);
	}

	/** Before a photo is picked, each editing button asks for one and opens no editor. */
	@Test
	public void editingWithoutAPhotoAsksForOne() throws Exception {
		final Noza noza = Host.launch(null).get();
		final ImagePicker picker = register(noza);
		for (int button : new int[] {R.drawable.go_effect, R.drawable.go_magic, R.drawable.go_cut, R.drawable.go_ratior}) {
			// Clears earlier toasts so that toast() returns the one raised by this tap.
			org.robolectric.shadows.ShadowToast.reset();
			DialogSteps.tap(Host.image(picker, button));
			assertEquals(noza.getString(R.string.chooseimage), DialogSteps.toast());
			// The top dialog is still Register, which shows that no editor opened.
			assertTrue("no editor over Register", DialogSteps.dialog() instanceof torsalor.noza.Register);
		}
	}
}
