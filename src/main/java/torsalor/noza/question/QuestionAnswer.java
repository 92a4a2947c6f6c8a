/*
 * Fills a comment-style answer from one server record of semicolon-separated key=value pairs,
 * adding an optional mix item.
 */
package torsalor.noza.question;

import java.util.HashMap;

import torsalor.up.doc.Comment;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class QuestionAnswer extends Comment {
	
	public String mixItem = null;
	
	@Override public Comment parse(String str) {
		// A null input, or one that does not parse into a map, returns this unchanged.
		if (str == null) return this;
		final HashMap<String, String> map = Utils.string2map(str, ";", "=", true);
		if (map == null) return this;
		try {
			id = map.get("id");
			user_id = map.get("user_id");
			user_sex = Utils.getInt(map.get("user_sex"), 2);
			user_city = Encode.decode(map.get("user_city"));
			typeOrChoice = Utils.getInt(map.get("selection"), 0);
			comment = Encode.decode(map.get("comment"));
			date = map.get("answer_date");
			// mixItem stays null unless the record has a mix_item key.
			if (map.containsKey("mix_item")) mixItem = Encode.decode(map.get("mix_item"));
		} catch (Exception e) {}
		return this;
	}
	
}
