package torsalor.up.util.file;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/**
 * One file the user has stored on the server, as listed by files/files.php. A line reads
 * "id=12;name=<escaped>;path=<escaped url>;cover=<escaped url>;length=<milliseconds>", with name,
 * path and cover URL-encoded. A line without an id leaves id null.
 */
public class WebFileItem {
	
	public static abstract class OnWebFileSelected {
		public abstract void run(WebFileItem item);
	}
	
	public String id = null;
	public String name = null;
	public String path = null;
	public String cover = null;
	/**
	 * Play length in milliseconds; 0 when unknown.
	 */
	public long length = 0;
	
	public WebFileItem(String line) {
		final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
		if (map == null) return;
		if (map.containsKey("id")) id = map.get("id");
		if (map.containsKey("name")) name = Encode.decode(map.get("name"));
		if (map.containsKey("path")) path = Encode.decode(map.get("path"));
		if (map.containsKey("cover")) cover = Encode.decode(map.get("cover"));
		if (map.containsKey("length")) length = Utils.getLong(map.get("length"), 0);
	}
	
	/**
	 * Length as HH:MM:SS, for example "00:03:25".
	 */
	public String getLength() {
		return Utils.getTimeLength((int) length);
	}

}
