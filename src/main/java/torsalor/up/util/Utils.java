package torsalor.up.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.noza.R;
import torsalor.up.service.UpReceiver;
import torsalor.up.sns.user.User;
import torsalor.up.util.file.FileInfo;

public class Utils {
	
	/**
	 * Maps the profile's notice_alert to sounds: 0 gives ringtone and vibration, 1 ringtone only,
	 * 2 vibration only, and any other value neither. The ticker joins title and message with a
	 * space.
	 */
	public static void showNotification(User user, int id, String title, String message, String clickUrl) {
		final boolean ringtone = (user.profile.notice_alert == 0) || (user.profile.notice_alert == 1);
		final boolean vibrate = (user.profile.notice_alert == 0) || (user.profile.notice_alert == 2);
		showNotification(user.context, id, R.drawable.icon, title + " " + message, title, message, clickUrl, true, ringtone, vibrate);
	}
	/**
	 * Builds and posts a notification under the given id, and hideNotification cancels it by the
	 * same id. Any Exception or Error is swallowed, so a failed post is silent.
	 */
	public static void showNotification(Context context, int id, int icon, String ticker, String title, String message, String clickUrl, boolean cleanable, boolean ringtone, boolean vibrate) {
		try {
			final Intent intent;
			// With no URL the PendingIntent wraps an empty Intent. With a URL, a tap sends a
			// broadcast to UpReceiver with the URL as its data.
			if (clickUrl == null) {
				intent = new Intent();
			} else {
				intent = new Intent(context, UpReceiver.class);
				intent.setData(Uri.parse(clickUrl));
			}
			// Request code 0 with FLAG_UPDATE_CURRENT means a later call whose Intent matches an
			// earlier one updates that same PendingIntent instead of making a new one.
			final PendingIntent click = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(icon);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setTicker(ticker);
			builder.setContentInfo(context.getString(R.string.app_name));
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(click);
			Notification notification = builder.build();
			// Auto-cancel is always set. A non-cleanable notification also gets FLAG_NO_CLEAR, so
			// "clear all" does not remove it, but tapping it still does.
			notification.flags = cleanable ? Notification.FLAG_AUTO_CANCEL : (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR);
			// Defaults are set only when sound or vibration is wanted, so with both false the
			// notification does not get default lights either.
			if (ringtone && vibrate)  {
				notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			} else if (ringtone) {
				notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
			} else if (vibrate) {
				notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
			}
			final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(id, notification);
		} catch (Exception e) {
			
		} catch (Error e) {
			
		}
	}
	public static void hideNotification(Context context, int id) {
		try {
			final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(id);
		} catch (Exception e) {
			
		} catch (Error e) {
			
		}
	}
	
