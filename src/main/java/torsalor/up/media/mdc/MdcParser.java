/*
 * Reads a collection index from a zip archive into a list of items and a content key. The
 * constructor Base64-decodes index.mdc, takes an optional header line as MdcArguments and turns
 * each later line into an MdcItem. getKey and hasPassword then work from that state.
 */
package torsalor.up.media.mdc;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.log.Log;
import torsalor.up.media.ZipParser;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.Base64;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.Utilities;

public class MdcParser implements ZipParser.ParserInterface {
	
	public final User user;
	public final ZipParser zipParser;
	private final ArrayList<MdcItem> pics = new ArrayList<MdcItem>();
	private String enKey = null;
	private String passwordInput = null;
	
	public MdcParser(final User user, final ZipParser zipParser) {
		this.user = user;
		this.zipParser = zipParser;
		final String config = zipParser.getText("index.mdc", null, "UTF-8");
		if (config==null) {
			Log.log("MdcParser.parse", 1, "No data in the index file.", user.id);
			return;
		}
		try {
			final String decodedConfig = new String(Base64.decode(config), "UTF-8");
			// enKey is the md5 of the whole decoded text, header included, so any change to the
			// index changes the key.
			enKey = Utilities.md5(decodedConfig, true);
			final String[] lines = decodedConfig.replace("\r", "").split("\n");
			int contentStart = 0;
			// An optional first line starting with "?" carries the collection arguments
			if (lines[0].startsWith("?")) { 
				String header = lines[0];
				if (!header.startsWith("?")) header = "?"+header;
				argu = new MdcArguments(header);
				contentStart = 1;
			}
			for(int i = contentStart;i<lines.length;i++) {
				// Each item line holds semicolon-separated name=value pairs; a line yielding no
				// pairs is skipped.
				final HashMap<String,String> map = Utilities.string2map(lines[i], ";", "=", true);
				if (map==null || map.size()==0) continue;
				final MdcItem image = new MdcItem();
				image.isAd = map.containsKey("ad") && map.get("ad").equals("true");
				// An absent type becomes the empty string so MdcItem's type checks are not given
				// null.
				image.type = map.get("type")!=null ? map.get("type") : "";
				image.name = Escape.unescape(map.get("name"));
				image.description = Escape.unescape(map.get("description"));
				image.thumbnail = Escape.unescape(map.get("thumbnail"));
				image.url = Escape.unescape(map.get("url"));
				image.link = Escape.unescape(map.get("link"));
				image.length = Escape.unescape(map.get("length"));
				pics.add(image);
			}
		} catch(Exception e) {
			Log.log("MdcParser.parse", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	public void applyFilterDesc(final ZipParser.FilterDesc filterDesc) {
		// Replaces the key derived from the index.
		enKey = filterDesc.key;
		argu.ensize = filterDesc.size;
	}
	
	public MdcItem getItem(final int index) {
		return pics.get(index);
	}
	
	public int countItem() {
		return pics.size();
	}
	
	public String getKey() {
		// Only a static password mixes the user's input into the key, as md5(enKey + input); a
		// dynamic or absent password returns enKey unchanged.
		return (argu.passwordType==MdcArguments.PASSWORD_STATIC && passwordInput!=null) ? 
				Utilities.md5(enKey+passwordInput, true) : enKey;
	}
	
	public void setPassword(final String password) {
		this.passwordInput = password;
	}
	
	public void destroy() {
		argu = new MdcArguments();
		pics.clear();
		zipParser.destroy();
	}
	
	@Override
	public boolean hasPassword() {
		return argu.passwordType!=MdcArguments.PASSWORD_NONE;
	}
	
	/**
	 * This initializer runs before the constructor body despite its position, so argu is non-null
	 * even when the index is missing or has no header.
	 */
	public MdcArguments argu = new MdcArguments();
	
}
