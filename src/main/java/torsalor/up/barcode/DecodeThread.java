/*
 * Runs the DecodeHandler on its own looper thread so decoding happens off the thread that owns
 * CaptureHandler. It builds the ZXing hints from the dialog: the allowed formats, the character
 * set when one is given, and a callback that passes candidate result points to the viewfinder.
 * This callback runs on this thread while a decode is in progress.
 */
package torsalor.up.barcode;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
public class DecodeThread extends Thread {
    
    public static final String BARCODE_BITMAP = "barcode_bitmap";
    
    private final BarcodeCaptureDialog mDialog;
    private final CountDownLatch handlerInitLatch;
    private final Hashtable<DecodeHintType, Object> hints;
    private Handler handler;
    
    public DecodeThread(BarcodeCaptureDialog dialog) {
        mDialog = dialog;
        handlerInitLatch = new CountDownLatch(1);
        hints = new Hashtable<DecodeHintType, Object>(3);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, mDialog.mDecodeFormats);
        if (mDialog.mCharacterSet != null) hints.put(DecodeHintType.CHARACTER_SET, mDialog.mCharacterSet);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() { public void foundPossibleResultPoint(ResultPoint point) { try { mDialog.mViewfinderView.addPossibleResultPoint(point); } catch (Exception e) { Toast.makeText(mDialog.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); } } });
    }
    
    public Handler getHandler() {
        // Callers block here until run() has created the handler, because the latch is counted
        // down only after it is assigned.
        try { handlerInitLatch.await(); } catch (InterruptedException ie) { } // Wait until thread is ready    
        return handler;
    }
    
    @Override
    public void run() {
        try {
            // Looper.prepare must come before the DecodeHandler is created, because a Handler
            // binds to the looper of the thread that creates it.
            Looper.prepare();
            handler = new DecodeHandler(mDialog, hints);
            handlerInitLatch.countDown();
            // The loop runs until MESSAGE_QUIT makes DecodeHandler quit the looper. run then
            // returns, which lets the join in quitSynchronously finish.
            Looper.loop();
        } catch (Exception e) {
            Toast.makeText(mDialog.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
}