	/**
	 * Blank or null text is not copied. An error toast is shown instead, and a success toast
	 * follows a real copy.
	 */
	public static void copyText(Context context, String text) {
		if (text == null || text.trim().equals("")) {
			Toast.makeText(context, context.getResources().getString(R.string.error_copy), Toast.LENGTH_SHORT).show();
			return;
		}
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has an empty label and a single plain-text item.
		ClipData data = new ClipData("", new String[]{"text/plain"}, new ClipData.Item(text));
		cm.setPrimaryClip(data);
		Toast.makeText(context, context.getResources().getString(R.string.hint_copied), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns null when the clipboard is empty. Otherwise only the first item is read, and
	 * non-text items are coerced to text.
	 */
	public static String getCopyText(Context context) {
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData data = cm.getPrimaryClip();
		if (data == null || data.getItemCount() == 0) return null;
		return data.getItemAt(0).coerceToText(context).toString();
	}
	
	/**
	 * Each character is 97 plus a value from 0 to 8, so the result only holds the letters 'a'
	 * through 'i'. For example, len 4 could give "bfia". A len of 0 returns an empty string.
	 */
	public static String getRandom(int len) {
		char[] ch = new char[len];
		final Random rd = new Random();
		for (int i = 0; i < len; i++) {
			ch[i] = (char)(rd.nextInt(9) + 97);
		}
		return new String(ch);
	}
	
	/**
	 * True if any character lies in the CJK Unified Ideographs range U+4E00 to U+9FA5. The pattern
	 * is compiled again on every call, and a null str throws.
	 */
	public static boolean containsChinese(String str) {
		final Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		final Matcher m = p.matcher(str);
		return m.find();
	}
	
	/**
	 * Script and style blocks are removed together with their contents before any other tag is
	 * stripped. If the generic tag pattern ran first, the script and style bodies would be left
	 * behind as plain text. HTML entities are not decoded. Returns null for null input or on any
	 * exception.
	 */
	public static String delHTMLTag(String htmlStr) {
		String rtn = null;
		try {
			if (htmlStr != null) {
				final String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; //定义script的正则表达式  
				final String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; //定义style的正则表达式  
				final String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式  
				final Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);                
				final Matcher m_script = p_script.matcher(htmlStr);  
				final String s1 = m_script.replaceAll("");
				final Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);                
				final Matcher m_style = p_style.matcher(s1);  
				final String s2 = m_style.replaceAll("");
				final Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);  
				final Matcher m_html = p_html.matcher(s2);
				rtn = m_html.replaceAll("").trim();
			}
		} catch(Exception e) {
			
		}
		return rtn;
	}
	
	/**
	 * Asks the IME to show the keyboard for this view. SHOW_IMPLICIT lets the system ignore the
	 * request, and all failures are swallowed.
	 */
	public static void showSoftInput(View view) {
		try {
			final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			
		} catch (Error e) {
			
		}
	}
	
	/**
	 * Hides the keyboard using the view's window token. If the view is not attached, that token is
	 * null.
	 */
	public static void hideSoftInput(View view) {
		try {
			final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			
		} catch (Error e) {
			
		}
	}
	
	/**
	 * Drops a trailing zero fraction and puts the currency string in front. For example, 12.0f
	 * becomes "12" and 12.5f stays "12.5".
	 */
	public static String getPrice(Context context, float floatValue) {
		String rtn = String.valueOf(floatValue);
		if (rtn.endsWith(".00")) rtn = rtn.substring(0, rtn.length() - 3);
		if (rtn.endsWith(".0")) rtn = rtn.substring(0, rtn.length() - 2);
		return context.getString(R.string.yuan) + rtn;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so it is raised by one before padding. For example, month
	 * index 2 with day 5 gives "...-03-05". The year is not padded.
	 */
	public static String calendar2date(Calendar c) {
		String m = String.valueOf(c.get(Calendar.MONTH) + 1);
		if (m.length() == 1) m = "0" + m;
		String d = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (d.length() == 1) d = "0" + d;
		return c.get(Calendar.YEAR) + "-" + m + "-" + d;
	}
	
	/**
	 * java.sql.Date extends java.util.Date and keeps the full timestamp, so the time-of-day fields
	 * in these patterns are still formatted. Every result is in the device's default time zone.
	 */
	public static String getTimeString() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		return format.format(new Date(System.currentTimeMillis()));
	}
	public static String getStandardTime() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return format.format(new Date(System.currentTimeMillis()));
	}
	public static String getStandardTime(long millis) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return format.format(new Date(millis));
	}
	public static String getStandardDate() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return format.format(new Date(System.currentTimeMillis()));
	}
	public static String getStandardDate(long millis) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return format.format(new Date(millis));
	}
	/**
	 * Returns -1 when the string is null or does not match "yyyy-MM-dd HH:mm:ss". The text is read
	 * as device-local time, and callers then shift it with getOffsetTime.
	 */
	public static long string2Timestamp(String string) {
		long rtn = -1;
		try {
			if (string != null) {
				final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				try {
					final java.util.Date date = format.parse(string);
					rtn = date.getTime();
				}catch(Error e) {
					
				}catch(Exception e) {
					
				}
			}		
		}catch(Error e) {
			
		}catch(Exception e) {
			
		}
		return rtn;
	}
	public static String getOffsetTimeString(String timeString) {
		// Parses, shifts from GMT+8 into the device zone, and formats the result again in the same
		// pattern.
		return getStandardTime(getOffsetTime(string2Timestamp(timeString)));
	}
	// Shifts a GMT+8 based time into the default time zone
	public static long getOffsetTime(long time) {
		// Adds the device zone's offset at that instant, including DST, and subtracts eight hours.
		// On a GMT+8 device the value is unchanged. On a UTC device, 12:00 read as local time
		// becomes 04:00, which is the same instant 12:00 GMT+8 expressed in UTC.
		return TimeZone.getDefault().getOffset(time) + time - TimeZone.getTimeZone("GMT+08:00").getRawOffset();		
	}
	/**
	 * Formats a duration as hours, minutes and seconds, leaving out zero parts, and returns an
	 * empty string for zero or negative input.
	 */
	public static String millis2string(Context context, long millis) {
		String rtn = "";
		if (millis <= 0) return rtn;
		// millis / 1000 is integer division done before the cast, so the ceil has nothing to round
		// and sub-second remainders are cut off. For example, 3723999 ms gives 3723 s, which is 1
		// h, 2 min and 3 s.
		long second = (long)Math.ceil((double)(millis / 1000));
		int hour = (int)Math.floor(second/3600);
		int minute = (int)Math.floor((second % 3600)/60);
		second = (second % 3600) % 60; 
		if (hour != 0) rtn = rtn + hour + context.getString(R.string.hour);
		if (minute != 0) rtn = rtn + minute + context.getString(R.string.minute_short);
		if (second != 0) rtn = rtn + second + context.getString(R.string.second);
		return rtn;
	}
	
	/**
	 * Same as millis2string but with no seconds part, so anything under one minute returns an
	 * empty string.
	 */
	public static String millis2string_s(Context context, long millis) {
		String rtn = "";
		if (millis <= 0) return rtn;
		long second = (long)Math.ceil((double)(millis / 1000));
		int hour = (int)Math.floor(second/3600);
		int minute = (int)Math.floor((second % 3600)/60);
		if (hour != 0) rtn = rtn + hour + context.getString(R.string.hour);
		if (minute != 0) rtn = rtn + minute + context.getString(R.string.minute_short);
		return rtn;
	}
	
	/**
	 * Gives "N unit ago" for a GMT+8 "yyyy-MM-dd HH:mm:ss" string. Blank, "null" and the all-zero
	 * timestamp return an empty string.
	 */
	public static String string2Before(Context context, String string) {
		String rtn = "";
		try {
			if (string != null && !string.trim().equals("") && !string.trim().equals("null") && !string.trim().equals("0000-00-00 00:00:00")) {
				final long current = System.currentTimeMillis();
				final long last = getOffsetTime(string2Timestamp(string));
				long time;
				// A parse failure or a time at or before the epoch, as well as any future time, is
				// clamped to 1 second. Such cases print as "1 second ago".
				if (last <= 0) {
					time = 1;
				} else {
					time = (current - last) / 1000;
				}
				if (time < 1) time = 1;
				final String postfix = context.getString(R.string.before);
				// Units use fixed widths of 60, 3600 and 86400 seconds, 30 days (2592000) and 365
				// days (31536000), rounded down. For example, 90000 s gives 1 day, and 5184000 s
				// gives 2 months.
				rtn = (time < 60) ? time + context.getString(R.string.second) + postfix :
						(time < 3600) ? (time / 60) + context.getString(R.string.minute) + postfix :
							(time < 86400) ? (time / 3600) + context.getString(R.string.hour) + postfix :
								(time < 2592000) ? (time / 86400) + context.getString(R.string.day) + postfix :
									(time < 31536000) ? (time / 2592000) + context.getString(R.string.month2) + postfix :
										(time / 31536000) + context.getString(R.string.year) + postfix;
			}
		} catch (Exception e) {
			// The exception text is returned as the display string itself, not thrown.
			rtn = "Exception:" + e.getLocalizedMessage();
		}
		return rtn;
	}
	
	/**
	 * The mirror of string2Before for future times. Anything at most one second ahead, including a
	 * past time or an unparseable string (-1 shifted), shows the "now" string.
	 */
	public static String string2After(Context context, String string) {
		String rtn = "";
		try {
			final long current = System.currentTimeMillis();
			final long last = getOffsetTime(string2Timestamp(string));
			final long time = (last - current) / 1000;
			if (time <= 1) {
				rtn = context.getString(R.string.now);
			} else {
				final String postfix = context.getString(R.string.after);
				rtn = (time < 60) ? time + context.getString(R.string.second) + postfix :
					(time < 3600) ? (time / 60) + context.getString(R.string.minute) + postfix :
						(time < 86400) ? (time / 3600) + context.getString(R.string.hour) + postfix :
							(time < 2592000) ? (time / 86400) + context.getString(R.string.day) + postfix :
								(time < 31536000) ? (time / 2592000) + context.getString(R.string.month2) + postfix :
									(time / 31536000) + context.getString(R.string.year) + postfix;
			}
		} catch (Exception e) {
			rtn = "Exception:" + e.getLocalizedMessage();
		}
		return rtn;
	}
	
	/**
	 * Like string2After, except that times at least an hour away are shown as "today HH:mm" or
	 * "tomorrow HH:mm" when they fall on those calendar days.
	 */
	public static String string2After2(Context context, String string) {
		String rtn = "";
		try {
			final long current = System.currentTimeMillis();
			long timestamp = string2Timestamp(string);
			final long last = getOffsetTime(timestamp);
			final long time = (last - current) / 1000;
			// Calendar days are compared through their formatted getChineseDate strings in the
			// device zone. "Tomorrow" is taken as now plus exactly 24 hours, which can land on a
			// different day across a DST change.
			String todayStr = getChineseDate(context, current);
			String tommorowStr = getChineseDate(context, current + 86400000);
			String theStr = getChineseDate(context, last);
			if (time <= 1) {
				rtn = context.getString(R.string.now);
			} else {
				final String postfix = context.getString(R.string.after);
				// The order of checks matters. After the minute branch, the today and tomorrow
				// checks come before the day count. A time 30 hours away that is neither today nor
				// tomorrow falls through to "1 day" because 108000 / 86400 = 1.
				rtn = (time < 60) ? time + context.getString(R.string.second) + postfix :
					(time < 3600) ? (time / 60) + context.getString(R.string.minute) + postfix :
						(theStr.equalsIgnoreCase(todayStr)) ? context.getString(R.string.today) + getChineseTime(context, last) :
							(theStr.equalsIgnoreCase(tommorowStr)) ? context.getString(R.string.tommorow) + getChineseTime(context, last) :
						(time < 2592000) ? (time / 86400) + context.getString(R.string.day) + postfix :
							(time < 31536000) ? (time / 2592000) + context.getString(R.string.month2) + postfix :
								(time / 31536000) + context.getString(R.string.year) + postfix;
			}
		} catch (Exception e) {
			rtn = "Exception:" + e.getLocalizedMessage();
		}
		return rtn;
	}
	
	/**
	 * Formats as "HH:MM:SS" with each part padded to two digits. For example, 3725000 ms gives
	 * "01:02:05". Hours above 99 print with more digits, and a negative input gives "00:00:"
	 * followed by a negative seconds value.
	 */
	public static String getTimeLength(int millis) {
		String rtn = "";
		int dura = millis / 1000;
		if (dura >= 3600) {
			String h = String.valueOf(dura / 3600);
			if (h.length() ==1) h = "0" + h;
			rtn += h + ":";
			dura = dura % 3600;
		} else {
			rtn += "00:";
		}
		if (dura >= 60) {
			String m = String.valueOf(dura / 60);
			if (m.length() ==1) m = "0" + m;
			rtn += m + ":";
			dura = dura % 60;			
		} else {
			rtn += "00:";
		}
		String s = String.valueOf(dura);
		if (s.length() ==1) s = "0" + s;
		rtn += s;
		return rtn;
	}
	
	/**
	 * Strict parsing rejects out-of-range fields such as month 13. The formatted result is thrown
	 * away, so only whether the parse succeeded matters, and a null input returns false.
	 */
	public static boolean isDate(String str_input, String rDateFormat) {
		if (str_input != null) {
			final SimpleDateFormat formatter = new SimpleDateFormat(rDateFormat, Locale.getDefault());
			formatter.setLenient(false);
			try {
				formatter.format(formatter.parse(str_input));
				return true;
			} catch (Exception e) {
				
			}
		}
		return false;
	}
	
	/**
	 * java.sql.Date.toString gives "yyyy-mm-dd" and java.sql.Time.toString gives "hh:mm:ss", both
	 * in the default zone.
	 */
	public static String getDateAndTime() {
		final long timestamp = System.currentTimeMillis();
		return new Date(timestamp).toString() + " " + new Time(timestamp).toString();
	}
	
	public static String getDate() {
		final long timestamp = System.currentTimeMillis();
		return new Date(timestamp).toString();
	}
	
	public static String getTime() {
		final long timestamp = System.currentTimeMillis();
		return new Time(timestamp).toString();
	}
	
	/**
	 * Builds year, month and day with localized suffixes and no zero padding. string2After2
	 * compares these strings to test whether two timestamps share a calendar day.
	 */
	public static String getChineseDate(Context context, long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return 
			calendar.get(Calendar.YEAR) + context.getString(R.string.year) +
			(calendar.get(Calendar.MONTH) + 1) + context.getString(R.string.month) +
			calendar.get(Calendar.DATE) + context.getString(R.string.date);
	}
	
	public static String getChineseMonthAndDay(Context context, long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return 
			(calendar.get(Calendar.MONTH) + 1) + context.getString(R.string.month) +
			calendar.get(Calendar.DATE) + context.getString(R.string.date);
	}
	
	/**
	 * Gives a 24-hour "HH:mm" time with both fields padded to two digits.
	 */
	public static String getChineseTime(Context context, long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		String hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
		if (hour.length() == 1) hour = "0" + hour;
		String minute = "" + calendar.get(Calendar.MINUTE);
		if (minute.length() == 1) minute = "0" + minute;
		return hour + ":" + minute;
	}
	
	/**
	 * Adds thousands separators. r is the length of the leading group and s the number of full
	 * three-digit groups. For example, 1234567 has l=7, r=1 and s=2, giving "1" + "," + "234" +
	 * "," + "567".
	 */
	public static String size2str(long size) {
		String rtn = "";
		String str = String.valueOf(size);
		int l = str.length();
		int r, s;
		if (l <= 3) {
			rtn = str;
		} else {
			r = l%3;
			s = l/3;
			if (r > 0) rtn += str.substring(0, r) + ",";
			for (int i = 0; i < s; i++) {
				if (i > 0) rtn += ",";
				rtn += str.substring(r + i * 3, r + i * 3 + 3);
			}
		}
		return rtn;
	}
	
	/**
	 * Lower-cases the text, trims it and removes every "px" before parsing, so "12PX" gives 12.
	 * Null or unparseable text returns defaultValue.
	 */
	public static int getInt(String str, int defaultValue) {
		if (str != null) {
			try {
				return Integer.parseInt(str.toLowerCase(Locale.getDefault()).trim().replaceAll("px", ""));
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	/**
	 * Spaces and "px" are removed before splitting on commas, and an entry that cannot be parsed
	 * takes defaultValue. For example, "1px, x ,3" gives [1, default, 3]. A null value returns
	 * null.
	 */
	public static int[] getIntArray(String value, int defaultValue) {
		if (value == null) return null;
		final String[] tmp = value.toLowerCase(Locale.getDefault()).replace(" ", "").replace("px", "").split(",");
		final int[] rtn = new int[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			rtn[i] = getInt(tmp[i], defaultValue);
		}
		return rtn;
	}
	
	/**
	 * Returns null unless the comma-separated count equals number exactly, so "1,2" with number 3
	 * gives null.
	 */
	public static int[] getIntArray(String value, int number, int defaultValue) {
		if (value == null) return null;
		final String[] tmp = value.toLowerCase(Locale.getDefault()).replace(" ", "").replace("px", "").split(",");
		if (tmp.length != number) return null;
		final int[] rtn = new int[number];
		for (int i = 0; i < number; i++) {
			rtn[i] = getInt(tmp[i], defaultValue);
		}
		return rtn;
	}
	
	/**
	 * A trailing "%" divides by 100, so "50%" gives 0.5 and "12px" gives 12.0.
	 */
	public static double getDouble(String str, double defaultValue) {
		if (str != null) {
			try {
				str = str.toLowerCase(Locale.getDefault()).trim().replaceAll("px", "");
				if (str.endsWith("%")) {
					return Double.parseDouble(str.substring(0, str.length() - 1)) / 100;
				} else {
					return Double.parseDouble(str);
				}
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	public static float getFloat(String str, float defaultValue) {
		if (str != null) {
			try {
				str = str.toLowerCase(Locale.getDefault()).trim().replaceAll("px", "");
				if (str.endsWith("%")) {
					return Float.parseFloat(str.substring(0, str.length() - 1)) / 100;
				} else {
					return Float.parseFloat(str);
				}
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	/**
	 * Float counterpart of getIntArray. Each entry goes through getFloat, so percentages such as
	 * "25%" become 0.25.
	 */
	public static float[] getFloatArray(String value, float defaultValue) {
		if (value == null) return null;
		final String[] tmp = value.toLowerCase(Locale.getDefault()).replace(" ", "").replace("px", "").split(",");
		final float[] rtn = new float[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			rtn[i] = getFloat(tmp[i], defaultValue);
		}
		return rtn;
	}
	
	/**
	 * Returns null when the number of entries differs from number.
	 */
	public static float[] getFloatArray(String value, int number, float defaultValue) {
		if (value == null) return null;
		final String[] tmp = value.toLowerCase(Locale.getDefault()).replace(" ", "").replace("px", "").split(",");
		if (tmp.length != number) return null;
		final float[] rtn = new float[number];
		for (int i = 0; i < number; i++) {
			rtn[i] = getFloat(tmp[i], defaultValue);
		}
		return rtn;
	}
	
	public static long getLong(String str, long defaultValue) {
		if (str != null) {
			try {
				return Long.parseLong(str.toLowerCase(Locale.getDefault()).trim().replaceAll("px", ""));
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	/**
	 * Boolean.parseBoolean never throws and returns false for anything but a case-insensitive
	 * "true". defaultValue therefore only applies to null input.
	 */
	public static boolean getBoolean(String str, boolean defaultValue) {
		if (str != null) {
			try {
				return Boolean.parseBoolean(str);
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	/**
	 * Parses "key:value;key:value" style text with normalized keys.
	 */
	public static HashMap<String, String> string2map(String string) {
		return string2map(string, ";", ":", true);
	}
	/**
	 * partSplit is used as a regular expression by String.split. An entry is kept only if
	 * assignSplit appears after its first character, so ":x" and "abc" are dropped. With cleanKey,
	 * keys are trimmed, lower-cased and have '-' turned into '_'. For example, " Font-Size : 12 "
	 * gives font_size=12. A later duplicate key overwrites an earlier one, and blank input returns
	 * null.
	 */
	public static HashMap<String, String> string2map(String string, String partSplit, String assignSplit, boolean cleanKey) {
		if (string == null || string.trim().equals("")) return null;
		HashMap<String, String> rtn = new HashMap<String, String>();
		final String[] argus = string.split(partSplit);
		for (int i = 0; i < argus.length; i++) {
			if (argus[i].indexOf(assignSplit) > 0) {
				String key = argus[i].substring(0, argus[i].indexOf(assignSplit));
				if (cleanKey) key = key.trim().toLowerCase(Locale.getDefault()).replaceAll("\\-", "\\_");
				final String value = argus[i].substring(argus[i].indexOf(assignSplit) + 1).trim();
				rtn.put(key, value);
			}
		}
		return rtn;
	}
	public static File prepareReadFile(String path) {
		File file = null;
		if (path == null || path.trim().equals("")) return null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && path.toLowerCase(Locale.getDefault()).startsWith("file://")) {
			file = new File(Uri.parse(path).getPath());
			if (!file.exists() || !file.isFile() || !file.canRead()) file = null;
		}
		return file;
	}
	
	/**
	 * For a new file, the missing parent directories are created, or an existing parent must be a
	 * writable directory. An existing target must be a writable regular file. Any failed check
	 * gives null.
	 */
	public static File prepareWriteFile(String path) {
		File file = null;
		if (path == null || path.trim().equals("")) return null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && path.toLowerCase(Locale.getDefault()).startsWith("file://")) {
			file = new File(Uri.parse(path).getPath());
			if (!file.exists()) {
				File parent = file.getParentFile();
				if (!parent.exists()) {
					if (!parent.mkdirs()) file = null;
				} else {
					if (!parent.isDirectory() || !parent.canWrite()) file = null;
				}
			} else {
				if (!file.isFile() || !file.canWrite()) file = null;
			}
		}
		return file;
	}
	
	/**
	 * Both ends must pass prepareReadFile and prepareWriteFile. The target is overwritten, and any
	 * I/O failure closes both streams and returns false.
	 */
	public static boolean copyFile(String path, String newPath) {
		File file = prepareReadFile(path);
		File newFile = prepareWriteFile(newPath);
		if (file != null && newFile != null) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(file);
				out = new FileOutputStream(newFile);
				byte[] buffer = new byte[1024 * 1024];
				int realLength;
				// Copies in 1 MiB chunks until read returns -1, which marks end of file.
				while ((realLength = in.read(buffer)) > 0) {
					out.write(buffer, 0, realLength);
				}
				in.close();
				out.close();
				return true;
			} catch (Exception e) {
				try { if (in != null) in.close(); } catch (Exception ex) {}
				try { if (out != null) out.close(); } catch (Exception ex) {}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Copying into the source itself or below it is refused, since the recursion would otherwise
	 * copy into its own output. A directory returns true whatever the children's results were, and
	 * a single file goes through copyFile.
	 */
	public static boolean copyFiles(String path, String newPath) {
		if (newPath.equals(path) || newPath.startsWith(path + "/")) return false;
		File file = new File(Uri.parse(path).getPath());
		if (file != null && file.exists() && file.canRead()) {
			File newFile = new File(Uri.parse(newPath).getPath());
			if (file.isDirectory()) {
				newFile.mkdirs();
				final String[] list = file.list();
				for (int i = list.length - 1; i >= 0; i--) {
					copyFiles("file://" + file.getAbsolutePath() + "/" + list[i], "file://" + newFile.getAbsolutePath() + "/" + list[i]);
				}
				return true;
			} else {
				return copyFile(path, newPath);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The result only
	 * reflects deleting this path.
	 */
	public static boolean removeFiles(String path) {
		if (path != null) {
			File file = new File(Uri.parse(path).getPath());
			if (file != null && file.exists() && file.canWrite()) {
				if (file.isDirectory()) {
					final String[] list = file.list();
					for (int i = list.length - 1; i >= 0; i--) {
						removeFiles("file://" + file.getAbsolutePath() + "/" + list[i]);
					}
				}
				return file.delete();
			}
		}
		return false;
	}
	
	/**
	 * Removes everything inside the folder but keeps the folder. It returns true whenever the path
	 * exists and is writable, even if some children could not be removed.
	 */
	public static boolean cleanFolder(String path) {
		if (path != null) {
			File file = new File(Uri.parse(path).getPath());
			if (file != null && file.exists() && file.canWrite()) {
				if (file.isDirectory()) {
					final String[] list = file.list();
					for (int i = list.length - 1; i >= 0; i--) {
						removeFiles("file://" + file.getAbsolutePath() + "/" + list[i]);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with a single read call. Returns null if the
	 * file fails prepareReadFile or on any error.
	 */
	public static byte[] getFileContent(String path) {
		byte[] bs = null;
		File file = prepareReadFile(path);
		if (file == null) {
			return bs;
		} else {
			BufferedInputStream buf = null;
			try {
				buf = new BufferedInputStream(new FileInputStream(file));
				bs = new byte[buf.available()];
				buf.read(bs);
				buf.close();
			} catch (Exception e) {
				try { if (buf != null) buf.close(); } catch (Exception ex) {}
				bs = null;
			}
		}
		return bs;
	}
	
	/**
	 * Overwrites the whole file. Returns false for null bytes, an unusable path or a write error.
	 */
	public static boolean putFileContent(String path, byte[] bytes) {
		if (bytes != null) {
			File file = prepareWriteFile(path);
			if (file != null) {
				FileOutputStream fileOutput = null;
				try {
					fileOutput = new FileOutputStream(file);
					fileOutput.write(bytes);
					fileOutput.close();
					return true;
				} catch (Exception e) {
					try { if (fileOutput != null) fileOutput.close(); } catch (Exception ex) {}
				}
			}			
		}
		return false;
	}
	
	public static boolean copyAssetToExternalStorage(Context context, String assetPath, String sdPath) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (assetPath.startsWith("file:///android_asset/")) assetPath = assetPath.replace("file:///android_asset/", "");
			final AssetManager am = context.getResources().getAssets();
			try {
				final InputStream in = am.open(assetPath);
				final File newFile = prepareWriteFile(sdPath);
				if (in != null && newFile == null) {
					in.close();
					return false;
				}
				if (in != null) {
					FileOutputStream out = new FileOutputStream(newFile);
					byte[] buffer = new byte[1024];
					int len = in.read(buffer);
					// Loops until read returns -1. A zero-length read still writes zero bytes and
					// goes on.
					while (len >= 0) {
						out.write(buffer, 0, len);
						len = in.read(buffer);
					}
					in.close();
					out.close();
					return true;
				}
	        } catch (IOException e) {
	            return false;
	        }
		}
		return false;
	}
	
	/**
	 * Reads the whole asset into memory. Returns null if it cannot be opened or read.
	 */
	public static byte[] getAssetContent(Context context, String path) {
		byte[] bs = null;
		if (path.startsWith("file:///android_asset/")) path = path.replace("file:///android_asset/", "");
		final AssetManager am = context.getResources().getAssets();
		try {
			final InputStream in = am.open(path);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				int len = in.read(buffer);
				while (len >= 0) {
					out.write(buffer, 0, len);
					len = in.read(buffer);
				}
				in.close();
				return out.toByteArray();
			}
        } catch (IOException e) {
            return bs;
        }
		return bs;
	}
	
	public static String getSdCardRoot() {
		return (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ? null : "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static String getNozaRoot() {
		return (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ? null : "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Noza";
	}
	
	public static String getUserRoot(String userid) {
		final String root = getNozaRoot();
		return (root == null) ? null : root + "/" + userid;
	}
	
	/**
	 * path is appended directly, so it should start with "/", as "/cache" does. The directory is
	 * created when missing, and null is returned if that fails or storage is unavailable.
	 */
	public static String createUserDir(String userid, String path) {
		final String root = getUserRoot(userid);
		if (root == null) return null;
		final String rtn = root + path;
		File file = new File(Uri.parse(rtn).getPath());
		if (file.exists() || file.mkdirs()) {
			return rtn;
		} else {
			return null;
		}
	}
	
	/**
	 * The file name is the MD5 of the URL from Encode.md5, with the URL's extension added when
	 * there is one. The same URL therefore always maps to the same cache file for a given user.
	 */
	public static String getCachePath(String url, String userid) {
		String cacheDir = getCacheDir(userid);
		String ext = FileInfo.getExtension(url);
		if (ext == null || ext.trim().equals("")) {
			ext = "";
		} else {
			ext = "." + ext;
		}
		if (cacheDir == null) {
			return null;
		} else {
			return cacheDir + "/" + Encode.md5(url, true) + ext;
		}
	}
	
	
	public static String getCacheDir(String userid) {
		return createUserDir(userid, "/cache");
	}
	
	/**
	 * context must be an Activity, or the cast throws. An RTC alarm relaunches the same intent one
	 * second later, the analytics agent is told the process is ending, and then the process exits.
	 */
	public static void restart(Context context) {
        final Intent mStartActivity = new Intent(((Activity)context).getIntent());
        final PendingIntent mPendingIntent = PendingIntent.getActivity(((Activity)context).getBaseContext(), 0, mStartActivity, 0);
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        MobclickAgent.onKillProcess(context);
        System.exit(2);
    }
	
	public final static void launchMe(Context context, String url) {
		final Intent intent = getLaunchMeIntent(context, url);
        if (intent != null) context.startActivity(intent);    		
	}
	/**
	 * Targets the first activity declared in this app's own package and passes the URL as intent
	 * data. NEW_TASK lets it start from a non-Activity context, and CLEAR_TOP reuses that activity
	 * if it is already running. Any failure returns null.
	 */
	public final static Intent getLaunchMeIntent(Context context, String url) {
		try {
			PackageManager pm = context.getPackageManager();
	        final String packageName = context.getPackageName();
			final PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_URI_PERMISSION_PATTERNS | PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			final ComponentName component = new ComponentName(packageName, info.activities[0].name);
			final Intent intent = new Intent();
	        intent.setComponent(component);
	        intent.setData(Uri.parse(url));
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        return intent;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when the URL has no known MIME type or no installed activity can view it. A
	 * non-null result can be started directly.
	 */
	public static Intent getLaunchIntent(Context context, String url) {
		try {
			String mime = FileInfo.getMime(url);
			if (mime == null) return null;
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mime);
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) return null;
            return intent;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Broadcasts a media-mounted event for the whole external storage root to trigger a rescan.
	 */
	public static void scanMediaStore(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
	
	public static void scanMediaStore(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileName));
        context.sendBroadcast(intent);		
	}
	
	/**
	 * Single-method callback types, each with a run or get method for passing a value back to a
	 * caller.
	 */
	public static abstract class StringRunnable {
		public abstract void run(String value);
	}
	
	public static abstract class BooleanRunnable {
		public abstract void run(boolean value);
	}
	
	public static abstract class IntRunnable {
		public abstract void run(int value);
	}
	
	public static abstract class FloatArrayRunnable {
		public abstract void run(float[] values);
	}
	
	public static abstract class BitmapRunnable {
		public abstract void run(Bitmap bitmap);
	}
	
	public static abstract class OnMotionEvent {
		public abstract void run(MotionEvent ev);
	}
	
	public static abstract class StringListRunnable {
		public abstract void run(ArrayList<String> list);
	}
	
	public static abstract class IntListRunnable {
		public abstract void run(ArrayList<Integer> list);
	}
	
	public static abstract class BolleanGetter {
		public abstract boolean get();
	}
	
	/**
	 * Searches only the fields declared on c itself, not inherited ones, and returns the first
	 * match or null.
	 */
	public static Field getField(Class<?> c, String name) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(name)) return f;
		}
		return null;
	}
	
	/**
	 * Matches by name alone, so for overloaded methods whichever comes first in getDeclaredMethods
	 * is returned.
	 */
	public static Method getMethod(Class<?> c, String name) {
		for (Method f : c.getDeclaredMethods()) {
			if (f.getName().equals(name)) return f;
		}
		return null;
	}
	
	/**
	 * getClasses lists public member classes, including inherited ones, matched here by simple
	 * name.
	 */
	public static Class<?> getClass(Class<?> c, String name) {
		for (Class<?> f : c.getClasses()) {
			if (f.getSimpleName().equals(name)) return f;
		}
		return null;
	}
	
	/**
	 * Matches constants by toString. getEnumConstants returns null for a non-enum class, which
	 * makes the loop throw NullPointerException.
	 */
	public static Object getEnum(Class<?> c, String name) {
		for (Object f : c.getEnumConstants()) {
			if (f.toString().equals(name)) return f;
		}
		return null;
	}
	
	/**
	 * Implemented by views that draw a transition by percentage toward one of the View.FOCUS_*
	 * directions.
	 */
	public static interface Transformable {
		public abstract void setPercentage(float percentage, int orientation);
	}
	
	/**
	 * Places the pivot on the edge opposite the direction: FOCUS_UP gives bottom centre,
	 * FOCUS_DOWN top centre, FOCUS_LEFT right middle and FOCUS_RIGHT left middle. Any other value
	 * gives the canvas centre. The halves use integer division, so a width of 101 gives x = 50.
	 */
	public static PointF getTransformCenter(Canvas canvas, int orientation) {
		return (orientation == View.FOCUS_UP) ? new PointF(canvas.getWidth() / 2, canvas.getHeight()) :
			(orientation == View.FOCUS_DOWN) ? new PointF(canvas.getWidth() / 2, 0) :
				(orientation == View.FOCUS_LEFT) ? new PointF(canvas.getWidth(), canvas.getHeight() / 2) :
					(orientation == View.FOCUS_RIGHT) ? new PointF(0, canvas.getHeight() / 2) :
						new PointF(canvas.getWidth() / 2, canvas.getHeight() / 2);
	}
}
