/*
 * Turns a multi-line page dump into WebResource entries, collects the distinct image URLs and text
 * titles, downloads the images into the user's cache on a worker thread, and builds a Mix from the
 * result. The constructor already swaps each valid image's url for its cache path. loadPics then
 * fills those paths and may append ".gif" to them, and toMix reads the final urls, so calls belong
 * in that order. pics holds remote URLs until loadPics replaces it with the local paths that were
 * loaded.
 */
package torsalor.up.util.browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.ItemText;
import torsalor.up.mix.Mix;
import torsalor.up.util.Downloader;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.LogList;

public class WebResources {
	/**
	 * resources keeps every non-blank line in input order, valid or not; pics and strings hold
	 * each value once.
	 */
	public final ArrayList<WebResource> resources = new ArrayList<WebResource>();
	public ArrayList<String> pics = new ArrayList<String>();
	public ArrayList<String> strings = new ArrayList<String>();
	
	final UpLayout upLayout;
	
	public WebResources(UpLayout upLayout, String text) {
		this.upLayout = upLayout;
		// The whole text is unescaped before being split, and carriage returns are removed so both
		// CRLF and LF line breaks work.
		String[] lines = Encode.unescape(text).replace("\r", "").split("\n");
		for (int i = 0; i < lines.length; i++) {
			if(lines[i].trim().length() == 0) continue;
			WebResource resource = new WebResource(lines[i]);
			if (resource.isValidImage()) {
				// pics keeps the remote URL while resource.url is replaced by its local cache path,
				// which toMix later uses.
				if (!this.pics.contains(resource.url)) this.pics.add(resource.url);
				resource.url = this.getCache(resource.url);	
			}
			if (resource.isValidText()) {
				if (!this.strings.contains(resource.title)) this.strings.add(resource.title);
			}
			this.resources.add(resource);
		}
	}
	
	/**
	 * file URLs are returned unchanged, http and https URLs mapped to a cache path, anything else gives
	 * null. A cache path without a jpg, jpeg, png or gif extension gets ".jpg" appended.
	 */
	private String getCache(String url) {
		if (url == null) return null;
		if (!url.toLowerCase().trim().startsWith("file://")) {
			if (url.toLowerCase().trim().startsWith("http://") || url.toLowerCase().trim().startsWith("https://")) {
				// E.g. a cache path ending ".php" becomes ".php.jpg", while one ending ".png" is
				// kept as is.
				String cache = Utils.getCachePath(url, this.upLayout.user.id);
				String ext = FileInfo.getExtension(cache);
				if (
					!(
						ext != null && (
							ext.equalsIgnoreCase("jpg") ||
							ext.equalsIgnoreCase("jpeg") ||
							ext.equalsIgnoreCase("png") ||
							ext.equalsIgnoreCase("gif")
						)
					)
				) {
					cache += ".jpg";
				}
				return cache;
			} else {
				return null;
			}
		} else {
			return url;
		}
	}
	
