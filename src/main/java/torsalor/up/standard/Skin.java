/*
 * Holds the app's colour palette as ARGB ints, parsed once when the class loads, so they can be
 * used as compile-time-like constants. Color.parseColor reads #RRGGBB as fully opaque and
 * #AARRGGBB with an explicit alpha. The dialogs here use COLORFUL for the emoji line while its
 * panel is closed, SMILEY_LINE while it is open, BG for the prompt background, and COLOR for text.
 */
package torsalor.up.standard;

import android.graphics.Color;

public class Skin {
	
	/**
	 * The TRANSPARENT_* values are black at different alphas; for example, 0x88 = 136 of 255,
	 * which is about 53% opaque, and 0xCC = 204 gives about 80%.
	 */
	public static final int TRANSPARENT = Color.parseColor("#88000000");
	public static final int TRANSPARENT_SUPERLIGHT = Color.parseColor("#08000000");
	public static final int TRANSPARENT_LIGHT = Color.parseColor("#33000000");
	public static final int TRANSPARENT_DARK = Color.parseColor("#AA000000");
	public static final int TRANSPARENT_SUPERDARK = Color.parseColor("#CC000000");
	
	/**
	 * This is white at alpha 0xF0, about 94% opaque.
	 */
	public static final int TRANSPARENT_WHITE = Color.parseColor("#F0FFFFFF");
	
	public static final int ORANGE = Color.parseColor("#E9390E");
	
	public static final int COLORFUL = Color.parseColor("#008AB7");
	public static final int COLORFUL_LIGHT = Color.parseColor("#08AECE");
	public static final int COLORFUL_DARK = Color.parseColor("#007297");
	public static final int COLORFUL_TEXT = Color.parseColor("#3289A3");
	
	public static final int CHAT_BG = Color.parseColor("#93ECEA");
	public static final int SMILEY_LINE = Color.parseColor("#3AB170");
	public static final int LINE = Color.parseColor("#C0C0C0");
	
	public static final int BG = Color.parseColor("#F0F0F0");
	public static final int BG_LIGHT = Color.parseColor("#F7F7F7");
	public static final int	BG_PRESSED = Color.parseColor("#E7E7E7");
	public static final int	BG_PRESSED_DARK = Color.parseColor("#E0E0E0");
	public static final int	COLOR = Color.parseColor("#444444");
	public static final int	COLOR_DARK = Color.parseColor("#888888");
	
	/**
	 * The TITLE_* colours pair a dark title background with light title text.
	 */
	public static final int	TITLE_BG = Color.parseColor("#303739");
	public static final int	TITLE_BG_PRESSED = Color.parseColor("#202020");
	public static final int	TITLE_COLOR = Color.parseColor("#D3D0CB");
	public static final int TITLE_COLOR_DARK = Color.parseColor("#888888");
	
	public static final int SIGN_BLUE = Color.parseColor("#0098C4");
	public static final int SIGN_RED = Color.parseColor("#F82525");
	public static final int SIGN_ORANGE = Color.parseColor("#FF8040");
	
}
