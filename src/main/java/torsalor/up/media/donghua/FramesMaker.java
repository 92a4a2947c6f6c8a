/*
 * Records camera preview frames as JPEG files in a per-user cache folder and hands their paths to
 * a callback, all inside a full-screen dialog. The constructor builds the window, adds a
 * FramesCapture surface and a bottom row of buttons, and the main button alternates between
 * start() and finish(), destroy() and dismiss(). While started, a Handler loop hands the camera a
 * fresh buffer every FRAME_INTERVAL ms. Each frame that fills a buffer gets a path named by
 * elapsed time and is compressed on its own thread. finish() waits until no saves are pending
 * before passing the list on. The camera opens when the surface is created and is released on
 * surface destruction, dismissal, camera errors and camera switches.
 */
package torsalor.up.media.donghua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Utils;
import torsalor.up.util.file.FileManager.OnFilesSelected;
import torsalor.up.util.file.LogList;
import torsalor.up.media.util.PhotoMaker;
import torsalor.up.media.util.PhotoMaker.Zoom;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.ImageButton;

public class FramesMaker extends Dialog {
	
	/**
	 * The loop adds one buffer per tick and each buffer carries one frame, so 50 ms caps delivery
	 * at about 20 frames per second.
	 */
	public final static int FRAME_INTERVAL = 50; //50 ~ 20fps
	/**
	 * Passed with each saved JPEG to PhotoMaker.processByCameraIndex, which decides its effect.
	 */
	public final static int FRAME_SIZE = 320;
	
	final NozaLayout upLayout;
	final Context context;
	final FrameLayout layout;
	final ImageButton button;
	/**
	 * 0 selects the camera from Camera.open(); nonzero asks PhotoMaker for the front camera. Kept
	 * in step with the value switchCamera returns.
	 */
	int cameraIndex;
	
	public FramesMaker(NozaLayout upLayout, OnFilesSelected onReady) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		this.upLayout = upLayout;
		this.context = upLayout.getContext();
		cameraIndex = 0;
		
		layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The null check covers a dismiss before photoCapture is assigned further down.
				// destroy() may run twice on the stop path; the second call finds camera null and
				// does nothing.
				if (photoCapture != null) photoCapture.destroy();
				System.gc();
			}
		});
		Window window = this.getWindow();
		// requestFeature has to come before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the dialog window go to the windows behind it instead of being consumed.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(layout);
		this.show();
		LayoutParams windowAttributes = window.getAttributes();
		windowAttributes.type = LayoutParams.TYPE_APPLICATION;
		windowAttributes.windowAnimations = android.R.style.Animation_Dialog;
		windowAttributes.alpha = 1f;
		windowAttributes.gravity = Gravity.CENTER;
		windowAttributes.width = LayoutParams.MATCH_PARENT;
    	windowAttributes.height = LayoutParams.MATCH_PARENT;
    	window.setAttributes(windowAttributes);
    	
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		photoCapture = new FramesCapture(upLayout, cameraIndex, onReady);
        layout.addView(photoCapture, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
		button = new ImageButton(upLayout.getContext(), R.drawable.camera_record_stop, new Runnable() {
            @Override
            public void run() {
            	try {
	            	// First press starts recording. Second press waits for pending saves, delivers
	            	// the files, releases the camera and closes the dialog.
	            	if (photoCapture.isStarted()) {
	            		photoCapture.finish();
	            		photoCapture.destroy();
	            		button.setImageResource(R.drawable.camera_record_stop);
	            		FramesMaker.this.dismiss();
	            	} else {
	            		photoCapture.start();
	            		button.setImageResource(R.drawable.camera_record_start);
	            	}
            	} catch (Error e) {
            		Alert.toast(upLayout.context, "Button Error:" + e.getLocalizedMessage());
            	} catch (Exception e) {
            		Alert.toast(upLayout.context, "Button Exception:" + e.getLocalizedMessage());
            	}
            }
        });
		ImageButton switchButton = new ImageButton(context, R.drawable.camera_switch, new Runnable() {
			@Override
            public void run() {
				// Stores the returned index, which stays at 0 when no front camera opens.
				cameraIndex = photoCapture.switchCamera();
            }
		});
		switchButton.setVisibility(View.VISIBLE);
		ImageButton shutterButton = new ImageButton(context, R.drawable.camera_record, null);
		// INVISIBLE, unlike GONE, keeps its 56-unit slot, so the main button stays centred between
		// two equal side slots.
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
        right.addView(switchButton, new LinearLayout.LayoutParams(s,s));
        right.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
        right.addView(button, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
        right.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
        right.addView(shutterButton, new LinearLayout.LayoutParams(s, s));
        // This weighted spacer takes the free height and pushes the button row to the bottom.
        cover.addView(new Blank(context, 10, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        cover.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(cover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	boolean handled = false;
    	// Back dismisses but returns false, so the event is not reported as consumed.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		dismiss();
    	} else if (keyCode == KeyEvent.KEYCODE_MENU) {
    		// menu key is ignored
    	} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		handled = true;
    	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		// Volume keys zoom only once setCamera has built a Zoom; destroy() sets it back to
    		// null.
    		if (photoCapture.zoom != null) photoCapture.zoom.zoomIn();
    		handled = true;
    	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    		if (photoCapture.zoom != null) photoCapture.zoom.zoomOut();
    		handled = true;
    	}
    	return handled;
    }
    
    final FramesCapture photoCapture;
	public class FramesCapture extends SurfaceView {

		private Camera camera = null;
		private int mCameraIndex = 0;
		private boolean started = false;
		/**
		 * Counts delivered frames; file names come from elapsed time, not from this counter.
		 */
		private int frameIndex = 0;
		private long startTime = -1;
		private final String cacheDir;
		private int bufferSize;
		private android.hardware.Camera.Size size;
		private final ArrayList<String> fileList = new ArrayList<String>();
		/**
		 * Number of save threads not yet finished. Read and written only while holding the
		 * fileList lock, which is also the monitor finish() waits on.
		 */
		private int pendingSaves = 0;
		public Zoom zoom = null;
		private final Handler handler;
		private final OnFilesSelected onReady;
		private final NozaLayout upLayout;
		
		private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				frameIndex ++;
				// data is the buffer the loop allocated, so the save thread owns it and no other
				// frame overwrites it.
				save(data, getFramePath());
			}
		};
		
		private final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Each run adds one buffer and schedules the next. The chain ends once started is
				// false or the camera is released.
				if (started && camera != null) {
					camera.addCallbackBuffer(new byte[bufferSize]);
					handler.postDelayed(runnable, FRAME_INTERVAL);
				}
			}
		};
		
		public FramesCapture(final NozaLayout upLayout, final int cameraIndex, final OnFilesSelected onReady) {
			super(upLayout.getContext());
			this.onReady = onReady;
			this.upLayout = upLayout;
			cacheDir = Utils.createUserDir(upLayout.user.id, "/cache/donghua_frames");
			mCameraIndex = cameraIndex;
			handler = new Handler();
			
			this.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try {
						// A nonzero index tries the front camera and falls back to the default
						// camera with the index reset to 0.
						if (mCameraIndex != 0) {
							camera = PhotoMaker.getFrontCamera();
							if (camera == null) {
								mCameraIndex = 0;
								camera = android.hardware.Camera.open();
							} else {
								mCameraIndex = 1;
							}
						} else {
							camera = android.hardware.Camera.open();
						}
						setCamera();
					} catch (Exception e) {
						LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
				}
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					destroy();
				}
			});
			// Older Android versions need PUSH_BUFFERS on a surface used for camera preview.
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			getHolder().setFixedSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			requestLayout();
			invalidate();
		}
		
		/**
		 * Releases the current camera before opening the other one. From 0 it tries the front
		 * camera and stays at 0 if none opens.
		 */
		public int switchCamera() {
			boolean released = false;
			try {
				camera.stopPreview();
				camera.release();
				released = true;
				camera = null;
				if (mCameraIndex == 0) {
					camera = PhotoMaker.getFrontCamera();
					if (camera == null) {
						camera = android.hardware.Camera.open();
					} else {
						mCameraIndex = 1;
					}
				} else {
					camera = android.hardware.Camera.open();
					mCameraIndex = 0;
				}
				setCamera();
				return mCameraIndex;
			} catch (Exception e) {
				LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
				Alert.toast(upLayout.context, e.getLocalizedMessage());
				// If the camera was already released when the failure came, it reopens one for the
				// current index so the preview does not stay dead.
				if (released && camera == null) {
					try {
						camera = mCameraIndex != 0 ? PhotoMaker.getFrontCamera() : android.hardware.Camera.open();
						if (camera != null) setCamera();
					} catch (Exception reopenException) {
						LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, reopenException.getLocalizedMessage());
					}
				}
				return mCameraIndex;
			}
		}
		
		/**
		 * Rebuilds everything tied to one camera instance, so it runs after every open: zoom,
		 * error handler, orientation, preview target, size and buffer length.
		 */
		private void setCamera() {
			try {
				zoom = new Zoom(upLayout, camera);
				
				camera.setErrorCallback(new android.hardware.Camera.ErrorCallback() {
					@Override
					public void onError(int error, android.hardware.Camera mCamera) {
						String errorText = "CAMERA_ERROR_UNKNOWN";
						switch (error) {
						case android.hardware.Camera.CAMERA_ERROR_SERVER_DIED: //100
							errorText = "CAMERA_ERROR_SERVER_DIED";
						}
						Alert.toast(upLayout.context, errorText);
						// After a camera error the camera is released and the preview stops until
						// the surface is recreated or the camera is switched.
						destroy();
					}
				});
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(getHolder());
				camera.getParameters().setPreviewFormat(ImageFormat.NV21);
				setPreviewSize();
				size = camera.getParameters().getPreviewSize();
				// NV21 uses 12 bits per pixel, so a 240x320 preview needs 76800 * 12 / 8 = 115200
				// bytes per buffer.
				bufferSize = (size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21))/8;
				camera.startPreview();
				// When switching mid-recording, the new camera needs the callback again. Removing
				// queued runs first keeps a single buffer loop going.
				if (started) {
					camera.setPreviewCallbackWithBuffer(previewCallback);
					handler.removeCallbacks(runnable);
					runnable.run();
				}
			} catch (Error e) {
				LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, "Error:" + e.getLocalizedMessage());
				Alert.toast(upLayout.context, "FramesCapture.setCamera:" + e.getLocalizedMessage());
			} catch (Exception e) {
				LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, "Exception:" + e.getLocalizedMessage());
				Alert.toast(upLayout.context, "FramesCapture.setCamera:" + e.getLocalizedMessage());
			}
		}
		
		// Picks the supported preview size closest to 240x320
		private void setPreviewSize() {
			Camera.Parameters parameters = camera.getParameters();
			final Pattern COMMA_PATTERN = Pattern.compile(",");
			Point mCameraResolution = null;
			Point desiredResolution = new Point(240, 320);
			// Reads the raw parameter string, a comma-separated list of WIDTHxHEIGHT entries.
			// Entries without an x or with bad numbers are skipped.
			String previewSizeValueString = parameters.get("preview-size-values");
			if (previewSizeValueString == null) {
				previewSizeValueString = parameters.get("preview-size-value");
			}
			if (previewSizeValueString != null) {
				int bestX = 0;
				int bestY = 0;
				int diff = Integer.MAX_VALUE;
				for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {
					previewSize = previewSize.trim();
					int dimPosition = previewSize.indexOf('x');
					if (dimPosition < 0) {
						continue;
					}
					int newX;
					int newY;
					try {
						newX = Integer.parseInt(previewSize.substring(0, dimPosition));
						newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
					} catch (NumberFormatException nfe) {
						continue;
					}
					// Distance is |dx| + |dy|: 320x240 scores 80 + 80 = 160 while 352x288 scores
					// 112 + 32 = 144, so 352x288 wins. An exact match stops the search.
					int newDiff = Math.abs(newX - desiredResolution.x)
							+ Math.abs(newY - desiredResolution.y);
					if (newDiff == 0) {
						bestX = newX;
						bestY = newY;
						break;
					} else if (newDiff < diff) {
						bestX = newX;
						bestY = newY;
						diff = newDiff;
					}
				}
				// Stays at 0 when the string held no usable entry, which leads to the fallback
				// below.
				if (bestX > 0 && bestY > 0) {
					mCameraResolution = new Point(bestX, bestY);
				}
			}
			if (mCameraResolution == null) {
				// Ensure that the camera resolution is a multiple of 8.
				mCameraResolution = new Point(
						(desiredResolution.x >> 3) << 3,
						(desiredResolution.y >> 3) << 3);
			}
			// Any exception from an unsupported size reaches setCamera's catch.
			parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
			camera.setParameters(parameters);
		}
		
		public boolean isStarted() {return started;}
		
		public void start() {
			try {
				// Clears the folder and the list first, so only this session's frames reach
				// onReady.
				frameIndex = 0;
				startTime = System.currentTimeMillis();
				Utils.cleanFolder(cacheDir);
				fileList.clear();
				started = true;
				// Queues the first buffer before registering the callback, so frames can arrive
				// straight away.
				runnable.run();
				camera.setPreviewCallbackWithBuffer(previewCallback);
			} catch (Error e) {
				Alert.toast(upLayout.context, "FramesCapture.start:" + e.getLocalizedMessage());
			} catch (Exception e) {
				Alert.toast(upLayout.context, "FramesCapture.start:" + e.getLocalizedMessage());
			}
		}
		
		public void finish() {
			try {
				started = false;
				// Clearing started ends the buffer loop. Removing the callback stops new saves
				// before the wait.
				camera.setPreviewCallbackWithBuffer(null);
				synchronized (fileList) {
					while (pendingSaves > 0) fileList.wait();
				}
				// Passes the live list itself, holding only frames that compressed to JPEG.
				if (onReady != null) onReady.run(fileList);
			} catch (Error e) {
				Alert.toast(upLayout.context, "FramesCapture.finish:" + e.getLocalizedMessage());
			} catch (Exception e) {
				Alert.toast(upLayout.context, "FramesCapture.finish:" + e.getLocalizedMessage());
			}
		}
		
		private String getFramePath() {
			// Names are elapsed milliseconds since start(): a frame at 1234 ms becomes
			// cacheDir/1234.jpg, so names sort in capture order.
			long timestamp = System.currentTimeMillis() - startTime;
			return cacheDir + "/" + timestamp + ".jpg";
		}
		
		private void save(byte[] data, String filePath) {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
						// Uri.parse(...).getPath() turns the string back into a plain file path.
						FileOutputStream fileOutput = new FileOutputStream(new File((Uri.parse(filePath).getPath())));
						boolean compressed;
						try {
							compressed = image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, fileOutput);
						} finally {
							fileOutput.close();
						}
						// A failed compression is only reported; the path is not added.
						if (!compressed) {
							Alert.toast(upLayout.context, "Error on YuvImage to jpg.");
						} else {
							PhotoMaker.processByCameraIndex(filePath, mCameraIndex, FRAME_SIZE);
							synchronized (fileList) {
								fileList.add(filePath);
							}
						}
					} catch (Error e) {
						LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, "Error:" + e.getLocalizedMessage());
						Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
					} catch (Exception e) {
						LogList.log(this.getClass().getName(), LogList.LOG_TYPE_EXCEPTION, "Exception:" + e.getLocalizedMessage());
						Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
					} finally {
						synchronized (fileList) {
							// Done in finally so failed saves also lower the count and wake
							// finish().
							pendingSaves--;
							fileList.notifyAll();
						}
					}
				}
			};
			synchronized (fileList) {
				// Counted before the thread starts, so finish() can never see zero while this save
				// is still ahead.
				pendingSaves++;
			}
			t.start();
		}
		
		/**
		 * Safe to call repeatedly: after the first call camera is null and nothing runs. Clearing
		 * zoom makes the volume keys do nothing.
		 */
		public void destroy() {
			if (camera != null) {
				try {
					camera.stopPreview();
					camera.release();
				} catch (Exception e) {}
				camera = null;
				zoom = null;
			}
		}
		
	}
	
}
