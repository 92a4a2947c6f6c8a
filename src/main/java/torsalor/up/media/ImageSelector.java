package torsalor.up.media;

import android.app.Activity;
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.media.util.PhotoMaker;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;
import torsalor.up.standard.layout.VLine;

public class ImageSelector extends UpDialog {
	/**
	 * refresh and refreshToAll query this URI for the _ID and DATA columns, so column 1 of the
	 * cursor is always the file path.
	 */
	public final static String URI_MEDIA_IMAGE = "content://media/external/images/media";
	public final static String URI_MEDIA_AUDIO = "content://media/external/audio/media";
	public final static String URI_MEDIA_VIDEO = "content://media/external/video/media";
	
	/**
	 * Each query replaces this cursor, the old one is closed under the dialog lock, and the
	 * dismiss listener closes the last one.
	 */
	private Cursor cursor = null;
	private final GridView grid;
	private final BaseAdapter adapter;
	
	private final ArrayList<String> selections = new ArrayList<String>();
	
	/**
	 * Previous and current scroll states. While stat is a fling, getView shows a placeholder
	 * instead of decoding, and when a fling ends the grid is rebound so the real thumbnails load.
	 */
	private int preStat = 0;
	private int stat = 0;
	
	private final HashMap<String, ArrayList<String>> folders = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Null means every cursor row is shown; otherwise this is the path list of the folder picked
	 * in showFolder, and the adapter reads it instead of the cursor.
	 */
	private ArrayList<String> files = null;
	private final TextButton folderButton;
	
	/**
	 * Defaults to picking one or more images: min 1 and max -1, no upper limit.
	 */
	public ImageSelector(final NozaLayout upLayout, final FileManager.OnFilesSelected onFilesSelected) {
		this(upLayout, onFilesSelected, upLayout.context.getString(R.string.chooseimage), 1, -1, true);
	}
	
