/*
 * A vertical grid of square image cells, with an optional one-line hint underneath. set takes an
 * array of addresses and, for each index, asks ObjectGetters for a thumbnail, a click action and a
 * long-press action. Cell views are rebuilt only when the item count changes, so repeated calls
 * with the same count reuse them. BorderImage loads remote images through a download cache and an
 * optional soft-reference bitmap map. It tags its view with the awaited cache path so that a late
 * download for a reused cell is dropped.
 */
package torsalor.up.util.layout;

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

import torsalor.up.sns.user.User;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.OnMotionEvent;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageSelector;

public class ImageTable extends LinearLayout {
	
	/**
	 * The result is checked by type where it is used. Thumbnails accept Integer, String, Drawable
	 * or Bitmap; click and long-press results are used only if they are Runnables.
	 */
	public static abstract class ObjectGetter {
		abstract public Object run(int index, String address);
	}
	
	public final User user;
	/**
	 * A value above 0 forces that many columns; otherwise createCells derives the count.
	 */
	public int fixedColumnNumber = -1;
	public final int blockSize;
	public final int bg;
	private final ArrayList<BorderImage> cells = new ArrayList<BorderImage>();
	private CnTextView hint = null;
	
	public ImageTable(User user, int fixedColumnNumber, int blockSize, int bg) {
		super(user.context);
		this.user = user;
		this.fixedColumnNumber = fixedColumnNumber;
		this.blockSize = blockSize;
		this.bg = bg;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		final int padding = UpLayout.scale(3);
		this.setPadding(padding, padding, padding, padding);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Emptying cells makes the next set rebuild every row, because its size no longer matches.
	 */
	public void clear() {
		cells.clear();
		hint = null;
		removeAllViews();
	}
	
	/**
	 * Passing -1 as maxNumber shows every item and suppresses the hint.
	 */
	public void set(String[] list, ObjectGetter thumbnailGetter, ObjectGetter clickGetter, ObjectGetter longPressGetter, final boolean keepBlank, final HashMap<String, SoftReference<Bitmap>> softCache) {
		set(list, thumbnailGetter, clickGetter, longPressGetter, -1, null, keepBlank, softCache);
	}
	
	/**
	 * The preferred column count is 2 for two or four items and 3 otherwise, capped by
	 * SCREEN_WIDTH / blockSize - 1 and never below 1. For example, width 720 with blockSize 300
	 * gives 720/300 - 1 = 1 column. Five items in 3 columns give ceil(5/3) = 2 rows, and the last
	 * row holds 2 cells.
	 */
	private void createCells(int len) {
		this.clear();
		final int columnNumber;
		if (fixedColumnNumber > 0) {
			columnNumber = fixedColumnNumber;
		} else {
			int preferredColumnNumber = (len == 2 || len == 4) ? 2 : 3;
			int maxColumnNumber = UpLayout.SCREEN_WIDTH / blockSize - 1;
			columnNumber = Math.max(1, Math.min(preferredColumnNumber, maxColumnNumber));
		}
		final int rowNumber = (int)Math.ceil((float)len/columnNumber);
		for (int i = 0; i < rowNumber; i ++) {
			LinearLayout row = new LinearLayout(user.context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setBackgroundColor(Color.TRANSPARENT);
			for (int j = 0; j < columnNumber; j ++) {
				int index = i * columnNumber + j;
				if (index < len) {
					try {
						// Passing -1 makes BorderImage fall back to 80 as its decode size, while
						// blockSize here only sets the view's on-screen size.
						BorderImage cell = new BorderImage(user.context, -1, bg);
						row.addView(cell, blockSize, blockSize);
						cells.add(cell);
					} catch (Exception e) {} catch (Error e) {}
				}
			}
			this.addView(row);
		}
		// A fresh hint view is appended below the rows on every rebuild, which is why clear drops
		// the old reference.
		hint = new CnTextView(this.getContext());
		hint.setTextColor(Skin.COLOR_DARK);
		hint.setBackgroundColor(Color.TRANSPARENT);
		hint.setTextSize(10);
		hint.setSingleLine();
		hint.setPadding(UpLayout.scale(5), 0, 0, 0);
		this.addView(hint);
	}
	
	public void set(String[] arr, ObjectGetter thumbnailGetter, ObjectGetter clickGetter, ObjectGetter longPressGetter, int maxNumber, String hintText, final boolean keepBlank, final HashMap<String, SoftReference<Bitmap>> softCache) {
		if (arr == null || arr.length == 0) return;
		try {
			final String[] list;
			// With 10 addresses and maxNumber 6, only the first 6 are shown and the hint is kept.
			// A maxNumber of -1 or 10 or more shows all of them and drops the hint, so the hint
			// appears only when items were cut off.
			if (maxNumber < 0 || maxNumber >= arr.length) {
				list = arr;
				hintText = null;
			} else {
				list = new String[maxNumber];
				for (int i = 0; i < maxNumber; i ++) {
					list[i] = arr[i];
				}
			}
			final int len = list.length;
			if (this.cells.size() != len) createCells(len);
			for (int i = 0; i < len; i ++) {
				final String item = list[i];
				final BorderImage cell = this.cells.get(i);
				if (thumbnailGetter != null) {
					cell.setImageObject(thumbnailGetter.run(i, item), user, keepBlank, softCache);
				} else {
					cell.view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				}
				final Object c = clickGetter != null ? clickGetter.run(i, item) : null;
				final Object o = longPressGetter != null ? longPressGetter.run(i, item) : null;
				final Runnable click = (c != null && (c instanceof Runnable)) ? (Runnable)c : null;
				// A long-press action is attached only when the click getter returned something
				// non-null and the long-press getter returned a Runnable.
				final Runnable onLongPress = (c == null || !(o instanceof Runnable)) ? null : (Runnable)o;
				cell.setRunnable(click, onLongPress);
			}
			if (hintText != null) {
				hint.setText(hintText);
				hint.setVisibility(View.VISIBLE);
			} else {
				hint.setVisibility(View.GONE);
			}
		} catch (Exception e) {} catch (Error e) {}
	}
	
	/**
	 * A framed cell: the bg colour fills the 3-unit padding around a centre-cropped ImageView,
	 * which draws as a border.
	 */
	public static class BorderImage extends FrameLayout {
		
		public final ImageView view;
		final int padding = UpLayout.scale(3);
		final Drawable blank = new ColorDrawable(Color.LTGRAY);
		final int blockSize;
		final int bg;
		
		public BorderImage (Context context, int blockSize, int bg) {
			super(context);
			// A size of 0 or less falls back to 80. This value only controls how large images are
			// decoded.
			this.blockSize = blockSize <= 0 ? 80 : blockSize;
			this.bg = bg;
			
			this.setBackgroundColor(bg);
			this.setPadding(padding, padding, padding, padding);
			
			view = new ImageView(context);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setBackgroundColor(Color.TRANSPARENT);
			this.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		/**
		 * Any other type, including null, leaves the current image as it is.
		 */
		public void setImageObject(Object t, User user, boolean keepBlank, HashMap<String, SoftReference<Bitmap>> softCache) {
			if (t instanceof Integer) {
				view.setImageResource((Integer)(t));
			} else if (t instanceof String) {
				setImage((String)(t), user, keepBlank, softCache);
			} else if (t instanceof Drawable) {
				view.setImageDrawable((Drawable)(t));
			} else if (t instanceof Bitmap) {
				view.setImageBitmap((Bitmap)(t));
			}
		}
		
		public void setRunnable(Runnable onClick) {setRunnable(onClick, null);}
		
		/**
		 * TouchListener swaps the background between bg and light gray while the cell is pressed.
		 */
		public void setRunnable(Runnable onClick, final Runnable onLongPress) {
			this.setClickable(true);
			if (onLongPress == null) {
				this.setOnTouchListener(new TouchListener(this, onClick, null).setBg(bg, Color.LTGRAY));
			} else {
				this.setOnTouchListener(new TouchListener(this, onClick, new OnMotionEvent(){
					@Override
					public void run(MotionEvent event) {
						onLongPress.run();
					}
				}).setBg(bg, Color.LTGRAY));
			}
		}
		
		public void setImage(String path, User user, boolean keepBlank, final HashMap<String, SoftReference<Bitmap>> softCache) {
			try {
				// Clearing the tag first means a download still pending for this cell's previous
				// path will fail the tag check and be ignored.
				view.setTag(null);
				if (path.toLowerCase().trim().startsWith("file://")) {
					// The file is decoded at twice blockSize, cut down to a blockSize thumbnail,
					// and faded in over 150.
					final Bitmap b = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(path, blockSize*2), blockSize, true);
					if (b != null) ImageSelector.setEmergingImage(view, new BitmapDrawable(getResources(), b), 150);
				} else {
					final String cache = Utils.getCachePath(path, user.id);
					// With keepBlank set, only the gray placeholder is shown and nothing is
					// fetched.
					if (!keepBlank) {
						// A live soft-cache entry is shown at once. An entry whose bitmap was
						// collected is removed, and the image is reloaded.
						if (softCache != null && softCache.containsKey(cache) && softCache.get(cache) != null && softCache.get(cache).get() != null) {
							view.setImageBitmap(softCache.get(cache).get());
						} else {
							if (softCache != null) softCache.remove(cache);
							// The placeholder is set only when the cached file is not usable.
							// Otherwise the view keeps its previous image until the callback
							// replaces it.
							if (!FileInfo.isFileOk(cache)) view.setImageDrawable(blank);
							view.setTag(cache);
							new Cacher(getContext()).run(path, cache, new Runnable(){
								@Override
								public void run() {
									// If the cell was given another path in the meantime, the tag
									// no longer matches and this result is discarded.
									if (cache.equals(view.getTag())) {
										try {
											try {
												final Bitmap b = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(cache, blockSize*2), blockSize, true);
												// A cached file that cannot be decoded is removed
												// instead of being shown.
												if (b == null) {
													Utils.removeFiles(cache);
												} else {
													if (softCache != null) softCache.put(cache, new SoftReference<Bitmap>(b));
													((Activity)(getContext())).runOnUiThread(new Runnable(){
														@Override
														public void run() {
															ImageSelector.setEmergingImage(view, new BitmapDrawable(getResources(), b), 150);
														}
													});
												}
											} catch (Exception e) {} 
										} catch (Error e) {} 
									}
								}
							});
						}
					} else {
						view.setImageDrawable(blank);
					}
				}
			} catch (Exception e) {}
		}
	}

}
