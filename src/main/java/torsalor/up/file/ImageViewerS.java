/*
 * Shows one bitmap full screen in a portrait-locked dialog, with touch handling from ImageViewer's
 * multi-touch listener. The constructor builds the ImageLayout, sets up and shows the window, then
 * posts load() 100 ms later. From then on the layout owns the bitmap: any dismissal calls
 * destroy(), which recycles it, so the caller must not draw that bitmap afterwards.
 */
package torsalor.up.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.NozaLayout;
import torsalor.up.standard.Log;

public class ImageViewerS extends Dialog {
	
	public static final int ITEM_SIZE = 124;
	
	private final Context context;
	private final ImageLayout layout;
	
	public ImageViewerS(final NozaLayout upLayout, final Bitmap bitmap) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		this.context = upLayout.getContext();
		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.layout = new ImageLayout(upLayout);
		
		Window window = getWindow();
		// requestFeature has to run before setContentView below, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays;
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		setCancelable(true);
		// The back key cancels the dialog, but a touch outside it does not.
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including a cancel from the back key, so the bitmap is
				// always released.
				layout.destroy();
			}
		});
		
		show();
		
		// These attributes are applied after show(), so they override the panel theme's sizing:
		// full screen, centred, with the standard dialog animation.
		WindowManager.LayoutParams n_layoutParams = window.getAttributes();
		n_layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		n_layoutParams.windowAnimations = android.R.style.Animation_Dialog;
		n_layoutParams.alpha = 1f;
		n_layoutParams.gravity = Gravity.CENTER;
		n_layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		n_layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(n_layoutParams);
		
		// Records an analytics event each time a secure viewer opens.
		MobclickAgent.onEvent(getContext(), "feature_imageviewer_secure");
		
		// Load after a short delay so the touch view has been laid out and has its size
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				layout.load(bitmap);
			}
		}, 100);
	};
	
	/**
	 * Black vertical container whose only child is a frame taking all the space; load() replaces
	 * the frame's child with a fresh ImageView.
	 */
	public static class ImageLayout extends LinearLayout {
		
    	public static final String EXTENSIONS = "jpg,jpeg,png";
		
		final NozaLayout mUpLayout;
    	final Context mContext;
    	final FrameLayout mTouchView;
    	ImageView mView = null;
    	Bitmap mBitmap = null;
		public ImageLayout(final NozaLayout upLayout) {
			super(upLayout.getContext());
			mUpLayout = upLayout;
			mContext = upLayout.getContext();
			this.setBackgroundColor(Color.BLACK);
			this.setOrientation(LinearLayout.VERTICAL);
			
			mTouchView = new FrameLayout(mContext);
			this.addView(mTouchView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				1
			));
		};
		
		/**
		 * May be called from any thread: the bitmap is stored at once and the view work is posted
		 * to the UI thread. Any bitmap loaded earlier is recycled first.
		 */
		public void load(final Bitmap bitmap) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mBitmap = bitmap;
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						mTouchView.removeAllViews();
						mView = new ImageView(mContext);
						mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						mView.setImageBitmap(mBitmap);
				
						// Read on the UI thread; if the frame has not been laid out yet, both are
						// 0.
						int w= mTouchView.getWidth();
						int h = mTouchView.getHeight();
						mView.setOnTouchListener(new ImageViewer.ImageMultiTouchListener(mView, w, h, 0, null));
						
						mTouchView.addView(mView, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT
						));
						
					} catch (Exception e) {
						// Errors are logged at level 2 with the current user's id.
						Log.log("ImageLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
					}
					
				};		
			});
		};
		
		/**
		 * Recycles the held bitmap and asks for garbage collection; a second call only repeats the
		 * GC request, because the field is nulled.
		 */
		public void destroy() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			System.gc();
		}
	}
}
