/*
 * Parses one line of ";"-separated "key=value" pairs into tag, title, url and size, and judges
 * whether it describes a usable image or text block. The tag is lower-cased, and title and url are
 * unescaped. Fields a line lacks keep their defaults of null and -1.
 */
package torsalor.up.util.browser;

import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class WebResource {
	public String tag = null;
	public String title = null;
	public String url = null;
	public int width = -1;
	public int height = -1;
	
	/**
	 * E.g. "tag=IMG;width=120;height=100" gives tag "img", width 120, height 100 and url null. An
	 * exception keeps the fields already set and leaves the rest at their defaults.
	 */
	public WebResource(String source) {
		if (source == null) return;
		try {
			HashMap<String, String> map = Utils.string2map(source, ";", "=", false);
			if (map == null) return;
			if (map.containsKey("tag")) this.tag = map.get("tag").trim().toLowerCase();
			if (map.containsKey("title")) {
				this.title = Encode.unescape(map.get("title"));
				this.title = this.title.trim();
			}
			if (map.containsKey("url")) {
				this.url = Encode.unescape(map.get("url"));
			}
			if (map.containsKey("width")) this.width = Utils.getInt(map.get("width"), -1);
			if (map.containsKey("height")) this.height = Utils.getInt(map.get("height"), -1);
		}catch (Exception e){return;}
	}
	
	public static final int IMAGE_MINSIZE = 99;
	public static final int TEXT_MINSIZE = 1;
	
	/**
	 * The size check is inclusive, so a 99×99 image passes here, while isValidImageCache needs
	 * more than 99 in both directions.
	 */
	public boolean isValidImage() {
		return (this.tag != null && this.tag.equalsIgnoreCase("img") &&
				this.url != null &&
				(this.url.toLowerCase().trim().startsWith("http://") || this.url.toLowerCase().trim().startsWith("https://") || this.url.toLowerCase().trim().startsWith("file://")) &&
				this.width >= IMAGE_MINSIZE &&
				this.height >= IMAGE_MINSIZE);
	}
	
	public boolean isValidText() {
		return (this.tag != null && this.tag.equalsIgnoreCase("div") &&
				this.title != null &&
				this.title.trim().length() >= TEXT_MINSIZE);
	}
	
	/**
	 * Accepts a cached file only if it is a non-empty regular file whose decoded bounds exceed 99
	 * in both width and height.
	 */
	public static boolean isValidImageCache(String cachePath) {
		boolean result = false;
		File cacheFile = new File(Uri.parse(cachePath).getPath());
		if (cacheFile.exists() && cacheFile.isFile() && (cacheFile.length() > 0)) {
			Rect rect = Drawables.getBitmapSize("file://" + cacheFile.getAbsolutePath());
			if (rect.width() > IMAGE_MINSIZE && rect.height() > IMAGE_MINSIZE) result = true;
		}
		return result;
	}
}
