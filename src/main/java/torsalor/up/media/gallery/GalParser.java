/*
 * Loads a gallery from a zip archive. It reads "index.gallery", decodes it from Base64 as UTF-8
 * text and uses an optional first line starting with "?" for the GalArguments. It parses each
 * remaining line of semicolon-separated name=value pairs into a GalGalleryImage. The md5 of the
 * decoded text is the default key, which applyFilterDesc can replace. getKey adds a password given
 * through setPassword only for static-password galleries. destroy resets the arguments and images
 * and releases the zip parser.
 */
package torsalor.up.media.gallery;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.log.Log;
import torsalor.up.media.ZipParser;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.Base64;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.Utilities;

public class GalParser implements ZipParser.ParserInterface {

	public final Context context;
	public final User user;
	public final ZipParser zipParser;

	public class GalGalleryImage {
		public String name;
		public String description;
		public String thumbnail;
		public String url;
		public String link;
	}

	private final ArrayList<GalGalleryImage> pics = new ArrayList<GalGalleryImage>();

	private String enKey = null;
	private String passwordInput = null;

	public GalArguments argu = new GalArguments();

	public GalParser(User user, ZipParser zipParser) {
		this.context = user.context;
		this.user = user;
		this.zipParser = zipParser;
		final String config = zipParser.getText("index.gallery", null, "UTF-8");
		// When the index is missing, the parser keeps an empty image list, default arguments and a
		// null key.
		if (config == null) {
			Log.log("GalParser.parse", 1, "No data in the index file.", user.id);
			return;
		}
		try {
			final String config_ = new String(Base64.decode(config), "UTF-8");
			enKey = Utilities.md5(config_, true);
			final String[] s = config_.replace("\r", "").split("\n");
			int start = 0;
			if (s[0].startsWith("?")) {
				String c = s[0];
				if (!c.startsWith("?")) c = "?" + c;
				argu = new GalArguments(c);
				start = 1;
			}
			for (int i = start; i < s.length; i++) {
				final HashMap<String, String> map = Utilities.string2map(s[i], ";", "=", true);
				// A line that gives no pairs is logged and skipped, so item indexes need not match
				// line positions.
				if ((map == null) || (map.size() == 0)) Log.log("GalParser.parse", 1, "Null map.", user.id);
				else {
					final GalGalleryImage image = new GalGalleryImage();
					image.name = Escape.unescape(map.get("name"));
					image.description = Escape.unescape(map.get("description"));
					image.thumbnail = Escape.unescape(map.get("thumbnail"));
					image.url = Escape.unescape(map.get("url"));
					image.link = Escape.unescape(map.get("link"));
					pics.add(image);
				}
			}
		} catch (Exception e) {
			// Any failure, such as invalid Base64, stops parsing here. Images added before the
			// failure and the key already computed are kept.
			Log.log("GalParser.parse", 1, e.getLocalizedMessage(), user.id);
		}
	}

	public void applyFilterDesc(ZipParser.FilterDesc filterDesc) {
		enKey = filterDesc.key;
		// The filter's size replaces any ensize read from the index arguments.
		argu.ensize = filterDesc.size;
	}

	public GalGalleryImage getItem(int index) {
		// ArrayList throws IndexOutOfBoundsException for an index outside 0 to countItem() - 1.
		return pics.get(index);
	}

	public int countItem() {
		return pics.size();
	}

	@Override
	public boolean hasPassword() {
		return argu.passwordType != GalArguments.PASSWORD_NONE;
	}

	public String getKey() {
		// With enKey "K" and password "p", the key is md5("Kp"). Until a password is set, the
		// plain enKey is returned.
		if ((argu.passwordType == GalArguments.PASSWORD_STATIC) && (passwordInput != null))
			return Utilities.md5(enKey + passwordInput, true);
		else return enKey;
	}

	public void setPassword(String password) {
		passwordInput = password;
	}
	
	public void destroy() {
		argu = new GalArguments();
		pics.clear();
		zipParser.destroy();
	}
}
