/*
 * Opens a full-screen dialog that locks the activity to portrait and shows a live camera preview
 * with a shutter button and an optional switch button. PhotoCapture owns the Camera. It opens the
 * camera when its surface is created, releases it on destroy, and in finish() sets the picture
 * parameters, takes the shot and writes the JPEG to a timestamped path under getPhotoDir(). The
 * saved file is then reloaded by processByCameraIndex, rotated or reversed according to the camera
 * used, saved again and scanned into the media store. After that the success callback dismisses
 * the dialog and passes on the path. Dismissal in any way releases the camera and restores the
 * earlier orientation. The volume keys drive Zoom.
 */
package torsalor.up.media.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Utils;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LogList;
import torsalor.up.media.Drawables;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.ImageButton;

public class PhotoMaker extends Dialog {
	
	/**
	 * Set on the first shutter press and never reset, so each dialog takes at most one picture.
	 */
	boolean pressed = false;
	final NozaLayout upLayout;
	final Context context;
	final FrameLayout layout;
	final PhotoCapture photoCapture;
	int cameraIndex;
	final Utils.StringRunnable onFinish;
	final boolean couldSwitch;
	final int quality;
	
	public PhotoMaker(final NozaLayout upLayout, int camera, int quality, final Utils.StringRunnable onFinish, final boolean couldSwitch) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		this.upLayout = upLayout;
		this.context = upLayout.getContext();
		this.cameraIndex = camera;
		this.quality = quality;
		this.onFinish = onFinish;
		this.couldSwitch = couldSwitch;
		// Saved before portrait is forced, so onDismiss can put it back.
		final int oldOrientation = ((Activity) context).getRequestedOrientation();
		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		// If getPhotoDir returns null, Java concatenation turns it into the text "null" at the
		// start of the path.
		final String path = getPhotoDir() + "/" + Utils.getTimeString() + ".jpg";
		// On success the dialog is dismissed first, which releases the camera, and then the caller
		// receives the path.
		final Utils.StringRunnable onOk = new Utils.StringRunnable() { @Override public void run(final String path) {
			dismiss();
			if (onFinish != null) onFinish.run(path);
		}};
		// Every reported error also closes the dialog, so a failed open, switch or capture ends
		// the session.
		final Utils.StringRunnable onError = new Utils.StringRunnable() { @Override public void run(final String rtn) {
			Alert.toast(context, rtn);
			dismiss();
		}};
		this.setOnDismissListener(new OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) {
        	// photoCapture is assigned later in this constructor. It is set by the time any
        	// dismissal can run this listener.
        	photoCapture.destroy();
        	((Activity) context).setRequestedOrientation(oldOrientation);
        }});
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false); 
        this.setContentView(layout);
        show();
		final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0F;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
        attr.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);
		// The capture view is created after the window attributes are set. Its surface callback
		// opens the camera once it is attached to the shown window.
		photoCapture = new PhotoCapture(upLayout, cameraIndex, quality, path, onOk, onError);
		layout.addView(photoCapture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		ImageButton button = new ImageButton(upLayout.getContext(), R.drawable.camera_shutter, new Runnable() { @Override public void run() {
	    	if (!pressed){
	    		pressed = true;
	    		photoCapture.finish();
	    	}
	    }});
		ImageButton switchButton = new ImageButton(context, R.drawable.camera_switch, new Runnable() { @Override public void run() {
			cameraIndex = photoCapture.switchCamera();
	    }});
		// INVISIBLE rather than GONE keeps the button's space in the row.
		switchButton.setVisibility(couldSwitch ? View.VISIBLE : View.INVISIBLE);
		// This button has an empty action and stays invisible. Because it still takes space, the
		// row is the same on both sides of the shutter button.
		ImageButton shutterButton = new ImageButton(context, R.drawable.camera_record, new Runnable() { @Override public void run() {
	    }});
		shutterButton.setVisibility(View.INVISIBLE);
		LinearLayout cover = new LinearLayout(context);
		cover.setBackgroundColor(Color.TRANSPARENT);
		cover.setOrientation(LinearLayout.VERTICAL);
		int padding = Noza.scale(15);
		cover.setPadding(padding, padding, padding, padding);
		LinearLayout right = new LinearLayout(context);
		right.setBackgroundColor(Color.TRANSPARENT);
		right.setOrientation(LinearLayout.HORIZONTAL);
		right.setGravity(Gravity.BOTTOM);
		int s = Noza.scale(56);
		right.addView(switchButton, new LinearLayout.LayoutParams(s, s));
		right.addView(new Blank(context, LinearLayout.LayoutParams.FILL_PARENT, 10, 1));
		right.addView(button, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
		right.addView(new Blank(context, LinearLayout.LayoutParams.FILL_PARENT, 10, 1));
		right.addView(shutterButton, new LinearLayout.LayoutParams(s, s));
		cover.addView(new Blank(context, 10, LinearLayout.LayoutParams.FILL_PARENT, 1));
		cover.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back dismisses without going through cancel, which still triggers onDismiss. The volume
		// keys are consumed for zoom, so they don't change the volume.
		if (keyCode == KeyEvent.KEYCODE_BACK) { dismiss(); return false;
		}else if (keyCode == KeyEvent.KEYCODE_SEARCH) {return true;
		}else if (keyCode == KeyEvent.KEYCODE_MENU) { return false;
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { photoCapture.zoom.zoomIn(); return true;
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { photoCapture.zoom.zoomOut(); return true;
		}else{ return false; }
	}


	@SuppressWarnings("deprecation")
	public static class PhotoCapture extends SurfaceView {
		
		private final NozaLayout mUpLayout;
		
		final String mPath;
		final Utils.StringRunnable mOnFinish;
		final Utils.StringRunnable mOnError;
		
		Camera camera = null;
		public int mCameraIndex = 0;
		private final int mQuality;
		public Zoom zoom = null;
		
		public PhotoCapture(final NozaLayout upLayout, int cameraIndex, int quality, final String path, final Utils.StringRunnable onFinish, final Utils.StringRunnable onError) {
			super(upLayout.getContext());
			this.mUpLayout = upLayout;
			this.mPath = path;
			this.mOnFinish = onFinish;
			this.mOnError = onError;
			this.mCameraIndex = cameraIndex;
			this.mQuality = quality;
			getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try{
						// Any non-zero index asks for the front camera. If that fails, the default
						// camera opens and the index falls back to 0, so the index ends as either
						// 0 or 1.
						if (mCameraIndex != 0){
				    		camera = getFrontCamera();
				        	if (camera == null){
				        		mCameraIndex = 0;
				        		camera = Camera.open();
				        	}else{ mCameraIndex = 1; }
				    	}else {
				    		camera = Camera.open();
				    	}
						setCamera();
					}catch(Exception e) {
						LogList.log(getClass().getName(), LogList.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
						if (mOnError != null) mOnError.run(e.getLocalizedMessage());
					}
				}
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) { 
					destroy();
				}
			});
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			getHolder().setFixedSize(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			requestLayout();
			invalidate();
			// The path is checked once at construction. A failure goes to the error callback,
			// which the dialog turns into a toast and a dismissal.
			if (Utils.prepareWriteFile(mPath) == null && mOnError != null){
				LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, "Invalide path.");
				mOnError.run("Invalide path.");
			}
		}
		
		/**
		 * Toggles between camera ids 0 and 1. If open throws, camera stays null, the error is
		 * reported and the old index is returned.
		 */
		public int switchCamera(){
			try{
				camera.stopPreview();
				camera.release();
				camera = null;
				if (mCameraIndex == 0) {
	        			camera = Camera.open(1);
	        			mCameraIndex = 1;
	        		}else{
	        			camera = Camera.open(0);
	        			mCameraIndex = 0;
	        		}
				setCamera();
				return mCameraIndex;
			}catch(Exception e){
				LogList.log(getClass().getName(), LogList.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
				if (mOnError != null) mOnError.run(e.getLocalizedMessage());
				return mCameraIndex;
			}
		}
		
		/**
		 * Zoom is rebuilt for each opened camera because it caches that camera's parameters.
		 * Exceptions here are reported through the error callback.
		 */
		final void setCamera(){
			try{
				zoom = new Zoom(mUpLayout, camera);
				camera.setErrorCallback(new Camera.ErrorCallback() { @Override	public void onError(int error, Camera camera) {
	    				String errorMsg = (error == Camera.CAMERA_ERROR_SERVER_DIED) ? "CAMERA_ERROR_SERVER_DIED" : "CAMERA_ERROR_UNKNOWN";
	    				if (mOnError != null) mOnError.run(errorMsg);
	    				destroy();
	    			}});
				// Rotates the preview by 90 degrees to match the forced portrait orientation.
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(getHolder());
				camera.startPreview();
			}catch(Exception e){
				LogList.log(getClass().getName(), LogList.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
				if (mOnError != null) mOnError.run(e.getLocalizedMessage());
			}
		}
		
		public void finish(){
			if (camera == null){
				if (mOnError != null) mOnError.run("Null camera.");
				return;
			}
			// Every exit hides this progress indicator again: the parameter-failure branch and the
			// picture callback both do.
			Progress.show(getContext(), getContext().getString(R.string.waiting));
	    		try{
	    			final Camera.Parameters paras = camera.getParameters();
				paras.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				paras.setPictureFormat(ImageFormat.JPEG);
				// JPEG quality is always 90; mQuality only selects the picture size through
				// getSize.
				paras.setJpegQuality(90);
				paras.setRotation(90);
				Point s = getSize(paras, mQuality);
				// When no supported sizes are reported, the camera keeps its current picture size.
				if(s != null) paras.setPictureSize(s.x, s.y);
				camera.setParameters(paras);
			}catch(Exception e){
				if (mOnError != null) mOnError.run(e.getLocalizedMessage());
				Progress.hide(getContext());
				return;
			}
			camera.takePicture(null, null, new Camera.PictureCallback() { @Override public void onPictureTaken(final byte [] data, Camera camera) {
				Progress.hide(getContext());
				if(data != null){
					Utils.putFileContent(mPath, data);
					// The bytes are written first so that processByCameraIndex can reload them
					// from the file and overwrite it. The media scan runs only after that, so it
					// indexes the final image. The bound passed is 1600.
					processByCameraIndex(mPath, mCameraIndex, 1600);
	    				Utils.scanMediaStore(getContext(), mPath);
					if (mOnFinish != null) mOnFinish.run(mPath);
				}else{
					if (mOnError != null) mOnError.run("Null picture data.");
				}
				// The camera is released after either outcome, so finish() works once per opened
				// camera.
				destroy();
	    	}});
		}
		
		public void destroy(){
			if (camera != null) {
				try{
					camera.stopPreview();
					camera.release();
				}catch(Exception e){}
	    		camera = null;
				zoom = null;
	    	}
		}
		
	}
	
	/**
	 * Reloads the image at filePath through Drawables.getBoundedBitmap and saves the result back
	 * over the same file. For a non-zero camera index the image always goes through createReverse,
	 * and a wider-than-tall image is also rotated by -90. For index 0, only a wider-than-tall
	 * image changes, rotated by 90. Each intermediate bitmap is recycled as soon as the next one
	 * exists.
	 */
	public static void processByCameraIndex(String filePath, int mCameraIndex, int size) {
		Bitmap bitmap = Drawables.getBoundedBitmap(filePath, size);
		if (mCameraIndex != 0) {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				Bitmap tmp = bitmap; bitmap = Drawables.createReverse(tmp, false, true); tmp.recycle();
				tmp = bitmap; bitmap = Drawables.createRotate(tmp, -90); tmp.recycle();
			} else {
				Bitmap tmp = bitmap; bitmap = Drawables.createReverse(tmp, false, true); tmp.recycle();
			}
		} else {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				Bitmap tmp = bitmap; bitmap = Drawables.createRotate(tmp, 90); tmp.recycle();
			}
		}
		ImageViewer.saveBitmap(bitmap, filePath);
		bitmap.recycle();
	}
	
	/**
	 * Checks by actually opening the front camera and releasing it, so the result is false
	 * whenever the open fails for any reason.
	 */
	public static boolean hasFrontCamera() {
		Camera camera = getFrontCamera();
		if (camera == null) return false;
		camera.release();
		return true;
	}	
	
	public static Camera getFrontCamera(){
		// Before Gingerbread there is no multi-camera API, so null is returned straight away.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return null;
		} else {
			try {
				// getNumberOfCameras and the one-argument open are reached through reflection.
				// Fewer than two cameras, a missing method or any exception all give null.
				Method method = Utils.getMethod(Camera.class, "getNumberOfCameras");
				if (method == null) return null;
		        	if ((int) (Integer) method.invoke(null) >= 2) {
		        		Method openMethod = null;
		        		for(Method m : Camera.class.getDeclaredMethods()) {
		        			if(m.getName().equals("open") && m.getParameterTypes().length == 1){
		        				openMethod = m;
		        				break;
		        			}
		        		}
		        		if (openMethod == null) return null;
		        		return (Camera) openMethod.invoke(null, Camera.CameraInfo.CAMERA_FACING_FRONT);
		        	}
			} catch (Exception e) {}
		}
		return null;
	}
	
	public static String getPhotoDir() {
		String sdCardRoot = Utils.getSdCardRoot();
		if (sdCardRoot == null) return null;
		String photoDir = sdCardRoot + "/DCIM/camera";
		// Uri.parse(...).getPath() keeps only the path part of the joined string. The directory is
		// created when it is missing, and null is returned if that fails.
		File file = new File(Uri.parse(photoDir).getPath());
		if (file.exists()) return photoDir;
		if (file.mkdirs()) { return photoDir; } else { return null; }
	}
	
	public final static int QUALITY_LOW = 0;
	public final static int QUALITY_MIDDLE = 1;
	public final static int QUALITY_HIGH = 2;
	
	/**
	 * Returns a supported picture size as (width, height), chosen by height rank: QUALITY_HIGH
	 * takes the tallest, QUALITY_MIDDLE the one at length / 2, and any other value the shortest.
	 * For example, heights 1080, 480 and 720 sort to 480, 720, 1080, and middle quality takes
	 * index 3 / 2 = 1, so 720. When two sizes share a height, the width from the one listed later
	 * replaces the earlier width in the map.
	 */
	public static Point getSize(Camera.Parameters paras, int quality) {
		List<Camera.Size> sizes = paras.getSupportedPictureSizes();
		if ((sizes == null) || (sizes.size() == 0)) return null;
		int length = sizes.size(), index;
		Camera.Size size;
		int [] height = new int[length];
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < sizes.size(); i++){
			size = sizes.get(i);
			int sizeheight = size.height;
			int sizewidth = size.width;
			height[i] = sizeheight;
			map.put(sizeheight, sizewidth);
		}
		Arrays.sort(height);
		if (quality == QUALITY_HIGH){
			index = length - 1;
		} else if (quality == QUALITY_MIDDLE) {
			index = length / 2;
		} else {
			index = 0;
		}
		return new Point(map.get(height[index]), height[index]);
	}
	
	/**
	 * Caches the camera's zoom support, maximum and current zoom when built, and tracks later
	 * changes in currentZoom. It belongs to one Camera instance and is rebuilt whenever a
	 * different one is opened.
	 */
	public static class Zoom {
		final NozaLayout upLayout;
		final Camera camera;
		final boolean isZoomSupported;
		final boolean isSmoothZoomSupported;
		final int maxZoom;
		int currentZoom;
		public Zoom(NozaLayout upLayout, Camera camera) {
			this.upLayout = upLayout;
			this.camera = camera;
			Camera.Parameters paras = camera.getParameters();
			this.isZoomSupported = paras.isZoomSupported();
			this.isSmoothZoomSupported = paras.isSmoothZoomSupported();
			this.maxZoom = paras.getMaxZoom();
			this.currentZoom = paras.getZoom();
		}
		/**
		 * Out-of-range values are ignored. If zoom is unsupported or setParameters throws,
		 * currentZoom stays unchanged.
		 */
		public void zoom(int value) {
			if (camera == null) return;
			if (value < 0) return;
			if (value > maxZoom) return;
			if (isZoomSupported) {
				try {
					Camera.Parameters paras = camera.getParameters();
					paras.setZoom(value);
					camera.setParameters(paras);
					currentZoom = value;
				} catch (Exception e) {
					return;
				}
			}
		}
		public void zoomIn() {
			if ((maxZoom > 0) && (currentZoom >= 0) && (maxZoom > currentZoom)) {
				// Moves in steps of 2, and zoom() rejects a step past the maximum: with maxZoom 5
				// and currentZoom 4, the request for 6 is dropped and the zoom stays at 4.
				zoom(currentZoom + 2);
			}
		}
		public void zoomOut() {
			if (currentZoom > 0) {
				// With currentZoom 1, the request for -1 is rejected, so an odd value stops one
				// short of 0.
				zoom(currentZoom - 2);
			}
		}
	}

}
