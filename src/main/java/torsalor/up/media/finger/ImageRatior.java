/*
 * Shows a picture in a dialog and lets the user drag the four corners of its frame to change the
 * picture's width-to-height ratio, then writes the stretched result as a PNG. RatiorView owns the
 * decoded bitmap and the frame rectangle. Touches reshape the frame, onDraw stretches the whole
 * image into it, and getRatioredBitmap renders the same stretch off screen. The confirm button and
 * the Preview menu item both go through save, which writes into the user's cache directory on a
 * worker thread and hands the path back on the UI thread. Save As instead asks for a destination
 * through FileManager. Dismissing the dialog recycles the bitmaps the view holds.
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

public class ImageRatior extends UpDialog {
	
    /**
     * Created once in the constructor; the menu commands, save and the dismiss listener all read
     * from this same view.
     */
    private final RatiorView view;
    
// GUI ---------------------------------------------------------------------------------------
    
    public ImageRatior(final NozaLayout upLayout, final String path, final Storage.StringRunnable onDismiss) {
    	super(upLayout, false);
        frame.title.setText(R.string.ratior);
        // The command list is rebuilt each time the title-bar menu opens, so each pick renders the
        // frame shape current at that moment.
        frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
		        final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
		        commands.add(new Dropdown.Command(
	        		R.drawable.web_search, context.getString(R.string.preview), new Runnable(){
						@Override
						public void run() {
							// Preview writes the same kind of cache file as confirm but passes
							// false so the dialog stays open, then opens the saved path in the
							// image viewer.
							save(new Storage.StringRunnable(){
								@Override
								public void run(String rtn) {
									ImageViewer.view(upLayout, rtn);
								}
							}, false);
						}
	        		})
	        	);
		        commands.add(new Dropdown.Command(
	        		R.drawable.web_saveas, context.getString(R.string.saveas), new Runnable(){
						@Override
						public void run() {
							// The bitmap is rendered once, when the item is picked, before any
							// destination is chosen; a null result only raises a toast.
							final Bitmap rtn = view.getRatioredBitmap();
							if (rtn == null) {
								Alert.toast(upLayout.context, "Null bitmap.");
							}
							else {
                    			// The default name carries the current time in milliseconds, so
                    			// repeated saves suggest different names.
                    			final String defaultName = "finger_reproduced_" + System.currentTimeMillis() + ".png";
            					final String defaultPath = Storage.getSdCardRoot();
            					new FileManager(upLayout, defaultPath, FileManager.MODE_SAVE_AS, null, defaultName, new FileManager.OnFilesSelected(){
            						@Override
            						public void run(ArrayList<String> files) {
            							// Only the first selected entry is used; it is parsed as a
            							// URI and reduced to its file-system path.
            							final File target = new File(Uri.parse(files.get(0)).getPath());
            							// The job is built before the existence check so that both
            							// branches below, overwrite confirmed or new file, start
            							// the same thread.
            							final Thread thread = new Thread(){
        									@Override
        									public void run() {
        										final String targetPath = "file://" + target.getAbsolutePath();
        										if (ImageViewer.saveBitmap(rtn, targetPath)) {
        											Progress.hide(context);
        											Utilities.scanMediaStore(context, targetPath);
        											Alert.toast(upLayout.context, R.string.file_save_succeed);
        										}
        										else {
        											Progress.hide(context);
        											Alert.toast(upLayout.context, R.string.file_save_failed);
        			    						}
        									}
        								};
        								// An existing file needs confirmation first; the cancel
        								// action is null, so declining writes nothing and no
        								// progress indicator is shown.
        								if (target.exists()) {
											Confirm.confirm(context,
												context.getString(R.string.cfm_copyfile_exists),
												new Runnable() {
													@Override
													public void run() {
														Progress.show(context, context.getString(R.string.file_save_ongoing));
														thread.start();
													}
        										},
        										null
        									);
        								}
        								else {
        									Progress.show(context, context.getString(R.string.file_save_ongoing));
											thread.start();
        								}
        							}
        						});
							}
						}
	        		})
	        	);
		        // The dropdown is given the title bar's height as read at the moment the menu
		        // opens.
		        new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
        });
        // setPath decodes the picture at once, but the frame rectangle waits for the first draw,
        // when the view has a size.
        view = new RatiorView(context);
        view.setPath(path);
        frame.content.setBackgroundColor(Color.BLACK);
        frame.content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        setConfirm(
        	new Runnable() {
				@Override
				public void run() {
					// Confirm saves to the cache, dismisses the dialog on success, and passes the
					// saved path to onDismiss; on failure the dialog stays open.
					save(onDismiss, true);
				}
        	}
        );
        setOnDismissListener(
    		new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Recycles the corner icons and the picture, so the view must not be drawn
					// after this point.
					view.destroy();
					System.gc();
				}
    		}
        );
    }
    
