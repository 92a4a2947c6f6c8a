/*
 * Holds one user's profile as public fields, and moves it between three forms: a SharedPreferences
 * store (preparePreference and set(SharedPreferences)), a string-to-string map (set(HashMap)), and
 * a "key=value;" text built by toString. The map and text use the same key names, and text fields
 * pass through Encode on the way in and out. The remaining methods only read fields and build
 * display strings from Android string resources: a fallback user name, distance to another user's
 * profile, location and login summaries, and names for the sex codes 0 to 7 kept in sex and
 * accept.
 */
package torsalor.up.sns.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class Profile {
	/**
	 * Only these two strings start as null; every other text field starts as "". The loaders below
	 * can still leave other fields null.
	 */
	public String forbidden = null;
	public String forbidden_reason = null;

	/**
	 * -1 means not set yet: isInfoReady requires sex >= 0, and getSexName turns any value outside
	 * 0..7 into the unknown string.
	 */
	public int sex = -1;
	public String photo = "";
	public String slogan = "";
	public String username = "";
	public String userpassword = "";
	public String usercode = "";
	public int notice_alert = 0;
	public int accept_time = 0;
	/**
	 * Codes are wrapped in square brackets and run together. The default lists all eight codes
	 * 0..7, which getTargetSexString and getTargetSexList parse back out.
	 */
	public String accept = "[0][1][2][3][4][5][6][7]";
	public String phone_number = "";
	public String phone_number_2 = "";
	public String real_id = "";
	public String device_id = "";
	public String device_brand = "";
	public String device_model = "";
	public String country = "";
	public String province = "";
	public String city = "";
	public String district = "";
	public String address = "";
	public String company = "";
	public String company_site = "";
	public String loc_time = "";
	public int loc_error_code = -1;
	/**
	 * A latitude or longitude of exactly 0 is treated as "no position" by getDistance, so a real
	 * point on the equator or prime meridian never gets a distance.
	 */
	public double loc_latitude = 0d;
	public double loc_lontitude = 0d;
	public double loc_radius = 0d;
	public int grade = 1;
	public long score_access = 0;
	public long score_attractive = 0;
	public String create_date = "";
	public String source = "";
	public int login_times = 0;
	/**
	 * Unlike the other fields this one is private, so other code can only set it through the two
	 * set methods. It is read only by preparePreference, toString and getSummaryInfo.
	 */
	private String last_login = "";
	public int is_coach = 0;
	public String coach_name = "";
	public String coach_id = "";
	public String coach_intro = "";
	public String coach_homepage = "";
	public String coach_phone = "";
	public String coach_qq = "";
	public String coach_resume = "";
	public String coach_qualifications = "";
	public String coach_requestdate = "";
	public String coach_deny_reason = "";

	/**
	 * Writes every field under a key equal to its field name and does not commit, so the caller
	 * must still call apply or commit on the editor. set(SharedPreferences) reads back these exact
	 * keys, so a key renamed here must be renamed there too.
	 */
	public void preparePreference(SharedPreferences.Editor editor) {
		editor.putString("forbidden", forbidden);
		editor.putString("forbidden_reason", forbidden_reason);
		editor.putInt("notice_alert", notice_alert);
		editor.putInt("accept_time", accept_time);
		editor.putString("accept", accept);

		editor.putInt("sex", sex);
		editor.putString("photo", photo);
		editor.putString("slogan", slogan);
		editor.putString("username", username);
		editor.putString("userpassword", userpassword);
		editor.putString("usercode", usercode);
		editor.putString("phone_number", phone_number);
		editor.putString("phone_number_2", phone_number_2);
		editor.putString("real_id", real_id);
		editor.putString("device_id", device_id);
		editor.putString("device_brand", device_brand);
		editor.putString("device_model", device_model);
		editor.putInt("grade", grade);
		editor.putLong("score_access", score_access);
		editor.putLong("score_attractive", score_attractive);
		editor.putString("create_date", create_date);
		editor.putString("source", source);
		editor.putInt("login_times", login_times);
		editor.putString("last_login", last_login);
		editor.putString("country", country);
		editor.putString("province", province);
		editor.putString("city", city);
		editor.putString("district", district);
		editor.putString("address", address);
		editor.putString("company", company);
		editor.putString("company_site", company_site);
		editor.putString("loc_time", loc_time);
		editor.putInt("loc_error_code", loc_error_code);
		// SharedPreferences has no double putter, so the coordinates are stored as decimal strings
		// and parsed again in set(SharedPreferences).
		editor.putString("loc_latitude", String.valueOf(loc_latitude));
		editor.putString("loc_lontitude", String.valueOf(loc_lontitude));
		editor.putString("loc_radius", String.valueOf(loc_radius));

		editor.putInt("is_coach", is_coach);
		editor.putString("coach_name", coach_name);
		editor.putString("coach_id", coach_id);
		editor.putString("coach_intro", coach_intro);
		editor.putString("coach_homepage", coach_homepage);
		editor.putString("coach_phone", coach_phone);
		editor.putString("coach_qq", coach_qq);
		editor.putString("coach_resume", coach_resume);
		editor.putString("coach_qualifications", coach_qualifications);
		editor.putString("coach_requestdate", coach_requestdate);
		editor.putString("coach_deny_reason", coach_deny_reason);
	}

	/**
	 * Restores the fields written by preparePreference. Numeric keys fall back to the same
	 * defaults as the field initializers. Missing string keys come back as null, not "", so a
	 * profile loaded from an empty store has null text fields; the display methods below check for
	 * null before using them.
	 */
	public void set(SharedPreferences preference) {
		forbidden = preference.getString("forbidden", null);
		forbidden_reason = preference.getString("forbidden_reason", null);
		notice_alert = preference.getInt("notice_alert", 0);
		accept_time = preference.getInt("accept_time", 0);
		accept = preference.getString("accept", "[0][1][2][3][4][5][6][7]");

		sex = preference.getInt("sex", -1);
		photo = preference.getString("photo", null);
		slogan = preference.getString("slogan", null);
		username = preference.getString("username", null);
		userpassword = preference.getString("userpassword", null);
		usercode = preference.getString("usercode", null);
		phone_number = preference.getString("phone_number", null);
		phone_number_2 = preference.getString("phone_number_2", null);
		real_id = preference.getString("real_id", null);
		device_id = preference.getString("device_id", null);
		device_brand = preference.getString("device_brand", null);
		device_model = preference.getString("device_model", null);
		grade = preference.getInt("grade", 1);
		score_access = preference.getLong("score_access", 0);
		score_attractive = preference.getLong("score_attractive", 0);
		create_date = preference.getString("create_date", null);
		source = preference.getString("source", null);
		login_times = preference.getInt("login_times", 0);
		last_login = preference.getString("last_login", null);
		country = preference.getString("country", null);
		province = preference.getString("province", null);
		city = preference.getString("city", null);
		district = preference.getString("district", null);
		address = preference.getString("address", null);
		company = preference.getString("company", null);
		company_site = preference.getString("company_site", null);
		loc_time = preference.getString("loc_time", null);
		// The error code is not read from the store. It is reset to -1 on every restore, whatever
		// preparePreference wrote.
		loc_error_code = -1;
		// Reads the string saved by preparePreference and passes 0d as the fallback to
		// Utils.getDouble.
		loc_latitude = Utils.getDouble(preference.getString("loc_latitude", "0"), 0d);
		loc_lontitude = Utils.getDouble(preference.getString("loc_lontitude", "0"), 0d);
		loc_radius = Utils.getDouble(preference.getString("loc_radius", "0"), 0d);

		is_coach = preference.getInt("is_coach", 0);
		coach_name = preference.getString("coach_name", null);
		coach_id = preference.getString("coach_id", null);
		coach_intro = preference.getString("coach_intro", null);
		coach_homepage = preference.getString("coach_homepage", null);
		coach_phone = preference.getString("coach_phone", null);
		coach_qq = preference.getString("coach_qq", null);
		coach_resume = preference.getString("coach_resume", null);
		coach_qualifications = preference.getString("coach_qualifications", null);
		coach_requestdate = preference.getString("coach_requestdate", null);
		coach_deny_reason = preference.getString("coach_deny_reason", null);
	}

	/**
	 * Fills the fields from a map keyed by field name. Most text values go through Encode.decode
	 * and null becomes "", so these fields are never null afterwards. Numbers use Utils.getInt,
	 * getLong and getDouble with the same defaults as the field initializers, e.g. a missing
	 * "grade" gives 1.
	 */
	public void set(HashMap<String, String> map) {
		forbidden = Encode.decode(map.get("forbidden"));
		forbidden_reason = Encode.decode(map.get("forbidden_reason"));
		notice_alert = Utils.getInt(map.get("notice_alert"), 0);
		accept_time = Utils.getInt(map.get("accept_time"), 0);
		// Taken as-is with no null check, so a map without "accept" leaves accept null.
		// getTargetSexString and getTargetSexList then return empty results. forbidden,
		// forbidden_reason, source and all coach fields can also end up null.
		accept = map.get("accept");

		photo = Encode.decode(map.get("photo"));
		if (photo == null) {
			photo = "";
		}

		slogan = Encode.decode(map.get("slogan"));
		if (slogan == null) {
			slogan = "";
		}

		sex = Utils.getInt(map.get("sex"), -1);

		username = Encode.decode(map.get("username"));
		if (username == null) {
			username = "";
		}

		// userpassword, both phone numbers, create_date, last_login and loc_time are copied raw,
		// without Encode.decode, matching toString, which writes them unencoded.
		userpassword = map.get("userpassword");
		if (userpassword == null) {
			userpassword = "";
		}

		usercode = Encode.decode(map.get("usercode"));
		if (usercode == null) {
			usercode = "";
		}

		phone_number = map.get("phone_number");
		if (phone_number == null) {
			phone_number = "";
		}

		phone_number_2 = map.get("phone_number_2");
		if (phone_number_2 == null) {
			phone_number_2 = "";
		}

		real_id = map.get("real_id");
		if (real_id == null) {
			real_id = "";
		} else {
			// real_id is percent-decoded with Uri.decode instead of Encode.decode, even though
			// toString writes it with Encode.encode.
			real_id = Uri.decode(real_id);
		}

		device_id = Encode.decode(map.get("device_id"));
		if (device_id == null) {
			device_id = "";
		}

		device_brand = Encode.decode(map.get("device_brand"));
		if (device_brand == null) {
			device_brand = "";
		}

		device_model = Encode.decode(map.get("device_model"));
		if (device_model == null) {
			device_model = "";
		}

		grade = Utils.getInt(map.get("grade"), 1);
		score_access = Utils.getLong(map.get("score_access"), 0);
		score_attractive = Utils.getLong(map.get("score_attractive"), 0);

		create_date = map.get("create_date");
		if (create_date == null) {
			create_date = "";
		}

		source = map.get("source");

		login_times = Utils.getInt(map.get("login_times"), 0);

		last_login = map.get("last_login");
		if (last_login == null) {
			last_login = "";
		}

		country = Encode.decode(map.get("country"));
		if (country == null) {
			country = "";
		}

		province = Encode.decode(map.get("province"));
		if (province == null) {
			province = "";
		}

		city = Encode.decode(map.get("city"));
		if (city == null) {
			city = "";
		}

		district = Encode.decode(map.get("district"));
		if (district == null) {
			district = "";
		}

		address = Encode.decode(map.get("address"));
		if (address == null) {
			address = "";
		}

		company = Encode.decode(map.get("company"));
		if (company == null) {
			company = "";
		}

		company_site = Encode.decode(map.get("company_site"));
		if (company_site == null) {
			company_site = "";
		}

		loc_time = map.get("loc_time");
		if (loc_time == null) {
			loc_time = "";
		}

		loc_error_code = Utils.getInt(map.get("loc_error_code"), -1);

		loc_latitude = Utils.getDouble(map.get("loc_latitude"), 0d);
		loc_lontitude = Utils.getDouble(map.get("loc_lontitude"), 0d);
		loc_radius = Utils.getDouble(map.get("loc_radius"), 0d);

		// Coach fields get no null-to-"" replacement, so keys missing from the map become null.
		is_coach = Utils.getInt(map.get("is_coach"), 0);
		coach_name = Encode.decode(map.get("coach_name"));
		coach_id = Encode.decode(map.get("coach_id"));
		coach_intro = Encode.decode(map.get("coach_intro"));
		coach_homepage = Encode.decode(map.get("coach_homepage"));
		coach_phone = Encode.decode(map.get("coach_phone"));
		coach_qq = Encode.decode(map.get("coach_qq"));
		coach_resume = Encode.decode(map.get("coach_resume"));
		coach_qualifications = Encode.decode(map.get("coach_qualifications"));
		coach_requestdate = Encode.decode(map.get("coach_requestdate"));
		coach_deny_reason = Encode.decode(map.get("coach_deny_reason"));
	}

	/**
	 * Builds "key=value;" pairs in the key names set(HashMap) reads. Text fields go through
	 * Encode.encode; numbers and the raw fields are appended directly. A null raw field therefore
	 * appears as the text "null", e.g. a null source gives "source=null;".
	 */
	@Override
	public String toString() {
		String rtn = "";
		rtn += "forbidden=" + Encode.encode(forbidden) + ";";
		rtn += "forbidden_reason=" + Encode.encode(forbidden_reason) + ";";
		rtn += "notice_alert=" + notice_alert + ";";
		rtn += "accept_time=" + accept_time + ";";
		rtn += "accept=" + accept + ";";

		rtn += "photo=" + Encode.encode(photo) + ";";
		rtn += "slogan=" + Encode.encode(slogan) + ";";
		rtn += "sex=" + sex + ";";
		rtn += "username=" + Encode.encode(username) + ";";
		rtn += "userpassword=" + userpassword + ";";
		rtn += "usercode=" + Encode.encode(usercode) + ";";
		rtn += "phone_number=" + phone_number + ";";
		rtn += "phone_number_2=" + phone_number_2 + ";";
		rtn += "real_id=" + Encode.encode(real_id) + ";";
		rtn += "device_id=" + Encode.encode(device_id) + ";";
		rtn += "device_brand=" + Encode.encode(device_brand) + ";";
		rtn += "device_model=" + Encode.encode(device_model) + ";";
		rtn += "grade=" + grade + ";";
		rtn += "score_access=" + score_access + ";";
		rtn += "score_attractive=" + score_attractive + ";";
		rtn += "create_date=" + create_date + ";";
		rtn += "source=" + source + ";";
		rtn += "login_times=" + login_times + ";";
		rtn += "last_login=" + last_login + ";";
		rtn += "country=" + Encode.encode(country) + ";";
		rtn += "province=" + Encode.encode(province) + ";";
		rtn += "city=" + Encode.encode(city) + ";";
		rtn += "district=" + Encode.encode(district) + ";";
		rtn += "address=" + Encode.encode(address) + ";";
		rtn += "company=" + Encode.encode(company) + ";";
		rtn += "company_site=" + Encode.encode(company_site) + ";";
		rtn += "loc_time=" + loc_time + ";";
		rtn += "loc_error_code=" + loc_error_code + ";";
		rtn += "loc_latitude=" + loc_latitude + ";";
		rtn += "loc_lontitude=" + loc_lontitude + ";";
		rtn += "loc_radius=" + loc_radius + ";";

		rtn += "is_coach=" + is_coach + ";";
		rtn += "coach_name=" + Encode.encode(coach_name) + ";";
		rtn += "coach_id=" + Encode.encode(coach_id) + ";";
		rtn += "coach_intro=" + Encode.encode(coach_intro) + ";";
		rtn += "coach_homepage=" + Encode.encode(coach_homepage) + ";";
		rtn += "coach_phone=" + Encode.encode(coach_phone) + ";";
		rtn += "coach_qq=" + Encode.encode(coach_qq) + ";";
		rtn += "coach_resume=" + Encode.encode(coach_resume) + ";";
		rtn += "coach_qualifications=" + Encode.encode(coach_qualifications) + ";";
		rtn += "coach_requestdate=" + Encode.encode(coach_requestdate) + ";";
		rtn += "coach_deny_reason=" + Encode.encode(coach_deny_reason) + ";";
		return rtn;
	}

	/**
	 * True only when a sex code has been chosen and the username has at least one non-whitespace
	 * character.
	 */
	public boolean isInfoReady() {
		return sex >= 0 && (username != null && username.trim().length() > 0);
	}

	public boolean isPhotoReady() {
		if (photo != null) {
			String tmp = photo.trim().toLowerCase();
			// only http photos that are not on the app's own host count
			return tmp.length() != 0 ? (tmp.startsWith("http://") && !tmp
					.startsWith("http://app.example")) : false;
		} else {
			return false;
		}
	}

	/**
	 * Returns the username when it is not blank. Otherwise it fills the blank_name resource
	 * template by replacing its {city} and {sex} placeholders with the profile's place and sex
	 * name.
	 */
	public String getUserName(Context context) {
		if (username != null && username.trim().length() > 0) {
			return username;
		} else {
			String rtn = context.getString(R.string.blank_name);
			// A city stored as the literal text "null" (in any case) is treated as missing, the
			// same as null or blank.
			String cityStr = city != null && !city.equalsIgnoreCase("null")
					&& !city.trim().equals("") ? city : context
					.getString(R.string.unknown_city);
			// The district is appended only when it is valid and differs from the city. For
			// example city "A" with district "B" gives "AB", while district "A" gives just "A".
			cityStr += district != null
					&& !district.equalsIgnoreCase("null")
					&& !district.trim().equals("")
					&& (city == null || !district.trim().equals(city.trim())) ? district : "";
			rtn = rtn.replace("{city}", cityStr);
			String sexName = Profile.getSexName(context, sex);
			rtn = rtn.replace("{sex}", sexName);
			return rtn;
		}
	}

	/**
	 * Returns this profile's distance from the viewing user's own profile, or a place text if no
	 * distance can be computed. useCityAsDefault picks city plus district as that text; otherwise,
	 * or when both are missing, the unknown_distance string is used.
	 */
	public String getDistance(User user, boolean useCityAsDefault) {
		String text = useCityAsDefault ? (city != null
				&& !city.toLowerCase().equals("null") ? city : "")
				+ (district != null && !district.toLowerCase().equals("null") ? district
						: "")
				: "";
		if (text.length() == 0) {
			text = user.context.getString(R.string.unknown_distance);
		}
		// Both profiles need nonzero latitude and longitude. Location.distanceBetween writes the
		// great-circle distance in meters into distance[0].
		if (loc_latitude != 0d && loc_lontitude != 0d
				&& user.profile.loc_latitude != 0d && user.profile.loc_lontitude != 0d) {
			float[] distance = new float[1];
			Location.distanceBetween(user.profile.loc_latitude,
					user.profile.loc_lontitude, loc_latitude, loc_lontitude,
					distance);
			float dis = distance[0];
			// Up to 1000 m the distance is shown as whole meters, truncated. Above that it shows
			// kilometers with one decimal, truncated: 12345 m gives (int)(123.45) = 123, then 123
			// / 10 = 12.3.
			if (dis <= 1000f) {
				text = String.valueOf((int) dis)
						+ user.context.getString(R.string.meter);
			} else if (!useCityAsDefault || dis < 50000f) {
				text = String.valueOf((int) (dis / 100f) / 10f)
						+ user.context.getString(R.string.kilometer);
			}
		}
		return text;
	}

	/**
	 * Joins province, city and district with no separator, skipping parts that are null, blank or
	 * the text "null". It falls back to unknown_city when nothing is left, then adds the login
	 * count and, if known, the registration time.
	 */
	public String getMySummaryInfo(Context context) {
		String rtn = "";
		rtn += province != null && !province.trim().equals("")
				&& !province.trim().equals("null") ? province : "";
		// The city is dropped when its trimmed value equals the province exactly, so province "X"
		// with city "X" yields "X" once. The province itself is compared untrimmed.
		rtn += city != null && !city.trim().equals("")
				&& !city.trim().equals("null") && !city.trim().equals(province) ? city
				: "";
		rtn += district != null && !district.trim().equals("")
				&& !district.trim().equals("null") ? district : "";
		rtn = rtn.trim().equals("") ? context.getString(R.string.unknown_city)
				: rtn;
		rtn += ", " + context.getString(R.string.loggedin) + " " + login_times
				+ context.getString(R.string.times);
		// A create_date starting with "1970" is treated as unset, the same as blank, and no
		// registration part is added.
		rtn += create_date != null && !create_date.trim().equals("")
				&& !create_date.trim().startsWith("1970") ? ", "
				+ Utils.string2Before(context, create_date)
				+ context.getString(R.string.register) : "";
		return rtn;
	}

	/**
	 * Same place composition and unknown_city fallback as getMySummaryInfo, without the login
	 * count or dates.
	 */
	public String getCity(Context context) {
		String rtn = "";
		rtn += province != null && !province.trim().equals("")
				&& !province.trim().equals("null") ? province : "";
		rtn += city != null && !city.trim().equals("")
				&& !city.trim().equals("null") && !city.trim().equals(province) ? city
				: "";
		rtn += district != null && !district.trim().equals("")
				&& !district.trim().equals("null") ? district : "";
		rtn = rtn.trim().equals("") ? context.getString(R.string.unknown_city)
				: rtn;
		return rtn;
	}

	/**
	 * Like getMySummaryInfo, but it shows the last login time, formatted through
	 * Utils.string2Before, instead of the login count. Dates that are blank or start with "1970"
	 * are skipped.
	 */
	public String getSummaryInfo(Context context) {
		String rtn = "";
		rtn += province != null && !province.trim().equals("")
				&& !province.trim().equals("null") ? province : "";
		rtn += city != null && !city.trim().equals("")
				&& !city.trim().equals("null") && !city.trim().equals(province) ? city
				: "";
		rtn += district != null && !district.trim().equals("")
				&& !district.trim().equals("null") ? district : "";
		rtn = rtn.trim().equals("") ? context.getString(R.string.unknown_city)
				: rtn;
		rtn += last_login != null && !last_login.trim().equals("")
				&& !last_login.trim().startsWith("1970") ? ", "
				+ Utils.string2Before(context, last_login) + " "
				+ context.getString(R.string.loggedin) : "";
		rtn += create_date != null && !create_date.trim().equals("")
				&& !create_date.trim().startsWith("1970") ? ", "
				+ Utils.string2Before(context, create_date)
				+ context.getString(R.string.register) : "";
		return rtn;
	}

	/**
	 * Returns the sex names for the codes in accept, joined by commas in stored order. Codes
	 * outside 0..7 or not parseable as integers are skipped, and duplicates are kept.
	 */
	public String getTargetSexString(Context context) {
		String rtn = "";
		if (accept != null && accept.length() > 0) {
			// Removes the first and last characters and splits on "][". For example "[2][5]"
			// becomes "2][5" and then ["2", "5"], giving the names for 2 and 5.
			String[] arr = accept.substring(1, accept.length() - 1).split("\\]\\[");
			int value;
			for (int i = 0; i < arr.length; i++) {
				value = Utils.getInt(arr[i], -1);
				if (value >= 0 && value <= 7) {
					if (!rtn.equals("")) {
						rtn += ",";
					}
					rtn += Profile.getSexName(context, value);
				}
			}
		}
		return rtn;
	}

	/**
	 * Same parsing as getTargetSexString, but returns the valid codes themselves. A null or empty
	 * accept gives an empty list.
	 */
	public ArrayList<Integer> getTargetSexList() {
		ArrayList<Integer> rtn = new ArrayList<Integer>();
		if (accept != null && accept.length() > 0) {
			String[] arr = accept.substring(1, accept.length() - 1).split("\\]\\[");
			int value;
			for (int i = 0; i < arr.length; i++) {
				value = Utils.getInt(arr[i], -1);
				if (value >= 0 && value <= 7) {
					rtn.add(value);
				}
			}
		}
		return rtn;
	}

	/**
	 * Maps the codes 0 to 7 to their eight type_* resource strings. Any other value, including the
	 * unset -1, returns the unknown string.
	 */
	public static String getSexName(Context context, int sex) {
		switch (sex) {
		case 0:
			return context.getString(R.string.type_littleboy);
		case 1:
			return context.getString(R.string.type_littlegirl);
		case 2:
			return context.getString(R.string.type_boy);
		case 3:
			return context.getString(R.string.type_girl);
		case 4:
			return context.getString(R.string.type_man);
		case 5:
			return context.getString(R.string.type_woman);
		case 6:
			return context.getString(R.string.type_oldman);
		case 7:
			return context.getString(R.string.type_oldwoman);
		default:
			return context.getString(R.string.unknown);
		}
	}

}
