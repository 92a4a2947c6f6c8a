/*
 * Drives the scan loop of a BarcodeCaptureDialog from the thread that creates it. It starts a
 * DecodeThread and the camera preview, then asks for one preview frame to decode and triggers
 * autofocus. Results come back as messages: a failed decode asks for another frame, and a success
 * hands the Result and the cropped bitmap to the dialog. state is PREVIEW while a frame is
 * pending, SUCCESS after a result or before the first request, and DONE after shutdown.
 * quitSynchronously stops the preview, detaches the callbacks and ends the decode thread.
 */
package torsalor.up.barcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.Result;

public class CaptureHandler extends Handler {
    
    private final BarcodeCaptureDialog mDialog;
    private final DecodeThread decodeThread;
    private State state;
    
    public CaptureHandler(BarcodeCaptureDialog dialog) {
        mDialog = dialog;
        decodeThread = new DecodeThread(mDialog);
        try {
            decodeThread.start();
            // state starts as SUCCESS because restartPreviewAndDecode only acts from SUCCESS, and
            // the call below must begin the first frame request.
            state = State.SUCCESS;
            // Show the viewfinder.
            if ((mDialog.mCamera != null) && !mDialog.mPreviewing) {
                mDialog.mCamera.startPreview();
                mDialog.mPreviewing = true;
            }
            // Start ourselves capturing previews and decoding.
            restartPreviewAndDecode();
        } catch (Exception e) {
            Toast.makeText(dialog.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void handleMessage(Message message) {
        try {
            switch (message.what) {
                
                case DecodeHandler.MESSAGE_AUTO_FOCUS:
                    // Autofocus is only re-armed while a frame is pending. After a success or
                    // after shutdown the focus message is ignored, which ends the focus loop.
                    if (state == State.PREVIEW) {
                        mDialog.mAutoFocusCallback.setHandler(this, DecodeHandler.MESSAGE_AUTO_FOCUS);
                        mDialog.mCamera.autoFocus(mDialog.mAutoFocusCallback);
                    }
                    break;
                    
                case DecodeHandler.MESSAGE_RESTART_PREVIEW:
                    // This has an effect only when state is SUCCESS, for example after a result
                    // has been delivered.
                    restartPreviewAndDecode();
                    break;
                    
                case DecodeHandler.MESSAGE_DECODE_SUCCEEDED:
                    state = State.SUCCESS;
                    Bundle bundle = message.getData();
                    // The bitmap is the one DecodeHandler put under BARCODE_BITMAP. It becomes
                    // null if the message carries no bundle.
                    Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
                    mDialog.decode((Result) message.obj, barcode);
                    break;
                    
                case DecodeHandler.MESSAGE_DECODE_FAILED:
                    // We're decoding as fast as possible, so when one decode
                    // fails, start another.
                    state = State.PREVIEW;
                    // getHandler may block until the decode thread has created its handler.
                    mDialog.mPreviewCallback.setHandler(decodeThread.getHandler(), DecodeHandler.MESSAGE_DECODE);
                    mDialog.mCamera.setOneShotPreviewCallback(mDialog.mPreviewCallback);
                    break;
                    
            }
        } catch (Exception e) {
            Toast.makeText(mDialog.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        return;
    }
    
    /**
     * Blocks the caller until the decode thread has finished, because join waits for that thread's
     * looper to quit after it receives MESSAGE_QUIT.
     */
    public void quitSynchronously() {
        state = State.DONE;
        if ((mDialog.mCamera != null) && mDialog.mPreviewing) {
            mDialog.mCamera.stopPreview();
            // Both callbacks are detached from their handlers, so no frame or focus callback is
            // sent to this handler or the decode handler after shutdown.
            mDialog.mPreviewCallback.setHandler(null, 0);
            mDialog.mAutoFocusCallback.setHandler(null, 0);
            mDialog.mPreviewing = false;
        }
        Message quit = Message.obtain(decodeThread.getHandler(), DecodeHandler.MESSAGE_QUIT);
        quit.sendToTarget();
        try {
            decodeThread.join();
        } catch (Exception e) {
        }
        // Be absolutely sure we don't send any queued up messages
        removeMessages(DecodeHandler.MESSAGE_DECODE_SUCCEEDED);
        removeMessages(DecodeHandler.MESSAGE_DECODE_FAILED);
    }
    
    private void restartPreviewAndDecode() {
        // Moving to PREVIEW right away means repeated calls while a frame is pending do nothing,
        // so at most one frame request is outstanding.
        try { if (state == State.SUCCESS) {
            state = State.PREVIEW;
            mDialog.mPreviewCallback.setHandler(decodeThread.getHandler(), DecodeHandler.MESSAGE_DECODE);
            mDialog.mCamera.setOneShotPreviewCallback(mDialog.mPreviewCallback);
            mDialog.mAutoFocusCallback.setHandler(this, DecodeHandler.MESSAGE_AUTO_FOCUS);
            mDialog.mCamera.autoFocus(mDialog.mAutoFocusCallback);
            mDialog.mViewfinderView.drawViewfinder();
        } } catch (Exception e) {
            Toast.makeText(mDialog.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private enum State { PREVIEW, SUCCESS, DONE }
    
}
