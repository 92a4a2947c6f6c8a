package torsalor.up.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Index letter of a name for sorting and the letter strip (Alpha.LETTERS).
 */
public class PinYin {
	
	private static final String OTHER = "#";
	
	/**
	 * The uppercase initial of the first character: the letter or digit itself, or the first letter
	 * of a Chinese character's pinyin. Anything else, and null or empty names, give OTHER.
	 */
	public static String getFirst(String name) {
		if (name == null || name.trim().length() == 0) return OTHER;
		final char c = name.trim().charAt(0);
		if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(c).toUpperCase();
		}
		try {
			final String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				return pinyins[0].substring(0, 1).toUpperCase();
			}
		} catch (Exception e) {}
		return OTHER;
	}
	
}
