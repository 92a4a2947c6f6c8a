/*
 * Reads an ebook packed in a zip archive. The constructor Base64-decodes "index.ebook" into the
 * EboArguments settings and derives the default key from that text. getData then reads
 * "data.ebook" through a byte filter keyed by getKey and loads the two background drawables. The
 * filters call getKey only while reading, so setPassword and applyFilterDesc must run before
 * getData or getDrawable to affect those reads.
 */
package torsalor.up.media.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import torsalor.up.log.Log;
import torsalor.up.media.Drawables;
import torsalor.up.media.ZipParser;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.Base64;
import torsalor.up.standard.clazz.PageSaver;
import torsalor.up.standard.clazz.Utilities;

public class EboParser implements ZipParser.ParserInterface {
	
	private String enKey = null;
	private String passwordInput = null;
	public Drawable background, pageBack;
	
	public EboArguments argu = new EboArguments();
	
	public final Context context;
	public final ZipParser zipParser;
	public final User user;
	
	public EboParser(User user, ZipParser zipParser) {
		this.context = user.context;
		this.user = user;
		this.zipParser = zipParser;
		final String config = this.zipParser.getText("index.ebook", null, "UTF-8");
		// When the index is missing or fails to decode, argu keeps its default-constructed values
		// and enKey stays null.
		if (config == null) {
			Log.log("EboParser", 1, "No data in the index file.", user.id);
		} else {
			try {
				final String config1 = new String(Base64.decode(config), "UTF-8");
				enKey = Utilities.md5(config1, true);
				argu = new EboArguments(config1);
			} catch (Exception e) {
				Log.log("EboParser", 1, e.getLocalizedMessage(), user.id);
			}
		}
	}
	
	@Override
	public void applyFilterDesc(ZipParser.FilterDesc filterDesc) {
		// This replaces both the key and the size passed to User.decode for images, overriding
		// what the constructor took from the index file.
		enKey = filterDesc.key;
		argu.ensize = filterDesc.size;
	}
	
	public Drawable getDrawable(String url) {
		url = url.trim();
		if (url.contains(" ")) {
			url = url.substring(0, url.indexOf(" "));
		}
		while (url.startsWith("\"")) {
			url = url.substring(1);
		}
		while (url.endsWith("\"")) {
			url = url.substring(0, url.length() - 1);
		}
		final String lowerCaseUrl = url.toLowerCase().trim();
		if (lowerCaseUrl.startsWith("file:///android_asset/")) {
			return Drawables.getDrawable(context, url, new ColorDrawable(Color.TRANSPARENT));
		} else if (
			lowerCaseUrl.startsWith("file://") ||
			lowerCaseUrl.startsWith("http://") ||
			lowerCaseUrl.startsWith("https://")
		) {
			// Only the text after the last slash of the cleaned url is used as the archive entry
			// name, so a.png in the example above.
			String name = PageSaver.getCleanedUrl(url);
			if (name.contains("/")) {
				name = name.substring(name.lastIndexOf("/") + 1);
			}
			// Image bytes go through User.decode with argu.ensize, unlike the data file in
			// getData, and a missing entry yields a transparent drawable.
			final Bitmap drawable = zipParser.getBitmap(name, new ZipParser.ByteFilter() {
				public byte[] run(byte[] bytes, long position, int length, int totalLength) {
					return User.decode(bytes, getKey().getBytes(), argu.ensize);
				}
			});
			if (drawable == null) return new ColorDrawable(Color.TRANSPARENT);
			else return new BitmapDrawable(drawable);
		} else {
			return Drawables.getDrawable(context, url, new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	public void getData() {
		argu.eboData = zipParser.getText("data.ebook", new ZipParser.ByteFilter() {
			public byte[] run(byte[] bytes, long position, int length, int totalLength) {
				return User.decode(bytes, getKey());
			}
		}, argu.encoding);
		if (argu.eboData == null) {
			Log.log("EboParser.getData", 1, "No data in the data file.", user.id);
		} else {
			background = this.getDrawable(argu.background);
			pageBack = this.getDrawable(argu.pageback);
		}
	}
	
	public String getKey() {
		String key = enKey;
		// Only password type 1 mixes the typed password into the key; with any other type, or
		// before setPassword is called, enKey is returned unchanged.
		if (argu.passwordType == 1 && passwordInput != null) {
			key = Utilities.md5(key + passwordInput, true);
		}
		return key;
	}
	
	public void setPassword(String password) {
		passwordInput = password;
	}
	
	public void destroy() {
		argu = new EboArguments();
		zipParser.destroy();
	}
	
	@Override
	public boolean hasPassword() {
		return argu.passwordType != 0;
	}
	
}
