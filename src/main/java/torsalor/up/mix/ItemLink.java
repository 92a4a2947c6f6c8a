/*
 * Link entry of a mix with icon, caption and link strings; it loads, uploads and serialises them
 * the same way as ItemImage but holds no bitmap or decoder.
 */
package torsalor.up.mix;

import java.util.HashMap;

import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class ItemLink implements Item {

	public static final String TYPE = "link";

	private String id = null;
	public String getId() { return id; }
	public String getType() { return TYPE; }
	
	public void resetId(User user, int index) {
		if (user != null) id = Mix.getUniqueId(user, TYPE, index);
	}
	
	public String icon = "";
	public String text = "";
	public String link = "";
	
	public ItemLink(HashMap<String, String> map) {
		super();
		if (map != null) {
			if (map.containsKey("id")) id = map.get("id");
			// A blank id counts as no id, and null decoded values become empty strings.
			if (id != null && id.trim().length() == 0) id = null;
			if (map.containsKey("icon")) icon = Encode.decode(map.get("icon"));
			if (map.containsKey("text")) text = Encode.decode(map.get("text"));
			if (map.containsKey("link")) link = Encode.decode(map.get("link"));
			if (icon == null) icon = "";
			if (text == null) text = "";
			if (link == null) link = "";
		}
	}
	
	public ItemLink(User user) {
		super();
		if (user != null) resetId(user, 0);
	}
	
	@Override
	public boolean upload(User user, Utils.StringRunnable onProgress) {
		icon = Url.uploadFile(user, icon, "mix", onProgress);
		// Links ending in .mp3 or .mp4, in any case, are sent as media together with the already
		// uploaded icon; other links, like the icon, go through file upload.
		if (link != null && (link.trim().toLowerCase().endsWith(".mp3") || link.trim().toLowerCase().endsWith(".mp4"))) {
			link = Url.uploadMedia(user, link, icon, "mix", onProgress);
		} else {
			link = Url.uploadFile(user, link, "mix", onProgress);
		}
		return (icon != null && link != null);
	}

	/**
	 * Writes type=link;id=...;link=...;icon=...;text=...; with the three text values passed
	 * through Encode.encode and a null id written as empty.
	 */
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

	/**
	 * No bitmap or decoder is held, so there is nothing to free.
	 */
	public void destroy() {
		//do nothing
	}
	
}
