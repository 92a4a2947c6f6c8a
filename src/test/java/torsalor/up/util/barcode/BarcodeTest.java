/*
 * Exercises the barcode manager's scanner dialog under Robolectric, which is opened through the
 * `torsalor:barcode` address. Both tests fire the fake `SurfaceHolder` callbacks by hand, which
 * makes the dialog open the camera and start its capture handler. The first test then feeds a
 * synthetic NV21 preview frame holding a QR code, built by `frame` with ZXing's `QRCodeWriter`. It
 * follows the decoded code into the history list and on into a `WebView`. The second test destroys
 * and recreates the surface and checks that the camera is released and opened again.
 */
package torsalor.up.util.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.UtilSteps;

@RunWith(HostRunner.class)
public class BarcodeTest {

	/** A camera preview frame (NV21, width x height) with the QR code of text drawn in its middle, inside the viewfinder. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code is a 120-pixel square, so the preview must be at least 120 pixels in each
		// direction for the index below to stay inside the luminance plane.
		final int side = 120;
		final BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// An NV21 frame is a full Y plane of width*height bytes followed by an interleaved VU
		// plane half that size; for example, 640x480 gives 307200 + 153600 = 460800 bytes.
		final byte[] data = new byte[width * height * 3 / 2];
		// White luminance (0xFF) surrounds the code; the chroma part is overwritten below.
		java.util.Arrays.fill(data, (byte) 0xFF);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Dark modules get luminance 0, offset so the code is centered; for 640x480 it
				// covers rows 180 to 299 and columns 260 to 379.
				if (qr.get(x, y)) data[(y + (height - side) / 2) * width + x + (width - side) / 2] = 0;
			}
		}
		// 0x80 in both chroma channels is neutral, so the frame is pure grey scale.
		java.util.Arrays.fill(data, width * height, data.length, (byte) 0x80);
		return data;
	}

	@Test
	public void scannedCodeGoesToHistoryAndOpensOnTap() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		Url.open(UtilSteps.layout(noza), "torsalor:barcode");
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.barcodemanager), 3000));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_scan));
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BarcodeCaptureDialog, 2000);
		final BarcodeCaptureDialog scanner = (BarcodeCaptureDialog) ShadowDialog.getLatestDialog();

		// The preview surface comes up, the camera opens and its frames go to the decoder.
		final SurfaceView surface = Host.find(scanner.getWindow().getDecorView(), SurfaceView.class).get(0);
		// The test calls `surfaceCreated` on every callback the dialog registered with the fake
		// holder; this call is what leads the dialog to open the camera.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
		Host.waitFor(() -> scanner.mCaptureHandler != null, 2000);
		// The frame is built at the camera's own preview size so the decoder reads its rows at the
		// right stride.
		final android.hardware.Camera.Size size = scanner.mCamera.getParameters().getPreviewSize();
		final String code = "http://club.fitapp.example/door?id=12";
		final byte[] data = frame(code, size.width, size.height);
		// The frame is delivered again on every poll until the dialog closes after a decode or 5 s
		// pass, so the test does not depend on when the decoder is ready.
		assertTrue("the code is decoded", Host.waitFor(() -> {
			// The null check covers the camera being released while the dialog closes.
			if (scanner.mCamera != null) shadowOf(scanner.mCamera).invokePreviewCallback(data);
			return !scanner.isShowing();
		}, 5000));

		assertTrue(UtilSteps.shows(noza, code, 3000));
		// The history entry names the barcode format and the parsed content type together.
		assertTrue(Host.texts(Host.top(noza)).contains("QR_CODE/URI"));
		// the code's details, one a line, go under it
		assertTrue(Host.texts(Host.top(noza)) + "", Host.texts(Host.top(noza)).stream().anyMatch(t -> t.startsWith(code + "\nERROR_CORRECTION_LEVEL:") && !t.contains("<br>")));
		Host.tap(Host.text(Host.top(noza), code));
		Host.waitFor(() -> !Host.find(Host.top(noza), WebView.class).isEmpty(), 3000);
		// Tapping the entry opens a `WebView` that loads exactly the decoded address.
		assertEquals(code, shadowOf(Host.find(Host.top(noza), WebView.class).get(0)).getLastLoadedUrl());
	}

	/** The app goes to the background while the scanner is open and comes back: the preview surface is remade and the camera opens again. */
	@Test
	public void scannerReopensTheCameraWhenItsSurfaceComesBack() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		Url.open(UtilSteps.layout(noza), "torsalor:barcode");
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.barcodemanager), 3000));
		Host.tap(Host.image(Host.top(noza), R.drawable.button_scan));
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BarcodeCaptureDialog, 2000);
		final BarcodeCaptureDialog scanner = (BarcodeCaptureDialog) ShadowDialog.getLatestDialog();
		final SurfaceView surface = Host.find(scanner.getWindow().getDecorView(), SurfaceView.class).get(0);
		final java.util.Collection<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
		for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(surface.getHolder());
		assertTrue(Host.waitFor(() -> scanner.mCaptureHandler != null, 2000));

		// `surfaceDestroyed` is what the system calls when the app goes to the background; the
		// camera must be released within that call, since the assert right after it does not poll.
		for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(surface.getHolder());
		assertTrue("the camera is let go in the background", scanner.mCamera == null);
		// The camera reopens asynchronously on the new surface, so this check is polled, unlike
		// the release above.
		for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(surface.getHolder());
		assertTrue("the camera opens again", Host.waitFor(() -> scanner.mCamera != null && scanner.mCaptureHandler != null, 2000));
		assertTrue(scanner.isShowing());
	}
}
