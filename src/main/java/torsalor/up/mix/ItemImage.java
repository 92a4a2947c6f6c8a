/*
 * Image entry of a mix: it holds icon, caption and link strings, restores them from a decoded key
 * map, uploads local files and writes itself back as key=value pairs. ItemImageView stores its
 * decoded bitmap, GIF decoder and fitted layout size here between displays.
 */
package torsalor.up.mix;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.GifDecoder;

public class ItemImage implements Item {

	public static final String TYPE = "image";

	private String id = null;
	public String getId() { return id; }
	public String getType() { return TYPE; }
	
	public void resetId(User user, int index) {
		if (user != null) id = Mix.getUniqueId(user, TYPE, index);
	}
	
	public String icon = "";
	public String text = "";
	public String link = "";
	
	public LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UpLayout.scale(240));
	public void setLayoutParamsByBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Fits the bitmap to the screen width minus a margin. For example, a 1300x800 bitmap with
		// 650 px available gives scale 2.0, so w = 648 and h = 398 after subtracting 2.
		float scale = (float) w / (UpLayout.SCREEN_WIDTH - UpLayout.scale(70));
		w = ((int) (w / scale)) - 2;
		h = ((int) (h / scale)) - 2;
		params = new LinearLayout.LayoutParams(w, h);
	}
	
	/**
	 * Soft reference, so the decoded bitmap can be reclaimed under memory pressure; viewers check
	 * get() for null before using it.
	 */
	public SoftReference<Bitmap> cache = null;
	public GifDecoder decoder = null;
	
	public ItemImage(HashMap<String, String> map) {
		super();
		if (map != null) {
			if (map.containsKey("id")) id = map.get("id");
			// A blank id counts as no id, so toXML writes it empty.
			if (id != null && id.trim().length() == 0) id = null;
			if (map.containsKey("icon")) icon = Encode.decode(map.get("icon"));
			if (map.containsKey("text")) text = Encode.decode(map.get("text"));
			if (map.containsKey("link")) link = Encode.decode(map.get("link"));
			if (icon == null) icon = "";
			if (text == null) text = "";
			if (link == null) link = "";
		}
	}
	
	public ItemImage(User user) {
		super();
		if (user != null) resetId(user, 0);
	}

	public boolean upload(User user, Utils.StringRunnable onProgress) {
		icon = Url.uploadFile(user, icon, "mix", onProgress);
		// Links ending in .mp3 or .mp4, in any case, go through media upload together with the
		// icon value returned above, so the icon must be uploaded first.
		if (link != null && (link.trim().toLowerCase().endsWith(".mp3") || link.trim().toLowerCase().endsWith(".mp4"))) {
			link = Url.uploadMedia(user, link, icon, "mix", onProgress);
		} else {
			link = Url.uploadFile(user, link, "mix", onProgress);
		}
		// Succeeds only when both upload calls returned a non-null value.
		return (icon != null && link != null);
	}
	
	public String toXML() {
		String rtn = "";
		rtn += "type=" + TYPE + ";";
		rtn += "id=" + ((id == null) ? "" : id) + ";";
		rtn += "link=" + Encode.encode(link) + ";";
		rtn += "icon=" + Encode.encode(icon) + ";";
		rtn += "text=" + Encode.encode(text) + ";";
		return rtn;
	}
	
	public String toText() {
		return "";
	}

	public void destroy() {
		if (cache != null && cache.get() != null && !cache.get().isRecycled()) {
			cache.get().recycle();
			cache = null;
		}
		if (decoder != null) decoder.destroy();
	}
	
}
