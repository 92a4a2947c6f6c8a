/*
 * Holds the app's colour constants, each parsed once from a hex string when the class loads and
 * shared by layouts such as the pager background and the tab bar.
 */
package torsalor.noza;

import android.graphics.Color;

public class Skin {

	public static final int BLOCK_LINE = Color.parseColor("#C0C0C0");
	public static final int BLOCK_BG = Color.parseColor("#FFFFFF");

	public static final int COLORFUL = Color.parseColor("#008AB7");
	public static final int COLORFUL_LIGHT = Color.parseColor("#08AECE");
	public static final int COLORFUL_TEXT = Color.parseColor("#3289A3");
	public static final int CHAT_BG = Color.parseColor("#93ECEA");
	
	public static final int BG = Color.parseColor("#F0F0F0");
	public static final int BG_PRESSED = Color.parseColor("#E7E7E7");

	public static final int COLOR = Color.parseColor("#444444");
	public static final int COLOR_DARK = Color.parseColor("#888888");

	/**
	 * TITLE_BG is the tab bar background, TITLE_BG_PRESSED fills its moving highlight, and
	 * TITLE_COLOR and TITLE_COLOR_DARK are the selected and normal tab label colours.
	 */
	public static final int TITLE_BG = Color.parseColor("#303739");
	public static final int TITLE_BG_PRESSED = Color.parseColor("#202020");
	public static final int TITLE_COLOR = Color.parseColor("#D3D0CB");
	public static final int TITLE_COLOR_DARK = Color.parseColor("#888888");
}
