/*
 * Downloads remote files to local cache paths and fills ImageViews with images and icons from
 * them. run calls the completion callback at once when a non-empty, readable cache file exists, or
 * else starts a download through Network and reports its progress to a listener. The static
 * helpers derive cache paths from the user, pick a source by URL scheme, decode bitmaps and post
 * them back through runOnUiThread. The context is cast to Activity for that posting.
 */
package torsalor.up.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.LogList;
import torsalor.up.util.finger.Effects;

public class Cacher {
	
	private final Context context;

	public Cacher(Context context) {
		this.context = context;
	}
	
	/**
	 * On completion, onCached is posted to the UI thread; on timeout or exception the error is
	 * logged and the cache path is removed, so a partial file is not taken as a cache hit next
	 * time.
	 */
	public void run(final String url, final String cache, final Runnable onCached) {
		run(url, cache, onCached, new Downloader.DownloadProgressListener() {
			@Override public void run(final String url, final String path, final int status, final long totalSize, final long downloadedSize, final String message, Runnable stopTheDownload) {
				switch (status) {
				case Downloader.DOWNLOAD_PROGRESS_DONE:
					if (onCached != null) ((Activity)context).runOnUiThread(onCached);
					break;
				case Downloader.DOWNLOAD_PROGRESS_TIMEOUT:
					LogList.logError("Cacher:" + url, "Download timeout:" + message);
					torsalor.up.util.Utils.removeFiles(cache);
					break;
				case Downloader.DOWNLOAD_PROGRESS_EXCEPTION:
					LogList.logError("Cacher:" + url, "Download exception:" + message);
					torsalor.up.util.Utils.removeFiles(cache);
					break;
				}
			}
		});
	}
	
	public void run(final String url, final String cache, final Runnable onCached, final Downloader.DownloadProgressListener progressListener) {
		try {
			File cacheFile = new File(Uri.parse(cache).getPath());
			// A cache hit runs onCached directly on the calling thread, unlike the download path,
			// so callbacks cannot assume which thread runs them.
			if (cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead() && cacheFile.length() != 0) {
				if (onCached != null) onCached.run();
			} else {
				Network.download(context, new Downloader.DownloadFile(url, cache), progressListener);
			}
		} catch (final Error e) {
			progressListener.run(url, cache, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0l, 0l, "Error:" + e.getLocalizedMessage(), null);
		} catch (final Exception e) {
			progressListener.run(url, cache, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0l, 0l, "Exception:" + e.getLocalizedMessage(), null);
		}
	}
	
	public static boolean isCacheReady(User user, String iconUrl) {
		boolean rtn = false;
		if (iconUrl.trim().toLowerCase().startsWith("http://") || iconUrl.startsWith("https://")) {
			// URLs that already contain /thumbnail.php are used as they are; others map to a 128
			// px thumbnail URL, the same bound the icon setters use.
			final String url = iconUrl.contains("/thumbnail.php") ? iconUrl : Url.getThumbnailPath(user, iconUrl, 128);
			final String cache = Utils.getCachePath(url, user.id);
			rtn = FileInfo.isFileOk(cache);
		} else {
			rtn = true;
		}
		return rtn;
	}
	
	public static void setRectIcon(final User user, final ImageView iconView, String iconUrl) {
		setIcon(user, iconView, iconUrl, 128, true);
	}
	
	public static void setCycleIcon(final User user, final ImageView iconView, String iconUrl) {
		setIcon(user, iconView, iconUrl, 128, false);
	}
	
