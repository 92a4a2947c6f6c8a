/*
 * Runs on the DecodeThread looper and makes one ZXing decode attempt for each preview frame, then
 * reports the outcome to the dialog's CaptureHandler. Both handlers share the message codes
 * defined here. CaptureHandler handles auto-focus, restart, succeeded and failed. This handler
 * handles decode and quit. A decode message carries the frame bytes in obj and the width and
 * height in arg1 and arg2. The frame is cropped to the dialog's framing rectangle, binarized, and
 * read by a MultiFormatReader set up with the thread's hints.
 */
package torsalor.up.barcode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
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
    
    @Override
    public void handleMessage(Message message) {
        if (message.what == MESSAGE_DECODE) {
            byte[] data = (byte[]) message.obj;
            final int width = message.arg1;
            final int height = message.arg2;
            PlanarYUVLuminanceSource source = null;
            // A source is built only for NV16 or NV21 formats, or when the format string is
            // "yuv420p". Any other format leaves source null, and decode then reports it as
            // unsupported.
            switch(mDialog.mPreviewFormat) {
                case ImageFormat.NV16:
                case ImageFormat.NV21:
                    Rect rect = mDialog.mFramingRectInPreview;
                    source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
                    break;
            }
            if ("yuv420p".equals(mDialog.mPreviewFormatString)) {
                Rect rect = mDialog.mFramingRectInPreview;
                source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
            }
            decode(source);
        } else if (message.what == MESSAGE_QUIT) { Looper.myLooper().quit(); }
    }
    
    private void decode(PlanarYUVLuminanceSource source) {
        // An unsupported preview format shows a toast naming the format and closes the dialog with
        // all-null results, so no scan is recorded.
        if (source == null) {
            String message = "Unsupported picture format: " + mDialog.mPreviewFormat + "/" + mDialog.mPreviewFormatString;
            Toast.makeText(mDialog.getContext(), message, Toast.LENGTH_LONG).show();
            mDialog.dismissDialog(null, null, null, null, null, null);
            return;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result rawResult = null;
        try {
            // Any exception means no barcode was found in this frame and counts as a failure.
            // reset in finally clears the reader's state before the next frame.
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (Exception re) {
            // continue
        } finally {
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            // The Result goes in obj and the cropped greyscale bitmap goes in a bundle under
            // BARCODE_BITMAP, where CaptureHandler reads them.
            Message message = Message.obtain(mDialog.mCaptureHandler, MESSAGE_DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            bundle.putParcelable(DecodeThread.BARCODE_BITMAP, source.renderCroppedGreyscaleBitmap());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // CaptureHandler answers this by asking the camera for another frame, which keeps
            // decoding running frame after frame.
            Message message = Message.obtain(mDialog.mCaptureHandler, MESSAGE_DECODE_FAILED);
            message.sendToTarget();
        }
    }
    
}
