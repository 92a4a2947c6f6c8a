/*
 * Shows a dialog where the user picks images from the device's external media store, either one
 * (returned as soon as it is tapped) or several (toggled, then confirmed), and passes the chosen
 * paths to an OnFilesSelected callback. The constructor builds a three-column grid. Its adapter
 * reads paths from a media cursor, or from one folder's path list once a folder is chosen in
 * ImageFolders. refresh fills the cursor on a worker thread, and parseFolder groups the cursor's
 * paths by parent directory. Thumbnails are decoded off the UI thread by loadImage, kept in a
 * soft-reference cache and faded in by setEmergingImage; they are skipped while the grid flings.
 * Two extra buttons return a static map image of the user's location or a finger drawing instead.
 */
package torsalor.up.util.file;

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
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.OnMotionEvent;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager.OnFilesSelected;
import torsalor.up.util.finger.FingerDrawing;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Border;
import torsalor.up.util.layout.LayoutList.LayoutListLine;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.ResourceButton.ButtonResource;
import torsalor.up.util.layout.TextButton;

public class ImageSelector extends UpDialog {
	/**
	 * Content URIs of the external media tables; in the shown code only the image one is queried,
	 * in refresh.
	 */
	public static final String URI_MEDIA_IMAGE = "content://media/external/images/media";
	public static final String URI_MEDIA_VIDEO = "content://media/external/video/media";
	public static final String URI_MEDIA_AUDIO = "content://media/external/audio/media";

	/**
	 * Rows of _id and _data (the file path, read as column 1), newest first; null until refresh
	 * finishes. Moves of it are wrapped in synchronized(this) because the adapter on the UI thread
	 * and parseFolder on a worker thread both move the same cursor position.
	 */
	private Cursor cursor = null;
	private final ArrayList<String> selections = new ArrayList<String>();
	/**
	 * Previous and current grid scroll states, compared so that thumbnails load once a fling
	 * stops.
	 */
	private int preStat = 0;
	private int stat = 0;

	private final HashMap<String, ArrayList<String>> folders = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * When non-null, the grid shows only this folder's paths instead of the whole cursor; the
	 * folder picker sets it.
	 */
	private ArrayList<String> files = null;

	/**
	 * Runs after the dialog is closed by the back button or the dismiss runnable; installed only
	 * when the dialog is cancelable.
	 */
	public Runnable onCancel = null;

	private final GridView grid;
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final BaseAdapter adapter;
	private final TextButton folderButton;

	/**
	 * Needs at least one image and sets no upper limit, since max -1 is below min; the dialog can
	 * be cancelled.
	 */
	public ImageSelector(UpLayout upLayout, OnFilesSelected onFilesSelected) {
		this(upLayout, onFilesSelected,
				upLayout.context.getString(R.string.chooseimage), 1, -1, true);
	}

