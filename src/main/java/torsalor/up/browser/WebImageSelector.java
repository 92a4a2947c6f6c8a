/*
 * Shows a list of image URLs as a three-column grid inside a dialog and lets the user toggle which
 * ones are picked. Each grid cell is rebound to its URL: a tap toggles that URL in the selections
 * list and updates the title counter, while the motion handler opens the URL. Thumbnails load on
 * background threads into a soft-reference cache keyed by URL. The boundPaths map lets a finished
 * load draw only into a cell that still shows that URL. Scroll state skips loading during a fling
 * and redraws the grid when the fling ends, and OK passes on the selections only when their count
 * fits min and max.
 */
package torsalor.up.browser;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.media.Drawables;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.Skin;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.ResourceButton;

public class WebImageSelector extends UpDialog {
	
	/**
	 * Chosen URLs in tap order; a URL never appears twice because each tap checks contains before
	 * adding, and this list is what OK hands to the callback.
	 */
	private final ArrayList<String> selections = new ArrayList<String>();
	
	private final GridView grid;
	private final BaseAdapter adapter;
	/**
	 * Previous and current scroll states, kept so the listener can tell that a fling has just
	 * ended; getView reads stat to decide whether to load at all.
	 */
	private int preStat = 0;
	private int stat = 0;
	
