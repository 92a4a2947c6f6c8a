/*
 * Holds the author record of a Mix: user id, sex, location, device details and creation time. set
 * copies these from a User and stamps the current standard time, parse reads them from an author
 * record's key-value map, and toXml writes the same keys back for Mix.toXML.
 */
package torsalor.up.mix;

import android.content.Context;

import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class MixAuthor {
	
	private String user_id = null;
	/**
	 * -1 is the default and also the fallback given to Utils.getInt when the parsed value is
	 * passed in.
	 */
	private int user_sex = -1;
	private String user_country = null;
	private String user_province = null;
	private String user_city = null;
	private String user_district = null;
	private String user_device_brand = null;
	private String user_device_model = null;
	private String user_device_operator = null;
	private String create_date = null;
	
	public void set(User user) {
		user_id = user.id;
		user_sex = user.profile.sex;
		user_country = user.profile.country;
		user_province = user.profile.province;
		user_city = user.profile.city;
		user_district = user.profile.district;
		user_device_brand = user.profile.device_brand;
		user_device_model = user.profile.device_model;
		user_device_operator = user.device.operator;
		create_date = Utils.getStandardTime();
	}
	
	/**
	 * Only keys that are present overwrite fields, and a null map changes nothing. user_id and
	 * user_sex are read raw, while the other keys go through Encode.decode, matching how toXml
	 * writes them.
	 */
	public MixAuthor parse(HashMap<String, String> attrs) {
		if (attrs != null) {
			if (attrs.containsKey("user_id")) user_id = attrs.get("user_id");
			if (attrs.containsKey("user_sex")) user_sex = Utils.getInt(attrs.get("user_sex"), -1);
			if (attrs.containsKey("user_country")) user_country = Encode.decode(attrs.get("user_country"));
			if (attrs.containsKey("user_province")) user_province = Encode.decode(attrs.get("user_province"));
			if (attrs.containsKey("user_city")) user_city = Encode.decode(attrs.get("user_city"));
			if (attrs.containsKey("user_district")) user_district = Encode.decode(attrs.get("user_district"));
			if (attrs.containsKey("user_device_brand")) user_device_brand = Encode.decode(attrs.get("user_device_brand"));
			if (attrs.containsKey("user_device_model")) user_device_model = Encode.decode(attrs.get("user_device_model"));
			if (attrs.containsKey("user_device_operator")) user_device_operator = Encode.decode(attrs.get("user_device_operator"));
			if (attrs.containsKey("create_date")) create_date = Encode.decode(attrs.get("create_date"));
		}
		return this;
	}
	
	/**
	 * Null fields are written as empty values; user_id and user_sex are not encoded.
	 */
	public String toXml() {
		String rtn = "type=" + Mix.TYPE_AUTHOR + ";";
		rtn += "user_id=" + (user_id == null ? "" : user_id) + ";";
		rtn += "user_sex=" + user_sex + ";";
		rtn += "user_country=" + Encode.encode(user_country == null ? "" : user_country) + ";";
		rtn += "user_province=" + Encode.encode(user_province == null ? "" : user_province) + ";";
		rtn += "user_city=" + Encode.encode(user_city == null ? "" : user_city) + ";";
		rtn += "user_district=" + Encode.encode(user_district == null ? "" : user_district) + ";";
		rtn += "user_device_brand=" + Encode.encode(user_device_brand == null ? "" : user_device_brand) + ";";
		rtn += "user_device_model=" + Encode.encode(user_device_model == null ? "" : user_device_model) + ";";
		rtn += "user_device_operator=" + Encode.encode(user_device_operator == null ? "" : user_device_operator) + ";";
		rtn += "create_date=" + Encode.encode(create_date == null ? "" : create_date) + ";";
		return rtn;
	}
	
	public String geId() { return user_id; }
	public String getCreateDate() { return (create_date != null) ? create_date : ""; }
	
	/**
	 * Joins city and district with no separator, skipping blank values and the literal "null".
	 * When both are skipped it returns the unknown_city resource string.
	 */
	public String getLocation(Context context) {
		String rtn = "";
		if (user_city != null && user_city.length() > 0 && !user_city.equalsIgnoreCase("null")) rtn += user_city;
		if (user_district != null && user_district.length() > 0 && !user_district.equalsIgnoreCase("null")) rtn += user_district;
		if (rtn.trim().length() == 0) rtn = context.getString(R.string.unknown_city);
		return rtn;
	}
	
	/**
	 * Maps the stored code through Profile.getSexName, so -1 gets whatever name that method gives
	 * it.
	 */
	public String getSex(Context context) {
		return Profile.getSexName(context, user_sex);
	}
}
