/*
 * Holds a gallery's display and access settings, read from the query arguments of a URL and
 * written back as a query string. The URL constructor keeps each field's default unless its key is
 * present. toUrlArguments writes every field. The round trip is not exact: it writes the md5 of
 * password instead of the stored value, and it always writes UTF-8 as the encoding whatever the
 * encoding field holds. GalParser builds one of these from the first line of a gallery index.
 */
package torsalor.up.media.gallery;

import java.util.HashMap;

import torsalor.up.util.Network;
import torsalor.up.util.Encode;
import torsalor.up.util.Html;
import torsalor.up.util.Utils;

public class GalArguments {

	/**
	 * With PASSWORD_STATIC, GalParser mixes the entered password into the decryption key. With
	 * PASSWORD_DYNAMIC, its getKey ignores the password.
	 */
	public static final int PASSWORD_NONE = 0;
	public static final int PASSWORD_STATIC = 1;
	public static final int PASSWORD_DYNAMIC = 2;

	public String url = "";

	public String encoding = "UTF-8";
	public float width = 0.8f;
	public float height = 0.8f;
	public float spacing = 0.0f;
	public boolean reflect = true;
	public String animation = "rotation:0 0 0;zoom:-400;";
	public int orientation = 1;
	public boolean menu = true;

	public String galId = null;
	public String userId = null;
	public String userName = null;
	public int ensize = 0;
	public String password = null;
	public int passwordType = PASSWORD_NONE;

	public GalArguments() {

	}

	public GalArguments(String url) {
		// Only the stored url is cleaned. The arguments below are read from the raw parameter.
		this.url = Html.getCleanedUrl(url);
		HashMap<String, String> argus = Network.getUrlArguments(url);
		if (argus != null) {
			if (argus.containsKey("galleryEncoding")) 
				encoding = argus.get("galleryEncoding");
			// Only the exact value "landscape" selects 0. Any other value keeps the default of 1,
			// which toUrlArguments writes back as "portrait".
			if (argus.containsKey("galleryOrientation") && argus.get("galleryOrientation").equals("landscape")) orientation = 0;
			if (argus.containsKey("menu"))
				menu = !argus.get("menu").equals("0");
			if (argus.containsKey("galleryAnimation"))
				animation = Encode.unescape(argus.get("galleryAnimation"));
			if (argus.containsKey("width"))
				width = Utils.getFloat(argus.get("width"), 0.8f);
			if (argus.containsKey("height"))
				height = Utils.getFloat(argus.get("height"), 0.8f);
			if (argus.containsKey("spacing")) 
				spacing = Utils.getFloat(argus.get("spacing"),0.0f);
			if (argus.containsKey("reflect"))
				reflect = !argus.get("reflect").equals("0");
			if (argus.containsKey("galid"))
				galId = argus.get("galid");
			if (argus.containsKey("userid"))
				userId = argus.get("userid");
			if (argus.containsKey("username"))
				userName = Encode.unescape(argus.get("username"));
			if (argus.containsKey("ensize"))
				ensize = Utils.getInt(argus.get("ensize"), 0);
			if (argus.containsKey("password"))
				password = argus.get("password");
			if (argus.containsKey("passwordType")) {
				// An unrecognised number falls back to none, so passwordType=5 gives
				// PASSWORD_NONE.
				int t = Utils.getInt(argus.get("passwordType"), 0);
				if (t == PASSWORD_STATIC) passwordType = PASSWORD_STATIC;
				else if (t == PASSWORD_DYNAMIC) passwordType = PASSWORD_DYNAMIC;
				else passwordType = PASSWORD_NONE;
			}
		}
	}

	public String toUrlArguments() {
		// Java string concatenation writes a null galId or userId as the text "null".
		String argu = "?galid=" + galId;
		argu = argu + "&userid=" + userId;
		argu = argu + "&username=" + Encode.escape(userName);
		argu = argu + "&ensize=" + ensize;
		argu = argu + "&passwordType=" + passwordType;
		// The password is left out entirely when null, and passwordType is still written.
		if (password != null) argu = argu + "&password=" + Encode.md5(password, true);
		argu = argu + "&galleryEncoding=UTF-8";
		argu = argu + "&galleryOrientation=" + (orientation == 0 ? "landscape" : "portrait");
		argu = argu + "&menu=" + (menu ? 1 : 0);
		argu = argu + "&width=" + width;
		argu = argu + "&height=" + height;
		argu = argu + "&spacing=" + spacing;
		argu = argu + "&reflect=" + (reflect ? 1 : 0);
		argu = argu + "&galleryAnimation=" + Encode.escape(animation);
		return argu;
	}
}
