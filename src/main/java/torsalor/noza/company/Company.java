/*
 * Builds a company record from one info string, handed to Utils.string2map with ";" and "=" as
 * separators; each of the four recognised keys that is present sets its field through
 * Encode.decode, and absent keys leave the field null.
 */
package torsalor.noza.company;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class Company {
	
	public String shortname = null;
	public String name = null;
	public String site = null;
	public String icon = null;
	
	public Company(String info) {
		if (info != null) {
			HashMap<String, String> map = Utils.string2map(info, ";", "=", false);
			if (map != null) {
				if (map.containsKey("shortname")) shortname = Encode.decode(map.get("shortname"));
				if (map.containsKey("name")) name = Encode.decode(map.get("name"));
				if (map.containsKey("site")) site = Encode.decode(map.get("site"));
				if (map.containsKey("icon")) icon = Encode.decode(map.get("icon"));
			}
		}
	}
	
}