	private static void setIcon(final User user, final ImageView iconView, String iconUrl, final int bound, final boolean isRect) {
		if (iconView == null) return;
		// Clearing the tag makes any pending callback for an earlier URL on this view fail its tag
		// check and skip.
		iconView.setTag(null);
		try {
			if (iconUrl == null || iconUrl.trim().length() == 0) {
				if (isRect) {
					iconView.setImageResource(R.drawable.file_waiting);
				} else {
					iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
			} else if (iconUrl.equalsIgnoreCase("resource")) {
				if (isRect) {
					iconView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				} else {
					iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
			} else if (iconUrl.trim().toLowerCase().startsWith("resource://")) {
				iconView.setImageDrawable(Drawables.getDrawable(user.context, iconUrl));
			} else if (iconUrl.trim().toLowerCase().startsWith("file://")) {
				// Local files are decoded synchronously and scaled to bound, and the non-rect
				// variant goes through Effects.cycle; a null bitmap falls back to the placeholder.
				final Bitmap tmp = Drawables.createBitmapByOrientation(iconUrl, bound);
				Bitmap bmp = Drawables.getThumbBitmap(tmp, bound, true);
				if (!isRect) bmp = Effects.cycle(bmp);
				if (bmp != null) {
					iconView.setImageBitmap(bmp);
				} else {
					if (isRect) {
						iconView.setImageResource(R.drawable.file_waiting);
					} else {
						iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					}
				}
			} else if (iconUrl.trim().toLowerCase().startsWith("http://") || iconUrl.startsWith("https://")) {
				final String url = iconUrl.contains("/thumbnail.php") ? iconUrl : Url.getThumbnailPath(user, iconUrl, bound);
				final String cache = Utils.getCachePath(url, user.id);
				// The gray placeholder appears only when no usable cache file exists; otherwise
				// the old image stays until the decoded one replaces it.
				if (!FileInfo.isFileOk(cache)) {
					iconView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				}
				// The tag must be set before run, because a cache hit calls the callback at once
				// and the callback compares against this tag.
				iconView.setTag(cache);
				new Cacher(user.context).run(url, cache, new Runnable() {
					@Override public void run() {
						try {
							// Skip if the view has meanwhile been assigned another icon
							if (cache.equals(iconView.getTag())) {
								// Decoding happens in the callback, and only the finished bitmap
								// is posted to the UI thread.
								final Bitmap thumb = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(cache, bound), bound, true);
								final Bitmap b = isRect ? thumb : Effects.cycle(thumb);
								((Activity)user.context).runOnUiThread(new Runnable() {
									@Override public void run() {
										try {
											if (b != null) {
												iconView.setImageBitmap(b);
											} else {
												if (isRect) {
													iconView.setImageResource(R.drawable.file_waiting);
												} else {
													iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
												}
											}
										} catch (Error|Exception e) {}
									}
								});
							}
						} catch (Error|Exception e) {}
					}
				});
			} else {
				if (isRect) {
					iconView.setImageResource(R.drawable.file_waiting);
				} else {
					iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
			}
		} catch (Error e) {
		} catch (Exception e) {}
	}

	public static void setImage(final User user, final ImageView view, final String path) {
		if (path == null) return;
		final String cache = Utils.getCachePath(path, user.id);
		final Runnable onCached = new Runnable() {
			@Override public void run() {
				// Full images are bounded to 1024 px; Progress.hide runs whether or not decoding
				// succeeds.
				final Bitmap b = Drawables.getBoundedBitmap(cache, 1024);
				Progress.hide(user.context);
				if (b != null) {
					((Activity)user.context).runOnUiThread(new Runnable() {
						@Override public void run() {
							view.setImageBitmap(b);
						}
					});
				}
			}
		};
		// This listener replaces the default one so that a failed download also hides the progress
		// indicator, besides logging and deleting the cache file.
		new Cacher(user.context).run(path, cache, onCached, new Downloader.DownloadProgressListener() {
			@Override public void run(final String url, final String p, final int status, final long totalSize, final long downloadedSize, final String message, Runnable stopTheDownload) {
				if (status == Downloader.DOWNLOAD_PROGRESS_DONE) {
					((Activity)user.context).runOnUiThread(onCached);
				} else if (status == Downloader.DOWNLOAD_PROGRESS_TIMEOUT || status == Downloader.DOWNLOAD_PROGRESS_EXCEPTION) {
					LogList.logError("Cacher:" + url, "Download failed:" + message);
					Utils.removeFiles(cache);
					((Activity)user.context).runOnUiThread(new Runnable() {
						@Override public void run() {
							Progress.hide(user.context);
						}
					});
				}
			}
		});
	}
	
	public static void setEmergingImage(final User user, final ImageView view, final String path) {
		if (path == null) return;
		final String cache = Utils.getCachePath(path, user.id);
		// With the default listener the callback runs only on a cache hit or a completed download.
		new Cacher(user.context).run(path, cache, new Runnable() {
			@Override public void run() {
				final Bitmap b = Drawables.getBoundedBitmap(cache, 1024);
				Progress.hide(user.context);
				if (b != null) {
					ImageSelector.setEmergingImage(view, new BitmapDrawable(user.context.getResources(), b));
				}
			}
		});
	}
	
	public static void setEmergingImage(final User user, final ImageView view, final String path, final int width, final int height) {
		if (path == null) return;
		final String cache = Utils.getCachePath(path, user.id);
		new Cacher(user.context).run(path, cache, new Runnable() {
			@Override public void run() {
				// The image is first bounded by the larger of width and height and then
				// thumbnailed to width by height, so 300 by 200 decodes at up to 300 px.
				final Bitmap b = Drawables.getThumbBitmap(Drawables.getBoundedBitmap(cache, Math.max(width, height)), width, height, true);
				Progress.hide(user.context);
				if (b != null) {
					ImageSelector.setEmergingImage(view, new BitmapDrawable(user.context.getResources(), b));
				}
			}
		});
	}
}
