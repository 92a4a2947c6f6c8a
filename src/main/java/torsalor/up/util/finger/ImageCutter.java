/*
 * Shows an image in a dialog with four corner handles that set a crop rectangle, and writes the
 * cropped region to a PNG. CutView fits the preview bitmap into the view (dst) and keeps the crop
 * box (inner) in view coordinates inside dst. getCuttedBitmap maps inner back onto a freshly
 * decoded bitmap. The confirm button and the preview menu item both call save, which writes to the
 * user's cache directory on a background thread and passes the path to a callback. Save-as writes
 * to a location chosen in a file manager instead. Dismissing the dialog recycles the view's
 * bitmaps.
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
import android.view.ViewGroup;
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

public class ImageCutter extends UpDialog{
	
	/**
	 * Created in the constructor before any menu item or confirm can run.
	 */
	private final CutView view;
	
	public ImageCutter(
			final UpLayout upLayout,
			String path,
			final Utils.StringRunnable onDismiss) {
		super(upLayout, false);
		frame.title.setText(R.string.cut);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.preview),
					new Runnable() {
						@Override
						public void run() {
							// Writes to the cache without dismissing, so the user can keep
							// adjusting the crop after viewing it.
							save(new Utils.StringRunnable() {
								@Override
								public void run(final String rtn) {
									ImageViewer.view(upLayout, rtn);
								}}, false);
						}}));
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.saveas),
					new Runnable() {
						@Override
						public void run() {
							final Bitmap rtn = view.getCuttedBitmap();
							if(rtn==null){
								Alert.toast(upLayout.context, "Null bitmap.");
							}else{
								// The timestamp in the default name avoids reusing an earlier file
								// name.
								final String filename = "finger_reproduced_" + System.currentTimeMillis() + ".png";
								String path = Utils.getSdCardRoot();
								new FileManager(upLayout, path, FileManager.MODE_SAVE_AS,
									null, filename, new FileManager.OnFilesSelected() {
										@Override
										public void run(ArrayList<String> files) {
											// Only the first selected entry is used; it is parsed
											// as a URI to get a plain file path.
											final File target = new File(Uri.parse(files.get(0)).getPath());
											// The writer thread is built up front but started only
											// once the overwrite question is settled; choosing
											// Cancel leaves it unstarted, so nothing is written.
											final Thread thread = new Thread(){
												public void run(){
													final String targetPath = "file://" + target.getAbsolutePath();
												    if (ImageViewer.saveBitmap(rtn, targetPath)) {
														Progress.hide(context);
														Utils.scanMediaStore(context, targetPath);
														Alert.toast(upLayout.context,R.string.file_save_succeed);
												    } else {
														Progress.hide(context);
														Alert.toast(upLayout.context,R.string.file_save_failed);
													}
												}
											};
											if(target.exists()){
												Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists),
													new Runnable() {
														@Override
														public void run() {
															Progress.show(context, context.getString(R.string.file_save_ongoing));
															thread.start();
														}},
													new Runnable() {
														@Override
														public void run() {
															//Cancel
														}});
											}else{
												Progress.show(context, context.getString(R.string.file_save_ongoing));
												thread.start();
											}
										}
									});
							}
						}}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}});
		view = new CutView(context);
		view.setPath(path);
		frame.content.setBackgroundColor(Color.BLACK);
		frame.content.addView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		this.setConfirm(new Runnable() {
			@Override
			public void run() {
				save(onDismiss, true);
			}});
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Frees the preview and handle bitmaps once the dialog is gone.
				view.destroy();
				System.gc();
			}});
	}
	
	/**
	 * Crops, then writes the PNG off the UI thread; on success it optionally closes the dialog and
	 * hands the file path to onReady.
	 */
	private void save(final Utils.StringRunnable onReady, final boolean dismiss){
		final Bitmap rtn = view.getCuttedBitmap();
		if(rtn==null){
			Alert.toast(upLayout.context, "Null bitmap.");
		}else{
			Progress.show(context,context.getString(R.string.waiting));
			new Thread(){
				public void run(){
					// File name built from the user id and the current time.
					final String targetPath = Utils.getCacheDir(upLayout.user.id) + "/finger_reproduced_" + System.currentTimeMillis() + ".png";
				    if (ImageViewer.saveBitmap(rtn, targetPath)) {
						Progress.hide(context);
						// The cropped bitmap is recycled after the write in both branches, so it
						// must not be used afterwards.
						rtn.recycle();
						if(dismiss) dismiss();
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onReady.run(targetPath);
							}});
				    } else {
						Progress.hide(context);
						rtn.recycle();
						Alert.toast(upLayout.context,R.string.file_save_failed);
					}
				}
			}.start();
		}
	}
	
	private static class CutView extends View{
		
		/**
		 * Size of each corner handle and also the smallest width and height the crop box may
		 * shrink to.
		 */
		private final int iconSize = UpLayout.scale(36);
		
		private String path = null;
		private Bitmap bitmap = null;
		/**
		 * src is the whole preview bitmap, dst is where that bitmap is drawn in the view, and
		 * inner is the crop box, kept inside dst.
		 */
		private Rect src = null;
		private Rect dst = null;
		private Rect inner = null;
		
		private int dragingIcon = -1;//0=topleft 1=topright 2=bottomleft 3=bottomright -1=none
		
		/**
		 * Snapshot taken at ACTION_DOWN, so each move is applied as an offset from the gesture's
		 * start rather than added up step by step.
		 */
		private Rect startRect = null;
		private Point startPoint = null;
		
		private final Paint paint = new Paint();
		private final Bitmap tl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_lefttop);
		private final Bitmap tr = BitmapFactory.decodeResource(getResources(), R.drawable.cut_righttop);
		private final Bitmap bl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_leftbottom);
		private final Bitmap br = BitmapFactory.decodeResource(getResources(), R.drawable.cut_rightbottom);
		
		public CutView(final Context context) {
			super(context);
			// The paint shades everything outside the crop box.
			paint.setColor(Skin.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL);
			this.setClickable(true);
		}
		
		public void setPath(final String path){
			this.path = path;
			// Decodes the preview with an argument of 960; the crop is later taken from a separate
			// decode using a larger argument.
			this.bitmap = Drawables.createBitmapByOrientation(path, 960);
			src = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
			this.postInvalidate();
		}
		
		/**
		 * Fits the bitmap inside the view without distortion and centres it. Example: a 960x720
		 * bitmap in a 480x800 view gives ratios 2 and 0.9, so the scale is 2, the size is 480x360
		 * and dst is (0,220,480,580). The crop box starts as the whole image.
		 */
		private void initRect(){
			final float scale = Math.max((float)src.width()/(float)getWidth(),
				(float)src.height()/(float)getHeight());
			final int newWidth = (int)(src.width()/scale);
			final int newHeight = (int)(src.height()/scale);
			dst = new Rect((getWidth()-newWidth)/2, (getHeight()-newHeight)/2,
					(getWidth()+newWidth)/2,(getHeight()+newHeight)/2);
			inner = new Rect(dst);
		}
		
		/**
		 * Converts inner into fractions of dst and applies them to a larger decode. Example: dst
		 * left 0, width 480 and inner.left 120 give 0.25; for a 1440-wide decode, l = 360.
		 */
		public Bitmap getCuttedBitmap(){
			// Returns null until setPath has been called.
			if(path==null) return null;
			final Bitmap ori = Drawables.createBitmapByOrientation(path, 1440);
			final int w = ori.getWidth();
			final int h = ori.getHeight();
			final int l = Math.round(w * ((float)(inner.left-dst.left)/(float)dst.width()));
			final int t = Math.round(h * ((float)(inner.top-dst.top)/(float)dst.height()));
			final int r = Math.round(w * ((float)(inner.right-dst.left)/(float)dst.width()));
			final int b = Math.round(h * ((float)(inner.bottom-dst.top)/(float)dst.height()));
			final Rect rect = new Rect(l,t,r,b);
			final Bitmap rtn = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(rtn);
			canvas.drawBitmap(ori,rect,new Rect(0,0,rect.width(),rect.height()),null);
			ori.recycle();
			return rtn;
		}
		
		public void destroy(){
			// Recycles the handle bitmaps and the preview; the view must not draw after this.
			tl.recycle();
			tr.recycle();
			bl.recycle();
			br.recycle();
			if(bitmap!=null && !bitmap.isRecycled()) bitmap.recycle();
		}
		
		@Override
		public boolean onTouchEvent(final MotionEvent event){
			// The action is not masked, so second-finger events match no branch and are ignored.
			final int action = event.getAction();
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			if(action==MotionEvent.ACTION_DOWN){
				startRect = new Rect(inner);
				startPoint = new Point(x,y);
				// A press outside the crop box leaves dragingIcon unchanged; after any UP or
				// CANCEL it is -1, so nothing moves.
				if(inner.contains(x,y)){
					// Each corner handle is an iconSize square inside the box; a press elsewhere
					// inside the box selects no corner.
					if(x<inner.left+iconSize && y<inner.top+iconSize){
						dragingIcon = 0;
					}else if(x>inner.right-iconSize && y<inner.top+iconSize){
						dragingIcon = 1;
					}else if(x<inner.left+iconSize && y>inner.bottom-iconSize){
						dragingIcon = 2;
					}else if(x>inner.right-iconSize && y>inner.bottom-iconSize){
						dragingIcon = 3;
					}else{
						dragingIcon = -1;
					}
				}
			}else if(action==MotionEvent.ACTION_MOVE){
				if(dragingIcon==0){
					// Each edge is clamped to dst first and then to the minimum size, so the
					// minimum size wins. Example: iconSize 36, inner.right 170 and a dragged left
					// of 150 give a left of 134.
					inner.left = startRect.left + x - startPoint.x;
					if(inner.left < dst.left) inner.left = dst.left;
					if(inner.left > inner.right-iconSize) inner.left = inner.right-iconSize;
					inner.top = startRect.top + y - startPoint.y;
					if(inner.top < dst.top) inner.top = dst.top;
					if(inner.top > inner.bottom-iconSize) inner.top = inner.bottom-iconSize;
				}else if(dragingIcon==1){
					inner.right = startRect.right + x - startPoint.x;
					if(inner.right > dst.right) inner.right = dst.right;
					if(inner.right < inner.left+iconSize) inner.right = inner.left+iconSize;
					inner.top = startRect.top + y - startPoint.y;
					if(inner.top < dst.top) inner.top = dst.top;
					if(inner.top > inner.bottom-iconSize) inner.top = inner.bottom-iconSize;
				}else if(dragingIcon==2){
					inner.left = startRect.left + x - startPoint.x;
					if(inner.left < dst.left) inner.left = dst.left;
					if(inner.left > inner.right-iconSize) inner.left = inner.right-iconSize;
					inner.bottom = startRect.bottom + y - startPoint.y;
					if(inner.bottom > dst.bottom) inner.bottom = dst.bottom;
					if(inner.bottom < inner.top+iconSize) inner.bottom = inner.top+iconSize;
				}else if(dragingIcon==3){
					inner.right = startRect.right + x - startPoint.x;
					if(inner.right > dst.right) inner.right = dst.right;
					if(inner.right < inner.left+iconSize) inner.right = inner.left+iconSize;
					inner.bottom = startRect.bottom + y - startPoint.y;
					if(inner.bottom > dst.bottom) inner.bottom = dst.bottom;
					if(inner.bottom < inner.top+iconSize) inner.bottom = inner.top+iconSize;
				}
			}else if(action==MotionEvent.ACTION_UP ||
					action==MotionEvent.ACTION_CANCEL){
				// Ends the drag so the next move does nothing until a corner is pressed again.
				dragingIcon = -1;
			}
			this.postInvalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until setPath has supplied a bitmap.
			if(bitmap==null || src==null) return;
			// Computed on the first draw because the view's width and height are zero before
			// layout.
			if(dst==null) initRect();
			canvas.drawBitmap(bitmap, src, dst, null);
			canvas.drawBitmap(tl,inner.left,inner.top,null);
			canvas.drawBitmap(tr,inner.right-iconSize,inner.top,null);
			canvas.drawBitmap(bl,inner.left,inner.bottom-iconSize,null);
			canvas.drawBitmap(br,inner.right-iconSize,inner.bottom-iconSize,null);
			
			//fill the rest
			canvas.drawRect(new Rect(0,0,getWidth(),inner.top), paint);
			canvas.drawRect(new Rect(0,inner.bottom,getWidth(),getHeight()), paint);
			// The top and bottom bands span the full width, and the side strips cover only the
			// rows between them, so no area is shaded twice.
			canvas.drawRect(new Rect(0,inner.top,inner.left,inner.bottom), paint);
			canvas.drawRect(new Rect(inner.right,inner.top,getWidth(),inner.bottom), paint);
		}
		
	}

}
