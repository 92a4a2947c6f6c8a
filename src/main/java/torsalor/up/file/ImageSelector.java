package torsalor.up.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.LayoutList;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;

public class ImageSelector extends UpDialog{
	
	public static final String URI_MEDIA_VIDEO = "content://media/external/video/media";
	public static final String URI_MEDIA_AUDIO = "content://media/external/audio/media";
	
	/**
	 * Queried by refresh with the "_id" and "_data" columns, sorted by "_id desc" so the newest
	 * rows come first.
	 */
	public static final String URI_MEDIA_IMAGE = "content://media/external/images/media";

	private final ArrayList<String> selections = new ArrayList<String>();
	
	private Cursor cursor = null;
	
	private final BaseAdapter adapter;
	private final GridView grid;
	
	/**
	 * The previous and current scroll states; getView reads stat to show placeholders while
	 * flinging.
	 */
	private int preStat = 0;
	private int stat = 0;
	
	private final HashMap<String, ArrayList<String>> folders = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Null means the grid shows every cursor row; otherwise it points at one list inside folders.
	 */
	private ArrayList<String> files = null;
	private final TextButton folderButton;
	
	/**
	 * Soft references let the garbage collector drop thumbnails under memory pressure; the map is
	 * locked because loadImage threads write to it while getView reads it.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	
	public ImageSelector(final NozaLayout upLayout, final FileManager.OnFilesSelected onFilesSelected) {
		this(upLayout, onFilesSelected, upLayout.context.getString(R.string.chooseimage), 1, -1, true);
	}
	
	/**
	 * A max below min means there is no upper limit: the default constructor's min 1, max 1 gives
	 * single-pick mode, while min 1, max 9 starts the title at "(0/9)" and min 1, max -1 shows
	 * only "(0)".
	 */
	public ImageSelector(final NozaLayout upLayout, final FileManager.OnFilesSelected onFilesSelected, final String title, final int min, final int max, final boolean cancelable) {
		super(upLayout, false);
		
		if (max >= min) {
			frame.title.setText(title + "(0/" + max + ")");
		} else {
			frame.title.setText(title + "(0)");
		}
		
		final Bitmap selectedIcon = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.button_confirm);
		final Bitmap unselectedIcon = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.button_confirm_disabled);
		// Splits the screen width, minus the scaled side padding, into three equal square cells.
		final int itemSize = (Noza.screenWidth - Noza.scale(40)) / 3;
		
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Once the first visible index passes 3 a go-top button is offered that jumps back
				// to position 0.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(
						new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed),
						new Runnable() {
							public void run() {
								grid.setSelection(0);
							}
						}
					);
				} else {
					frame.surprise.hideGoTop();
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				preStat = stat;
				stat = scrollState;
				// Leaving a fling rebinds every visible cell so the placeholders drawn during the
				// fling are replaced by thumbnails.
				if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Returns 0 until refresh has delivered a cursor and no folder is chosen.
				return (files == null)?((cursor == null)?0:cursor.getCount()):files.size();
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
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Single-pick cells get null icons, so their onDraw draws no check mark.
					if (min == 1 && max == 1) {
						convertView = new ImageSelectorView(context, null, null, itemSize);
					} else {
						convertView = new ImageSelectorView(context, selectedIcon, unselectedIcon, itemSize);
					}
				}
				String item = null;
				if (files == null) {
					// A position past the cursor's end returns the view without rebinding it.
					if (cursor == null || position > cursor.getCount() - 1) return convertView;
					// parseFolder moves this same cursor from a worker thread, so moving and
					// reading are done under one lock to keep the read on the intended row.
					synchronized (cursor) {
						cursor.moveToPosition(position);
						// Column 1 is "_data", the file path, because the projection is {"_id",
						// "_data"}.
						item = "file://" + cursor.getString(1);
					}
				} else {
					item = "file://" + files.get(position);
				}
				try {
					final ImageSelectorView itemView = (ImageSelectorView) convertView;
					// Cells are recycled, so the selected state is set again on every bind rather
					// than kept in the view.
					itemView.setSelected(selections.contains(item));
					final String s = item;
					itemView.setRunnable(new Runnable() {
						public void run() {
				    		// In single-pick mode a tap replaces the selection, closes the dialog
				    		// and reports the one path at once.
				    		if (min == 1 && max == 1) {
				    			selections.clear();
				    			selections.add(s);
				    			dismiss();
				    			if (onFilesSelected != null) onFilesSelected.run(selections);
				        	} else {
				        		// Multi-pick taps only toggle; max is not checked here, since the
				        		// confirm button checks the range before reporting.
				        		if (selections.contains(s)) {
				        			selections.remove(s);
				        			itemView.setSelected(false);
				        		} else {
				        			selections.add(s);
				        			itemView.setSelected(true);
				        		}
				        		if (max >= min) {
									frame.title.setText(title + "(" + selections.size() + "/" + max + ")");
				    			} else {
									frame.title.setText(title + "(" + selections.size() + ")");
				    			}
				        		// setSelected only stores the flag, so the image is invalidated to
				        		// redraw its check icon.
				        		itemView.image.postInvalidate();
				        	}
				        }
					}, new Runnable() { public void run() { FileListeners.popup(upLayout, s); } });
					// loadImage compares this tag before and after decoding, so a recycled cell
					// rebound to another item ignores the older decode.
					itemView.image.setTag(item);
					synchronized (imageCache) {
					// While flinging, show a placeholder instead of decoding thumbnails
					if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						itemView.image.setImageResource(R.drawable.file_broken);
					} else if (imageCache.containsKey(item)) {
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
					// Any failure while binding is shown as a toast and the cell is returned as it
					// is.
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(grid);
		
		final LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setBackgroundColor(Color.TRANSPARENT);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonLayout.setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
		
		folderButton = new TextButton(context, context.getString(R.string.all_image), 15, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable() { public void run() {
			// An empty folderNames means the cursor has not been grouped yet (refresh clears it),
			// so grouping runs on a worker thread behind a progress dialog before the list opens.
			if (folderNames.size() == 0) {
				Progress.show(context, context.getString(R.string.waiting));
				new Thread() {
					public void run() {
						parseFolder();
						((Activity)context).runOnUiThread(new Runnable() { public void run() {
							Progress.hide(context);
							showFolder();
						}});
					}
				}.start();
			} else {
				showFolder();
			}
		}});
		folderButton.setMaxWidth(Noza.scale(240));
		// Ellipsizing is applied only above API 10.
		if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.GINGERBREAD_MR1) {
			folderButton.setEllipsize(TextUtils.TruncateAt.END);
		}
		folderButton.setPadding(Noza.scale(15), 0, Noza.scale(15), 0);
		final ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() { public void run() {
			// Confirm needs at least min selections and, when max is not below min, at most max;
			// e.g. min 2, max 5 with one selection shows the title "(1/5)" as a toast and keeps
			// the dialog open.
			if (selections.size() >= min && (max< min || selections.size() <= max)) {
				if (onFilesSelected != null) onFilesSelected.run(selections);
				dismiss();
			} else {
				Alert.toast(upLayout.context, frame.title.getText().toString());
			}
		}});
		// Hidden in single-pick mode because a tap already finishes the selection.
		if (min == 1 && max == 1) confirm.setVisibility(View.INVISIBLE);
		buttonLayout.addView(folderButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new LineVertical(context, Color.GRAY, Noza.scale(1)), new LinearLayout.LayoutParams(Noza.scale(1), Noza.scale(42)));
		buttonLayout.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		buttonLayout.addView(confirm, new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(50)));
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		MobclickAgent.onEvent(getContext(), "feature_imageselector");
		
		// Releases the check-mark bitmaps and the current cursor once the dialog goes away.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				selectedIcon.recycle();
				unselectedIcon.recycle();
				if (cursor != null) cursor.close();
				System.gc();
			}
		});
		
		if (!cancelable) {
			this.setDismissRunnable(new Runnable() { public void run() { } });
		}
		
		// The progress dialog shown here is hidden inside refresh's worker thread once the query
		// returns; refresh runs 150 ms later through a Handler on the constructing thread's
		// looper.
		Progress.show(context, context.getString(R.string.waiting));
		new Handler().postDelayed(new Runnable() { public void run() {
			refresh();
		}}, 150);
	}
	
	/**
	 * A square grid cell whose ImageView draws a check icon in its top-right corner when selected;
	 * touches go through TouchListener to onClick and onLongPress, which the adapter replaces on
	 * each bind.
	 */
	public static class ImageSelectorView extends FrameLayout {
		boolean selected = false;
		public final ImageView image;
		public Runnable onClick = null;
		public Runnable onLongPress = null;
		
		int iconSize = Noza.scale(36);
		/**
		 * With iconSize 36 px the padding is 9 px, so the icon fills the box from width-45 to
		 * width-9 across and 9 to 45 down.
		 */
		int iconPadding = iconSize / 4;
		
		public ImageSelectorView(Context context, final Bitmap selected, final Bitmap unselected, int imageSize) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			image = new ImageView(context) {
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					try {
						if (selected != null && unselected != null) {
							// The outer view's selected flag picks the bitmap, since the
							// constructor parameter named selected shadows the field.
							canvas.drawBitmap((ImageSelectorView.this.selected)?selected:unselected,
								new Rect(0, 0, selected.getWidth(), selected.getHeight()),
								new Rect(getWidth() - iconSize - iconPadding, iconPadding, getWidth() - iconPadding, iconPadding + iconSize),
								null);
						}
					} catch (Exception e) {
					}
				}
			};
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
			this.addView(image, imageSize, imageSize);
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				public void run() {
					if (onClick != null) onClick.run();
				}
			}, new Storage.OnMotionEvent() {
				public void run(MotionEvent event) {
					if (onLongPress != null) onLongPress.run();
				}
			}).setBg(Color.TRANSPARENT, Color.LTGRAY));
		}
		/**
		 * Overrides View.setSelected without calling super, so only the flag used by onDraw
		 * changes and no redraw is requested.
		 */
		public void setSelected(boolean s) {
			this.selected = s;
		}
		public void setRunnable(Runnable click, Runnable longPress) {
			this.onClick = click;
			this.onLongPress = longPress;
		}
	}
	
	/**
	 * Decodes on a new thread with Drawables.createBitmapByOrientation at 240 and then
	 * getThumbBitmap at 96, caches the result, and posts it to the UI thread; thrown errors and
	 * exceptions are caught, leaving the cell's current image.
	 */
	private void loadImage(final ImageView image, final String url) {
		if (url == null) return;
		image.setTag(url);
		new Thread() { public void run() {
			// Skips decoding if the cell was rebound to another item before this thread ran.
			if (url.equals(image.getTag())) {
				try {
					Bitmap bitmap = Drawables.createBitmapByOrientation(url, 240);
					bitmap = Drawables.getThumbBitmap(bitmap, 96, true);
					Drawable drawable = new BitmapDrawable(bitmap);
					synchronized (imageCache) {
						imageCache.put(url, new SoftReference<Drawable>(drawable));
					}
					final Drawable thumb = drawable;
					((Activity)image.getContext()).runOnUiThread(new Runnable() { public void run() {
						// Checked again on the UI thread, as the cell may have been rebound during
						// decoding.
						if (url.equals(image.getTag())) ImageSelector.setEmergingImage(image, thumb);
					}});
				} catch (Error e) {
				} catch (Exception e) {}
			}
		}}.start();
	}
	
	/**
	 * Runs the media query off the UI thread; the grid only sees the new cursor once the posted
	 * runnable assigns it.
	 */
	private void refresh() {
		new Thread() { public void run() {
			final Cursor result = context.getContentResolver().query(Uri.parse(URI_MEDIA_IMAGE), new String[]{"_id", "_data"}, null, null, "_id desc");
			Progress.hide(context);
			((Activity)context).runOnUiThread(new Runnable() { public void run() {
				// The cursor changes on the UI thread, where the grid reads it. Clearing the folder
				// data forces a reparse against the new cursor the next time the folder button is
				// tapped.
				cursor = result;
				folders.clear();
				folderNames.clear();
				adapter.notifyDataSetChanged();
			}});
		}}.start();
	}
	
	private void showFolder() {
		// The "all" count comes from the cursor; choosing null restores the full list, a name
		// shows that folder's list, and the grid returns to its top 150 ms later.
		new ImageFolders(upLayout, (cursor == null)?0:cursor.getCount(), folderNames, folders, new Storage.StringRunnable() { public void run(String folder) {
			if (folder == null) {
				files = null;
				folderButton.setText(R.string.all_image);
			} else {
				files = folders.get(folder);
				folderButton.setText(folder);
			}
			adapter.notifyDataSetChanged();
			
			new Handler().postDelayed(new Runnable() { public void run() {
				grid.setSelection(0);
			}}, 150);
			
		}}, frame.buttons.getHeight());
	}
	
	/**
	 * Runs on a worker thread; each row is read under the cursor lock, then grouped by its
	 * second-to-last path segment, e.g. "/storage/emulated/0/DCIM/Camera/a.jpg" goes under
	 * "Camera".
	 */
	private void parseFolder() {
		if (cursor == null) return;
		folders.clear();
		folderNames.clear();
		for (int i = 0; i < cursor.getCount(); i++) {
			String file;
			synchronized (cursor) {
				cursor.moveToPosition(i);
				file = cursor.getString(1);
			}
			String[] fileParts = file.split("\\/");
			String folder = fileParts[fileParts.length - 2];
			ArrayList<String> files = null;
			if (folders.containsKey(folder)) {
				files = folders.get(folder);
			} else {
				files = new ArrayList<String>();
				folders.put(folder, files);
				folderNames.add(folder);
			}
			files.add(file);
		}
		// Folder names are ordered with a Chinese-locale collator, and ImageFolders lists them in
		// this order.
		Collections.sort(folderNames, Collator.getInstance(Locale.CHINESE));
	}
	
	public static void setEmergingImage(final ImageView view, final Drawable drawable) {
		ImageSelector.setEmergingImage(view, drawable, 300);
	}
	
	/**
	 * Builds a two-layer TransitionDrawable from the current image to the new one and starts it
	 * through runOnUiThread, so worker threads may call it. With no current image it starts from
	 * file_broken with duration 0, showing the new image at once; if the current image is already
	 * a transition, its last layer becomes the start and the duration is also 0; only a plain
	 * drawable, such as the placeholder set during a fling, fades over the interval.
	 */
	public static void setEmergingImage(final ImageView view, final Drawable drawable, final int interval) {
		try {
			final Context context = view.getContext();
			final Drawable[] layers = new Drawable[2];
			Drawable d = view.getDrawable();
			int newInterval = interval;
			if (d == null) {
				layers[0] = context.getResources().getDrawable(R.drawable.file_broken);
				newInterval = 0;
			} else if (d instanceof TransitionDrawable) {
				TransitionDrawable transitionDrawable = (TransitionDrawable)d;
				layers[0] = transitionDrawable.getDrawable(transitionDrawable.getNumberOfLayers() - 1);
				newInterval = 0;
			} else {
				layers[0] = d;
			}
			layers[1] = drawable;
			final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
			final int duration = newInterval;
			((Activity)context).runOnUiThread(new Runnable() { public void run() {
				try {
					view.setImageDrawable(transitionDrawable);
					transitionDrawable.startTransition(duration);
				} catch (final Error e) {
				} catch (final Exception e) {}
			}});
		} catch (Error e) {
		} catch (Exception e) {}
	}
	
	/**
	 * A panel dialog anchored bottom-left that lists an "all images" row and one row per folder
	 * with its count; tapping a row dismisses it and calls onClick with null or the folder name.
	 * It shows itself at the end of its constructor.
	 */
	public static class ImageFolders extends Dialog{
		public ImageFolders(final NozaLayout upLayout, final int total, final ArrayList<String> folderNames, final HashMap<String, ArrayList<String>> folders, final Storage.StringRunnable onClick, final int buttonHeight) {
			super(upLayout.context, android.R.style.Theme_Panel);
			final Context context = upLayout.context;
			final Border layout = new Border(context, Skin.LINE);
			layout.setBackgroundColor(Skin.BG);
			
			final LinearLayout inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setBackgroundColor(Color.TRANSPARENT);
			
			final LayoutList.LayoutListLine all = new LayoutList.LayoutListLine(context, null, context.getString(R.string.all_image) + "(" + total + ")", R.drawable.next, new Runnable() { public void run() {
				dismiss();
				if (onClick != null) onClick.run(null);
			}});
			all.valueView.setTextSize(14);
			all.valueView.setEllipsize(TextUtils.TruncateAt.END);
			inner.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			for (int i = 0; i < folderNames.size(); i++) {
				inner.addView(new Line(context, Skin.LINE));
				final String name = folderNames.get(i);
				int number = folders.get(name).size();
				final LayoutList.LayoutListLine line = new LayoutList.LayoutListLine(context, null, name + "(" + number + ")" , R.drawable.next, new Runnable() { public void run() {
					dismiss();
					if (onClick != null) onClick.run(name);
				}});
				line.valueView.setTextSize(14);
				line.valueView.setEllipsize(TextUtils.TruncateAt.END);
				inner.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			final ScrollView scroller = new ScrollView(context);
			scroller.setBackgroundColor(Color.TRANSPARENT);
			scroller.addView(inner);
	        layout.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			Window window = this.getWindow();
			// Window features must be requested before setContentView, or Android throws.
			window.requestFeature(Window.FEATURE_NO_TITLE);
	        this.setCancelable(true);
	        this.setCanceledOnTouchOutside(true);
	        this.setContentView(layout);
	        this.show();
	        // Window attributes are changed after show(); the list wraps its height up to 8
	        // folders, is capped at scale(570) above that, and is lifted by the caller's
	        // button-bar height so it sits above the bar.
	        WindowManager.LayoutParams params = window.getAttributes();
	        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			params.windowAnimations = android.R.style.Animation_Dialog;
	        params.alpha = 1f;
	        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
	        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	        params.height = (folderNames.size() > 8)?Noza.scale(570):ViewGroup.LayoutParams.WRAP_CONTENT;
			params.x = Noza.scale(10);
			params.y = buttonHeight;
	        window.setAttributes(params);
		}
    }
}