	/**
	 * min and max bound how many images may be confirmed; when max is below min there is no upper
	 * bound. With min == max == 1 the selector is in single-pick mode: a tap returns at once and
	 * no selection icons are drawn.
	 */
	public ImageSelector(final UpLayout upLayout,
			final OnFilesSelected onFilesSelected, final String title,
			final int min, final int max, boolean cancelable) {
		super(upLayout, false);
		// The title shows the count and, when bounded, the limit: with max 9 it starts as
		// title(0/9), with max -1 as title(0).
		if (max >= min) {
			frame.title.setText(title + "(0/" + max + ")");
		} else {
			frame.title.setText(title + "(0)");
		}

		// The location button requests a 640 by 480 static map, centred on and marked at the
		// profile's loc_lontitude and loc_latitude, labelled with the encoded user name and the
		// current time in angle brackets.
		this.setTextButton(R.string.current_position, new Runnable() {
			@Override
			public void run() {
				// Baidu map
				String url = "http://api.map.baidu.com/staticimage";
				url += "?copyright=1&width=" + 640 + "&height=" + 480;
				url += "&center=" + upLayout.user.profile.loc_lontitude + ","
						+ upLayout.user.profile.loc_latitude;
				url += "&markers=" + upLayout.user.profile.loc_lontitude + ","
						+ upLayout.user.profile.loc_latitude;
				url += "&labels=" + upLayout.user.profile.loc_lontitude + ","
						+ upLayout.user.profile.loc_latitude;
				String labelContent = Encode.encode(upLayout.user.profile
						.getUserName(context)
						+ "<"
						+ Utils.getStandardTime()
						+ ">");
				url += "&labelStyles=" + labelContent
						+ ",1,14,0xffffff,0xEE0000,1";

				// saveCacheAndRun is given the user id and calls back with the cached file's URI
				// string; the confirm runnable then turns that file into the only selection.
				Network.saveCacheAndRun(ImageSelector.this.context, url,
						new StringRunnable() {
							@Override
							public void run(final String cache) {
								new ImageConfirm(upLayout, cache,
										new Runnable() {
											@Override
											public void run() {
												// cache is a URI string, so its path part names the
												// downloaded file; appending .jpg to the string
												// gives the rename target, and any older file at
												// that target is deleted first.
												File file = new File(Uri.parse(
														cache).getPath());
												String newPath = cache + ".jpg";
												File newFile = new File(Uri
														.parse(newPath)
														.getPath());
												if (newFile.exists())
													newFile.delete();
												file.renameTo(newFile);
												// All items have been selected!
												ArrayList<String> files = new ArrayList<String>();
												files.add("file://"
														+ newFile
																.getAbsolutePath());
												onFilesSelected.run(files);

												ImageSelector.this.dismiss();
											}
										});
							}
						}, upLayout.user.id);
			}
		});

		// Overlay icons for selected and unselected cells, shared by every cell and recycled when
		// the dialog is dismissed.
		final Bitmap selectedIcon = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.button_confirm);
		final Bitmap unselectedIcon = BitmapFactory.decodeResource(
				getContext().getResources(), R.drawable.button_confirm_disabled);
		// Side of each square cell: on a 720 pixel screen where scale(40) is 40 this is (720 - 40)
		// / 3 = 226 pixels.
		final int itemSize = (UpLayout.SCREEN_WIDTH - UpLayout.scale(40)) / 3;

		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40),
				UpLayout.scale(112));

		grid = new GridView(context);
		grid.setBackgroundColor(Skin.BG);
		grid.setCacheColorHint(Color.TRANSPARENT);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);

		grid.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// When the first visible index passes 3, a go-top button appears that jumps back
				// to position 0; otherwise the button is hidden.
				if (firstVisibleItem > 3) {
					frame.surprise.showGoTop(new ButtonResource(R.drawable.button_top,
							R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							grid.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				preStat = stat;
				stat = scrollState;
				// During a fling getView only sets placeholders, so when the fling ends the data
				// set is re-announced to make the visible cells load their thumbnails.
				if (preStat == OnScrollListener.SCROLL_STATE_FLING) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// The grid reuses cells; single-pick cells get null icons, so they draw no
				// selection mark.
				if (convertView == null) {
					if ((min == 1) && (max == 1)) {
						convertView = new ImageSelectorView(context, null,
								null, itemSize);
					} else {
						convertView = new ImageSelectorView(context,
								selectedIcon, unselectedIcon, itemSize);
					}
				}
				String item;
				// With no folder chosen, position indexes the cursor; a position past its end, or
				// a null cursor, leaves the reused cell unchanged.
				if (files == null) {
					if ((cursor == null) || (position > cursor.getCount() - 1))
						return convertView;
					// Locked against parseFolder, which walks the same cursor on another thread
					// and could otherwise move it between moveToPosition and getString.
					synchronized (ImageSelector.this) {
						cursor.moveToPosition(position);
						item = "file://" + cursor.getString(1);
					}
				} else {
					item = "file://" + files.get(position);
				}
				try {
					final ImageSelectorView itemView = (ImageSelectorView) convertView;
					// Selection state is applied again on every bind because the cell may have
					// shown a different item before.
					itemView.setSelected(selections.contains(item));

					final String s = item;
					itemView.setRunnable(new Runnable() {
						@Override
						public void run() {
							// Single pick: the tapped item replaces any earlier selection, the
							// dialog closes, and the callback gets a one-element list.
							if ((min == 1) && (max == 1)) {
								selections.clear();
								selections.add(s);
								ImageSelector.this.dismiss();
								if (onFilesSelected != null) {
									onFilesSelected.run(selections);
								}
							} else {
								// Multi pick toggles membership, updates the counter in the title
								// and redraws the cell so its overlay icon switches. No limit is
								// checked here; the confirm button enforces the bounds.
								if (selections.contains(s)) {
									selections.remove(s);
									itemView.setSelected(false);
								} else {
									selections.add(s);
									itemView.setSelected(true);
								}

								if (max >= min) {
									frame.title.setText(title + "("
											+ selections.size() + "/" + max
											+ ")");
								} else {
									frame.title.setText(title + "("
											+ selections.size() + ")");
								}
								itemView.image.postInvalidate();
							}
						}
					}, new OnMotionEvent() {
						@Override
						public void run(MotionEvent event) {
							// A long press opens the item itself through Url.open instead of
							// selecting it.
							Url.open(upLayout, s);
						}
					});

					// The tag records which item the cell currently shows; loadImage checks it
					// before applying a thumbnail that arrives late.
					itemView.image.setTag(item);
					// While flinging, only a placeholder is set. Otherwise a cached thumbnail is
					// faded in if its soft reference still holds; a cleared entry is removed and
					// the image is decoded again.
					if (stat == OnScrollListener.SCROLL_STATE_FLING) {
						itemView.image.setImageResource(R.drawable.file_waiting);
					} else if (imageCache.containsKey(item)) {
						SoftReference<Drawable> softReference = imageCache
								.get(item);
						Drawable drawable = softReference.get();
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

			@Override
			public int getCount() {
				// The count follows whichever source getView reads: the folder list when one is
				// chosen, otherwise the cursor, or 0 before the query returns.
				if (files == null) {
					return cursor == null ? 0 : cursor.getCount();
				} else {
					return files.size();
				}
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		grid.setAdapter(adapter);

		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(grid);

		// Finger drawing closes the selector first, then returns the drawing's result string as
		// the only selection.
		TextButton fingerButton = new TextButton(context,
				context.getString(R.string.fingerdrawing), 15, Skin.COLOR, Color.TRANSPARENT,
				Color.LTGRAY, new Runnable() {
					@Override
					public void run() {
						ImageSelector.this.dismiss();
						new FingerDrawing(upLayout, new StringRunnable() {
							@Override
							public void run(String rtn) {
								ArrayList<String> files = new ArrayList<String>();
								files.add(rtn);
								onFilesSelected.run(files);
							}
						});
					}
				});
		fingerButton.setPadding(UpLayout.scale(15), 0, UpLayout.scale(15), 0);

		folderButton = new TextButton(context,
				context.getString(R.string.all_image), 15, Skin.COLOR, Color.TRANSPARENT,
				Color.LTGRAY, new Runnable() {
					@Override
					public void run() {
						// Folders are grouped only when folderNames is empty, on a worker thread
						// behind a progress dialog; refresh clears the grouping, so the next press
						// groups again.
						if (folderNames.size() == 0) {
							Progress.show(context,
									context.getString(R.string.waiting));
							new Thread() {
								@Override
								public void run() {
									parseFolder();
									((Activity) context)
											.runOnUiThread(new Runnable() {
												@Override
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
		folderButton.setMaxWidth(UpLayout.scale(200));
		folderButton.setEllipsize(TruncateAt.END);
		folderButton.setPadding(UpLayout.scale(15), 0, UpLayout.scale(15), 0);

		// Confirm checks the bounds. With min 2 and max 4, a single selection is refused and the
		// title, for example title(1/4), is shown as a toast; two to four selections go to the
		// callback before the dialog is dismissed.
		ResourceButton confirm = new ResourceButton(context,
				new ButtonResource(R.drawable.button_ok,
						R.drawable.button_ok_pressed), new Runnable() {
					@Override
					public void run() {
						if ((selections.size() < min)
								|| ((max >= min) && (selections.size() > max))) {
							Alert.toast(upLayout.context, frame.title.getText()
									.toString());
						} else {
							if (onFilesSelected != null) {
								onFilesSelected.run(selections);
							}
							ImageSelector.this.dismiss();
						}
					}
				});
		// In single-pick mode a tap already returns the image, so confirm is hidden but keeps its
		// place in the row.
		if ((min == 1) && (max == 1)) {
			confirm.setVisibility(View.INVISIBLE);
		}

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setBackgroundColor(Color.TRANSPARENT);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonLayout.setPadding(UpLayout.scale(10), UpLayout.scale(10),
				UpLayout.scale(10), UpLayout.scale(10));
		buttonLayout.addView(folderButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new LineVertical(context, Color.GRAY, UpLayout
				.scale(1)), new LinearLayout.LayoutParams(
				UpLayout.scale(1), UpLayout.scale(42)));
		buttonLayout.addView(fingerButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		buttonLayout.addView(confirm, new LinearLayout.LayoutParams(
				UpLayout.scale(150), UpLayout.scale(50)));

		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Records an analytics event each time the selector is constructed.
		MobclickAgent.onEvent(this.getContext(), "feature_imageselector");

		// Releases the icon bitmaps and the cursor, both owned by this dialog, once it closes.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				selectedIcon.recycle();
				unselectedIcon.recycle();
				if (cursor != null)
					cursor.close();
				System.gc();
			}
		});
		// When not cancelable, the dismiss runnable does nothing and the title's back button is
		// hidden. When cancelable, both close the dialog and then run onCancel.
		if (!cancelable) {
			setDismissRunnable(new Runnable() {
				@Override
				public void run() {
					return;
				}
			});
			frame.titleLayout.back.setVisibility(View.GONE);
		} else {
			frame.titleLayout.setBack(new Runnable() {
				@Override
				public void run() {
					ImageSelector.this.dismiss();
					if (onCancel != null) {
						onCancel.run();
					}
				}
			});
			this.setDismissRunnable(new Runnable() {
				@Override
				public void run() {
					ImageSelector.this.dismiss();
					if (onCancel != null) {
						onCancel.run();
					}
				}
			});
		}

		// The media query starts 150 ms after construction; refresh hides this progress dialog
		// once the query returns.
		Progress.show(context, context.getString(R.string.waiting));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 150);
	}

	/**
	 * Decodes an orientation-corrected 240-pixel thumbnail on a new thread, then caches it and
	 * fades it in on the UI thread. Any Error or Exception during decoding is dropped, and the
	 * cell keeps its current image, such as the placeholder.
	 */
	private void loadImage(final ImageView view, final String path) {
		if (path == null)
			return;
		// Claims the view for this path; a later bind to another path changes the tag, so this
		// result is cached but not shown.
		view.setTag(path);
		new Thread() {
			@Override
			public void run() {
				if (path.equals(view.getTag())) {
					try {
						Bitmap bitmap = Drawables.createBitmapByOrientation(
								path, 240);
						bitmap = Drawables.getThumbBitmap(bitmap, 240, true);
						Drawable drawable = new BitmapDrawable(
								context.getResources(), bitmap);
						// The cache is used on the UI thread only, and a view rebound to another
						// path while this decoded keeps its new image.
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageCache.put(path, new SoftReference<Drawable>(
										drawable));
								if (path.equals(view.getTag())) setEmergingImage(view, drawable);
							}
						});
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
			};
		}.start();
	}

	/**
	 * On a worker thread, queries _id and _data of all external images in descending _id order, so
	 * the most recently added come first.
	 */
	private void refresh() {
		new Thread() {
			@Override
			public void run() {
				final Cursor result = context.getContentResolver().query(
						Uri.parse(URI_MEDIA_IMAGE),
						new String[] { "_id", "_data" }, null, null,
						"_id desc");
				Progress.hide(context);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cursor is swapped on the UI thread, where the grid reads it. The
						// folder grouping belongs to the old cursor, so it is cleared. The folder
						// button rebuilds it on its next press.
						cursor = result;
						folders.clear();
						folderNames.clear();
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/**
	 * Opens the folder picker above the button bar. A null pick means all images; a name selects
	 * that folder's list. Either way the grid is refreshed and, after 150 ms, scrolled back to the
	 * top.
	 */
	private void showFolder() {
		new ImageFolders(upLayout, cursor == null ? 0 : cursor.getCount(),
				folderNames, folders, new StringRunnable() {
					@Override
					public void run(String input) {
						if (input == null) {
							files = null;
							folderButton.setText(R.string.all_image);
						} else {
							files = folders.get(input);
							folderButton.setText(input);
						}
						adapter.notifyDataSetChanged();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								grid.setSelection(0);
							}
						}, 150);
					}
				}, frame.buttons.getHeight());
	}

	/**
	 * Groups every cursor path by its parent directory name, so /sdcard/DCIM/Camera/a.jpg falls
	 * under Camera. Names are recorded in first-seen order and then sorted with a Chinese-locale
	 * collator. Same-named directories in different places share one entry.
	 */
	private void parseFolder() {
		if (cursor == null)
			return;
		folders.clear();
		folderNames.clear();
		for (int i = 0; i < cursor.getCount(); i++) {
			String file;
			synchronized (this) {
				cursor.moveToPosition(i);
				file = cursor.getString(1);
			}
			String[] parts = file.split("\\/");
			String folder = parts[parts.length - 2];
			ArrayList<String> files;
			if (folders.containsKey(folder)) {
				files = folders.get(folder);
			} else {
				files = new ArrayList<String>();
				folders.put(folder, files);
				folderNames.add(folder);
			}
			files.add(file);
		}
		Collections.sort(folderNames, Collator.getInstance(Locale.CHINESE));
	}

	/**
	 * Panel listing an all-images entry with the total count, then each folder with its image
	 * count; tapping an entry closes the panel and passes null or the folder name to onClick.
	 */
	public static class ImageFolders extends Dialog {
		public ImageFolders(UpLayout upLayout, int total,
				ArrayList<String> folderNames,
				HashMap<String, ArrayList<String>> folders,
				final StringRunnable onClick, int buttonHeight) {
			super(upLayout.context, android.R.style.Theme_Panel);
			final Context context = upLayout.context;
			final Border layout = new Border(context, Skin.LINE);
			layout.setBackgroundColor(Skin.BG);

			LinearLayout inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setBackgroundColor(Color.TRANSPARENT);

			LayoutListLine all = new LayoutListLine(
					context,
					null,
					context.getString(R.string.all_image) + "(" + total + ")",
					R.drawable.next, new Runnable() {
						@Override
						public void run() {
							ImageFolders.this.dismiss();
							if (onClick != null) {
								onClick.run(null);
							}
						}
					});
			all.valueView.setTextSize(14);
			all.valueView.setEllipsize(TruncateAt.END);
			inner.addView(all, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			for (int i = 0; i < folderNames.size(); i++) {
				inner.addView(new Line(context, Skin.LINE));
				final String name = folderNames.get(i);
				int number = folders.get(name).size();
				LayoutListLine line = new LayoutListLine(context, null, name
						+ "(" + number + ")", R.drawable.next, new Runnable() {
					@Override
					public void run() {
						ImageFolders.this.dismiss();
						if (onClick != null) {
							onClick.run(name);
						}
					}
				});
				line.valueView.setTextSize(14);
				line.valueView.setEllipsize(TruncateAt.END);
				inner.addView(line, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			ScrollView scroller = new ScrollView(context);
			scroller.setBackgroundColor(Color.TRANSPARENT);
			scroller.addView(inner);
			layout.addView(scroller, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			final Window window = this.getWindow();
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);

			this.setContentView(layout);
			this.show();

			WindowManager.LayoutParams attr = window.getAttributes();
			attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			attr.windowAnimations = android.R.style.Animation_Dialog;
			attr.alpha = 1.0f;
			attr.gravity = Gravity.BOTTOM | Gravity.LEFT;

			attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
			final int maxHeight = UpLayout.scale(570);
			// More than 8 folders caps the panel at scale(570), and the ScrollView scrolls the
			// rest; otherwise the panel wraps its content.
			attr.height = (folderNames.size() > 8) ? maxHeight
					: WindowManager.LayoutParams.WRAP_CONTENT;

			// With bottom-left gravity, these offsets place the panel 10 scaled pixels from the
			// left edge and buttonHeight up from the bottom, which puts it above the caller's
			// button bar.
			attr.x = UpLayout.scale(10);
			attr.y = buttonHeight;

			window.setAttributes(attr);
		}
	}

	/**
	 * Square grid cell: a padded, centre-cropped image with an optional overlay icon in its
	 * top-right corner that reflects the selection flag.
	 */
	public static class ImageSelectorView extends FrameLayout {
		boolean selected = false;
		/**
		 * Icon side and the gap to the image's top and right edges; if scale(36) is 36, the gap is
		 * 9.
		 */
		int iconSize = UpLayout.scale(36);
		int iconPadding = iconSize / 4;
		public final ImageView image;

		public ImageSelectorView(final Context c, final Bitmap icon,
				final Bitmap iconDark, int size) {
			super(c);
			this.setBackgroundColor(Color.TRANSPARENT);

			image = new ImageView(c) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					// Single-pick cells pass null icons and draw no overlay. The source rectangle
					// uses the selected icon's size for either bitmap.
					if ((icon != null) && (iconDark != null)) {
						try {
							canvas.drawBitmap(selected ? icon : iconDark,
									new Rect(0, 0, icon.getWidth(), icon
											.getHeight()),
									new Rect(getWidth() - iconSize - iconPadding,
											iconPadding, getWidth() - iconPadding,
											iconPadding + iconSize), null);
						} catch (Exception e) {
						}
					}
				}
			};
			image.setScaleType(ScaleType.CENTER_CROP);

			this.setPadding(UpLayout.scale(5), UpLayout.scale(5),
					UpLayout.scale(5), UpLayout.scale(5));
			this.addView(image, size, size);
		}

		@Override
		public void setSelected(boolean bool) {
			selected = bool;
		}

		/**
		 * Routes tap and long press through TouchListener, passing transparent and light gray to
		 * setBg.
		 */
		public void setRunnable(Runnable click, OnMotionEvent longPress) {
			this.setOnTouchListener(new TouchListener(this, click, longPress)
					.setBg(Color.TRANSPARENT, Color.LTGRAY));
		}
	}

	/**
	 * Fades over 300 ms by default.
	 */
	public static void setEmergingImage(final ImageView view,
			final Drawable drawable) {
		setEmergingImage(view, drawable, 300);
	}

	/**
	 * Cross-fades the view from its current drawable to the given one. An empty view starts from
	 * the placeholder, and a view already holding a transition starts from that transition's last
	 * layer; both cases use 0 ms, so the new image appears at once. Only a plain drawable fades
	 * over interval ms. The swap runs through runOnUiThread, and failures are dropped.
	 */
	public static void setEmergingImage(final ImageView view,
			final Drawable drawable, final int interval) {
		try {
			final Context context = view.getContext();
			Drawable[] layers = new Drawable[2];
			int i = interval;
			Drawable face = view.getDrawable();
			if (face == null) {
				layers[0] = Drawables.getDrawable(context,
						R.drawable.file_waiting);
				i = 0;
			} else if (face instanceof TransitionDrawable) {
				layers[0] = ((TransitionDrawable) face)
						.getDrawable(((TransitionDrawable) face)
								.getNumberOfLayers() - 1);
				i = 0;
			} else {
				layers[0] = face;
			}
			layers[1] = drawable;
			final TransitionDrawable tDrawable = new TransitionDrawable(layers);
			final int i1 = i;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						view.setImageDrawable(tDrawable);
						tDrawable.startTransition(i1);
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
}
