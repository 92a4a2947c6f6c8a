package torsalor.up.util;

import android.net.Uri;

import java.security.MessageDigest;

/**
 * Text encodings shared by requests, stored records and cache names. encode/decode are the same
 * as torsalor.noza.Storage.encode/decode, except that encode gives "" for null as
 * torsalor.up.standard.Storage.encode does; escape/unescape follow JavaScript's escape() format.
 */
public class Encode {
	
	private static final String REPLACE_SINGLEQUOTES = "___singlequotes___";
	private static final String REPLACE_PLUS = "___plus___";
	
	/**
	 * Quotes and pluses become placeholders first, and the result is then percent-encoded. For
	 * example, "a+b c'" becomes "a___plus___b%20c___singlequotes___". null gives "", so an absent
	 * value is sent empty, not as "null".
	 */
	public static String encode(String input) {
		if (input != null) {
			input = input.replace("'", REPLACE_SINGLEQUOTES);
			input = Uri.encode(input.replace("+", REPLACE_PLUS));
		}
		return (input == null) ? "" : input;
	}
	
	/**
	 * Any "+" left after Uri.decode stands for a form-encoded space; only after that are the
	 * placeholders turned back.
	 */
	public static String decode(String input) {
		if (input != null) {
			input = Uri.decode(input);
			input = input.replace("+", " ");
			input = input.replace(REPLACE_SINGLEQUOTES, "'");
			input = input.replace(REPLACE_PLUS, "+");
		}
		return input;
	}
	
	/**
	 * Hex MD5 of the UTF-8 bytes, 32 characters, lowercase when lowerCase is true.
	 */
	public static String md5(String input, boolean lowerCase) {
		if (input == null) return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return lowerCase ? sb.toString() : sb.toString().toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}
	
	private static final String ESCAPE_SAFE = "@*_+-./";
	
	/**
	 * As JavaScript escape(): letters, digits and @*_+-./ stay, other characters below 256 become
	 * %XX and the rest %uXXXX. null gives "" (an index line such as MixDraft's then reads back empty, not "null").
	 */
	public static String escape(String input) {
		if (input == null) return "";
		StringBuilder sb = new StringBuilder(input.length() * 3);
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || ESCAPE_SAFE.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append('%');
				if (c < 16) sb.append('0');
				sb.append(Integer.toHexString(c).toUpperCase());
			} else {
				sb.append("%u");
				String hex = Integer.toHexString(c).toUpperCase();
				for (int j = hex.length(); j < 4; j++) sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	/**
	 * As JavaScript unescape(): %uXXXX and %XX become their characters, and a "%" not followed by
	 * a full hex code is kept as it is, so already unescaped text passes through unharmed.
	 */
	public static String unescape(String input) {
		if (input == null) return null;
		StringBuilder sb = new StringBuilder(input.length());
		int i = 0;
		while (i < input.length()) {
			char c = input.charAt(i);
			if (c == '%') {
				if (i + 6 <= input.length() && input.charAt(i + 1) == 'u' && isHex(input, i + 2, 4)) {
					sb.append((char) Integer.parseInt(input.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} else if (i + 3 <= input.length() && isHex(input, i + 1, 2)) {
					sb.append((char) Integer.parseInt(input.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
	
	private static boolean isHex(String s, int start, int length) {
		for (int i = start; i < start + length; i++) {
			if ("0123456789abcdefABCDEF".indexOf(s.charAt(i)) < 0) return false;
		}
		return true;
	}
	
}
