/*
 * Decodes preview frames on the decode thread. A MESSAGE_DECODE message carries the frame bytes in
 * obj and the width and height in arg1 and arg2. The dialog's framing rectangle is cropped into a
 * luminance source and decoded with ZXing's MultiFormatReader. The handler then posts
 * MESSAGE_DECODE_SUCCEEDED with a greyscale crop, or MESSAGE_DECODE_FAILED, to the capture
 * handler; MESSAGE_QUIT stops this thread's looper.
 */
package torsalor.up.util.barcode;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

public class DecodeHandler extends Handler {
	
	/**
	 * Message codes are shared by both handlers, so each value must stay distinct.
	 */
	public static final int MESSAGE_AUTO_FOCUS = 0;
	public static final int MESSAGE_RESTART_PREVIEW = 1;
	public static final int MESSAGE_DECODE_SUCCEEDED = 2;
	public static final int MESSAGE_DECODE_FAILED = 3;
	public static final int MESSAGE_DECODE = 4;
	public static final int MESSAGE_QUIT = 5;
	
	private final BarcodeCaptureDialog mDialog;
	private final MultiFormatReader multiFormatReader;
	
	public DecodeHandler(BarcodeCaptureDialog dialog, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
		mDialog = dialog;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void handleMessage(Message message) {
		if (message.what == MESSAGE_DECODE) {
			Result rawResult = null;
			PlanarYUVLuminanceSource source = null;
			byte[] bytes = (byte[]) message.obj;
			int width = message.arg1;
			int height = message.arg2;
			// Two semi-planar formats are accepted by number and "yuv420p" by name; any other
			// format leaves source null.
			switch (mDialog.mPreviewFormat) {
				case PixelFormat.YCbCr_422_SP: 
				case PixelFormat.YCbCr_420_SP: 
				source = new PlanarYUVLuminanceSource(bytes, width, height, 
						mDialog.mFramingRectInPreview.left, 
						mDialog.mFramingRectInPreview.top, 
						mDialog.mFramingRectInPreview.width(),
						mDialog.mFramingRectInPreview.height());
	    		break;
			}
			if ("yuv420p".equals(mDialog.mPreviewFormatString)) {
				source = new PlanarYUVLuminanceSource(bytes, width, height, 
					mDialog.mFramingRectInPreview.left, 
					mDialog.mFramingRectInPreview.top, 
					mDialog.mFramingRectInPreview.width(),
					mDialog.mFramingRectInPreview.height());
			}
			// An unsupported format ends the scan: the dialog is dismissed with all-null results
			// instead of looping.
			if (source == null) {
				Toast.makeText(mDialog.getContext(), "Unsupported picture format: " + mDialog.mPreviewFormat + "/" + mDialog.mPreviewFormatString, Toast.LENGTH_LONG).show();
				mDialog.dismissDialog(null, null, null, null, null, null);
			} else {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					// ZXing throws when a frame holds no barcode; the exception is swallowed so
					// rawResult stays null and a failure message asks for the next frame. reset
					// clears the reader's state between frames.
					rawResult = multiFormatReader.decodeWithState(bitmap);
				} catch (Exception error) {
			
				} finally {
					multiFormatReader.reset();
				}
				if (rawResult != null) {
					Message msg = Message.obtain(mDialog.mCaptureHandler, MESSAGE_DECODE_SUCCEEDED, rawResult);
					Bundle bundle = new Bundle();
					bundle.putParcelable(DecodeThread.BARCODE_BITMAP, source.renderCroppedGreyscaleBitmap());
					msg.setData(bundle);
					msg.sendToTarget();
				} else {
					Message msg = Message.obtain(mDialog.mCaptureHandler, MESSAGE_DECODE_FAILED);
					msg.sendToTarget();
				}
			}
		} else if (message.what == MESSAGE_QUIT) {
			Looper.myLooper().quit();
		}
	}
	
}
