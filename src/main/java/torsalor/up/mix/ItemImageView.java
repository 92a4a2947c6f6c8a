package torsalor.up.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Cacher;
import torsalor.up.util.Downloader;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.GifDecoder;
import torsalor.up.util.file.GifView;
import torsalor.up.util.layout.Border;
import torsalor.up.util.layout.CnTextView;

public class ItemImageView extends FrameLayout {
	
	/**
	 * Icon URLs whose download is in progress, shared by all instances and locked on itself, so
	 * only one view starts a download per URL at a time; an entry is removed when its download
	 * finishes, times out or fails.
	 */
	private static ArrayList<String> cachingList = new ArrayList<String>();
	
	private final Border frame;
	private final ImageView imageView;
	private final GifView gifView;
	private final CnTextView hint;
	private final CnTextView progress;
	
	/**
	 * Builds a vertical bordered column of image, GIF view and caption; the progress text is added
	 * last, so it is layered over that column inside this frame.
	 */
	public ItemImageView(Context context) {
		super(context);
		
		frame = new Border(context, Skin.LINE);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackgroundColor(Color.WHITE);
		frame.setPadding(1, 1, 1, 1);
		
		imageView = new ImageView(context);
		imageView.setBackgroundColor(Skin.BG);
		imageView.setImageResource(R.drawable.loading);
		frame.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UpLayout.scale(240)));
		
		gifView = new GifView(context);
		gifView.setBackgroundColor(Color.TRANSPARENT);
		gifView.setVisibility(ImageView.GONE);
		frame.addView(gifView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UpLayout.scale(240)));
		
		hint = new CnTextView(context);
		hint.setBackgroundColor(Color.TRANSPARENT);
		hint.setTextSize(14.0f);
		hint.setPadding(UpLayout.scale(40), UpLayout.scale(20), UpLayout.scale(40), UpLayout.scale(25));
		hint.setGravity(Gravity.CENTER);
		hint.setBold(true);
		hint.setVisibility(TextView.GONE);
		frame.addView(hint, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		setBackgroundColor(Color.TRANSPARENT);
		addView(frame, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		progress = new CnTextView(context);
		progress.setBackgroundColor(Color.TRANSPARENT);
		progress.setTextSize(11.0f);
		progress.setTextColor(Skin.COLOR_DARK);
		progress.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		progress.setPadding(0, UpLayout.scale(100), 0, 0);
		progress.setGravity(Gravity.CENTER);
		addView(progress, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	private void showProgress(final String progressText) {
		// Assumes the context is an Activity and posts to its UI thread, because download
		// callbacks and worker threads call this off the UI thread.
		final Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progress.setText(progressText);
				progress.setVisibility(TextView.VISIBLE);
			}
		});
	}
	
	private static boolean isCaching(String icon) {
		synchronized (cachingList) {
			return cachingList.contains(icon);
		}
	}
	
	private void hideProgress() {
		final Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progress.setVisibility(TextView.GONE);
			}
		});
	}
	
	public void set(final UpLayout upLayout, final ItemImage item, final boolean isWaiting) {
		// An icon with any other scheme falls through every branch and leaves the view unchanged.
		if (item.icon == null || item.icon.trim().length() == 0) {
			setBlankImage(item.params);
		} else if (item.icon.toLowerCase().startsWith("file://")) {
			if (item.cache != null && item.cache.get() != null) {
				set_(upLayout, item, item.icon, isWaiting);
			} else {
				// The tag marks the icon this view now expects; the worker only updates the view
				// if the tag still matches, so a reused view skips stale results.
				setTag(item.icon);
				new Thread() {
					public void run() {
						// Decoding runs on its own thread, and the bitmap and fitted size are kept
						// on the item even if the view has moved on.
						final Bitmap bitmap = Drawables.createBitmapByOrientationByWidth(item.icon, UpLayout.SCREEN_WIDTH);
						if (bitmap != null) {
							item.cache = new SoftReference<Bitmap>(bitmap);
							item.setLayoutParamsByBitmap(bitmap);
						}
						if (item.icon.equals(getTag())) {
							Activity activity = (Activity)upLayout.context;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									set_(upLayout, item, item.icon, isWaiting);
								}
							});
						}
					}
				}.start();
			}
		} else if (item.icon.toLowerCase().startsWith("http://")) {
			try {
				final String cachePath = Utils.getCachePath(item.icon, upLayout.user.id);
				// A bitmap still held by the soft reference is shown at once, whatever the value
				// of isWaiting.
				if (item.cache != null && item.cache.get() != null) {
					set_(upLayout, item, cachePath, isWaiting);
				} else if (isWaiting) {
					if (!FileInfo.isFileOk(cachePath)) {
						setBlankImage(item.params);
					} else if (item.icon.toLowerCase().endsWith(".gif")) {
						setBlankImage(item.params);
					} else {
						final Activity activity = (Activity)upLayout.context;
						new Thread() {
							public void run() {
								final Bitmap bitmap = Drawables.createBitmapByOrientationByWidth(cachePath, UpLayout.SCREEN_WIDTH);
								if (bitmap == null) {
									// An unreadable cache file is deleted and set() runs again,
									// now without that file.
									Utils.removeFiles(cachePath);
									activity.runOnUiThread(new Runnable() {
										public void run() {
											set(upLayout, item, isWaiting);
										}
									});
								} else {
									item.cache = new SoftReference<Bitmap>(bitmap);
									item.setLayoutParamsByBitmap(bitmap);
									activity.runOnUiThread(new Runnable() {
										public void run() {
											set_(upLayout, item, cachePath, isWaiting);
										}
									});
								}
							}
						}.start();
					}
				} else if (!isCaching(item.icon)) {
					synchronized (cachingList) { cachingList.add(item.icon); }
					// The placeholder shows unless the cache file exists and a bitmap is still
					// held.
					if (!FileInfo.isFileOk(cachePath) || (item.cache == null || item.cache.get() == null)) {
						setBlankImage(item.params);
					}
					// The tag becomes the cache path, which onCached compares to detect that the
					// view was reused for another item.
					setTag(cachePath);
					final Runnable onCached = new Runnable() {
						public void run() {
							try {
								// The URL is released either way; only a view still set to this
								// item goes on to display it.
								if (!cachePath.equals(getTag())) {
									synchronized (cachingList) { cachingList.remove(item.icon); }
								} else {
									synchronized (cachingList) { cachingList.remove(item.icon); }
									if (item.icon.toLowerCase().endsWith(".gif")) {
										final Activity activity = (Activity)upLayout.context;
										activity.runOnUiThread(new Runnable() {
											public void run() {
												set_(upLayout, item, cachePath, isWaiting);
											}
										});
									} else {
										// Non-GIF files are decoded to the screen width here; when
										// posted from the DONE status, this runs on the UI thread.
										final Bitmap bitmap = Drawables.createBitmapByOrientationByWidth(cachePath, UpLayout.SCREEN_WIDTH);
										if (bitmap != null) {
											item.cache = new SoftReference<Bitmap>(bitmap);
											item.setLayoutParamsByBitmap(bitmap);
											final Activity activity = (Activity)upLayout.context;
											activity.runOnUiThread(new Runnable() {
												public void run() {
													set_(upLayout, item, cachePath, isWaiting);
												}
											});
										} else {
											// A file that fails to decode is reported and deleted
											// from the cache path.
											showProgress(upLayout.context.getString(R.string.image_cache_load));
											Utils.removeFiles(cachePath);
										}
									}
								}
							} catch (Error e) {
								showProgress("OnCache Error:" + e.getLocalizedMessage());
							} catch (Exception e) {
								showProgress("OnCache Exception:" + e.getLocalizedMessage());
							}
						}
					};
					// status: -1 waiting, -2 timeout, -3 exception, 0 downloading, 1 done
					final Downloader.DownloadProgressListener progressListener = new Downloader.DownloadProgressListener() {
						public void run(String url, String localPath, int status, long totalSize, long downloadedSize, String errorMessage, Runnable stopTheDownload) {
							if (status == Downloader.DOWNLOAD_PROGRESS_CONNECTING) {
								showProgress(upLayout.context.getString(R.string.waiting));
							} else if (status == Downloader.DOWNLOAD_PROGRESS_TIMEOUT) {
								// A timeout or a failure releases the URL, so a later set() can
								// start a new download, and deletes the partial cache file.
								synchronized (cachingList) { cachingList.remove(item.icon); }
								showProgress(upLayout.context.getString(R.string.image_cache_timeout));
								Utils.removeFiles(cachePath);
							} else if (status == Downloader.DOWNLOAD_PROGRESS_EXCEPTION) {
								synchronized (cachingList) { cachingList.remove(item.icon); }
								showProgress(upLayout.context.getString(R.string.image_cache_exception));
								Utils.removeFiles(cachePath);
							} else if (status == Downloader.DOWNLOAD_PROGRESS_ONGOING) {
								String text = upLayout.context.getString(R.string.downloading);
								// With an unknown size, the text is the downloading label followed
								// by the byte count; with a known size it is only a percentage,
								// for example 2560 of 10240 bytes gives 25%.
								if (totalSize <= 0) {
									text += downloadedSize;
								} else {
									text = (100 * downloadedSize / totalSize) + "%";
								}
								showProgress(text);
							} else if (status == Downloader.DOWNLOAD_PROGRESS_DONE) {
								if (onCached != null) {
									Activity activity = (Activity)upLayout.context;
									activity.runOnUiThread(onCached);
								}
							}
						};
					};
					showProgress(upLayout.context.getString(R.string.waiting));
					new Cacher(upLayout.context).run(item.icon, cachePath, onCached, progressListener);
				}
			} catch (Error e) {
				showProgress("Error:" + e.getLocalizedMessage());
			} catch (Exception e) {
				showProgress("Exception:" + e.getLocalizedMessage());
			}
		} 
	}
	
	/**
	 * Shows what is already prepared. A GIF icon gets a decoder that is parsed once from path and
	 * kept on the item for later calls; any other icon gets the cached bitmap, or the placeholder
	 * if the soft reference was cleared.
	 */
	private void set_(UpLayout upLayout, ItemImage item, String path, boolean isWaiting) {
		if (item.icon.toLowerCase().endsWith(".gif")) {
			if (item.decoder == null) {
				item.decoder = new GifDecoder();
				item.decoder.parse(path);
				setDecoder(item.decoder, item.params);
			} else {
				setDecoder(item.decoder, item.params);
			}
		} else {
			if (item.cache != null && item.cache.get() != null) {
				setImage(item.cache.get(), item.params);
			} else {
				setBlankImage(item.params);
			}
		}
		setHint(item);
	}
	
	/**
	 * A caption with a link is underlined and italic in the colourful text colour, HTML-escaped
	 * first so that its own markup shows as typed; a caption without a link is plain. A visible
	 * caption gives the frame a line border on white, while no caption blends the frame into the
	 * background.
	 */
	private void setHint(ItemImage item) {
		try {
			if (item.text != null && item.text.trim().length() > 0) {
				if (item.link != null && item.link.trim().length() > 0) {
					hint.setTextColor(Skin.COLORFUL_TEXT);
					hint.setText(Html.fromHtml("<U><I>" + TextUtils.htmlEncode(item.text) + "</I></U>"));
				} else {
					hint.setTextColor(Skin.COLOR);
					hint.setText(item.text);
				}
				hint.setVisibility(TextView.VISIBLE);
				frame.paint.setColor(Skin.LINE);
				frame.setBackgroundColor(Color.WHITE);
			} else {
				hint.setVisibility(TextView.GONE);
				frame.paint.setColor(Skin.BG);
				frame.setBackgroundColor(Skin.BG);
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	private void setDecoder(GifDecoder decoder, LinearLayout.LayoutParams params) {
		try {
			// Hides the still image and shows the GIF at the item's fitted size, then clears the
			// progress overlay.
			imageView.setVisibility(ImageView.GONE);
			gifView.setGif(decoder);
			gifView.setLayoutParams(params);
			gifView.setVisibility(GifView.VISIBLE);
			hideProgress();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	private void setImage(Bitmap bitmap, LinearLayout.LayoutParams params) {
		try {
			// Releases and hides the GIF view before showing the bitmap at the item's size.
			gifView.destroy();
			gifView.setVisibility(GifView.GONE);
			imageView.setImageBitmap(bitmap);
			imageView.setLayoutParams(params);
			imageView.setVisibility(ImageView.VISIBLE);
			hideProgress();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	private void setBlankImage(LinearLayout.LayoutParams params) {
		try {
			// Resets to the loading placeholder with no caption and leaves the waiting text
			// visible; only setImage and setDecoder hide it again.
			gifView.destroy();
			gifView.setVisibility(GifView.GONE);
			hint.setVisibility(TextView.GONE);
			frame.paint.setColor(Skin.BG);
			frame.setBackgroundColor(Skin.BG);
			imageView.setImageResource(R.drawable.loading);
			imageView.setLayoutParams(params);
			imageView.setVisibility(ImageView.VISIBLE);
			showProgress(imageView.getContext().getString(R.string.waiting));
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
}