	/**
	 * With no pics, onReady runs at once on the calling thread. Otherwise the work runs on a new
	 * thread and onReady runs later on the UI thread.
	 */
	public void loadPics(final Runnable onReady, final String userAgent) {
		if (this.pics == null || this.pics.size() == 0) {
			onReady.run();
			return;
		}
		
		final ArrayList<Downloader.DownloadFile> downloadFiles = new ArrayList<Downloader.DownloadFile>();
		for (int i = 0; i < this.pics.size(); i++) {
			String file = this.pics.get(i);
			// getCache gives the same path the constructor stored in resource.url, so files land
			// where toMix will read them.
			String cache = this.getCache(file);
			if (cache != null) downloadFiles.add(new Downloader.DownloadFile(file, cache));
		}
		
		Progress.show(this.upLayout.context, this.upLayout.context.getString(R.string.waiting));
		new Thread(){
			public void run() {
				final ArrayList<String> downloaded = new ArrayList<String>();
				for (int i = 0, count = downloadFiles.size(); i < count; i++) {
					Downloader.DownloadFile df = downloadFiles.get(i);
					// A path already handled in this run is not processed again.
					if (downloaded.contains(df.path)) continue;
					// An existing valid cache file is reused without downloading. A GIF stored
					// without a .gif suffix is renamed to path + ".gif"; if that name already
					// exists, the existing file is used.
					if (WebResource.isValidImageCache(df.path)) {
						if (!df.path.toLowerCase().endsWith(".gif") && Drawables.isGif(df.path)) {
							String newPath = df.path + ".gif";
							File newFile = new File(Uri.parse(newPath).getPath());
							if (!newFile.exists() || !newFile.isFile()) {
								File file = new File(Uri.parse(df.path).getPath());
								file.renameTo(newFile);
								downloaded.add(newPath);
							} else downloaded.add(newPath);
						} else downloaded.add(df.path);
					} else {
						// The progress prefix counts files, e.g. "2/5". A failed download or an
						// invalid file leaves the path out of downloaded.
						if (download(upLayout, df, (i + 1) + "/" + count, userAgent) && WebResource.isValidImageCache(df.path)) {
							if (!df.path.toLowerCase().endsWith(".gif") && Drawables.isGif(df.path)) {
								String newPath = df.path + ".gif";
								File newFile = new File(Uri.parse(newPath).getPath());
								if (!newFile.exists() || !newFile.isFile()) {
									File file = new File(Uri.parse(df.path).getPath());
									file.renameTo(newFile);
									downloaded.add(newPath);
								} else downloaded.add(newPath);
							} else downloaded.add(df.path);
						}
					}
				}
				// pics is replaced only when onReady is given, since the swap happens inside the
				// UI-thread block.
				Progress.hide(upLayout.context);
				if (onReady != null) {
					((Activity)upLayout.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// After this, pics lists local paths of usable files rather than
							// remote URLs. Image resources whose file was renamed get ".gif"
							// appended, so toMix points at the renamed file.
							pics = downloaded;
							for (int i = 0; i < resources.size(); i++) {
								WebResource resource = resources.get(i);
								if (resource.tag.equalsIgnoreCase("img")) {
									if (pics.contains(resource.url + ".gif")) {
										resource.url = resource.url + ".gif";
									}
								}
							}
							onReady.run();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Adds one item per valid resource in input order, as an image or as text, and always ends
	 * with a link item to url carrying the source label.
	 */
	public Mix toMix(String title, String url) {
		Mix mix = new Mix();
		mix.setTitle(title);
		for (int i = 0; i < this.resources.size(); i++) {
			WebResource resource = this.resources.get(i);
			if (resource.isValidImage()) {
				ItemImage info = new ItemImage(this.upLayout.user);
				info.icon = resource.url;
				mix.add(info);
			}else if (resource.isValidText()) {
				ItemText info = new ItemText(this.upLayout.user);
				info.text = resource.title;
				mix.add(info);
			}
		}
		ItemLink info = new ItemLink(this.upLayout.user);
		info.link = url;
		info.text = this.upLayout.context.getString(R.string.click_for_source_mix);
		mix.add(info);
		return mix;
	}
	
	/**
	 * Fetches by GET with the given user agent and 10-second connect and read timeouts, copying in
	 * 1 KB reads. Returns true only after the stream ends and the file is closed. A timeout hides
	 * the progress without logging, while other failures are logged.
	 */
	private static boolean download(UpLayout upLayout, Downloader.DownloadFile downloadFile, String prefix, String userAgent) {
		Context context = upLayout.context;
		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		File targetFile = null;
		boolean complete = false;
        try {
            URL sourceUrl = new URL(downloadFile.url);
            Progress.show(context, prefix);
            urlConnection = (HttpURLConnection) sourceUrl.openConnection();
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(1000 * 10);
            urlConnection.setReadTimeout(1000 * 10);
            urlConnection.connect();
            // If no target file can be prepared, the user gets a toast and nothing is written.
            targetFile = Utils.prepareWriteFile(downloadFile.path);
            if (targetFile != null) {
                fileOutput = new FileOutputStream(targetFile);
                inputStream = urlConnection.getInputStream();
                long totalSize = urlConnection.getContentLength();
                long downloadedSize = 0;
                byte[] buffer = new byte[1024];
                while (true) {
                    int bufferLength = 0;
                    bufferLength = inputStream.read(buffer);
                    // read returns -1 at end of stream; a zero-length read also ends the loop.
                    if (bufferLength <= 0) break;
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    // e.g. 512 of 2048 bytes gives 25; none when the length is unknown (-1).
                    if (totalSize > 0) {
                        int p = (int) (downloadedSize * 100 / totalSize);
                        Progress.show(context, prefix + "..." + p + "%");
                    }
                }
                inputStream.close();
                fileOutput.close();
                urlConnection.disconnect();
                complete = true;
                return true;
            } else {
            	Progress.hide(context);
            	Alert.toast(upLayout.context, "Invalid target path.");
            	return false;
            }
        }catch (SocketTimeoutException e) {
        	Progress.hide(context);
        } catch (Error e) {
        	Progress.hide(context);
        	LogList.log(downloadFile.url + "=>" + downloadFile.path, e);
        } catch (Exception e) {
        	Progress.hide(context);
        	LogList.log(downloadFile.url + "=>" + downloadFile.path, e);
        } finally {
        	try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
        	try { if (fileOutput != null) fileOutput.close(); } catch (Exception e) {}
        	if (urlConnection != null) urlConnection.disconnect();
        	// A cut-off file would pass the size check later and be reused as a valid image.
        	if (!complete && targetFile != null) targetFile.delete();
        }
        return false;
    }
}