	/**
	 * Thumbnails by URL, held softly so the system may reclaim them under memory pressure; access
	 * is synchronized on the map because loader threads write while getView reads.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	
	/**
	 * The URL each recycled ImageView currently shows; weak keys let dropped views be collected,
	 * and loader threads check it before drawing so a reused cell never gets a stale image.
	 */
	private final Map<ImageView, String> boundPaths = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	/**
	 * When max is smaller than min there is no upper limit: the title shows only the count and OK
	 * checks just the lower bound, e.g. min 0 and max -1 shows "(0)" and accepts any count.
	 */
	public WebImageSelector(final NozaLayout upLayout, final ArrayList<String> urls, final FileManager.OnFilesSelected onFilesSelected, final String title, final int min, final int max) {
		super(upLayout, false);
		if (max >= min) {
			frame.title.setText(title + "(0/" + max + ")");
		} else { frame.title.setText(title + "(0)"); }
		// Decoded once and shared by every cell; both bitmaps are recycled on dismiss, so no cell
		// may draw them afterward.
		final Bitmap selectedIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.button_confirm);
		final Bitmap unselectedIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.button_confirm_disabled);
		// Cell width is the screen width minus a scaled 40-unit margin, split over three columns;
		// e.g. 1080 pixels with scale(40) at 120 gives 320 per cell.
		final int itemSize = (Noza.screenWidth - Noza.scale(40)) / 3;
		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				preStat = stat;
				stat = scrollState;
				// Once a fling stops, redraw every visible cell so the ones that got placeholders
				// during the fling now load or show their real thumbnails.
				if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The go-to-top button appears once the first visible index exceeds 3; tapping it
				// jumps back to position 0.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(
						new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed),
						new Runnable() {
							@Override
							public void run() {
								grid.setSelection(0);
							}
						}
					);
				} else { frame.surprise.hideGoTop(); }
			}
		});
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
                // A null URL list gives an empty grid instead of an exception.
                return urls == null ? 0 : urls.size();
            }
			@Override
			public Object getItem(int position) {
                return position;
            }
			@Override
			public long getItemId(int position) {
                return position;
            }
			@Override
			public View getView(int position, View convertedView, ViewGroup parent) {
				if (convertedView == null) {
					// A new cell is built only when no recycled view is offered; otherwise the old
					// cell is rebound to this position.
					convertedView = new ImageSelector.ImageSelectorView(context, selectedIcon, unselectedIcon, itemSize);
				}
				final String item = urls.get(position);
				try {
					final ImageSelector.ImageSelectorView itemView = (ImageSelector.ImageSelectorView)convertedView;
					itemView.setSelected(selections.contains(item));
					// Toggling does not enforce max; the limit is checked only when OK is pressed,
					// so the title may show a count above max.
					itemView.setRunnable(
						new Runnable() {
							@Override
							public void run() {
								if (selections.contains(item)) {
									selections.remove(item);
									itemView.setSelected(false);
								} else {
									selections.add(item);
									itemView.setSelected(true);
								}
								if (max >= min) {
									frame.title.setText(title + "(" + selections.size() + "/" + max + ")");
								} else {
									frame.title.setText(title + "(" + selections.size() + ")");
								}
								itemView.image.postInvalidate();
							}
						},
						new Utils.OnMotionEvent() {
							@Override
							public void run(MotionEvent event) {
								Url.open(upLayout, item);
							}
						}
					);
					// Record the binding before any load starts so a thread that finishes later
					// can tell whether this view still shows item.
					boundPaths.put(itemView.image, item);
					synchronized (imageCache) {
					// While flinging, show a placeholder instead of loading the image
					if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						itemView.image.setImageResource(R.drawable.file_broken);
					} else if (imageCache.containsKey(item)) {
						// A cached entry whose drawable was reclaimed is removed and reloaded, so
						// a null drawable never reaches the view.
						SoftReference<Drawable> softReference = imageCache.get(item);
						Drawable drawable = softReference.get();
						if (drawable != null) {
							ImageSelector.setEmergingImage(itemView.image, drawable);
						} else {
							imageCache.remove(item);
							loadImage(itemView.image, item);
						}
					} else {
						loadImage(itemView.image, item);
					}
					}
				} catch (Exception e) {
					// Any binding failure is shown as a toast and the cell is still returned,
					// leaving the grid usable.
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertedView;
			}
        };
		grid.setAdapter(adapter);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(grid);
		// OK rejects a count below min, or above max when max is a real limit, by toasting the
		// title, which shows the count; otherwise the callback gets the selections list itself and
		// the dialog closes.
		setOk(new Runnable() {
			@Override
			public void run() {
				if ((selections.size() < min) || (max >= min && selections.size() > max)) {
					Alert.toast(upLayout.context, frame.title.getText().toString());
				} else {
					if (onFilesSelected != null) {
						onFilesSelected.run(selections);
					}
					dismiss();
				}
			}
		});
		MobclickAgent.onEvent(getContext(), "feature_navigation_imageselector");
		// Both icon bitmaps are released on dismiss; they were decoded in this constructor and are
		// used only by this grid's cells.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				selectedIcon.recycle();
				unselectedIcon.recycle();
			}
		});
	}
	
	/**
	 * Uses the chooseimage title with min 0 and max -1, so there is no upper limit and any count,
	 * including zero, is accepted.
	 */
	public WebImageSelector(final NozaLayout upLayout, final ArrayList<String> urls, final FileManager.OnFilesSelected onFilesSelected) {
		this(upLayout, urls, onFilesSelected, upLayout.context.getString(R.string.chooseimage), 0, -1);
    }
	
	/**
	 * Starts one thread per call: builds a bitmap from path with argument 240 honouring
	 * orientation, shrinks it with getThumbBitmap at 96, and caches the result softly. It draws
	 * only if the view is still bound to the same path; exceptions and Errors such as
	 * out-of-memory are swallowed, leaving the cell as it was.
	 */
	private void loadImage(final ImageView view, final String path) {
		new Thread() {
			public void run() {
				try {
					Bitmap bitmap = Drawables.createBitmapByOrientation(path, 240);
					bitmap = Drawables.getThumbBitmap(bitmap, 96, true);
					final Drawable drawable = new BitmapDrawable(bitmap);
					synchronized (imageCache) {
						imageCache.put(path, new SoftReference<Drawable>(drawable));
					}
					if (path.equals(boundPaths.get(view))) {
						ImageSelector.setEmergingImage(view, drawable);
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		}.start();
    }
}
