/*
 * Holds the app's palette as int color constants, each parsed once by Color.parseColor when the
 * class is first loaded, so the values stay fixed for the process. Eight-digit strings put an
 * alpha byte before the RGB: "#88000000" is black at alpha 0x88, which is 136 of 255, about 53%.
 * Six-digit strings are fully opaque. The two arrays group colors for lookup by index, and
 * SEX_ORDER gives a reordering of the SEX_COLORS indices.
 */
package torsalor.up.util;

import android.graphics.Color;

public class Skin {
	
	/**
	 * This family shares black RGB and differs only in alpha, from 0x08 for SUPERLIGHT up to 0xCC
	 * for SUPERDARK. TRANSPARENT_WHITE instead is white at alpha 0xF0.
	 */
	public static final int TRANSPARENT = android.graphics.Color.parseColor("#88000000");
	public static final int TRANSPARENT_SUPERLIGHT = android.graphics.Color.parseColor("#08000000");
	public static final int TRANSPARENT_LIGHT = android.graphics.Color.parseColor("#33000000");
	public static final int TRANSPARENT_DARK = android.graphics.Color.parseColor("#AA000000");
	public static final int TRANSPARENT_SUPERDARK = android.graphics.Color.parseColor("#CC000000");
	public static final int TRANSPARENT_WHITE = android.graphics.Color.parseColor("#F0FFFFFF");
	
	public static final int ORANGE = android.graphics.Color.parseColor("#E9390E");
	public static final int COLORFUL = android.graphics.Color.parseColor("#008AB7");
	public static final int COLORFUL_LIGHT = android.graphics.Color.parseColor("#08AECE");
	public static final int COLORFUL_DARK = android.graphics.Color.parseColor("#007297");
	public static final int COLORFUL_TEXT = android.graphics.Color.parseColor("#3289A3");
	public static final int CHAT_BG = android.graphics.Color.parseColor("#93ECEA");
	public static final int SMILEY_LINE = android.graphics.Color.parseColor("#3AB170");
	public static final int LINE = android.graphics.Color.parseColor("#C0C0C0");
	public static final int BG = android.graphics.Color.parseColor("#F0F0F0");
	public static final int BG_LIGHT = android.graphics.Color.parseColor("#F7F7F7");
	public static final int BG_PRESSED = android.graphics.Color.parseColor("#E7E7E7");
	public static final int BG_PRESSED_DARK = android.graphics.Color.parseColor("#E0E0E0");
	public static final int COLOR = android.graphics.Color.parseColor("#444444");
	public static final int COLOR_DARK = android.graphics.Color.parseColor("#888888");
	public static final int TITLE_BG = android.graphics.Color.parseColor("#303739");
	public static final int TITLE_BG_PRESSED = android.graphics.Color.parseColor("#202020");
	public static final int TITLE_COLOR = android.graphics.Color.parseColor("#D3D0CB");
	/**
	 * This holds the same value as COLOR_DARK, and ORANGE equals SEX_COLORS[5], so changing one
	 * entry does not change its twin.
	 */
	public static final int TITLE_COLOR_DARK = android.graphics.Color.parseColor("#888888");

	public static final int SIGN_BLUE = android.graphics.Color.parseColor("#0098C4");
	public static final int SIGN_RED = android.graphics.Color.parseColor("#F82525");
	public static final int SIGN_ORANGE = android.graphics.Color.parseColor("#FF8040");
	public static final int SIGN_GREEN = android.graphics.Color.parseColor("#0A742F");
	
	/**
	 * Nine entries, so valid indices run from 0 to 8.
	 */
	public static final int[] OPTION_COLORS = new int[] { 
			android.graphics.Color.parseColor("#B40C03"), 
			android.graphics.Color.parseColor("#056DAB"), 
			android.graphics.Color.parseColor("#FB8C31"),
			android.graphics.Color.parseColor("#06911F"),
			android.graphics.Color.parseColor("#E93501"),
			android.graphics.Color.parseColor("#049785"),
			android.graphics.Color.parseColor("#B18205"),
			android.graphics.Color.parseColor("#B00682"),
			android.graphics.Color.parseColor("#7D05B1") };
	
	/**
	 * Eight entries, matching the eight indices listed in SEX_ORDER.
	 */
	public static final int[] SEX_COLORS = new int[] { 
			android.graphics.Color.parseColor("#33D7FF"), 
			android.graphics.Color.parseColor("#F9AC99"),
			android.graphics.Color.parseColor("#00B0DD"), 
			android.graphics.Color.parseColor("#F47555"),
			android.graphics.Color.parseColor("#008BAE"), 
			android.graphics.Color.parseColor("#E9390E"),
			android.graphics.Color.parseColor("#00556A"),
			android.graphics.Color.parseColor("#AB290A") };
	
	/**
	 * A permutation of 0 to 7 with even indices first, then odd ones. Walking it in order visits
	 * SEX_COLORS[0], [2], [4] and [6] before [1], [3], [5] and [7].
	 */
	public static final int [] SEX_ORDER = new int []{ 0,2,4,6,1,3,5,7 };
	
}
