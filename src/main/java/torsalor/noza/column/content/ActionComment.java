/*
 * Parses one server line of semicolon-separated key=value pairs into a comment on an action,
 * filling the inherited Comment fields and the action id.
 */
package torsalor.noza.column.content;

import java.util.HashMap;

import torsalor.up.doc.Comment;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class ActionComment extends Comment{
	
	public String actionId = null;
	
	@Override
	public ActionComment parse(String line) {
		if (line == null) return this;
		HashMap<String, String> map = Utils.string2map(line, ";", "=", true);
		if (map == null) return this;
		try {
			this.id = map.get("id");
			this.user_id = map.get("user_id");
			this.user_sex = Utils.getInt(map.get("user_sex"), 2);
			this.user_city = Encode.decode(map.get("user_city"));
			this.typeOrChoice = Utils.getInt(map.get("selection"), 0);
			this.comment = Encode.decode(map.get("comment"));
			this.date = map.get("comment_date");
			// The comment list keeps only parsed comments whose actionId is non-null, so a line
			// without action_id is dropped; an exception on any key silently leaves the fields set
			// before it.
			this.actionId = Encode.decode(map.get("action_id"));
		} catch (Exception e) {}
		return this;
	}
	
}
