/*
 * Keeps per-day step totals in private shared preferences, keyed by the date string from
 * Utils.getChineseDate, which accumulate and both getStepCount overloads share.
 */
package torsalor.up.service;

import android.content.Context;
import android.content.SharedPreferences;

import torsalor.up.util.Utils;

public class StepCount {
	
	private static final String PREFREENCE_NAME = "nozasteps";
	
	public static void accumulate(Context c, int n) {
		SharedPreferences preference = c.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);		
		String current = Utils.getChineseDate(c, System.currentTimeMillis());
		
		// A date with no entry yet starts at 0, so the first call for a day stores n itself.
		int curr = preference.getInt(current, 0);
		curr += n;
		
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(current, curr);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public static int getStepCount(Context c) {
		String current = Utils.getChineseDate(c, System.currentTimeMillis());
		return getStepCount(c, current);
	}
	
	public static int getStepCount(Context c, String date) {
		SharedPreferences preference = c.getSharedPreferences(PREFREENCE_NAME, Context.MODE_PRIVATE);		
		// Any date never accumulated reads as 0.
		return preference.getInt(date, 0);
	}

}
