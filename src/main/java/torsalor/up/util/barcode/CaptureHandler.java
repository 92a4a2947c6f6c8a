/*
 * Drives the capture loop on the thread that creates it, paired with DecodeThread. It asks the
 * camera for one preview frame at a time, sends each frame to the decode thread's handler, and
 * receives a success or failure message back. State goes SUCCESS → PREVIEW when a frame is
 * requested, back to SUCCESS on a decoded result, and to DONE on quit; autofocus re-arms only in
 * PREVIEW.
 */
package torsalor.up.util.barcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.Result;

public class CaptureHandler extends Handler {

	private enum State { PREVIEW, SUCCESS, DONE }
	private final BarcodeCaptureDialog mDialog;
	private final DecodeThread decodeThread;
	private State state;
	public CaptureHandler(BarcodeCaptureDialog dialog) {
		mDialog = dialog;
		decodeThread = new DecodeThread(mDialog);
		try {
			decodeThread.start();
			// Starts at SUCCESS so the guard in restartPreviewAndDecode passes and the first frame
			// is requested.
			state = State.SUCCESS;
			if (mDialog.mCamera != null && !mDialog.mPreviewing) {
				mDialog.mCamera.startPreview();
				mDialog.mPreviewing = true;
			}
			restartPreviewAndDecode();
		} catch (Exception error) {
			Toast.makeText(mDialog.getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void handleMessage(Message message) {
		try {
			switch (message.what) {
		        case DecodeHandler.MESSAGE_AUTO_FOCUS:
		        	if (state == State.PREVIEW) {
		        		// Registers this handler again so focus completion posts
		        		// MESSAGE_AUTO_FOCUS, which keeps focusing in a loop while scanning.
		        		mDialog.mAutoFocusCallback.setHandler(this, DecodeHandler.MESSAGE_AUTO_FOCUS);
		        		mDialog.mCamera.autoFocus(mDialog.mAutoFocusCallback);
		        	}
					break;
				case DecodeHandler.MESSAGE_RESTART_PREVIEW: 
					restartPreviewAndDecode();
					break;
				case DecodeHandler.MESSAGE_DECODE_SUCCEEDED:
					state = State.SUCCESS;
					Bundle bundle = message.getData();
					Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
					mDialog.decode((Result) message.obj, barcode);
					break;
				case DecodeHandler.MESSAGE_DECODE_FAILED:
					// A one-shot callback delivers a single frame, so each failure must request
					// the next one.
					state = State.PREVIEW;
					mDialog.mPreviewCallback.setHandler(decodeThread.getHandler(), DecodeHandler.MESSAGE_DECODE);
					mDialog.mCamera.setOneShotPreviewCallback(mDialog.mPreviewCallback);
					break;
				default:
					break;
			}
		} catch (Exception error) {
			Toast.makeText(mDialog.getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void quitSynchronously() {
		state = State.DONE;
		if (mDialog.mCamera != null && mDialog.mPreviewing) {
			mDialog.mCamera.stopPreview();
			mDialog.mPreviewCallback.setHandler(null, 0);
			mDialog.mAutoFocusCallback.setHandler(null, 0);
			mDialog.mPreviewing = false;
		}
		// MESSAGE_QUIT stops the decode looper and join waits for the thread to end. Pending
		// results are then removed so none are handled after quit; an interrupt is ignored.
		Message quit = Message.obtain(decodeThread.getHandler(), DecodeHandler.MESSAGE_QUIT);
		quit.sendToTarget();
		try {
			decodeThread.join();
		} catch (Exception error) {
			
		}
		removeMessages(DecodeHandler.MESSAGE_DECODE_SUCCEEDED);
		removeMessages(DecodeHandler.MESSAGE_DECODE_FAILED);
	}
	
	private void restartPreviewAndDecode() {
		try {
			if (state == State.SUCCESS) {
				state = State.PREVIEW;
				mDialog.mPreviewCallback.setHandler(decodeThread.getHandler(), DecodeHandler.MESSAGE_DECODE);
				mDialog.mCamera.setOneShotPreviewCallback(mDialog.mPreviewCallback);
				mDialog.mAutoFocusCallback.setHandler(this, DecodeHandler.MESSAGE_AUTO_FOCUS);
				mDialog.mCamera.autoFocus(mDialog.mAutoFocusCallback);
				mDialog.mViewfinderView.drawViewfinder();
			}
		} catch (Exception error) {
			Toast.makeText(mDialog.getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

}
