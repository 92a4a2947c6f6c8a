/*
 * Holds a single-choice poll item as an id plus an ordered list of Option entries, and converts it
 * to and from a semicolon-separated key=value string. The map constructor rebuilds the item from
 * parsed fields, turning the options value of bracketed, encoded chunks back into Option objects,
 * and toXML writes the same shape back out. The User constructor and resetId assign a fresh id
 * from Mix, while toText and upload do no work here.
 */
package torsalor.up.mix.choice;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;

public class ItemSingleChoice implements Item {
	
	public static final int MAX_OPTIONS = 9;
	public static final String TYPE = "singlechoice";
	
	private String id = null;
	public ArrayList<Option> options = new ArrayList<Option>();
	
	public ItemSingleChoice(Context context, HashMap<String, String> map) {
		if (map != null) {
			if (map.containsKey("id")) this.id = map.get("id");
			// A blank or whitespace-only id counts as no id, which toXML then writes as an empty
			// value.
			if (this.id != null && this.id.trim().length() == 0) this.id = null;
			if (map.containsKey("options")) {
				final String text = map.get("options");
				if (text != null && text.contains("[") && text.contains("]")) {
					// Drops only the first and last character, so the value is expected to start
					// with "[" and end with "]"; for example "[a][b]" becomes "a][b", which the
					// split turns into "a" and "b".
					final String string = text.substring(1, text.length() - 1);
					final String[] items = string.split("\\]\\[");
					for(int i = 0; i < items.length; i++) {
						final Option option = new Option(context, Encode.decode(items[i]));
						// Options whose decoded text is blank are dropped, so a stored empty
						// option disappears on reload.
						if (option.text.trim().length() > 0) options.add(option);
					}
				}
			}
		}
	}
	
	public ItemSingleChoice(User user) {
		if (user != null) resetId(user, 0);
	}

	@Override
	public void resetId(User user, int index) {
		if (user != null) this.id = Mix.getUniqueId(user, TYPE, index);
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void destroy() {}

	@Override
	public String toXML() {
		String options = "";
		for(int i = 0; i < this.options.size(); i++) {
			// Each option is encoded before it is bracketed, and the constructor's decode reverses
			// this.
			options += "[" + Encode.encode(this.options.get(i).toString()) + "]";
		}
		String rtn = "";
		rtn += "type=" + TYPE + ";";
		rtn += "id=" + (this.id == null ? "" : this.id) + ";";
		rtn += "options=" + options + ";";
		return rtn;
	}

	@Override
	public String toText() {
		return "";
	}

	@Override
	public boolean upload(User user, Utils.StringRunnable onProgress) {
		return true;
	}
	
}
