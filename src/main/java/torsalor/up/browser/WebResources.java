/*
 * Turns a newline-separated page dump into WebResource entries, collecting distinct image URLs in
 * pics and distinct text blocks in strings. Each valid image entry has its url swapped for a local
 * cache path during construction, which loadPics and toQuestionContent depend on. loadPics fetches
 * missing images on a worker thread and renames files that are really GIFs. It then replaces pics
 * with the local paths that succeeded and fixes resource urls on the UI thread before calling
 * back. toQuestionContent builds XML from the resources in order, ending with a source link.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.up.media.Drawables;
import torsalor.up.media.mix.MixItemLink;
import torsalor.up.media.mix.MixItemText;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Log;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Downloader;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.Utilities;

public class WebResources {
	
	/**
	 * Every non-blank line yields an entry here in input order, whether valid or not.
	 */
	public final ArrayList<WebResource> resources = new ArrayList<WebResource>();
	/**
	 * Holds remote URLs after construction; once loadPics completes with a callback, it holds the
	 * local paths of images that are present.
	 */
	public ArrayList<String> pics = new ArrayList<String>();
	public ArrayList<String> strings = new ArrayList<String>();
	
	final NozaLayout upLayout;
	
	public WebResources(final NozaLayout upLayout, String source) {
		this.upLayout = upLayout;
		// Unescape the whole dump first, then drop carriage returns so CRLF and LF line ends split
		// the same way.
		source = Escape.unescape(source);
		source = source.replace("\r", "");
		final String[] items = source.split("\n");
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().length() == 0) { continue; }
			final WebResource resource = new WebResource(items[i]);
			if (resource.isValidImage()) {
				// The original URL must be recorded before resource.url is replaced, because getCache
				// needs the remote form.
				if (!pics.contains(resource.url)) {
					pics.add(resource.url);
				}
				resource.url = getCache(resource.url);
			}
			if (resource.isValidText()) {
				// Text entries are kept once per distinct title, compared exactly after the trim
				// done in WebResource.
				if (!strings.contains(resource.title)) {
					strings.add(resource.title);
				}
			}
			resources.add(resource);
		}
	}
	
	/**
	 * Walks resources in order, emitting an image link for each valid image, whose url is by now a
	 * cache path, and a text item for each valid text block, each prefixed by CRLF. A final link
	 * to appendUrl with a localized label is always appended, so even an empty page yields one
	 * item.
	 */
	public QuestionBody toQuestionContent(String title, String appendUrl) {
		QuestionBody rtn = new QuestionBody();
		rtn.title = title;
		for (int i = 0; i < resources.size(); i++) {
			WebResource resource = resources.get(i);
			if (resource.isValidImage()) {
				MixItemLink.LinkInfo linkInfo = new MixItemLink.LinkInfo();
				linkInfo.icon = resource.url;
				rtn.xml += "\r\n" + linkInfo.toXML("image");
			} else if (resource.isValidText()) {
				MixItemText.TextInfo textInfo = new MixItemText.TextInfo();
				textInfo.text = resource.title;
				rtn.xml += "\r\n" + textInfo.toXML();
			}
		}
		MixItemLink.LinkInfo linkInfo = new MixItemLink.LinkInfo();
		linkInfo.link = appendUrl;
		linkInfo.text = upLayout.context.getString(R.string.click_for_source_mix);
		rtn.xml += "\r\n" + linkInfo.toXML("link");
		return rtn;
	}
	
	/**
	 * File URLs come back unchanged, and anything other than http or https gives null. Remote URLs
	 * map to Storage.getCachePath for the current user, with .jpg appended unless the path already
	 * ends in jpg, jpeg, png or gif; e.g. a cache path ending in .webp becomes one ending in
	 * .webp.jpg.
	 */
	private String getCache(String url) {
		String rtn = null;
		if (url == null) { rtn = null;
		} else if (url.toLowerCase().trim().startsWith("file://")) { rtn = url;
		} else if (url.toLowerCase().trim().startsWith("http://") || url.toLowerCase().trim().startsWith("https://")) {
			rtn = Storage.getCachePath(url, upLayout.user.id);
			String ext = Utilities.getExtension(rtn);
			if ((ext == null) ||
				(!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("jpeg") &&
				!ext.equalsIgnoreCase("png") && !ext.equalsIgnoreCase("gif"))
			) {
				rtn += ".jpg";
			}
		} else { rtn = null; }
		return rtn;
	}
	
	public void loadPics(final Runnable onReady, final String userAgent) {
		// With no pics, onReady runs at once on the calling thread and nothing is downloaded.
		if (pics == null || pics.size() == 0) {
			onReady.run();
			return;
		}
		// Pairs each remote URL with its cache path; URLs whose cache path is null are left out.
		final ArrayList<Downloader.DownloadFile> downloadFiles = new ArrayList<Downloader.DownloadFile>();
		for (int i = 0; i < pics.size(); i++) {
			String pic = pics.get(i);
			String file = getCache(pic);
			if (file != null) {
				downloadFiles.add(new Downloader.DownloadFile(pic, file));
			}
		}
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		new Thread() {
			public void run() {
				final ArrayList<String> downloaded = new ArrayList<String>();
				final int count = downloadFiles.size();
				for (int i = 0; i < count; i++) {
					final Downloader.DownloadFile df = downloadFiles.get(i);
					// A path already recorded unchanged is skipped, so a second URL that maps to
					// the same cache path is not fetched again.
					if (downloaded.contains(df.path)) {
						continue;
					}
					// A valid file already in the cache is reused without any network call.
					if (WebResource.isValidImageCache(df.path)) {
						// Content detected as GIF without a .gif suffix is renamed to the path
						// plus .gif, or an existing file of that name is reused, and that new path
						// is recorded; e.g. abc.jpg holding GIF data becomes abc.jpg.gif.
						if (!df.path.toLowerCase().endsWith(".gif") && Drawables.isGif(df.path)) {
							String newPath = df.path + ".gif";
							File newFile = new File(Uri.parse(newPath).getPath());
							if (newFile.exists() && newFile.isFile()) {
								downloaded.add(newPath);
							} else {
								final File file = new File(Uri.parse(df.path).getPath());
								file.renameTo(newFile);
								downloaded.add(newPath);
							}
						} else { downloaded.add(df.path); }
					} else {
						// Otherwise download with a progress label such as 3/10; a failed or
						// too-small download is not recorded, so that image drops out of pics.
						boolean success = download(upLayout, df, (i + 1) + "/" + count, userAgent);
						if (success && WebResource.isValidImageCache(df.path)) {
							if (!df.path.toLowerCase().endsWith(".gif") && Drawables.isGif(df.path)) {
								String newPath = df.path + ".gif";
								File newFile = new File(Uri.parse(newPath).getPath());
								if (newFile.exists() && newFile.isFile()) {
									downloaded.add(newPath);
								} else {
									final File file = new File(Uri.parse(df.path).getPath());
									file.renameTo(newFile);
									downloaded.add(newPath);
								}
							} else { downloaded.add(df.path); }
						}
					}
				}
				Progress.hide(upLayout.context);
				// With a null onReady the results are discarded, and pics and the resource urls
				// stay unchanged.
				if (onReady != null) {
					((Activity) upLayout.context).runOnUiThread(new Runnable() {
						public void run() {
							// Runs on the UI thread so that pics and the urls change where
							// callbacks read them. An img resource whose cache path gained .gif is
							// pointed at the renamed file; this works because resource.url and the
							// download path both come from getCache.
							pics = downloaded;
							for (int i = 0; i < resources.size(); i++) {
								WebResource resource = resources.get(i);
								if (resource.tag != null && resource.tag.equalsIgnoreCase("img") && pics.contains(resource.url + ".gif")) {
									resource.url += ".gif"; 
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
	 * Streams the URL to the path with a GET that carries the given user agent and 10-second
	 * connect and read timeouts. It returns true only after the whole body is written. On failure
	 * it hides the progress, deletes the partial file and returns false, logging every exception
	 * except a timeout.
	 */
	private static boolean download(final NozaLayout upLayout, final Downloader.DownloadFile downloadFile, String progressTitle, String userAgent) {
		Context context = upLayout.context;
		HttpURLConnection connection = null;
		FileOutputStream output = null;
		InputStream input = null;
		File target = null;
		boolean complete = false;
		try {
			URL sourceUrl = new URL(downloadFile.url);
			Progress.show(context, progressTitle);
			HttpURLConnection urlConnection = (HttpURLConnection)sourceUrl.openConnection();						
			urlConnection.setRequestProperty("User-Agent", userAgent);						
			connection = urlConnection;
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.connect();
			// A null file means the path cannot be written; the user is told and nothing is
			// fetched.
			File targetFile = Utilities.prepareWriteFile(downloadFile.path);
			target = targetFile;
			if (targetFile != null) {
				FileOutputStream fileOutput = new FileOutputStream(targetFile);							
				output = fileOutput;
				InputStream inputStream = urlConnection.getInputStream();
				input = inputStream;
				long totalSize = urlConnection.getContentLength();							
				long downloadedSize = 0;
				byte[] buffer = new byte[1024];								
				int bufferLength = 0;
				while((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					if (totalSize > 0) {
						// E.g. 512 of 2048 bytes gives 25%; getContentLength is -1 when no length
						// is sent, and then no percentage is shown.
						int percent = (int)(downloadedSize * 100 / totalSize);
						Progress.show(context, progressTitle + "..." + percent + "%");
					}
				}
				inputStream.close();
				fileOutput.close();
				urlConnection.disconnect();
				// Set just before returning so the finally block keeps the file; finally still
				// runs and closes the streams again quietly.
				complete = true;
				return true;
			} else {
				Progress.hide(context);
				Alert.toast(upLayout.context, "Invalid target path.");
				return false;
			}
		} catch (SocketTimeoutException e) {
			Progress.hide(context);
			return false;
		} catch (Exception e) {
			Progress.hide(context);
			Log.log(downloadFile.url + "=>" + downloadFile.path, 1, e.getLocalizedMessage(), upLayout.user.id);
			return false;
		} finally {
			closeQuietly(input);
			closeQuietly(output);
			if (connection != null) {
				connection.disconnect();
			}
			if (!complete && target != null) {
				target.delete();
			}
		}
	}
	
	/**
	 * Swallows any close failure so cleanup in finally cannot replace the method's result.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) { return; }
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}
}
