/*
 * Splits an ARGB int into its red, green and blue parts and drops alpha, then precomputes decimal
 * and two-digit lowercase hex strings. For example, 0xFF0A80FF gives rgb "10,128,255" and hex
 * "#0a80ff".
 */
package torsalor.up.media;

import android.graphics.Color;

public class MixColor {
	public final int color;
	
	public final String rgb;
	public final String hex;
	
	public final int redInt;
	public final int greenInt;
	public final int blueInt;
	
	public final String redString;
	public final String greenString;
	public final String blueString;
	
	public MixColor(final int c) {
		color = c;
		redInt = Color.red(color);
		greenInt = Color.green(color);
		blueInt = Color.blue(color);
		rgb = redInt + "," + greenInt + "," + blueInt;
		
		String red = String.valueOf(Integer.toHexString(redInt));
		String green = String.valueOf(Integer.toHexString(greenInt));
		String blue = String.valueOf(Integer.toHexString(blueInt));
		
		// toHexString returns a single digit for values below 16, so a zero is put in front to
		// keep two digits.
		if (red.length() == 1) red = "0" + red;
		redString = red;
		if (green.length() == 1) green = "0" + green;
		greenString = green;
		if (blue.length() == 1) blue = "0" + blue;
		blueString = blue;
		
		hex = "#" + redString + greenString + blueString;
	}
}
