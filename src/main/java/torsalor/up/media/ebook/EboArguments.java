/*
 * Holds an e-book's reader settings and user and book identifiers, with defaults set by the
 * no-argument constructor. The string constructor strips the URL with Html.getCleanedUrl and
 * overrides fields from its query parameters. toUrlArguments writes many of the same parameter
 * names back as a query string. The round trip is not exact: eBookStart and the URL are not
 * written, and the password is written as its MD5.
 */
package torsalor.up.media.ebook;

import java.util.HashMap;

import torsalor.up.util.Network;
import torsalor.up.util.Encode;
import torsalor.up.util.Html;
import torsalor.up.util.Utils;

public class EboArguments {
	/**
	 * Asset URL used as the default for both the page background and the overall background.
	 */
	public static final String BACKGROUND = "file:///android_asset/pageBg.jpg";
	
	public String url;
	public int orientation;
	public int startIndex;
	public String encoding;
	public boolean tryFlip;
	public int fontsize;
	public String fontcolor;
	public String headertext;
	public int pagemargin;
	public String pageback;
	public String background;
	public String menubg;
	
	public String eboData;
	
	public String eboId;
	public String userId;
	public String userName;
	public int ensize;
	public String password;
	public int passwordType;
	public static final int PASSWORD_NONE = 0;
	public static final int PASSWORD_STATIC = 1;
	public static final int PASSWORD_DYNAMIC = 2;
	
	public EboArguments() {
		url = "";
		orientation = 1;
		startIndex = 0;
		encoding = "UTF-8";
		tryFlip = true;
		fontsize = 28;
		fontcolor = "#000000";
		pagemargin = 30;
		pageback = BACKGROUND;
		background = BACKGROUND;
		headertext = "";
		menubg = "darkred";
		
		eboData = "";
		
		eboId = null;
		userId = null;
		userName = null;
		ensize = 0;
		password = null;
		passwordType = PASSWORD_NONE;
	}
	
	public EboArguments(String urlString) {
		this();
		url = Html.getCleanedUrl(urlString);
		HashMap<String, String> argus = Network.getUrlArguments(urlString);
		// Without a parsable argument map, every field keeps its default.
		if (argus == null) return;
		// Orientation: 0 is landscape, 1 is portrait
		if (argus.containsKey("eBookOrientation")) {
			// Any value other than "landscape" gives portrait.
			orientation = argus.get("eBookOrientation").equals("landscape") ? 0 : 1;
		}
		if (argus.containsKey("eBookEncoding")) encoding = argus.get("eBookEncoding");
		// Each numeric field passes its own default as the fallback to Utils.getInt.
		if (argus.containsKey("eBookStart")) startIndex = Utils.getInt(argus.get("eBookStart"), 0);		
		// Only "false", in any case, turns flipping off; any other value turns it on.
		if (argus.containsKey("eBookTryFlip")) tryFlip = !argus.get("eBookTryFlip").equalsIgnoreCase("false");
		if (argus.containsKey("fontsize")) fontsize = Utils.getInt(argus.get("fontsize"), 28);
		if (argus.containsKey("fontcolor")) fontcolor = Encode.unescape(argus.get("fontcolor"));
		if (argus.containsKey("pagemargin")) pagemargin = Utils.getInt(argus.get("pagemargin"), 30);
		if (argus.containsKey("pageback")) pageback = Encode.unescape(argus.get("pageback"));
		if (argus.containsKey("background")) background = Encode.unescape(argus.get("background"));
		if (argus.containsKey("headertext")) headertext = Encode.unescape(argus.get("headertext"));
		if (argus.containsKey("menubg")) menubg = Encode.unescape(argus.get("menubg"));
		
		if (argus.containsKey("eboid")) eboId = argus.get("eboid");
		if (argus.containsKey("userid")) userId = argus.get("userid");
		if (argus.containsKey("username")) userName = Encode.unescape(argus.get("username"));
		if (argus.containsKey("ensize")) ensize = Utils.getInt(argus.get("ensize"), 0);
		if (argus.containsKey("password")) password = argus.get("password");
		if (argus.containsKey("passwordType")) {
			int t = Utils.getInt(argus.get("passwordType"), PASSWORD_NONE);
			// Any number other than 1 or 2 becomes PASSWORD_NONE.
			passwordType = t == PASSWORD_STATIC ? PASSWORD_STATIC : (t == PASSWORD_DYNAMIC ? PASSWORD_DYNAMIC : PASSWORD_NONE);
		}
	}
	
	public String toUrlArguments() {
		// Null identifiers are written as the text "null" by string concatenation.
		String argu = "?eboid=" + eboId;
		argu += "&userid=" + userId;
		argu += "&username=" + Encode.escape(userName);
		argu += "&ensize=" + ensize;
		argu += "&passwordType=" + passwordType;
		if (password != null) {
			// The password is sent as its MD5 rather than the plain text.
			argu += "&password=" + Encode.md5(password, true);
		}
		// Unlike the text fields, the encoding is written without escaping.
		argu += "&eBookEncoding=" + encoding;
		argu += "&eBookOrientation=" + ((orientation == 0) ? "landscape" : "portrait");
		argu += "&eBookTryFlip=" + (tryFlip ? "true" : "false");
		argu += "&headertext=" + Encode.escape(headertext);
		argu += "&fontcolor=" + Encode.escape(fontcolor);
		argu += "&fontsize=" + fontsize;
		argu += "&pagemargin=" + pagemargin;
		argu += "&background=" + Encode.escape(background);
		argu += "&pageback=" + Encode.escape(pageback);
		argu += "&menubg=" + Encode.escape(menubg);
		return argu;
	}
}
