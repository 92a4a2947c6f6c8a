package torsalor.up.util.barcode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Full-screen camera scanner. The preview runs behind a ViewfinderView; CaptureHandler and
 * DecodeThread feed it frames until one decodes, then the dialog closes and hands the result to
 * OnScanSuccessed.
 */
public class BarcodeCaptureDialog extends Dialog {
	
	public static abstract class OnScanSuccessed {
		public abstract void run(Context context, Bitmap bitmap, String format, String text, String type, String metaData, String content);
	}
	
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
	
	/**
	 * Sends one message to the handler after each focus attempt, delayed so focusing repeats at
	 * a steady pace. The handler is cleared once used.
	 */
	public class AutoFocusCallback implements Camera.AutoFocusCallback {
		private Handler handler = null;
		private int message = 0;
		public void setHandler(Handler handler, int message) {
			this.handler = handler;
			this.message = message;
		}
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (handler != null) {
				handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
				handler = null;
			}
		}
	}
	
	/**
	 * Passes one preview frame to the handler: obj is the frame, arg1 and arg2 its width and
	 * height. The handler is cleared once used.
	 */
	public class PreviewCallback implements Camera.PreviewCallback {
		private Handler handler = null;
		private int message = 0;
		public void setHandler(Handler handler, int message) {
			this.handler = handler;
			this.message = message;
		}
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (handler != null && mPreviewSize != null) {
				handler.obtainMessage(message, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
				handler = null;
			}
		}
	}
	
	public Camera mCamera = null;
	public boolean mPreviewing = false;
	public final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	public final PreviewCallback mPreviewCallback = new PreviewCallback();
	public final ViewfinderView mViewfinderView;
	public final Vector<BarcodeFormat> mDecodeFormats = new Vector<BarcodeFormat>();
	public String mCharacterSet = null;
	public int mPreviewFormat = 0;
	public String mPreviewFormatString = null;
	public Rect mFramingRectInPreview = null;
	public CaptureHandler mCaptureHandler = null;
	
	private final OnScanSuccessed mOnScanSuccessed;
	private final SurfaceView mSurfaceView;
	private Camera.Size mPreviewSize = null;
	private boolean mClosed = false;
	
	public BarcodeCaptureDialog(Context context, OnScanSuccessed onScanSuccessed) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mOnScanSuccessed = onScanSuccessed;
		mDecodeFormats.add(BarcodeFormat.UPC_A);
		mDecodeFormats.add(BarcodeFormat.UPC_E);
		mDecodeFormats.add(BarcodeFormat.EAN_13);
		mDecodeFormats.add(BarcodeFormat.EAN_8);
		mDecodeFormats.add(BarcodeFormat.CODE_39);
		mDecodeFormats.add(BarcodeFormat.CODE_93);
		mDecodeFormats.add(BarcodeFormat.CODE_128);
		mDecodeFormats.add(BarcodeFormat.ITF);
		mDecodeFormats.add(BarcodeFormat.CODABAR);
		mDecodeFormats.add(BarcodeFormat.QR_CODE);
		mDecodeFormats.add(BarcodeFormat.DATA_MATRIX);
		mDecodeFormats.add(BarcodeFormat.PDF_417);
		mDecodeFormats.add(BarcodeFormat.AZTEC);
		
		mSurfaceView = new SurfaceView(context);
		mViewfinderView = new ViewfinderView(context);
		final FrameLayout layout = new FrameLayout(context);
		layout.addView(mSurfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(mViewfinderView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(layout);
		
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				openCamera(holder);
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				closeCamera();
				mClosed = false;
			}
		});
		setCancelable(true);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				closeCamera();
			}
		});
	}
	
	public void startDialog() {
		show();
	}
	
	/**
	 * Opens the back camera with the preview size closest to the screen, turned a quarter for
	 * the portrait screen, and starts the capture loop.
	 */
	private void openCamera(SurfaceHolder holder) {
		try {
			if (mCamera != null || mClosed) return;
			mCamera = Camera.open();
			if (mCamera == null) throw new RuntimeException("No camera.");
			final Camera.Parameters parameters = mCamera.getParameters();
			// The preview is landscape while the screen is portrait, so the screen's height is
			// matched against the preview's width.
			final int screenLong = Math.max(mSurfaceView.getWidth(), mSurfaceView.getHeight());
			final int screenShort = Math.min(mSurfaceView.getWidth(), mSurfaceView.getHeight());
			final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size best = parameters.getPreviewSize();
			if (sizes != null) {
				int bestDiff = Integer.MAX_VALUE;
				for (int i = 0; i < sizes.size(); i++) {
					final Camera.Size size = sizes.get(i);
					final int diff = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
					if (diff < bestDiff) {
						bestDiff = diff;
						best = size;
					}
				}
			}
			parameters.setPreviewSize(best.width, best.height);
			mCamera.setParameters(parameters);
			final Camera.Parameters set = mCamera.getParameters();
			mPreviewSize = set.getPreviewSize();
			mPreviewFormat = set.getPreviewFormat();
			mPreviewFormatString = set.get("preview-format");
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			
			// The frame is a centred square of 5/8 of the shorter screen side. Turned into the
			// preview, the screen's height runs along the preview's width.
			final int side = screenShort * 5 / 8;
			final int cropWidth = Math.min(mPreviewSize.width, screenLong <= 0 ? mPreviewSize.height : side * mPreviewSize.width / screenLong);
			final int cropHeight = Math.min(mPreviewSize.height, screenShort <= 0 ? mPreviewSize.height : side * mPreviewSize.height / screenShort);
			final int left = (mPreviewSize.width - cropWidth) / 2;
			final int top = (mPreviewSize.height - cropHeight) / 2;
			mFramingRectInPreview = new Rect(left, top, left + cropWidth, top + cropHeight);
			mViewfinderView.setCropSize(cropWidth, cropHeight);
			
			mCaptureHandler = new CaptureHandler(this);
		} catch (Exception e) {
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			closeCamera();
			dismiss();
		}
	}
	
	private synchronized void closeCamera() {
		mClosed = true;
		if (mCaptureHandler != null) {
			mCaptureHandler.quitSynchronously();
			mCaptureHandler = null;
		}
		if (mCamera != null) {
			if (mPreviewing) mCamera.stopPreview();
			mPreviewing = false;
			mCamera.release();
			mCamera = null;
		}
	}
	
	/**
	 * Reads a decoded result: its format, text, parsed type and display text, and its metadata as
	 * "KEY:value" lines joined with "\n".
	 */
	public void decode(Result result, Bitmap bitmap) {
		final ParsedResult parsed = ResultParser.parseResult(result);
		final StringBuilder metaData = new StringBuilder();
		final Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
		if (metadata != null) {
			for (Map.Entry<ResultMetadataType, Object> entry : metadata.entrySet()) {
				// Raw byte segments are not readable text.
				if (entry.getKey() == ResultMetadataType.BYTE_SEGMENTS) continue;
				if (metaData.length() > 0) metaData.append("\n");
				metaData.append(entry.getKey()).append(":").append(entry.getValue());
			}
		}
		dismissDialog(bitmap,
				result.getBarcodeFormat().toString(),
				result.getText(),
				parsed.getType().toString(),
				metaData.toString(),
				parsed.getDisplayResult());
	}
	
	/**
	 * Closes the camera and the dialog on the main thread, then passes the result on. All nulls
	 * close without a result. DecodeHandler calls this from the decode thread, which must not wait
	 * for itself, so the work is always posted.
	 */
	public void dismissDialog(final Bitmap bitmap, final String format, final String text, final String type, final String metaData, final String content) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				closeCamera();
				dismiss();
				if (mOnScanSuccessed != null && (text != null || type != null || content != null)) {
					mOnScanSuccessed.run(getContext(), bitmap, format, text, type, metaData, content);
				}
			}
		});
	}
}
