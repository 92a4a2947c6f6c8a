/*
 * Holds one action record parsed from a server line of semicolon-separated key=value pairs. Text
 * fields are run through Encode.decode, while ids are kept raw.
 */
package torsalor.noza.column.content;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class ActionItem {
	
	public String id = null;
	public String user_id = null;
	public String src_id = null;
	public String src_domain = null;
	public String column_id = null;
	public String column_icon = null;
	public String content_id = null;
	public String content_title = null;
	public String mix_item = null;
	public String mix_item_type = null;
	/**
	 * Starts at -1 but is overwritten with Utils.getInt using fallback 0 whenever the line parses
	 * to a map; ActionItemView shows the choice text only for values of 0 or more.
	 */
	public int action_choice = -1;
	public String action_choice_text = null;
	public String action_data = null;
	public String action_date = null;
	public String hint = null;
	
	public ActionItem(final String line) {
		if (line == null) return;
		final HashMap<String, String> map = Utils.string2map(line, ";", "=", true);
		// A null line or map leaves every field at its initial value, and an exception midway
		// keeps the fields set before it.
		if (map == null) return;
		try {
			this.id = map.get("id");
			this.user_id = map.get("user_id");
			this.src_id = map.get("src_id");
			this.src_domain = map.get("src_domain");
			this.column_id = map.get("column_id");
			this.column_icon = Encode.decode(map.get("column_icon"));
			this.content_id = map.get("content_id");
			this.content_title = Encode.decode(map.get("content_title"));
			this.mix_item = map.get("mix_item");
			this.mix_item_type = map.get("mix_item_type");
			this.action_choice = Utils.getInt(map.get("action_choice"), 0);
			this.action_choice_text = Encode.decode(map.get("action_choice_text"));
			this.action_data = Encode.decode(map.get("action_data"));
			this.action_date = Encode.decode(map.get("action_date"));
			// hint is decoded only when the key is present and stays null otherwise.
			if (map.containsKey("hint")) {
				this.hint = Encode.decode(map.get("hint"));
			}
		} catch (Exception e) {}
	}
	
}
