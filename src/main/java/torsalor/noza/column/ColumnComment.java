/*
 * Parses one semicolon-separated key=value record into comment fields, decoding city and comment
 * text with Encode.decode. Numeric fields fall back to the defaults given to Utils.getInt: 2 for
 * sex, 0 for selection and -1 for star.
 */
package torsalor.noza.column;

import java.util.HashMap;

import torsalor.up.doc.Comment;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class ColumnComment extends Comment {
	public int star = -1;
	public ColumnComment() {
		super();
	}
	
	@Override
	public Comment parse(final String content) {
		if (content == null) return this;
		final HashMap<String, String> map = Utils.string2map(content, ";", "=", true);
		if (map == null) return this;
		try {
			id = map.get("id");
			user_id = map.get("user_id");
			user_sex = Utils.getInt(map.get("user_sex"), 2);
			user_city = Encode.decode(map.get("user_city"));
			typeOrChoice = Utils.getInt(map.get("selection"), 0);
			comment = Encode.decode(map.get("comment"));
			date = map.get("comment_date");
			star = Utils.getInt(map.get("star"), -1);
		} catch (Exception e) {
		}
		return this;
	}

}
