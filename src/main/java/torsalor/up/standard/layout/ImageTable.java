/*
 * Lays out a vertical grid of square image cells with an optional one-line hint under it, and
 * fills each cell from caller-supplied getters that give the thumbnail, the click action and the
 * long-press action for each item. set trims the items to maxNumber, rebuilds the rows through
 * createCells only when the item count differs from the current cell count, then gives each cell
 * its image and touch actions. BorderImage shows an image from a resource id, drawable, bitmap or
 * path. For remote paths it loads through CachableImage into a per-user cache file, keeps decoded
 * thumbnails in an optional soft-reference map, and uses the view tag to drop results meant for an
 * earlier path. The hint view only exists after createCells has run.
 */
package torsalor.up.standard.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.up.file.ImageSelector;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;

public class ImageTable extends LinearLayout {
	
	/**
	 * Side length in pixels of each square cell; it also sets the column cap and the thumbnail
	 * decode size.
	 */
	public final int blockSize;
	/**
	 * Colour of each cell frame, which shows as a border around the image through the frame
	 * padding.
	 */
	public final int bg;
	/**
	 * Supplies the context for every view and the id used to build cache paths.
	 */
	public final User user;
	
	public ImageTable(User user, int blockSize, int bg) {
		super(user.context);
		this.user = user;
		this.blockSize = blockSize;
		this.bg = bg;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		final int padding = Noza.scale(3);
		this.setPadding(padding, padding, padding, padding);
		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Cells in row-major order; set compares the size of this list with the item count to decide
	 * whether to rebuild.
	 */
	private final ArrayList<BorderImage> cells = new ArrayList<BorderImage>();
	/**
	 * Created at the end of createCells and reset to null by clear.
	 */
	private CnTextView hint = null;
	
	/**
	 * Emptying the cell list makes the next set rebuild the grid.
	 */
	public void clear() {
		cells.clear();
		this.hint = null;
		this.removeAllViews();
	}
	
	/**
	 * Passes -1 as the maximum and a null hint, so every item is shown and the hint stays hidden.
	 */
	public void set(String[] list, ObjectGetter thumbnailGetter, ObjectGetter clickGetter, ObjectGetter longPressGetter, boolean keepBlank, HashMap<String, SoftReference<Bitmap>> softCache) {
		set(list, thumbnailGetter, clickGetter, longPressGetter, -1, null, keepBlank, softCache);
	}
	
	/**
	 * Rebuilds the grid for len cells. Two or four items get two columns and any other count gets
	 * three. The column count is capped at one less than the number of blocks that fit the screen
	 * width, but never below one. For example, a 720 screen with 200 blocks caps it at 2, so 5 items use 2 columns and
	 * 3 rows. A cell that fails to build is skipped, so cells can end up shorter than len.
	 */
	private void createCells(int len) {
		// Drops the old rows first so the new rows do not pile up after them.
		this.clear();
		int columnNumber = 2;
		if (len == 2 || len == 4) columnNumber = 2;
		else columnNumber = 3;
		final int maxColumn = (Noza.screenWidth / this.blockSize) - 1;
		columnNumber = Math.max(1, Math.min(columnNumber, maxColumn));
		// Rounds up so a partial last row still gets a row, e.g. 7 items in 3 columns give 3 rows
		// with one cell in the last.
		final int rowNumber = (int) Math.ceil((float) len / columnNumber);
		for (int i=0;i<rowNumber;i++) {
			LinearLayout row = new LinearLayout(user.context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setBackgroundColor(Color.TRANSPARENT);
			for (int j=0;j<columnNumber;j++) {
				final int index = i * columnNumber + j;
				// Slots past len in the last row get no cell, so that row is shorter than the
				// others.
				if (index < len) {
					try {
						BorderImage cell = new BorderImage(user.context, this.blockSize, this.bg);
						row.addView(cell, this.blockSize, this.blockSize);
						cells.add(cell);
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			}
			this.addView(row);
		}
		// Added after all rows, so the hint sits under the grid.
		hint = new CnTextView(this.getContext());
		hint.setTextColor(Skin.COLOR_DARK);
		hint.setBackgroundColor(Color.TRANSPARENT);
		hint.setTextSize(10);
		hint.setSingleLine();
		hint.setPadding(Noza.scale(5), 0, 0, 0);
		this.addView(hint);
	}
	
	public void set(String[] arr, ObjectGetter thumbnailGetter, ObjectGetter clickGetter, ObjectGetter longPressGetter, int maxNumber, String hintText, boolean keepBlank, HashMap<String, SoftReference<Bitmap>> softCache) {
		try {
			// A null or empty array returns at once and leaves the current grid and hint as they
			// are.
			if (arr == null || arr.length == 0) return;
			String[] list = null;
			// The hint is only kept when items were cut off, e.g. 10 items with maxNumber 6 copy
			// the first 6 and show hintText, while a maxNumber of 10 or more shows all 10 and
			// hides the hint.
			if (maxNumber < 0 || maxNumber >= arr.length) {
				list = arr;
				hintText = null;
			} else {
				list = new String[maxNumber];
				for (int i=0;i<maxNumber;i++) {
					list[i] = arr[i];
				}
			}
			final int len = list.length;
			// With the same count the existing cells are reused, but all the getters still run
			// again for every item.
			if (cells.size() != len) {
				createCells(len);
			}
			
			for (int i=0;i<len;i++) {
				final String item = list[i];
				
				final BorderImage cell = cells.get(i);
				
				// Without a thumbnail getter every cell gets a flat light-grey image.
				if (thumbnailGetter != null) {
					cell.setImageObject(thumbnailGetter.run(i, item), user, keepBlank, softCache);
				} else {
					cell.view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				}
				
				final Object o1;
				if (clickGetter != null) o1 = clickGetter.run(i, item);
				else o1 = null;
				final Object o2;
				if (longPressGetter != null) o2 = longPressGetter.run(i, item);
				else o2 = null;
				final Runnable click;
				// A result that is not a Runnable counts as no action.
				if (o1 != null && o1 instanceof Runnable) click = (Runnable) o1;
				else click = null;
				// A long press action is only kept when there is a click action too
				final Runnable longPress;
				if (click != null && o2 instanceof Runnable) longPress = (Runnable) o2;
				else longPress = null;
				// Runs even when both actions are null, so every cell is made clickable.
				cell.setRunnable(click, longPress);
			}
			
			// hintText has been forced to null above whenever no items were cut off.
			if (hintText != null) {
				this.hint.setText(hintText);
				this.hint.setVisibility(View.VISIBLE);
			} else {
				this.hint.setVisibility(View.GONE);
			}
				
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	/**
	 * Square cell whose padding lets the bg colour show around the image as a frame.
	 */
	public static class BorderImage extends FrameLayout {
		final int padding = Noza.scale(3);
		public final ImageView view;
		/**
		 * Placeholder shown while an image loads or when keepBlank is set.
		 */
		final Drawable blank = new ColorDrawable(Color.LTGRAY);
		final int blockSize;
		final int bg;
		
		public BorderImage(Context context, int blockSize, int bg) {
			super(context);
			// A size of zero or less falls back to 80. This value only sizes the decoded
			// thumbnails; the table's own blockSize sizes the cell on screen.
			this.blockSize = blockSize <= 0?80:blockSize;
			this.bg = bg;
			this.setBackgroundColor(this.bg);
			this.setPadding(padding, padding, padding, padding);
			
			view = new ImageView(context);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setBackgroundColor(Color.TRANSPARENT);
			this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		
		/**
		 * Picks the loading path by runtime type. Any other type, null included, leaves the
		 * current image unchanged.
		 */
		public void setImageObject(Object t, User user, boolean keepBlank, HashMap<String, SoftReference<Bitmap>> softCache) {
			if (t instanceof Integer) {
				view.setImageResource((Integer) t);
			} else if (t instanceof String) {
				setImage((String) t, user, keepBlank, softCache);
			} else if (t instanceof Drawable) {
				view.setImageDrawable((Drawable) t);
			} else if (t instanceof Bitmap) {
				view.setImageBitmap((Bitmap) t);
			}
		}
		
		public void setRunnable(final Runnable onClick) {
			this.setRunnable(onClick, null);
		}
		
		/**
		 * Both branches pass the cell background and light grey to TouchListener.setBg. The
		 * long-press action is wrapped in a motion-event callback that ignores the event.
		 */
		public void setRunnable(final Runnable onClick, final Runnable onLongPress) {
			this.setClickable(true);
			if (onLongPress == null) {
				this.setOnTouchListener(new TouchListener(this, onClick, null).setBg(bg, Color.LTGRAY));
			} else {
				this.setOnTouchListener(new TouchListener(this, onClick, new Storage.OnMotionEvent() { public void run(MotionEvent event) {onLongPress.run();}}).setBg(bg, Color.LTGRAY));
			}
		}
		
		public void setImage(String path, final User user, boolean keepBlank, final HashMap<String, SoftReference<Bitmap>> softCache) {
			try {
				// Clearing the tag first makes any load still pending for an earlier path fail its
				// tag check, so it cannot overwrite this image.
				view.setTag(null);
				// Local file URIs are decoded right away on the calling thread. They are decoded
				// at twice the block size, then cut down to a block-size thumbnail, and are never
				// cached.
				if (path.toLowerCase().trim().startsWith("file://")) {
					final Bitmap o = Drawables.createBitmapByOrientation(path, blockSize * 2);
					final Bitmap b = Drawables.getThumbBitmap(o, blockSize, true);
					if (b != null) ImageSelector.setEmergingImage(view, new BitmapDrawable(b), 150);
				} else {
					// The cache path depends on both the source path and the user id.
					final String cache = Storage.getCachePath(path, user.id);
					if (!keepBlank) {
						// A soft-cache hit is shown at once with no load.
						if (softCache != null && softCache.containsKey(cache) && softCache.get(cache) != null && softCache.get(cache).get() != null) {
							view.setImageBitmap(softCache.get(cache).get());
						} else {
							// Removes an entry whose bitmap was cleared, so the map does not keep
							// dead references.
							if (softCache != null) softCache.remove(cache);
							// When the cache file is already usable, the previous image stays
							// until the reload replaces it, rather than flashing the placeholder.
							if (!Storage.isFileOk(cache)) view.setImageDrawable(blank);
								
							view.setTag(cache);
							new CachableImage(this.getContext(), user.id).run(path, cache, new Runnable() {
								public void run() {
									// Skip if the view has been reused for another image meanwhile
									if (cache.equals(view.getTag())) {
										try {
											try {
												// The decoding runs inside the load callback; only
												// the view update is posted with runOnUiThread.
												final Bitmap o = Drawables.createBitmapByOrientation(cache, blockSize * 2);
												final Bitmap b = Drawables.getThumbBitmap(o, blockSize, true);
												if (b != null) {
													if (softCache != null) softCache.put(cache, new SoftReference<Bitmap>(b));
													((Activity) getContext()).runOnUiThread(new  Runnable() {
														public void run() {
															ImageSelector.setEmergingImage(view, new BitmapDrawable(b), 150);
														}});
												} else {
													// When no thumbnail comes out, the cache file goes
													// to Storage.removeFiles and nothing is put in the
													// soft cache.
													Storage.removeFiles(cache);
												}
											} catch (Exception e) {
											}
										} catch (Error e) { }
									}
								}});
						}
					} else {
						view.setImageDrawable(blank);
					}
				}
			} catch (Exception e) { }
		}
		
	}
	
	/**
	 * Called once per shown item with its index and string. What it must return depends on use:
	 * the thumbnail getter returns an Integer, String, Drawable or Bitmap, and the click getters
	 * return a Runnable.
	 */
	public static abstract class ObjectGetter {
		public abstract Object run(int index, String item);
	}
	
}
