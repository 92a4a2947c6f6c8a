/*
 * Keeps a per-user list of url/password pairs in dp.cfg under the user's root directory. The
 * constructor reads the file, passes the bytes through user.decode, and parses one item per line.
 * save serialises the list, runs it through user.encode and writes it back. find returns the
 * password of the first item whose url matches exactly. update drops items for that url and
 * appends a new one stamped with the current time.
 */
package torsalor.up.media;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.util.Utils;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;

public class DynamicPasswordHistory {
	
	private final User user;

	public DynamicPasswordHistory(User user) {
		this.user = user;
		String filepath = getPath();
		if (filepath == null) return;
		
		byte[] config = Utils.getFileContent(filepath);
		if (config == null) return;
		config = user.decode(config);
		
		String content = new String(config);
		if (content.trim().length() == 0) return;
		String[] lines = content.split("\n");
		if (lines.length == 0) return;
		
		for (int i = 0; i < lines.length; i++) {
			DynamicPasswordItem item = new DynamicPasswordItem(lines[i]);
			// The line constructor sets a missing password to "", so in practice only lines
			// without a url are dropped here.
			if (item.url != null && item.password != null) {
				items.add(item);
			}
		}
	}
	
	/**
	 * Declared after the constructor, but as a field initializer it is set before the constructor
	 * body runs, so the add calls there find a ready list.
	 */
	public final ArrayList<DynamicPasswordItem> items = new ArrayList<DynamicPasswordItem>();
	
	public String find(String url) {
		if (items.size() == 0) return null;
		
		for (int i = 0; i < items.size(); i++) {
			DynamicPasswordItem item = items.get(i);
			if (url.equals(item.url)) return item.password;
		}
		return null;
	}
	
	public void update(String url, String password) {
		if (url == null || password == null) return;
		DynamicPasswordItem item = new DynamicPasswordItem(url, password);
		for (int i = 0; i < items.size(); i++) {
			if (url.equals(items.get(i).url)) items.remove(i);
		}
		items.add(item);
	}
	
	public void save() {
		String filepath = getPath();
		if (filepath == null) return;
		
		String rtn = "";
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i).toString();
			if (item != null) {
				// Items are joined with \n to match the split in the constructor, and items whose
				// toString returns null are skipped.
				if (!rtn.equals("")) rtn += "\n";
				rtn += item;
			}
		}
		
		byte[] rtnb = rtn.getBytes();
		rtnb = user.encode(rtnb);
		Utils.putFileContent(filepath, rtnb);
	}
	
	private String getPath() {
		String root = Utils.getUserRoot(user.id);
		return (root == null) ? null : root + "/dp.cfg";
	}
	
	public static class DynamicPasswordItem {
		public final String url;
		public final String password;
		public final long date;

		public DynamicPasswordItem(String line) {
			// A line has the form url=...;password=...;date=...; with escaped values. A missing
			// date gives 0, and an unparsable one passes 0 to getLong as its fallback.
			HashMap<String, String> map = Utils.string2map(line, ";", "=", true);
			this.url = map.containsKey("url") ? Encode.unescape(map.get("url")) : null;
			this.password = map.containsKey("password") ? Encode.unescape(map.get("password")) : "";
			this.date = map.containsKey("date") ? Utils.getLong(map.get("date"), 0) : 0;
		}
		
		public DynamicPasswordItem(String url, String password) {
			this.url = url;
			this.password = password;
			this.date = System.currentTimeMillis();
		}
		
		public String toString() {
			if (url == null || password == null) return null;
			
			String rtn = "";
			
			// Each value is escaped here and unescaped by the line constructor; date is written as
			// raw milliseconds.
			rtn += "url=" + Encode.escape(url) + ";";
			rtn += "password=" + Encode.escape(password) + ";";
			rtn += "date=" + date + ";";
			
			return rtn;
		}
	}

}
