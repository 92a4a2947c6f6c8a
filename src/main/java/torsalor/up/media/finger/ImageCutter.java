/*
 * A dialog that shows a picture fitted to the view and lets the user drag four corner handles to
 * choose a crop rectangle, then writes that region as a PNG. CutView keeps the display bitmap, its
 * fitted screen rectangle dst and the crop rectangle inner. getCuttedBitmap maps inner by
 * proportion onto a second decode of the same file. Confirm saves into the user's cache directory,
 * dismisses the dialog and passes the path to onDismiss. The title menu offers a preview through
 * the same save without dismissing, and a save-as through FileManager; dismissing the dialog
 * recycles the view's bitmaps.
 */
package torsalor.up.media.finger;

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

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;

public class ImageCutter extends UpDialog {

	public ImageCutter(final NozaLayout upLayout, String path, final Storage.StringRunnable onDismiss) {
		super(upLayout, false);
		this.frame.title.setText(R.string.cut);
		this.frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				// Preview writes the crop to the cache without closing the dialog, then opens the
				// written file in ImageViewer.
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.preview), new Runnable() {
					@Override
					public void run() {
						save(new Storage.StringRunnable() {
							@Override
							public void run(String rtn) {
								ImageViewer.view(upLayout, rtn);
							}
						}, false);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.saveas), new Runnable() {
					@Override
					public void run() {
						// The crop is taken before the picker opens, so the file gets the crop as
						// it was when the menu item was chosen.
						final Bitmap rtn = view.getCuttedBitmap();
						if (rtn == null){
							Alert.toast(upLayout.context, "Null bitmap.");
						}else {
							final String defaultName = "finger_reproduced_" + System.currentTimeMillis() + ".png";
							final String defaultPath = Storage.getSdCardRoot();
							new FileManager(upLayout, defaultPath, FileManager.MODE_SAVE_AS, null, defaultName, new FileManager.OnFilesSelected() {
								@Override
								public void run(final ArrayList<String> files) {
									// The picker returns a URI string, and only its path part
									// becomes the target File.
									final File target = new File(Uri.parse(files.get(0)).getPath());
									// The write runs off the UI thread. The thread is built first,
									// so the overwrite branch and the plain branch start the same
									// work.
									final Thread thread = new Thread(){
										@Override
										public void run(){
											// Here the target goes to saveBitmap and the media
											// scan as a file URI string.
											final String targetPath = "file://" + target.getAbsolutePath();
											if (ImageViewer.saveBitmap(rtn, targetPath)) {
												Progress.hide(context);
												Utilities.scanMediaStore(context, targetPath);
												Alert.toast(upLayout.context, R.string.file_save_succeed);
											} else {
												Progress.hide(context);
										    	Alert.toast(upLayout.context, R.string.file_save_failed);
											}
										}
									};
									// For an existing file, writing starts only after the user
									// confirms. Declining runs the empty runnable, and nothing is
									// saved.
									if (target.exists()) {
										Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), new Runnable(){
											@Override
											public void run(){
												Progress.show(context, context.getString(R.string.file_save_ongoing));
												thread.start();
											}
										}, new Runnable(){
											@Override
											public void run(){}
										});
									} else {
										Progress.show(context, context.getString(R.string.file_save_ongoing));
										thread.start();
									}
								}
							});
						}
					}
				}));
				// The dropdown is placed using the title bar's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		view = new CutView(context);
		view.setPath(path);
		frame.content.setBackgroundColor(Color.BLACK);
		frame.content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.setConfirm(new Runnable() {
			@Override
			public void run() {
				save(onDismiss, true);
			}
		});
		this.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Bitmaps are released when the dialog closes, and System.gc only asks for a
				// collection.
				view.destroy();
				System.gc();
			}
		});
	}
	
	private final CutView view;
	
	/**
	 * Saves the current crop to a new cache file. onReady receives the path on the UI thread, and
	 * dismiss decides whether the dialog closes first.
	 */
	private void save(final Storage.StringRunnable onReady, final boolean dismiss) {
		final Bitmap rtn = view.getCuttedBitmap();
		if (rtn == null){
			Alert.toast(upLayout.context, "Null bitmap.");
		} else {
			Progress.show(context, context.getString(R.string.waiting));
			new Thread(){
				@Override
				public void run() {
					// The millisecond timestamp in the name gives each save its own file in the
					// user's cache directory.
					final String targetPath = Storage.getCacheDir(upLayout.user.id) + "/finger_reproduced_" + System.currentTimeMillis() + ".png";
					if (ImageViewer.saveBitmap(rtn, targetPath)) {
						Progress.hide(context);
						// Each getCuttedBitmap call creates a new bitmap, so recycling it after
						// writing leaves the view's own bitmaps untouched.
						rtn.recycle();
						// When dismissing, the dialog closes before onReady is posted with the
						// path.
						if (dismiss) dismiss();
						((Activity)context).runOnUiThread(new Runnable(){
							@Override
							public void run(){
								onReady.run(targetPath);
							}
						});
					} else {
						Progress.hide(context);
						rtn.recycle();
				    	Alert.toast(upLayout.context, R.string.file_save_failed);
					}
				}
			}.start();
		}
	}
	
	private static class CutView extends View {
	
		/**
		 * The handle size in pixels. It also sets the grab zone at each corner and the smallest
		 * width or height the crop can shrink to.
		 */
		private final int iconSize = Noza.scale(36);
		
		public CutView(Context context) {
			super(context);
			paint.setColor(Skin.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL);
	        this.setClickable(true);
		}
		
		private String path = null;
		private Bitmap bitmap = null;
		private Rect src = null;
		private Rect dst = null;
		private Rect inner = null;
		private int dragingIcon = -1;//-1, 0-3 for left top, right top, left bottom, right bottom;
		/**
		 * Together with startPoint, this holds the crop and finger position captured at
		 * ACTION_DOWN. Each move applies the total offset from them instead of adding per-event
		 * deltas.
		 */
		private Rect startRect = null;
		private Point startPoint = null;
		
		public void setPath(String path) {
			this.path = path;
			// The display copy is decoded with 960 and the crop source with 1440. Cropping works
			// by fractions of dst, so the two sizes need not match.
			bitmap = Drawables.createBitmapByOrientation(path, 960);
			src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			postInvalidate();
		}
		
		private void initRect() {
			// The picture is fitted inside the view with its aspect kept and then centred.
			// Example: src 960x720 in a 1080x1920 view gives scale max(0.889, 0.375) = 0.889 and a
			// size of 1080x810, so dst = (0, 555, 1080, 1365). The method needs the view size, so
			// onDraw calls it lazily.
			float scale = Math.max((float)src.width() / (float)this.getWidth(), (float)src.height() / (float)this.getHeight());
			int newWidth = (int)((float)src.width() / scale);
			int newHeight = (int)((float)src.height() / scale);
			dst = new Rect((this.getWidth() - newWidth) / 2, (this.getHeight() - newHeight) / 2, (this.getWidth() + newWidth) / 2, (this.getHeight() + newHeight) / 2);
			// The crop starts as the whole picture.
			inner = new Rect(dst);
		}
		
		public Bitmap getCuttedBitmap () {
			// Before setPath this returns null, and both save paths then show a toast.
			if (path == null) return null;
			//Create bitmap with a larger scale for reproducing cutting
			final Bitmap ori = Drawables.createBitmapByOrientation(path, 1440);
			
			final int w = ori.getWidth();
			final int h = ori.getHeight();
			
			// Each edge of inner becomes a fraction of dst, scaled to the larger decode. Example:
			// dst is 1080 wide at left 0 and inner.left is 270, so with w = 1440 the result is l =
			// round(1440 × 0.25) = 360.
			final int l = Math.round(w * ((float)(inner.left - dst.left) / (float)dst.width()));
			final int t = Math.round(h * ((float)(inner.top - dst.top) / (float)dst.height()));
			final int r = Math.round(w * ((float)(inner.right - dst.left) / (float)dst.width()));
			final int b = Math.round(h * ((float)(inner.bottom - dst.top) / (float)dst.height()));
			final Rect rect = new Rect(l, t, r, b);
			
			// Copying the region into a new ARGB bitmap allows the large decode to be recycled
			// right away.
			final Bitmap rtn = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(rtn);
			canvas.drawBitmap(ori, rect, new Rect(0, 0, rect.width(), rect.height()), null);
			ori.recycle();
			return rtn;
		}
		
		public void destroy() {
			tl.recycle();
			tr.recycle();
			bl.recycle();
			br.recycle();
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			if (action == MotionEvent.ACTION_DOWN) {
				this.startRect = new Rect(inner);
				this.startPoint = new Point(x, y);
				// The touched corner is found by testing the iconSize square inside each corner of
				// inner. A touch outside inner leaves dragingIcon as it was, which is -1 after the
				// previous up or cancel, so moves then change nothing.
				if (inner.contains(x, y)) {
					if (x < inner.left + iconSize && y < inner.top + iconSize) this.dragingIcon = 0;
					else if (x > inner.right - iconSize && y < inner.top + iconSize) this.dragingIcon = 1;
					else if (x < inner.left + iconSize && y > inner.bottom - iconSize) this.dragingIcon = 2;
					else if (x > inner.right - iconSize && y > inner.bottom - iconSize) this.dragingIcon = 3;
					else this.dragingIcon = -1;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (this.dragingIcon == 0) {
					// Each moved edge is its start value plus the finger offset. It is clamped
					// first to dst, so the crop stays on the picture, then kept at least iconSize
					// from the opposite edge. Example: with iconSize 54 and inner.right 300,
					// dragging the left edge to 280 gives 246.
					inner.left = startRect.left + x - startPoint.x;
					if (inner.left < dst.left) inner.left = dst.left;
					if (inner.left > inner.right - iconSize) inner.left = inner.right - iconSize;
					inner.top = startRect.top + y - startPoint.y;
					if (inner.top < dst.top) inner.top = dst.top;
					if (inner.top > inner.bottom - iconSize) inner.top = inner.bottom - iconSize;
				} else if (this.dragingIcon == 1) {
					inner.right = startRect.right + x - startPoint.x;
					if (inner.right > dst.right) inner.right = dst.right;
					if (inner.right < inner.left + iconSize) inner.right = inner.left + iconSize;
					inner.top = startRect.top + y - startPoint.y;
					if (inner.top < dst.top) inner.top = dst.top;
					if (inner.top > inner.bottom - iconSize) inner.top = inner.bottom - iconSize;
				} else if (this.dragingIcon == 2) {
					inner.left = startRect.left + x - startPoint.x;
					if (inner.left < dst.left) inner.left = dst.left;
					if (inner.left > inner.right - iconSize) inner.left = inner.right - iconSize;
					inner.bottom = startRect.bottom + y - startPoint.y;
					if (inner.bottom > dst.bottom) inner.bottom = dst.bottom;
					if (inner.bottom < inner.top + iconSize) inner.bottom = inner.top + iconSize;
				} else if (this.dragingIcon == 3) {
					inner.right = startRect.right + x - startPoint.x;
					if (inner.right > dst.right) inner.right = dst.right;
					if (inner.right < inner.left + iconSize) inner.right = inner.left + iconSize;
					inner.bottom = startRect.bottom + y - startPoint.y;
					if (inner.bottom > dst.bottom) inner.bottom = dst.bottom;
					if (inner.bottom < inner.top + iconSize) inner.bottom = inner.top + iconSize;
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				this.dragingIcon = -1;
			}
			// Every event redraws the view, and returning true keeps the whole gesture in this
			// view.
			postInvalidate();
			return true;
		}
		
		private final Paint paint = new Paint();
		private final Bitmap tl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_lefttop);
		private final Bitmap tr = BitmapFactory.decodeResource(getResources(), R.drawable.cut_righttop);
		private final Bitmap bl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_leftbottom);
		private final Bitmap br = BitmapFactory.decodeResource(getResources(), R.drawable.cut_rightbottom);
		
		@Override
		protected void onDraw(Canvas canvas){
			// Nothing is drawn until setPath supplies a bitmap. dst is computed on the first draw,
			// once the view has its size.
			if (this.bitmap == null || src == null) return;
			if (this.dst == null) initRect();
			canvas.drawBitmap(bitmap, src, dst, null);
			canvas.drawBitmap(tl, inner.left, inner.top, null);
			canvas.drawBitmap(tr, inner.right - iconSize, inner.top, null);
			canvas.drawBitmap(bl, inner.left, inner.bottom - iconSize, null);
			canvas.drawBitmap(br, inner.right - iconSize, inner.bottom - iconSize, null);
			// Four strips cover everything outside inner with the constructor's Skin.TRANSPARENT
			// fill, including the view area beyond dst.
			canvas.drawRect(new Rect(0, 0, getWidth(), inner.top), paint);
			canvas.drawRect(new Rect(0, inner.bottom, getWidth(), getHeight()), paint);
			canvas.drawRect(new Rect(0, inner.top, inner.left, inner.bottom), paint);
			canvas.drawRect(new Rect(inner.right, inner.top, getWidth(), inner.bottom), paint);
		}
		
	}

}
