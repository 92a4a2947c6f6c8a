package torsalor.up.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.wxapi.WeChat;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Log;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.MenuList;

public class ImageViewer extends UpDialog {
	
	/**
	 * Position in mUrls of the image on screen; the drag listener changes it only within
	 * 0..size-1.
	 */
	private int index = 0;
	private final ArrayList<String> mUrls;
	private final SignLayout sign;
	private final ImageLayout layout;
	private final CnTextView mPathView;
	public static final int ITEM_SIZE = 124;
	
	/**
	 * Private, so the static view methods are the only way to open a viewer. start must be a valid
	 * index, because the delayed first load calls mUrls.get(index) unchecked. bounds is handed to
	 * ImageLayout as the pixel-count limit. isSecure hides the title bar and skips building the
	 * menu.
	 */
	private ImageViewer(final NozaLayout upLayout, ArrayList<String> urls, int start,
			int bounds, boolean isSecure) {
		super(upLayout.context, upLayout, false, true, isSecure);
		mUrls = urls;
		index = start;
		
		frame.setBackgroundColor(Color.BLACK);
		mPathView = frame.title;
		mPathView.setTextSize(14);
		mPathView.setEllipsize(TextUtils.TruncateAt.START);
		// The title is ellipsized at the start, so a tap toasts the full URL of the image on
		// screen.
		mPathView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (layout.url != null) {
					Alert.toast(context, layout.url);
				}
			}
		});
		
		if (isSecure) frame.titleLayout.setVisibility(View.GONE);
		
		// Each menu action reads layout.url when it is chosen, so it acts on the image shown at
		// that moment, not the start image.
		if (!isSecure) frame.titleLayout.setMenu(new Runnable(){
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_share, context.getString(R.string.share),
						new Runnable() {
					@Override
					public void run() {
						if (layout.url == null) return;
						final String check = layout.url.trim().toLowerCase();
						if (check.startsWith("file://")) {
							shareImage(upLayout, layout.url);
						} else if (check.startsWith("http://") ||
								check.startsWith("https://")) {
							// Remote images are shared from their cache path for this user,
							// because shareImage needs a file on disk.
							shareImage(upLayout, Storage.getCachePath(layout.url, upLayout.user.id));
						} else {
							Alert.toast(upLayout.context, "Invalid image path.");
						}
					}}));
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.saveas),
						new Runnable() {
					@Override
					public void run() {
						if (layout.url == null) return;
						// Suggested file name for the save-as dialog comes from the URL path; a
						// name with no dot gets ".jpg" appended, so "photo" becomes "photo.jpg".
						final File temp = new File(Uri.parse(layout.url).getPath());
						String filename = temp.getName();
						if (!filename.contains(".")) {
							filename += ".jpg";
						}
						new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SAVE_AS,
								new String[]{"jpg", "jpeg", "png"}, filename, new FileManager.OnFilesSelected() {
							@Override
							public void run(ArrayList<String> files) {
								// Only the first selected path is used as the target.
								final File target = new File(Uri.parse(files.get(0)).getPath());
								final Runnable runnable = new Runnable() {
									@Override
									public void run() {
										Progress.show(context, context.getString(R.string.file_save_ongoing));
										// The copy runs on its own thread while a progress
										// indicator is shown, and the indicator is hidden after
										// each of the three outcomes.
										new Thread() {
											@Override
											public void run() {
												final String newPath = "file://" + target.getAbsolutePath();
												// Saving onto the file already shown reports success
												// without copying; a successful copy is also passed
												// to a media scan so the new file is indexed.
												if (newPath.equals(layout.url)) {
													Alert.toast(context, context.getString(R.string.file_save_succeed));
												} else if (Storage.copyFiles(layout.url, newPath)) {
													Alert.toast(context, context.getString(R.string.file_save_succeed));
													Utilities.scanMediaStore(context, newPath);
												} else {
													Alert.toast(context, context.getString(R.string.file_save_failed));
												}
												Progress.hide(context);
											}
										}.start();
									}
								};
								// An existing target needs confirmation first; declining runs
								// nothing, since the cancel action is null.
								if (target.exists()) {
									Confirm.confirm(context,
											context.getString(R.string.cfm_copyfile_exists), runnable, null);
								} else {
									runnable.run();
								}
							}
						});
					}}));
				commands.add(new Dropdown.Command(R.drawable.web_info, context.getString(R.string.info),
						new Runnable() {
					@Override
					public void run() {
						if (layout.url == null) return;
						final FileInfo.ImageInfo info = 
								new FileInfo.ImageInfo(context, layout.url);
						info.show();
					}}));
				// The dropdown is offset by the title bar height so it opens below the bar.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}});
		
		sign = new SignLayout(context);
		layout = new ImageLayout(upLayout, bounds);
		
		final FrameLayout container = new FrameLayout(context);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addView(layout,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// The sign view is added after the image layout, so the page indicator draws on top of the
		// image.
		container.addView(sign,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		frame.content.addView(container,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// A direction names the way align moves the image back, not the way the finger moved.
		// Dragging the image left makes the snap-back move right, so DIRECTION_RIGHT shows the
		// next image and DIRECTION_LEFT the previous one. Passing this to load lets each new image
		// report to the same listener.
		final ImageMultiTouchListener.OnImageDragedOverThresholdListener dragListener =
				new ImageMultiTouchListener.OnImageDragedOverThresholdListener() {
			@Override
			public void dragedOverThreshold(int direction) {
				if (direction == ImageMultiTouchListener.OnImageDragedOverThresholdListener.DIRECTION_LEFT) {
					if (index > 0) {
						index--;
						final String url = mUrls.get(index);
						layout.load(url, this);
						sign.setSign(mUrls.size(), index);
						mPathView.setText(url);
					}
				} else if (direction == ImageMultiTouchListener.OnImageDragedOverThresholdListener.DIRECTION_RIGHT) {
					if (index < mUrls.size() - 1) {
						index++;
						final String url = mUrls.get(index);
						layout.load(url, this);
						sign.setSign(mUrls.size(), index);
						mPathView.setText(url);
					}
				}
			}
		};
		
		// Records an analytics event each time a viewer is opened.
		MobclickAgent.onEvent(getContext(), "feature_imageviewer");
		
		// loadLocal reads mTouchView's width and height for the touch listener, so the first load
		// is delayed to give the new views a chance to be laid out.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				final String url = mUrls.get(index);
				layout.load(url, dragListener);
				sign.setSign(mUrls.size(), index);
				mPathView.setText(url);
			}
		}, 100);
	}
	
	/**
	 * Wraps one URL in a one-element list; with a single image the indicator draws nothing and
	 * swipes never change the index.
	 */
	public static void view(NozaLayout layout, String imageUrl) {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(imageUrl);
		new ImageViewer(layout, urls, 0, 1024, false);
	}
	
	public static void view(NozaLayout layout, ArrayList<String> urls, int start) {
		new ImageViewer(layout, urls, start, 1024, false);
	}
	
	public static void view(NozaLayout layout, ArrayList<String> urls, int start, boolean isSecure) {
		new ImageViewer(layout, urls, start, 1024, isSecure);
	}
	
	/**
	 * Picks the compress format from the path through Drawables.getFormat and uses quality 90.
	 * Returns false on any exception, and the stream is closed on both the normal and the failing
	 * path.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		final File tFile = Utilities.prepareWriteFile(path);
		boolean result = false;
		FileOutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(tFile);
			result = bitmap.compress(Drawables.getFormat(path), 90, fileOutput);
			fileOutput.flush();
			fileOutput.close();
		} catch (Exception e) {
			result = false;
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (Exception ignored) {
				}
			}
		}
		return result;
	}
	
	public static void shareImage(final NozaLayout upLayout, String path) {
		final File file = new File(Uri.parse(path).getPath());
		if (file.exists() && file.isFile()) {
			final MenuList menu = new MenuList(upLayout.context);
			menu.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
				@Override
				public void run() {
					Menu.hide(upLayout.context);
					WeChat.sendImgFile(upLayout.wxApi, true, file);
					MobclickAgent.onEvent(upLayout.context, "share_image_wxtimeline");
				}});
			menu.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
				@Override
				public void run() {
					Menu.hide(upLayout.context);
					WeChat.sendImgFile(upLayout.wxApi, false, file);
					MobclickAgent.onEvent(upLayout.context, "share_image_wxsession");
				}});
			Menu.show(menu);
		} else {
			Alert.toast(upLayout.context, R.string.error_filenotfound);
		}
	}
	
	/**
	 * Transparent overlay that draws the page indicator along the bottom of the viewer.
	 */
	public static class SignLayout extends FrameLayout {
		
		private final Paint paint;
		private int total = 0;
		private int current = 0;
		private final int signRadius = Noza.scale(12);
		private final int signPadding = Noza.scale(6);
		
		public SignLayout(Context context) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
		}
		
		/**
		 * postInvalidate schedules a redraw from any thread with the new count and position.
		 */
		public void setSign(int total, int current) {
			this.total = total;
			this.current = current;
			postInvalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Nothing is drawn for fewer than two images or an out-of-range position.
			if (total < 2 || current >= total) return;
			// Up to 12 images get a centered row of dots. Each slot is signRadius + 2 *
			// signPadding wide and holds a dot signRadius across, which is 24 scaled units per
			// slot. For example, 5 images take 120 units and start at (width - 120) / 2. The
			// current dot is white and the rest are gray.
			if (total <= 12) {
				int y = getHeight() - Noza.scale(60);
				final int sw = (signRadius + signPadding * 2) * total;
				int x = ((getWidth() - sw) / 2);
				for (int i = 0; i < total; i++) {
					paint.setColor(i == current ? Color.WHITE : Color.GRAY);
					canvas.drawOval(new RectF(x + signPadding, y, x + signPadding + signRadius, y + signRadius), paint);
					x += signRadius + signPadding * 2;
				}
			} else {
				int y = getHeight() - Noza.scale(40);
				final int x = getWidth() / 2;
				paint.setColor(Color.LTGRAY);
				paint.setTextSize(Noza.scale(20));
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setAntiAlias(true);
				canvas.drawText((current + 1) + "/" + total, x, y, paint);
			}
		}
		
	}
	
	public static class ImageLayout extends LinearLayout {
		
		final FrameLayout mTouchView;
		ImageView mView = null;
		Bitmap mBitmap = null;
		String url = null;
		
		final Context mContext;
		final NozaLayout mUpLayout;
		final int mBounds;
		
		public final static String EXTENSIONS = "jpg,jpeg,png";
		
		/**
		 * The scheme check lowercases and trims, but the untrimmed url is what gets passed on. For
		 * http(s), Storage caches the image for the user and hands back a local path, which is
		 * loaded on the UI thread. Any other scheme only shows a toast.
		 */
		public void load(final String url,
				final ImageMultiTouchListener.OnImageDragedOverThresholdListener dragListener) {
			final String check = url.toLowerCase().trim();
			if (check.startsWith("file://")) {
				loadLocal(url, dragListener);
			} else if (check.startsWith("http://") ||
					check.startsWith("https://")) {
				Storage.saveCacheAndRun(mUpLayout.getContext(), url, new Storage.StringRunnable() {
					@Override
					public void run(final String path) {
						final Activity activity = (Activity)mUpLayout.getContext();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadLocal(path, dragListener);
							}});
					}}, mUpLayout.user.id);
			} else {
				Alert.toast(mContext, "Invalid scheme:" + url);
			}
		}
		
		public void loadLocal(final String url,
				final ImageMultiTouchListener.OnImageDragedOverThresholdListener dragListener) {
	        ((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (url == null) {
							Alert.toast(mContext, "Null address.");
						} else if (!url.startsWith("file://")) {
							Alert.toast(mContext, "Not local address.");
						} else {
							ImageLayout.this.url = url;
							mTouchView.removeAllViews();
							mView = new ImageView(mContext);
							mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							if (mBitmap != null) {
								mBitmap.recycle();
								mBitmap = null;
							}
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(url.substring(7), options);
							// The image is too big when its pixel count exceeds mBounds squared;
							// mBounds of zero or less turns the limit off.
							final boolean tooBig = mBounds > 0 ? options.outWidth * options.outHeight > mBounds * mBounds : false;
							if (tooBig) {
								// keep aspect ratio so that the pixel count does not exceed mBounds * mBounds
								final float aspectRatio = options.outWidth > options.outHeight ? 
										(float)options.outWidth / (float)options.outHeight : (float)options.outHeight / (float)options.outWidth;
								// Example with mBounds 1024 and a 4000x3000 image: 12,000,000 >
								// 1,048,576, so aspectRatio is 1.333. sqrt(1,048,576 / 1.333) is
								// about 886.8, and times 1.333 gives 1182. A 1182 long side with
								// an 886.5 short side is about 1,047,843 pixels, just under the
								// limit.
								final int bounds = (int)(Math.sqrt((double)mBounds * mBounds / aspectRatio) * aspectRatio);
								mBitmap = Drawables.createBitmapByOrientation(url, bounds);
							} else {
								mBitmap = Drawables.createBitmapByOrientation(url);
							}
							// A file that decodes to null is deleted if its url begins with the
							// user's cache directory string.
							if (mBitmap == null) {
								Alert.toast(mContext, "Null bitmap.");
								if (url.startsWith(Storage.getCacheDir(mUpLayout.user.id))) {
									Storage.removeFiles(url);
								}
							} else {
								mView.setImageBitmap(mBitmap);
								// The swipe threshold is a third of the touch area's width, so on
								// a 1080 px wide view the snap-back must exceed 360 px to count as
								// a swipe.
								final int w = mTouchView.getWidth();
								final int h = mTouchView.getHeight();
								mView.setOnTouchListener(new ImageMultiTouchListener(mView, w, h, w / 3, dragListener));
								mTouchView.addView(mView, new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
							}
						}
					} catch (Exception e) {
						Log.log("ImageLayout.load", 2, e.getLocalizedMessage(), mUpLayout.user.id);
					}
				}
	        });
		}
		
		public ImageLayout(NozaLayout upLayout, int bounds) {
			super(upLayout.getContext());
			mBounds = bounds;
			mUpLayout = upLayout;
			mContext = upLayout.getContext();
			setBackgroundColor(Color.BLACK);
			setOrientation(VERTICAL);
			
			mTouchView = new FrameLayout(mContext);
			addView(mTouchView,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT, 1));
		}
		
		/**
		 * Recycles the current bitmap and clears the reference, then asks the VM for a garbage
		 * collection.
		 */
		public void destroy() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			System.gc();
		}
	}
	
	/**
	 * matrix is the live image transform, and savedMatrix is a snapshot taken when a drag or pinch
	 * starts. Each move rebuilds matrix from that snapshot, so movement is measured from the
	 * gesture start and does not accumulate.
	 */
	public static class ImageMultiTouchListener implements View.OnTouchListener {
	    
	    public static abstract class OnImageDragedOverThresholdListener {
	    	public static final int DIRECTION_UP = 0;
	    	public static final int DIRECTION_DOWN = 1;
	    	public static final int DIRECTION_LEFT = 2;
	    	public static final int DIRECTION_RIGHT = 3;
	    	/**
	    	 * Called from align with the direction of the snap-back; large moves on both axes call
	    	 * it once per axis.
	    	 */
	    	public abstract void dragedOverThreshold(int direction);
	    }
	 
	    private static final int MODE_NONE = 0;
	    private static final int MODE_DRAG = 1;
	    private static final int MODE_SCALE = 2;
	 
	    final Matrix matrix = new Matrix();
	    private final Matrix savedMatrix = new Matrix();
	    private final PointF dragStart = new PointF();
	    private final PointF scaleCenter = new PointF();
	    private float scaleStart;
	    private int mode = MODE_NONE;
	    
	    /**
	     * These are set only for CENTER_INSIDE images, and only then does lifting the finger
	     * restore or align the image.
	     */
	    private boolean hasOriginal = false;
	    private float originalScale = 1f;
	    private float originalTranslateX = 0f;
	    private float originalTranslateY = 0f;
	    
	    final ImageView view;
	    private final int mDistanceThreshold;
	    private final OnImageDragedOverThresholdListener mDragedListener;
	    private final int viewWidth;
	    private final int viewHeight;
	    private final int drawableWidth;
	    private final int drawableHeight;
	    
	    final Handler animationHandler = new Handler();
	    /**
	     * align and restore share this state: 10 steps, 10 ms apart, each reposting
	     * animationRunnable until the count reaches animationSteps.
	     */
	    private final int animationSteps = 10;
	    private final int animationStepCycle = 10;
	    int animationStepCount = 0;
	    Runnable animationRunnable;
	    
	    /**
	     * Sizes of zero or less fall back to the view's own size. The view is switched to MATRIX
	     * scale type. Only CENTER_INSIDE gets an initial fit matrix; any other scale type starts
	     * from the identity matrix with hasOriginal false. A drawable that is not a BitmapDrawable
	     * leaves the drawable size at 0.
	     */
	    public ImageMultiTouchListener(ImageView view, int viewWidth, int viewHeight,
	    		int distanceThreshold, OnImageDragedOverThresholdListener dragListener) {
	    	this.view = view;
	    	this.mDistanceThreshold = distanceThreshold;
	    	this.mDragedListener = dragListener;
	    	view.setClickable(true);
	    	this.viewWidth = viewWidth <= 0 ? view.getWidth() : viewWidth;
	    	this.viewHeight = viewHeight <= 0 ? view.getHeight() : viewHeight;
	    	final Drawable drawable = view.getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable) {
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				final ImageView.ScaleType scaleType = view.getScaleType();
				view.setScaleType(ImageView.ScaleType.MATRIX);
				if (scaleType.equals(ImageView.ScaleType.CENTER) ||
						scaleType.equals(ImageView.ScaleType.CENTER_CROP)) {
					;
				} else if (scaleType.equals(ImageView.ScaleType.CENTER_INSIDE)) {
					hasOriginal = true;
					// Recreates the CENTER_INSIDE fit. Example: a 1080x1920 view and a 2000x1000
					// drawable give scale min(0.54, 1.92) = 0.54, tx (1080 - 1080) / 2 = 0 and ty
					// (1920 - 540) / 2 = 690.
					originalScale = Math.min((float)this.viewWidth / (float)drawableWidth, (float)this.viewHeight / (float)drawableHeight);
					originalTranslateX = (this.viewWidth - drawableWidth * originalScale) / 2f;
					originalTranslateY = (this.viewHeight - drawableHeight * originalScale) / 2f;
					if (originalScale > 0) {
						matrix.postScale(originalScale, originalScale, 0, 0);
					}
					matrix.postTranslate(originalTranslateX, originalTranslateY);
					view.setImageMatrix(matrix);
				} else if (scaleType.equals(ImageView.ScaleType.FIT_CENTER) ||
			    		scaleType.equals(ImageView.ScaleType.FIT_START) ||
			    		scaleType.equals(ImageView.ScaleType.FIT_END)) {
			    } else if (scaleType.equals(ImageView.ScaleType.FIT_XY)) {
			    	;
			    }
			} else {
				drawableWidth = 0;
				drawableHeight = 0;
			}
	    }
	    
	    public ImageMultiTouchListener(ImageView view, int distanceThreshold,
	    		OnImageDragedOverThresholdListener dragListener) {
	    	this(view, -1, -1, distanceThreshold, dragListener);
	    }
	 
	    /**
	     * Always returns false, so the event also reaches the view's own handling; the matrix is
	     * applied after every action.
	     */
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	if (!(v instanceof ImageView)) return false;
	    	final ImageView view = (ImageView)v;
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	                savedMatrix.set(matrix);
	                dragStart.set(event.getX(), event.getY());
	                mode = MODE_DRAG;
	                break;
	            case MotionEvent.ACTION_UP:
	            	final float[] value = new float[9];
	    	        matrix.getValues(value);
	                // On release, an image zoomed below its fit scale is animated back to the fit.
	                // Otherwise align pulls it back into the view, then the mode is reset.
	                if (hasOriginal) {
	                	if (value[Matrix.MSCALE_X] < originalScale) {
	                		restore();
	        				mode = MODE_NONE;
	        				break;
	        			}
	                	align();
	                }
	                // fall through to reset the mode
	            case MotionEvent.ACTION_POINTER_UP:
	                mode = MODE_NONE;
	                break;
	            case MotionEvent.ACTION_POINTER_DOWN:
	            	// A pinch starts only when the fingers are more than 10 px apart, which keeps
	            	// scaleStart, the later divisor, away from zero.
	            	scaleStart = spacing(event);
	                if (scaleStart > 10f) {
	                    savedMatrix.set(matrix);
	                    midPoint(scaleCenter, event);
	                    mode = MODE_SCALE;
	                }
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mode == MODE_DRAG) {
	                    matrix.set(savedMatrix);
	                    final float tx = event.getX() - dragStart.x;
	                    final float ty = event.getY() - dragStart.y;
	                    matrix.postTranslate(tx, ty);
	                } else if (mode == MODE_SCALE) {
	                	final float newDist = spacing(event);
	                    if (newDist > 10f) {
	                        matrix.set(savedMatrix);
	                        // The ratio of the current spacing to the starting spacing sets the
	                        // zoom; for example, 200 px growing to 300 px scales by 1.5 about the
	                        // starting midpoint.
	                        final float scale = newDist / scaleStart;
	                        matrix.postScale(scale, scale, scaleCenter.x, scaleCenter.y);
	                    }
	                }
	                break;
	        }
	        view.setImageMatrix(matrix);
	        return false;
	    }
	 
	    private float spacing(MotionEvent event) {
	        final float x = event.getX(0) - event.getX(1);
	        final float y = event.getY(0) - event.getY(1);
	        return FloatMath.sqrt(x * x + y * y);
	    }
	 
	    private void midPoint(PointF point, MotionEvent event) {
	        final float x = event.getX(0) + event.getX(1);
	        final float y = event.getY(0) + event.getY(1);
	        point.set(x / 2, y / 2);
	    }
	    
	    /**
	     * Works out the translation each axis should have. An axis wider than the view gets its
	     * edge pulled in so no gap shows. An axis narrower than the view is recentered at d
	     * whenever it is off center. Example: a 1080 view and a 540 image give d = 270; dropping
	     * the image at -200 gives an offset of 470, which passes a 360 threshold and reports
	     * DIRECTION_RIGHT.
	     */
	    public void align() {
	    	final float[] value = new float[9];
	        matrix.getValues(value);
	        float targetTranslateX = value[Matrix.MTRANS_X];
		    float targetTranslateY = value[Matrix.MTRANS_Y];
		    final float width = drawableWidth * value[Matrix.MSCALE_X];
		    final float height = drawableHeight * value[Matrix.MSCALE_Y];
		    // horizontal align
		    if (width > viewWidth) {
		    	if (value[Matrix.MTRANS_X] > 0) {
		    		targetTranslateX = 0;
		    	} else if (value[Matrix.MTRANS_X] + width < viewWidth) {
		    		targetTranslateX = viewWidth - width;
		    	}
		    } else {
		    	final float d = (viewWidth - width) / 2;
		    	if (value[Matrix.MTRANS_X] > d ||
		    			value[Matrix.MTRANS_X] + width < viewWidth - d) {
		    		targetTranslateX = d;
		    	}
		    }
	        // vertical align
		    if (height > viewHeight) {
		    	if (value[Matrix.MTRANS_Y] > 0) {
		    		targetTranslateY = 0;
		    	} else if (value[Matrix.MTRANS_Y] + height < viewHeight) {
		    		targetTranslateY = viewHeight - height;
		    	}
		    } else {
		    	final float d = (viewHeight - height) / 2;
		    	if (value[Matrix.MTRANS_Y] > d ||
		    			value[Matrix.MTRANS_Y] + height < viewHeight - d) {
		    		targetTranslateY = d;
		    	}
		    }
			if (targetTranslateX != value[Matrix.MTRANS_X] ||
					targetTranslateY != value[Matrix.MTRANS_Y]) {
				final float translateXOffset = targetTranslateX - value[Matrix.MTRANS_X];
				final float translateYOffset = targetTranslateY - value[Matrix.MTRANS_Y];
				// Swipe reporting needs a positive threshold and a listener, and happens before
				// the snap-back animation starts.
				if (mDistanceThreshold > 0 && mDragedListener != null) {
					if (translateXOffset < -mDistanceThreshold) {
						mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_LEFT);
					}
					if (translateXOffset > mDistanceThreshold) {
						mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_RIGHT);
					}
					if (translateYOffset < -mDistanceThreshold) {
						mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_UP);
					}
					if (translateYOffset > mDistanceThreshold) {
						mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_DOWN);
					}
				}
				// Each animation step adds a tenth of the offset to the current matrix, so ten
				// steps land exactly on the target.
				final float stepXOffset = translateXOffset / animationSteps;
				final float stepYOffset = translateYOffset / animationSteps;
				animationStepCount = 0;
				animationRunnable = new Runnable() {
					@Override
					public void run() {
						if (animationStepCount == animationSteps) {
							animationStepCount = 0;
						} else {
							animationStepCount++;
							try {
								matrix.postTranslate(stepXOffset, stepYOffset);
								view.setImageMatrix(matrix);
								animationHandler.postDelayed(animationRunnable, animationStepCycle);
							} catch (Exception e) {
								;
							}
						}
					}
				};
				animationHandler.postDelayed(animationRunnable, animationStepCycle);
			}
	    }
	    
	    /**
	     * Interpolates scale and translation in straight lines from the values captured here to
	     * the original fit. Each step rebuilds the matrix from scratch, scaling about the origin
	     * and then translating, so step 10 equals the initial CENTER_INSIDE matrix.
	     */
	    public void restore() {
	    	final float[] value = new float[9];
	        matrix.getValues(value);
	        final float scaleOffset = (originalScale - value[Matrix.MSCALE_X]) / animationSteps;
			final float translateXOffset = (originalTranslateX - value[Matrix.MTRANS_X]) / animationSteps;
			final float translateYOffset = (originalTranslateY - value[Matrix.MTRANS_Y]) / animationSteps;
			animationStepCount = 0;
			animationRunnable = new Runnable() {
				@Override
				public void run() {
					if (animationStepCount == animationSteps) {
						animationStepCount = 0;
					} else {
						animationStepCount++;
						try {
							matrix.reset();
							final float scale = value[Matrix.MSCALE_X] + scaleOffset * animationStepCount;
							final float tx = value[Matrix.MTRANS_X] + translateXOffset * animationStepCount;
							final float ty = value[Matrix.MTRANS_Y] + translateYOffset * animationStepCount;
							matrix.postScale(scale, scale, 0, 0);
							matrix.postTranslate(tx, ty);
							view.setImageMatrix(matrix);
							animationHandler.postDelayed(animationRunnable, animationStepCycle);
						} catch (Exception e) {
							;
						}
					}
				}
			};
			animationHandler.postDelayed(animationRunnable, animationStepCycle);
	    }
	    
	    /**
	     * True when the current scale is not above the fit scale and no pinch is in progress.
	     */
	    public boolean isOriginal() {
	    	final float[] value = new float[9];
	        matrix.getValues(value);
	    	return originalScale - value[Matrix.MSCALE_X] >= 0 && mode != MODE_SCALE;
	    }
	}
	
}