	public ImageSelector(final NozaLayout upLayout, final FileManager.OnFilesSelected onFilesSelected, final String title, final int min, final int max, final boolean cancelable) {
		super(upLayout, false);
		
		// A max below min, as with the default of -1, means there is no upper limit, so the title
		// shows only the count; for example, min 1 and max 5 starts as "title(0/5)".
		if (max >= min) {
			frame.title.setText(title + "(0/" + max + ")");
		} else {
			frame.title.setText(title + "(0)");
		}
		final Bitmap selectedIcon = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.button_confirm);
		final Bitmap unselectedIcon = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.button_confirm_disabled);
		
		// Each cell gets a third of the screen width that is left after a margin of
		// Noza.scale(40).
		final int itemSize = (Noza.screenWidth - Noza.scale(40)) / 3;
		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setOnScrollListener(new GridView.OnScrollListener() {
			@Override
			public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {}
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				preStat = stat;
				stat = scrollState;
				// Rebinding after a fling replaces the placeholders drawn during it with real
				// thumbnails.
				if (preStat == GridView.OnScrollListener.SCROLL_STATE_FLING) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		adapter = new BaseAdapter(){
			@Override
			public int getCount() {return files == null ? (cursor == null ? 0 : cursor.getCount()) : files.size();}
			@Override
			public Object getItem(final int position) {return position;}
			@Override
			public long getItemId(final int position) {return position;}
			
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				
				if (convertView == null) {
					// Single-pick mode (min and max both 1) draws no check icon, because a tap
					// closes the dialog at once.
					if (min == 1 && max == 1) {
						convertView = new ImageSelectorView(context, null, null, itemSize);
					} else {
						convertView = new ImageSelectorView(context, selectedIcon, unselectedIcon, itemSize);
					}
				}
				
				String item = null;
				if (files == null) {
					// With a null cursor, or a position past its last row, the view is returned
					// without being bound.
					if (cursor != null && position <= cursor.getCount() - 1) {
						// The move and the read happen under the dialog lock, the same lock
						// parseFolder's worker thread and the cursor close take.
						synchronized (ImageSelector.this) {
							cursor.moveToPosition(position);
							item = "file://" + cursor.getString(1);
						}
					} else {
						return convertView;
					}
				} else {
					item = "file://" + files.get(position);
				}
				
				try {
					final ImageSelectorView itemView = ((ImageSelectorView)convertView);
					
					// A recycled view may have shown a different item, so its selected flag is
					// reset for this one.
					itemView.setSelected(selections.contains(item));
					
					final String s = item;
					
					// The tap and long-press actions are set again on every bind, because
					// convertView is reused across positions.
					itemView.setRunnable(new Runnable() {
						@Override
						public void run() {
							// In single-pick mode the tapped path replaces any earlier selection,
							// the dialog closes, and the callback gets a one-item list.
							if (min == 1 && max == 1) {
								selections.clear();
								selections.add(s);
								dismiss();
								if (onFilesSelected != null) onFilesSelected.run(selections);
							} else {
								// In multi-pick mode the path is toggled and the title count
								// follows; the limits are enforced only by the confirm button.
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
								// postInvalidate makes the image redraw its overlay with the new
								// selected flag.
								itemView.image.postInvalidate();
								
							}
						}
					}, new Runnable() {
						@Override
						public void run() {
							FileListeners.popup(upLayout, s);
						}
					});
					
					// The tag records which path this ImageView now wants; loadImage checks it
					// before decoding and again before showing the result, so a recycled view
					// never gets a stale thumbnail.
					itemView.image.setTag(item);
					// No decode starts during a fling; the placeholder stays until the rebind that
					// runs when the fling ends.
					if (stat == GridView.OnScrollListener.SCROLL_STATE_FLING) {
						itemView.image.setImageResource(R.drawable.file_broken);
					} else if (imageCache.containsKey(item)) {
						final SoftReference<Drawable> softReference = imageCache.get(item);
						final Drawable drawable = softReference.get();
						if (drawable != null) {
							setEmergingImage(itemView.image, drawable);
						} else {
							imageCache.remove(item);
							loadImage(itemView.image, item);
						}
					} else {
						loadImage(itemView.image, item);
					}
				} catch (Exception e) {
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
		
		folderButton = new TextButton(context, context.getString(R.string.all_image), 15, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
			@Override
			public void run() {
				// The first open groups the cursor on a worker thread behind a progress dialog;
				// later opens reuse folderNames until a new query clears it.
				if (folderNames.size() == 0) {
					Progress.show(context, context.getString(R.string.waiting));
					new Thread() {
						public void run() {
							parseFolder();
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									Progress.hide(context);
									showFolder();
								}
							});
						}
					}.start();
				} else {
					showFolder();
				}
			}
		});
		folderButton.setMaxWidth(Noza.scale(240));
		// Ellipsizing is set only on API levels above 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			folderButton.setEllipsize(TextUtils.TruncateAt.END);
		}
		folderButton.setPadding(Noza.scale(15), Noza.scale(10), Noza.scale(15), Noza.scale(10));
		
		final TextButton camera = new TextButton(context, context.getString(R.string.takephoto), 15, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
			@Override
			public void run() {
				// Once a photo is taken, a progress dialog shows for one second and then the grid
				// resets to all images and requeries.
				new PhotoMaker(upLayout, 0, PhotoMaker.QUALITY_MIDDLE, new Storage.StringRunnable() {
					@Override
					public void run(String input) {
						Progress.show(context, context.getString(R.string.waiting));
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Progress.hide(context);
								refreshToAll();
							}
						}, 1000);
					}
				}, PhotoMaker.hasFrontCamera());
			}
		});
		camera.setPadding(Noza.scale(15), Noza.scale(10), Noza.scale(15), Noza.scale(10));
		
		buttonLayout.addView(folderButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new VLine(context, Color.GRAY, Noza.scale(1)), new LinearLayout.LayoutParams(Noza.scale(1), Noza.scale(42)));
		buttonLayout.addView(camera, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new VLine(context, Color.GRAY, Noza.scale(1)), new LinearLayout.LayoutParams(Noza.scale(1), Noza.scale(42)));
		buttonLayout.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		final ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
			@Override
			public void run() {
				// Confirm rejects a count below min or, when a limit exists, above max, and shows
				// the title, which holds the count and the limit, as a toast. For example, with
				// min 1 and nothing picked, the toast reads "title(0)".
				if (selections.size() < min || (max >= min && selections.size() > max)) {
					Alert.toast(upLayout.context, frame.title.getText().toString());
				} else {
					if (onFilesSelected != null) onFilesSelected.run(selections);
					dismiss();
				}
			}
		});
		buttonLayout.addView(confirm, new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(56)));
		// In single-pick mode a tap already confirms. INVISIBLE hides the button but keeps its
		// space in the row.
		if (min == 1 && max == 1) confirm.setVisibility(View.INVISIBLE);
		
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		MobclickAgent.onEvent(this.getContext(), "feature_imageselector");
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialogInterface) {
				// The icon bitmaps are shared by every cell and are recycled only here, once the
				// dialog is gone.
				selectedIcon.recycle();
				unselectedIcon.recycle();
				synchronized (ImageSelector.this) {
					if (cursor != null) cursor.close();
				}
				System.gc();
			}
		});
		
		if (!cancelable) {
			this.setDismissRunnable(new Runnable() {
				@Override public void run() {}
			});
		}
		
		// The first query starts 150 ms after construction, and refresh hides this progress dialog
		// once the query returns.
		Progress.show(context, context.getString(R.string.waiting));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refresh();
			}
		}, 150);
	}
	
	//Image Load
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * On a new thread, if the view's tag still equals path, the file is decoded with
	 * Drawables.createBitmapByOrientation(path, 240) and then Drawables.getThumbBitmap(bitmap, 96,
	 * true). The result is cached and faded in only if the tag still matches. Any Error or
	 * Exception is swallowed, which leaves the current image in place.
	 */
	private void loadImage(final ImageView view, final String path) {
		if (path != null) {
			view.setTag(path);
			
			new Thread() {
				public void run() {
					if (path.equals(view.getTag())) {
						try {
							final Bitmap bitmap = Drawables.createBitmapByOrientation(path, 240);
							final Bitmap thumb = Drawables.getThumbBitmap(bitmap, 96, true);
							final Drawable drawable = new BitmapDrawable(thumb);
							((Activity)view.getContext()).runOnUiThread(new Runnable() {
								public void run() {
									// The cache is written on the UI thread, the same thread on
									// which getView reads it.
									imageCache.put(path, new SoftReference<Drawable>(drawable));
									if (path.equals(view.getTag())) setEmergingImage(view, drawable);
								}
							});
						} catch (Error e) {
						} catch (Exception e) {}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Like refresh, but it also clears the folder filter, resets the button label and scrolls back
	 * to the top; it is used after a photo is taken.
	 */
	private void refreshToAll() {
		new Thread() {
			public void run() {
				final Cursor old = cursor;
				final Cursor result = context.getContentResolver().query(
					Uri.parse(URI_MEDIA_IMAGE), new String[] {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA
					},
					null,
					null,
					MediaStore.Images.ImageColumns._ID + " desc"
				);
				Progress.hide(context);
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						// The cursor changes on the UI thread, where the grid reads it. Clearing
						// folderNames makes the folder list rebuild from the new cursor the next
						// time it is opened.
						cursor = result;
						folders.clear();
						folderNames.clear();
						synchronized (ImageSelector.this) {
							if (old != null) old.close();
						}
						files = null;
						folderButton.setText(R.string.all_image);
						adapter.notifyDataSetChanged();
						new Handler().postDelayed(new Runnable() {
							public void run() {
								grid.setSelection(0);
							}
						}, 150);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Requeries the images but leaves files and the button label alone, so a chosen folder keeps
	 * showing the list it had before.
	 */
	private void refresh() {
		new Thread() {
			public void run() {
				final Cursor old = cursor;
				final Cursor result = context.getContentResolver().query(
					Uri.parse(URI_MEDIA_IMAGE), new String[] {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA
					},
					null,
					null,
					MediaStore.Images.ImageColumns._ID + " desc"
				);
				Progress.hide(context);
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						cursor = result;
						folders.clear();
						folderNames.clear();
						synchronized (ImageSelector.this) {
							if (old != null) old.close();
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Opens the folder picker with the total row count. A null choice goes back to all images; any
	 * other choice points files at that folder's list. The scroll to the top is posted 150 ms
	 * later.
	 */
	private void showFolder() {
		new ImageFolders(upLayout, cursor == null ? 0 : cursor.getCount(), folderNames, folders, new Storage.StringRunnable() {
			@Override
			public void run(final String input) {
				if (input == null) {
					files = null;
					folderButton.setText(R.string.all_image);
				} else {
					files = folders.get(input);
					folderButton.setText(input);
				}
				adapter.notifyDataSetChanged();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						grid.setSelection(0);
					}
				}, 150);
			}
		});
	}
	
	/**
	 * Walks every cursor row and files each path under its parent folder. Within each folder,
	 * paths keep cursor order, newest id first.
	 */
	private void parseFolder() {
		if (cursor != null) {
			folders.clear();
			folderNames.clear();
			for (int i = 0; i < cursor.getCount(); i ++) {
				final String file;
				synchronized (this) {
					cursor.moveToPosition(i);
					file = cursor.getString(1);
				}
				final String[] parts = file.split("\\/");
				// The second-to-last segment is the parent folder: "/sdcard/DCIM/Camera/a.jpg"
				// splits into "", "sdcard", "DCIM", "Camera", "a.jpg", which gives "Camera".
				final String folder = parts[parts.length - 2];
				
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
			// Folder names are sorted with a Chinese-locale collator, not by their order of first
			// appearance.
			Collections.sort(folderNames, Collator.getInstance(java.util.Locale.CHINESE));
		}
	}
	
	public final static void setEmergingImage(final ImageView view, final Drawable drawable) {
		setEmergingImage(view, drawable, 300);
	}
	
	/**
	 * Builds a two-layer transition from the view's current image to drawable. With no current
	 * image, the broken-file icon is the first layer and the fade takes 0 ms. If the current image
	 * is itself a transition, its top layer is reused so the layers do not nest, also with no
	 * fade. Only a plain existing drawable fades over interval ms. The swap is posted through the
	 * context cast to Activity, and every failure is ignored.
	 */
	public final static void setEmergingImage(final ImageView view, final Drawable drawable, final int interval) {
		try {
			final Context context = view.getContext();
			
			final Drawable[] array = new Drawable[2];
			int i = interval;
			final Drawable current = view.getDrawable();
			if (current == null) {
				array[0] = context.getResources().getDrawable(R.drawable.file_broken);
				i = 0;
			} else if (current instanceof TransitionDrawable) {
				final TransitionDrawable td = (TransitionDrawable)current;
				array[0] = td.getDrawable(td.getNumberOfLayers() - 1);
				i = 0;
			} else {
				array[0] = current;
			}
			array[1] = drawable;
			final TransitionDrawable tDrawable = new TransitionDrawable(array);
			final int duration = i;
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					try {
						view.setImageDrawable(tDrawable);
						tDrawable.startTransition(duration);
					} catch (Error e) {
					} catch (Exception e) {}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {}
	}
	
	/**
	 * A grid cell: a padded square ImageView with a touch listener that passes taps and long
	 * presses to the runnables given through setRunnable. When both icons are non-null, the image
	 * paints the selected or unselected icon in its top-right corner.
	 */
	public static class ImageSelectorView extends FrameLayout {
		boolean selected = false;
		public Runnable onClick = null;
		public Runnable onLongPress = null;
		int iconSize = Noza.scale(36);
		int iconPadding = iconSize / 4;
		public final ImageView image;
		
		public ImageSelectorView(final Context context, final Bitmap icon, final Bitmap iconDark, final int size) {
			super(context);
			
			setBackgroundColor(Color.TRANSPARENT);
			
			image = new ImageView(context){
				@Override
				protected void onDraw(final Canvas canvas) {
					super.onDraw(canvas);
					
					if (icon != null && iconDark != null) {
						try {
							// The icon is scaled into an iconSize square that is inset by
							// iconPadding, a quarter of iconSize, from the top and right edges.
							canvas.drawBitmap(selected ? icon : iconDark, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(
								this.getWidth() - iconSize - iconPadding, iconPadding, this.getWidth() - iconPadding, iconPadding + iconSize), null);
						} catch (Exception e) {}
					}
				}
			};
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
			addView(image, size, size);
			this.setOnTouchListener(new TouchListener(this, new Runnable(){
				@Override public void run() {
					if (onClick != null) onClick.run();
				}
			}, new Storage.OnMotionEvent() {
				@Override
				public void run(final MotionEvent event) {
					if (onLongPress != null) onLongPress.run();
					
				}
			}).setBg(Color.TRANSPARENT, Color.LTGRAY));
		}
		
		@Override
		public void setSelected(final boolean s) {
			selected = s;
		}
		
		public void setRunnable(final Runnable click, final Runnable longPress){
			onClick = click;
			onLongPress = longPress;
		}
	}
}
