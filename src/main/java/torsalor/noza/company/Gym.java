/*
 * Parses one line of semicolon-separated key=value pairs into public fields, decoding each text
 * value with Encode.decode and reading price as a float that falls back to 0. A null line, a line
 * Utils.string2map cannot parse, or a missing key leaves the field at its default: null for name,
 * gym and branch, and empty text for the rest.
 */
package torsalor.noza.company;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/**
 * One gyms.php line: "name=;price=;city=;address=;phone=;icon=;gym=;branch=". A line without
 * name leaves name null.
 */
public class Gym {
	
	public String name = null;
	public float price = 0;
	public String city = "";
	public String address = "";
	public String phone = "";
	public String icon = "";
	public String gym = null;
	public String branch = null;
	
	public Gym(String line) {
		if (line != null) {
			HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (map != null) {
				if (map.containsKey("name")) name = Encode.decode(map.get("name"));
				if (map.containsKey("price")) price = Utils.getFloat(map.get("price"), 0);
				if (map.containsKey("city")) city = Encode.decode(map.get("city"));
				if (map.containsKey("address")) address = Encode.decode(map.get("address"));
				if (map.containsKey("phone")) phone = Encode.decode(map.get("phone"));
				if (map.containsKey("icon")) icon = Encode.decode(map.get("icon"));
				if (map.containsKey("gym")) gym = Encode.decode(map.get("gym"));
				if (map.containsKey("branch")) branch = Encode.decode(map.get("branch"));
			}
		}
	}
	
}
