/*
 * Parses one line of semicolon-separated key=value pairs describing a page element into tag,
 * title, url, width and height. Its methods judge whether the element is a usable image or text
 * block, and a static check judges a cached image file on disk by its presence and pixel size.
 */
package torsalor.up.browser;

import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import torsalor.up.media.Drawables;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.Utilities;

public class WebResource {
	
	/**
	 * Minimum side length in pixels: declared sizes must be at least this, while a cached file
	 * must be strictly larger.
	 */
	public static int IMAGE_MINSIZE = 99;
	public static int TEXT_MINSIZE = 1;
	
	public String tag = null;
	public String title = null;
	public String url = null;
	public int width = -1;
	public int height = -1;
	
	/**
	 * Null input, a null map or any parse exception leaves the defaults of null strings and -1
	 * sizes, so the entry counts as neither image nor text.
	 */
	public WebResource(String source) {
		if (source == null) { return; }
		try {
			final HashMap<String, String> map = Utilities.string2map(source, ";", "=", false);
			if (map != null) {
				if (map.containsKey("tag")) {
					this.tag = map.get("tag").trim().toLowerCase();
				}
				if (map.containsKey("title")) {
					this.title = Escape.unescape(map.get("title"));
					this.title = this.title.trim();
				}
				if (map.containsKey("url")) {
					this.url = Escape.unescape(map.get("url"));
				}
				if (map.containsKey("width")) {
					this.width = Utilities.getInt(map.get("width"), -1);
				}
				if (map.containsKey("height")) {
					this.height = Utilities.getInt(map.get("height"), -1);
				}
			}
		} catch (Exception e) {}
	}
	/**
	 * Needs tag img, a url starting with http, https or file (any case, surrounding spaces
	 * ignored), and both sizes at least 99; e.g. 100 by 99 passes, 100 by 98 fails.
	 */
	public boolean isValidImage() {
		return (tag != null) && (tag.equalsIgnoreCase("img")) &&
		(url != null) && (url.toLowerCase().trim().startsWith("http://") || url.toLowerCase().trim().startsWith("https://") || url.toLowerCase().trim().startsWith("file://")) &&
		(width >= IMAGE_MINSIZE) && (height >= IMAGE_MINSIZE);
	}
	public boolean isValidText() {
		return (tag != null) && (tag.equalsIgnoreCase("div")) && (title != null) && (title.trim().length() >= TEXT_MINSIZE);
	}
	/**
	 * Returns false for a missing, non-regular or empty file; otherwise reads the bitmap bounds
	 * and requires both sides above IMAGE_MINSIZE.
	 */
	public static boolean isValidImageCache(String cachePath) {
		boolean rtn = false;
		final File file = new File(Uri.parse(cachePath).getPath());
		if (!file.exists() || !file.isFile() || file.length() <= 0) {
			return false;
		}
		final Rect rect = Drawables.getBitmapSize("file://" + file.getAbsolutePath());
		if ((rect.width() > IMAGE_MINSIZE) && (rect.height() > IMAGE_MINSIZE)) {
			rtn = true;
		}
		return rtn;
	}
}
