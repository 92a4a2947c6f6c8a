/*
 * Shows a picture in a dialog and lets the user drag the four corners of its on-screen frame to
 * change the picture's aspect ratio. The whole source image is always stretched into the frame, so
 * nothing is cropped. RatiorView keeps the frame in `inner` and renders the result through
 * getRatioredBitmap. The dialog either writes that result to a per-user cache file and hands the
 * path to a callback, or lets the user save it anywhere through a file manager. Dismissing the
 * dialog releases every bitmap the view holds.
 */
package torsalor.up.util.finger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageViewer;

public class ImageRatior extends UpDialog {

	/**
	 * The title menu and the confirm action both read the current frame from `view`, so `view`
	 * must exist before either can run. The menu is built only when it is opened, and confirm runs
	 * only on a tap, both after this constructor has finished.
	 */
	public ImageRatior(final UpLayout upLayout, final String path, final Utils.StringRunnable onDismiss) {
		super(upLayout, false);
		frame.title.setText(R.string.ratior);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				// Preview writes a cache copy without closing the dialog, then opens it in the
				// image viewer.
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.preview), new Runnable() {
					@Override
					public void run() {
						save(new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								ImageViewer.view(upLayout, rtn);
								
							}
						}, false);
					}
				}));
				// Save As renders the bitmap before the file manager opens, so later corner drags
				// do not change what gets written.
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.saveas), new Runnable() {
					@Override
					public void run() {
						final Bitmap rtn = view.getRatioredBitmap();
						if (rtn == null) Alert.toast(upLayout.context, "Null bitmap.");
						else {							
							// The millisecond timestamp makes the suggested name differ between
							// saves.
							final String defaultName = "finger_reproduced_" +System.currentTimeMillis() + ".png";
							String defaultPath = Utils.getSdCardRoot();
							new FileManager(upLayout, defaultPath, FileManager.MODE_SAVE_AS, null, defaultName, new FileManager.OnFilesSelected() {
								@Override
								public void run(ArrayList<String> files) {
									// The file manager returns a URI string, so its path part is
									// taken to build a File for the overwrite check.
									final File target = new File(Uri.parse(files.get(0)).getPath());
									// The write is prepared here but only started after the
									// overwrite question is answered, or at once when the file is
									// new.
									final Thread thread = new Thread() { public void run() {
										final String targetPath = "file://" + target.getAbsolutePath();
										if (ImageViewer.saveBitmap(rtn, targetPath)) {
											Progress.hide(context);
											// A media scan lets the new image show up in gallery
											// apps.
											Utils.scanMediaStore(context, targetPath);
											Alert.toast(upLayout.context, R.string.file_save_succeed);
										}
										else {
											Progress.hide(context);
											Alert.toast(upLayout.context, R.string.file_save_failed);
										}
									}};
									// Declining the overwrite prompt starts no thread, and the
									// file is left as it was.
									if (target.exists()) Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), new Runnable() {
										@Override
										public void run() {
											Progress.show(context, context.getString(R.string.file_save_ongoing));
											thread.start();
										}
									}, null);
									else {
										Progress.show(context, context.getString(R.string.file_save_ongoing));
										thread.start();
									}
								}
							});
						}
					}
				}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		view = new RatiorView(context);
		view.setPath(path);
		frame.content.setBackgroundColor(Color.BLACK);
		frame.content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Confirm writes the result to the cache, closes the dialog and passes the cache path to
		// `onDismiss`.
		setConfirm(new Runnable() {
			@Override
			public void run() {
				save(onDismiss, true);
			}
		});
		// Releases the corner icons and the decoded image, which are large native-backed bitmaps.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				view.destroy();
				System.gc();
			}
		});
	}
	
	private final RatiorView view;
	
	/**
	 * Renders the stretched bitmap and writes it on a background thread as a timestamped PNG in
	 * the user's cache directory. The bitmap is recycled after the write whether it succeeds or
	 * fails, so each call renders a new one. `onReady` receives the path and is posted to the UI
	 * thread. If `view` has no image, the method only shows a toast.
	 */
	private void save(final Utils.StringRunnable onReady, final boolean dismiss) {
		final Bitmap rtn = view.getRatioredBitmap();
		if (rtn == null) Alert.toast(upLayout.context, "Null bitmap.");
		else {
			Progress.show(context, context.getString(R.string.waiting));
			new Thread() { public void run() {
				final String targetPath = Utils.getCacheDir(upLayout.user.id) + "/finger_reproduced_" + System.currentTimeMillis() + ".png";
				if (ImageViewer.saveBitmap(rtn, targetPath)) {
					Progress.hide(context);
					rtn.recycle();
					if (dismiss) dismiss();
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onReady.run(targetPath);
						}
					});
				}
				else {
					Progress.hide(context);
					rtn.recycle();
					Alert.toast(upLayout.context, R.string.file_save_failed);
				}
			}}.start();
		}
	}
	
	/**
	 * Draws the image stretched into the frame `inner`, with a corner handle at each of its four
	 * corners. Touches on those handles resize `inner`. The source rectangle `src` always covers
	 * the whole bitmap.
	 */
	private static class RatiorView extends View {
		
		/**
		 * Side of each square corner handle. It is both the touch target for a corner and the
		 * smallest allowed width and height of the frame.
		 */
		private final int iconSize = UpLayout.scale(36);
		
		public RatiorView(Context context) {
			super(context);
			paint.setColor(Skin.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL);
			setClickable(true);
		}
		
		private String path = null;
		private Bitmap bitmap = null;
		private Rect src = null, inner = null;
		
		/**
		 * The image is decoded with the value 1024 passed to the helper. Its full bounds become
		 * `src`. `inner` is left null so the next draw fits the frame to the view.
		 */
		public void setPath(String path) {
			this.path = path;
			bitmap = Drawables.createBitmapByOrientation(path, 1024);
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			postInvalidate();
		}
		
		/**
		 * Fits `src` inside the view without distortion and centres it. Example: a 1024×768 image
		 * in a 1080×1500 view gives scale = max(0.948, 0.512) = 0.948 and a 1080×810 frame, so
		 * inner = (0, 345, 1080, 1155). It needs the laid-out view size, which is why onDraw calls
		 * it lazily.
		 */
		private void initRect() {
			float scale = Math.max((float)src.width() / (float)getWidth(), (float)src.height() / (float)getHeight());
			int newWidth = (int)((float)src.width() / scale);
			int newHeight = (int)((float)src.height() / scale);
			inner = new Rect((getWidth() - newWidth) / 2, (getHeight() - newHeight) / 2, (getWidth() + newWidth) / 2, (getHeight() + newHeight) / 2);
		}
		
		/**
		 * The output keeps the frame's aspect ratio and is scaled so its longer side is 1024.
		 * Example: a 400×300 frame gives scale = min(2.56, 3.41) = 2.56 and a 1024×768 bitmap. The
		 * full source is drawn into it, stretched to that ratio. The caller owns the returned
		 * bitmap.
		 */
		public Bitmap getRatioredBitmap() {
			if (path == null) return null;
			float scale = Math.min((float)1024 / (float)inner.width(), (float)1024 / (float)inner.height());
			final int w = (int)((float)inner.width() * scale);
			final int h = (int)((float)inner.height() * scale);
			final Bitmap rtn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rtn);
			canvas.drawBitmap(bitmap, src, new Rect(0, 0, w, h), null);
			return rtn;
		}
		
		public void destroy() {
			tl.recycle();
			tr.recycle();
			bl.recycle();
			br.recycle();
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		
		private final Bitmap tl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_lefttop);
		private final Bitmap tr = BitmapFactory.decodeResource(getResources(), R.drawable.cut_righttop);
		private final Bitmap bl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_leftbottom);
		private final Bitmap br = BitmapFactory.decodeResource(getResources(), R.drawable.cut_rightbottom);
		
		
		private Rect startRect = null;
		private Point startPoint = null;
		/**
		 * Which corner the current gesture is dragging, tested in the order tl, tr, bl, br so that
		 * the first match wins when handles overlap. A press outside the frame leaves the value
		 * alone, and UP or CANCEL has already reset it to -1.
		 */
		private int dragingIcon = -1; //-1=none,0=tl,1=tr,2=bl,3=br
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			final int x = (int)event.getX(), y = (int)event.getY();
			if (action == MotionEvent.ACTION_DOWN) {
				// The frame and finger position are captured at touch-down. Moves are applied as
				// offsets from this capture, not from the last move, so the corner tracks the
				// finger exactly.
				startRect = new Rect(inner);
				startPoint = new Point(x, y);
				
				if (inner.contains(x, y)) {
					if (x < inner.left + iconSize && y < inner.top + iconSize) dragingIcon = 0;
					else if (x > inner.right - iconSize && y < inner.top + iconSize) dragingIcon = 1;
					else if (x < inner.left + iconSize && y > inner.bottom - iconSize) dragingIcon = 2;
					else if (x > inner.right - iconSize && y > inner.bottom - iconSize) dragingIcon = 3;
					else dragingIcon = -1;
				}
			}
			else if (action == MotionEvent.ACTION_MOVE) {
				if (dragingIcon == 0) {
					// Each dragged edge is clamped to the view and kept at least iconSize from the
					// frame's opposite edge, so the frame never turns inside out.
					inner.left = startRect.left + x - startPoint.x;
					if (inner.left < 0) inner.left = 0;
					if (inner.left > inner.right - iconSize) inner.left = inner.right - iconSize;
					inner.top = startRect.top + y - startPoint.y;
					if (inner.top < 0) inner.top = 0;
					if (inner.top > inner.bottom - iconSize) inner.top = inner.bottom - iconSize;
				}
				else if (dragingIcon == 1) {
					inner.right = startRect.right + x - startPoint.x;
					if (inner.right > getWidth()) inner.right = getWidth();
					if (inner.right < inner.left + iconSize) inner.right = inner.left + iconSize;
					inner.top = startRect.top + y - startPoint.y;
					if (inner.top < 0) inner.top = 0;
					if (inner.top > inner.bottom - iconSize) inner.top = inner.bottom - iconSize;
				}
				else if (dragingIcon == 2) {
					inner.left = startRect.left + x - startPoint.x;
					if (inner.left < 0) inner.left = 0;
					if (inner.left > inner.right - iconSize) inner.left = inner.right - iconSize;
					inner.bottom = startRect.bottom + y - startPoint.y;
					if (inner.bottom > getHeight()) inner.bottom = getHeight();
					if (inner.bottom < inner.top + iconSize) inner.bottom = inner.top + iconSize;
				}
				else if (dragingIcon == 3) {
					inner.right = startRect.right + x - startPoint.x;
					if (inner.right > getWidth()) inner.right = getWidth();
					if (inner.right < inner.left + iconSize) inner.right = inner.left + iconSize;
					inner.bottom = startRect.bottom + y - startPoint.y;
					if (inner.bottom > getHeight()) inner.bottom = getHeight();
					if (inner.bottom < inner.top + iconSize) inner.bottom = inner.top + iconSize;
				}
			}
			else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				dragingIcon = -1;
			}
			postInvalidate();
			return true;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until setPath has decoded an image.
			if (bitmap == null || src == null) return;
			if (inner == null) initRect();
			canvas.drawBitmap(bitmap, src, inner, null);
			canvas.drawBitmap(tl, inner.left, inner.top, null);
			canvas.drawBitmap(tr, inner.right - iconSize, inner.top, null);
			canvas.drawBitmap(bl, inner.left, inner.bottom - iconSize, null);
			canvas.drawBitmap(br, inner.right - iconSize, inner.bottom - iconSize, null);
		}
		
		private final Paint paint = new Paint();
	}
}
