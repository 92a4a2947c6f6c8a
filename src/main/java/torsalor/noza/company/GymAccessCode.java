/*
 * Parses one line of semicolon-separated key=value pairs into a gym access record. Text values
 * pass through Encode.decode, usersex and price are read as numbers, and any key that is absent
 * leaves its field at the default: null for text, -1 for usersex and 0 for price. A null line, or
 * a null map from string2map, leaves every field at its default.
 */
package torsalor.noza.company;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class GymAccessCode {
	
	public String company = null;
	public String gym = null;
	public String branch = null;
	public String create_time = null;
	public String userid = null;
	public String userdomain = null;
	public int usersex = -1;
	public String username = null;
	public String realname = null;
	/**
	 * GymAccess drops records whose id stays null and uses this value as its paging cursor.
	 */
	public String id = null;
	public String confirm_date = null;
	public String confirm_time = null;
	public String confirm_user = null;
	public float price = 0;
	public String purchase_id = null;
	
	public GymAccessCode(String line) {
		if (line != null) {
			HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (map != null) {
				if (map.containsKey("company")) company = Encode.decode(map.get("company"));
				if (map.containsKey("gym")) gym = Encode.decode(map.get("gym"));
				if (map.containsKey("branch")) branch = Encode.decode(map.get("branch"));
				if (map.containsKey("create_time")) create_time = Encode.decode(map.get("create_time"));
				if (map.containsKey("userid")) userid = Encode.decode(map.get("userid"));
				if (map.containsKey("userdomain")) userdomain = Encode.decode(map.get("userdomain"));
				// The fallbacks passed here, -1 and later 0 for price, match the field defaults.
				if (map.containsKey("usersex")) usersex = Utils.getInt(map.get("usersex"), -1);
				if (map.containsKey("username")) username = Encode.decode(map.get("username"));
				if (map.containsKey("realname")) realname = Encode.decode(map.get("realname"));
				if (map.containsKey("id")) id = Encode.decode(map.get("id"));
				if (map.containsKey("confirm_date")) confirm_date = Encode.decode(map.get("confirm_date"));
				if (map.containsKey("confirm_time")) confirm_time = Encode.decode(map.get("confirm_time"));
				if (map.containsKey("confirm_user")) confirm_user = Encode.decode(map.get("confirm_user"));
				if (map.containsKey("price")) price = Utils.getFloat(map.get("price"), 0);
				if (map.containsKey("purchase_id")) purchase_id = Encode.decode(map.get("purchase_id"));
			}
		}
	}
	
}
