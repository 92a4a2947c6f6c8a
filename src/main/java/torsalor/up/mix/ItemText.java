/*
 * A plain text item read from a key/value map and written out by toXML as semicolon-terminated
 * key=value pairs. The keys it writes are the ones the map constructor reads, and any key the map
 * lacks keeps its field default.
 */
package torsalor.up.mix;

import java.util.HashMap;

import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class ItemText implements Item {
	public static final String TYPE = "text";
	private String id = null;
	public String text = "";
	public int textSize = 17;
	public String textColor = "#444444";
	public String textBg = "#F0F0F0";
	public int padding = 0;
	public String gravity = "left";
	public boolean bold = false;

	public ItemText(final HashMap<String, String> map) {
		if (map != null) {
			if (map.containsKey("id"))
				id = map.get("id");
			// A blank id is treated as no id; toXML then writes id= with nothing after it.
			if (id != null && id.trim().length() == 0)
				id = null;
			if (map.containsKey("text"))
				text = Encode.decode(map.get("text"));
			if (map.containsKey("size"))
				textSize = Utils.getInt(map.get("size"), textSize);
			if (map.containsKey("color"))
				textColor = map.get("color");
			if (map.containsKey("bg"))
				textBg = map.get("bg");
			if (map.containsKey("padding"))
				padding = Utils.getInt(map.get("padding"), padding);
			if (map.containsKey("gravity"))
				gravity = map.get("gravity");
			if (map.containsKey("bold")) {
				final String boldValue = map.get("bold");
				// Bold is true for 1 or true in any case; toXML writes true or false, which this
				// check reads back.
				bold = "1".equalsIgnoreCase(boldValue)
						|| "true".equalsIgnoreCase(boldValue);
			}
		}
	}

	/**
	 * Without a user no id is made, and getId returns null until resetId is called with one.
	 */
	public ItemText(final User user) {
		if (user != null)
			resetId(user, 0);
	}

	@Override
	public void resetId(final User user, final int index) {
		if (user != null)
			id = Mix.getUniqueId(user, ItemText.TYPE, index);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String toXML() {
		String rtn = "";
		rtn += "type=" + ItemText.TYPE + ";";
		rtn += "id=" + (id == null ? "" : id) + ";";
		// Only the text goes through Encode, matching the decode in the map constructor; the other
		// values are written as they are.
		rtn += "text=" + Encode.encode(text) + ";";
		rtn += "size=" + textSize + ";";
		rtn += "color=" + textColor + ";";
		rtn += "bg=" + textBg + ";";
		rtn += "padding=" + padding + ";";
		rtn += "gravity=" + gravity + ";";
		rtn += "bold=" + bold + ";";
		return rtn;
	}

	@Override
	public String toText() {
		return "\n" + text;
	}

	@Override
	public boolean upload(final User user,
			final Utils.StringRunnable onProgress) {
		// Text has nothing to send, so upload reports success without using the user or the
		// progress callback.
		return true;
	}

	@Override
	public void destroy() {
	}
}