// Operations -------------------------------------------------------------------------------------------
    
    private void save(final Storage.StringRunnable onReady, final boolean dismiss) {
    	// Renders on the calling thread and writes on a new one. On success the bitmap is
    	// recycled, the dialog is dismissed when asked, and onReady receives the path on the UI
    	// thread; on failure only a toast appears and onReady never runs.
    	final Bitmap rtn = view.getRatioredBitmap();
		if (rtn == null) {
			Alert.toast(upLayout.context, "Null bitmap.");
		}
		else {
			Progress.show(context, context.getString(R.string.waiting));
			new Thread() {
				@Override
				public void run() {
					// The file goes under the current user's cache directory, named with the
					// current time in milliseconds.
					final String targetPath = Storage.getCacheDir(upLayout.user.id) + "/finger_reproduced_" + System.currentTimeMillis() + ".png";
					if (ImageViewer.saveBitmap(rtn, targetPath)) {
						Progress.hide(context);
						rtn.recycle();
						if (dismiss) dismiss();
						((Activity)context).runOnUiThread(new Runnable(){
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
				}
			}.start();
		}
    }
    
// View ---------------------------------------------------------------------------------------------
    
    private static class RatiorView extends View {
    	/**
    	 * Used as the corner hit zone, as the drawn icon size, and as the closest an edge may be
    	 * clamped to the opposite edge of the frame.
    	 */
    	private final int iconSize = Noza.scale(36);
    	/**
    	 * Only tested for null: getRatioredBitmap returns null until setPath has run.
    	 */
    	private String path = null;
    	private Bitmap bitmap = null;
    	/**
    	 * Always the whole bitmap, so both the screen and the saved result use the full image,
    	 * stretched rather than cropped.
    	 */
    	private Rect src = null;
    	/**
    	 * The frame in view coordinates. It stays null until the first onDraw, because the view's
    	 * size is unknown before layout.
    	 */
    	private Rect inner = null;
    	/**
    	 * -1 means no corner is held; 0 to 3 are top-left, top-right, bottom-left and
    	 * bottom-right, matching the icons drawn in onDraw.
    	 */
    	private int dragingIcon = -1;
        /**
         * Snapshots taken at touch-down; each move is measured from them, not from the previous
         * move.
         */
        private Rect startRect = null;
        private Point startPoint = null;
    	
    	private final Paint paint = new Paint();
    	/**
    	 * Drawn at the frame's corners and recycled in destroy.
    	 */
    	private final Bitmap tl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_lefttop);
    	private final Bitmap tr = BitmapFactory.decodeResource(getResources(), R.drawable.cut_righttop);
    	private final Bitmap bl = BitmapFactory.decodeResource(getResources(), R.drawable.cut_leftbottom);
    	private final Bitmap br = BitmapFactory.decodeResource(getResources(), R.drawable.cut_rightbottom);
    	
//	    -----------------------------------------------------------------------------------------------
	    
    	public RatiorView(Context context) {
			super(context);
			paint.setColor(Skin.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL);
			setClickable(true);
		}
    	
    	public void setPath(String path) {
    		this.path = path;
    		bitmap = Drawables.createBitmapByOrientation(path, 1024);
    		// src is set from the decoded size. Because inner is left as it is, the new picture is
    		// fitted on the next draw only if the frame has not been made yet.
    		src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    		// postInvalidate can be called from any thread and requests a redraw.
    		postInvalidate();
    	}
    	
    	private void initRect() {
    		// The larger ratio fits the image inside the view. For example, a 1024x768 image in a
    		// 720x1000 view gives scale max(1.42, 0.77) = 1.42, a 720x540 size, and inner (0, 230,
    		// 720, 770), centred vertically.
    		final float scale = Math.max((float) src.width() / getWidth(), (float) src.height() / getHeight());
        	final int newWidth = (int) (src.width() / scale);
        	final int newHeight = (int) (src.height() / scale);
        	inner = new Rect(
        		(getWidth() - newWidth)/2, (getHeight() - newHeight)/2,
        		(getWidth() + newWidth)/2, (getHeight() + newHeight)/2
        	);
    	}
    	
    	public Bitmap getRatioredBitmap() {
    		if (path == null) return null;
    		// The longer side of the frame becomes 1024 and the ratio is kept. A 500x250 frame
    		// gives scale min(2.048, 4.096) = 2.048 and a 1024x512 result. inner must already
    		// exist, so the view must have been drawn once.
    		float scale = Math.min(1024f / inner.width(), 1024f / inner.height());
    		final int w = (int) (inner.width() * scale);
    		final int h = (int) (inner.height() * scale);
    		final Bitmap rtn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(rtn);
    		// The whole source is drawn into the full output, the same stretch onDraw shows on
    		// screen.
    		canvas.drawBitmap(bitmap, src, new Rect(0, 0, w, h), null);
    		return rtn;
    	}
    	
    	public void destroy() {
    		tl.recycle();
    		tr.recycle();
    		bl.recycle();
    		br.recycle();
    		if (bitmap != null && !bitmap.isRecycled()) {
    			bitmap.recycle();
    		}
    	}
    	
//    	-----------------------------------------------------------------------------------------------
    	
    	@Override
        public boolean onTouchEvent(final MotionEvent event) {
    		// Secondary-pointer actions match none of the branches below, so only the first
    		// finger's down, move and up reshape the frame.
    		final int action = event.getAction();
    		final int x = (int) event.getX();
            final int y = (int) event.getY();
            if (action == MotionEvent.ACTION_DOWN) {
            	startRect = new Rect(inner);
            	startPoint = new Point(x, y);
            	// Only touches inside the frame are tested; a corner counts when the touch lies
            	// within iconSize of both of that corner's edges.
            	if (inner.contains(x, y)) {
            		if (x < (inner.left + iconSize) && y < (inner.top + iconSize)) {
            			dragingIcon = 0;
            		}
            		else if (x > (inner.right - iconSize) && y < (inner.top + iconSize)) {
            			dragingIcon = 1;
            		}
            		else if (x < (inner.left + iconSize) && y > (inner.bottom - iconSize)) {
            			dragingIcon = 2;
            		}
            		else if (x > (inner.right - iconSize) && y > (inner.bottom - iconSize)) {
            			dragingIcon = 3;
            		}
            		else {
            			dragingIcon = -1;
            		}
            	}
            }
            else if (action == MotionEvent.ACTION_MOVE) {
            	// Each moving edge is its snapshot position plus the finger's offset. For example,
            	// a left edge that starts at 100, dragged by -150, gives -50 and is clamped to 0.
            	if (dragingIcon == 0) {
            		// Each dragged edge is clamped to the view and kept at least iconSize from the
            		// frame's opposite edge.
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
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            	dragingIcon = -1;
            }
            // Returning true claims every touch, so the view keeps receiving moves after the down.
            postInvalidate();
        	return true;
    	}
    	
    	@Override
        protected void onDraw(final Canvas canvas) {
    		// Nothing is drawn before setPath has decoded a bitmap.
    		if (bitmap == null || src == null) return;
    		// The first draw happens after layout, so getWidth and getHeight are real by then.
    		if (inner == null) initRect();
    		// Drawing the full source into the frame is what stretches the picture to the chosen
    		// ratio.
    		canvas.drawBitmap(bitmap, src, inner, null);
    		canvas.drawBitmap(tl, inner.left, inner.top, null);
    		// The right and bottom icons are shifted back by iconSize so every icon sits inside
    		// the frame, over its corner hit zone.
    		canvas.drawBitmap(tr, inner.right - iconSize, inner.top, null);
    		canvas.drawBitmap(bl, inner.left, inner.bottom - iconSize, null);
    		canvas.drawBitmap(br, inner.right - iconSize, inner.bottom - iconSize, null);
    	}
    	
    }
    
}
