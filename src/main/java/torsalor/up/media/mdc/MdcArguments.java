/*
 * Holds the settings of a media collection and converts them between URL query arguments and
 * fields. The constructor reads a URL's query into the fields, and toUrlArguments writes them back
 * as a query string.
 */
package torsalor.up.media.mdc;

import java.util.HashMap;

import torsalor.up.util.Network;
import torsalor.up.util.Encode;
import torsalor.up.util.Html;
import torsalor.up.util.Utils;

public class MdcArguments {
	
	public String url = "";
	
	public String encoding = "UTF-8";
	public String mdcId = null;
	public String mdctitle = null;
	public String userId = null;
	public String userName = null;
	public int ensize = 0;
	public int coverTime = -1;
	public String password = null;
	public int passwordType = PASSWORD_NONE;
	
	public MdcArguments() {}
	public MdcArguments(final String url) {
		this.url = Html.getCleanedUrl(url);
		// The arguments are read from the url as passed in, not from the cleaned copy stored
		// above; a null map leaves every field at its default.
		final HashMap<String,String> argus = Network.getUrlArguments(url);
		if (argus==null) return;
		if (argus.containsKey("mdcid")) mdcId = argus.get("mdcid");
		if (argus.containsKey("mdctitle")) mdctitle = Encode.unescape(argus.get("mdctitle"));
		if (argus.containsKey("userid")) userId = argus.get("userid");
		if (argus.containsKey("username")) userName = Encode.unescape(argus.get("username"));
		if (argus.containsKey("ensize")) ensize = Utils.getInt(argus.get("ensize"),0);
		if (argus.containsKey("coverTime")) coverTime = Utils.getInt(argus.get("coverTime"),0);
		if (argus.containsKey("password")) password = argus.get("password");
		if (argus.containsKey("passwordType")) {
			final int type = Utils.getInt(argus.get("passwordType"), 0);
			if (type==1) {
				passwordType = PASSWORD_STATIC;
			} else if (type==2) {
				passwordType = PASSWORD_DYNAMIC;
			} else {
				passwordType = PASSWORD_NONE;
			}
		}
	}
	
	public String toUrlArguments() {
		// A null string field is concatenated as the text "null"; url and encoding are not written
		// out.
		String argu = "?mdcid="+mdcId;
		argu += "&mdctitle="+Encode.escape(mdctitle);
		argu += "&userid="+userId;
		argu += "&username="+Encode.escape(userName);
		argu += "&ensize="+ensize;
		argu += "&coverTime="+coverTime;
		argu += "&passwordType="+passwordType;
		// The password is written only when set, and then as the output of Encode.md5, so parsing
		// this string back stores that output in password.
		if (password!=null) argu += "&password="+Encode.md5(password, true);
		return argu;
	}
	
	public static final int PASSWORD_NONE = 0;
	public static final int PASSWORD_STATIC = 1;
	public static final int PASSWORD_DYNAMIC = 2;
	
}
