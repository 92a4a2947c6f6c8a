/*
 * Runs a background looper whose DecodeHandler does the decoding. The constructor builds decode
 * hints from the dialog's formats, its optional character set, and a callback that forwards
 * candidate points to the viewfinder. getHandler blocks on a latch until run has created the
 * handler, so the thread must be started before getHandler is called, or the caller waits with no
 * timeout.
 */
package torsalor.up.util.barcode;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

public class DecodeThread extends Thread {
	public static final String BARCODE_BITMAP = "barcode_bitmap";
	private Handler handler;
	private final BarcodeCaptureDialog mDialog;
	private final CountDownLatch handlerInitLatch;
	private final Hashtable<DecodeHintType, Object> hints;
	public DecodeThread(BarcodeCaptureDialog dialog) {
		mDialog = dialog;
		handlerInitLatch = new CountDownLatch(1);
		// Capacity 3 fits the at most three hints put below.
		hints = new Hashtable<DecodeHintType, Object>(3);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, mDialog.mDecodeFormats);
		if (mDialog.mCharacterSet != null) hints.put(DecodeHintType.CHARACTER_SET, mDialog.mCharacterSet);
		hints.put(
				DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				new ResultPointCallback() {
					@Override
					public void foundPossibleResultPoint(ResultPoint point) {
						try {
							// Runs on the decode thread during decoding; an exception becomes a
							// toast instead of stopping the decode.
							mDialog.mViewfinderView.addPossibleResultPoint(point);
						} catch (Exception error) {
							Toast.makeText(mDialog.getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					}
				}
			);
	}
	
	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
		}
		return handler;
	}
	
	@Override
	public void run() {
		try {
			Looper.prepare();
			handler = new DecodeHandler(mDialog, hints);
			// Released only after the handler exists, which unblocks getHandler.
			handlerInitLatch.countDown();
			Looper.loop();
		} catch (Exception error) {
			Toast.makeText(mDialog.getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
}
