/*
 * Parses a semicolon-separated key=value string into a comment that also carries column and
 * content details. The base fields come from fixed keys. The type, date and text each accept one
 * of several alternative keys, and the first one present wins. The option text, column, content,
 * mix item and hint fields are set only when their key exists, and otherwise stay null.
 */
package torsalor.noza.column.content;

import java.util.HashMap;

import torsalor.up.doc.Comment;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class ContentComment extends Comment {

	public String option_text = null;
	public String hint = null;
	public String columnId = null;
	public String columnIcon = null;
	public String contentId = null;
	public String contentTitle = null;
	public String mixItem = null;

	@Override
	public Comment parse(String string) {
		// A null input leaves every field untouched and returns the same object, so callers can
		// chain parse without a check.
		if (string == null) return this;
		HashMap<String, String> map = Utils.string2map(string, ";", "=", true);
		if (map == null) return this;
		// Any exception stops parsing, keeps the fields already assigned and still returns this.
		try {
			id = map.get("id");
			user_id = map.get("user_id");
			user_sex = Utils.getInt(map.get("user_sex"), 2);
			user_city = Encode.decode(map.get("user_city"));
			if (map.containsKey("comment_type")) {
				// Keys are tried in a fixed order, so with both comment_type and choice present
				// only comment_type counts. The fallback passed to getInt also differs: 0 here,
				// and -1 for the two choice keys.
				typeOrChoice = Utils.getInt(map.get("comment_type"), 0);
			} else if (map.containsKey("choice")) {
				typeOrChoice = Utils.getInt(map.get("choice"), -1);
			} else if (map.containsKey("action_choice")) {
				typeOrChoice = Utils.getInt(map.get("action_choice"), -1);
			}
			if (map.containsKey("comment_date")) {
				date = map.get("comment_date");
			} else if (map.containsKey("choice_date")) {
				date = map.get("choice_date");
			} else if (map.containsKey("action_date")) {
				date = map.get("action_date");
			}
			if (map.containsKey("comment")) {
				comment = Encode.decode(map.get("comment"));
			} else if (map.containsKey("action_data")) {
				comment = Encode.decode(map.get("action_data"));
			} else if (map.containsKey("data")) {
				comment = Encode.decode(map.get("data"));
			}
			if (map.containsKey("action_choice_text")) {
				option_text = Encode.decode(map.get("action_choice_text"));
			}
			if (map.containsKey("column_id")) {
				columnId = Encode.decode(map.get("column_id"));
			}
			if (map.containsKey("column_icon")) {
				columnIcon = Encode.decode(map.get("column_icon"));
			}
			if (map.containsKey("content_id")) {
				contentId = Encode.decode(map.get("content_id"));
			}
			if (map.containsKey("content_title")) {
				contentTitle = Encode.decode(map.get("content_title"));
			}
			if (map.containsKey("mix_item")) {
				mixItem = Encode.decode(map.get("mix_item"));
			}
			if (map.containsKey("hint")) {
				hint = Encode.decode(map.get("hint"));
			}
		} catch (Exception e) {
		}
		return this;
	}

}
