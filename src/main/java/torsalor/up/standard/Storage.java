package torsalor.up.standard;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.media.Drawables;
import torsalor.up.service.DownloadService;
import torsalor.up.service.UpReceiver;
import torsalor.up.service.UploadService;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.Downloader;
import torsalor.up.standard.clazz.Utilities;

public class Storage {
    
    /**
     * Log callback that takes a severity code. Of the three codes, getBytes only ever reports
     * LOG_TYPE_EXCEPTION, for non-200 statuses and for thrown exceptions.
     */
    public static abstract class OnLog {
        
        public static final int LOG_TYPE_ERROR = 0;
        public static final int LOG_TYPE_EXCEPTION = 1;
        public static final int LOG_TYPE_MESSAGE = 2;
        
        public abstract void run(Context context, int type, String log);
    }
    
    public static abstract class OnMotionEvent {
        public abstract void run(MotionEvent event);
    }
    
    /**
     * Single-method callback types, so callers can pass a result of one type without declaring a
     * named interface of their own.
     */
    public static abstract class StringRunnable {
        public abstract void run(String value);
    }
    
    public static abstract class StringListRunnable {
        public abstract void run(ArrayList<String> value);
    }
    
    public static abstract class IntRunnable {
        public abstract void run(int value);
    }
    
    public static abstract class IntListRunnable {
        public abstract void run(ArrayList<Integer> value);
    }
    
    public static abstract class BooleanRunnable {
        public abstract void run(boolean value);
    }
    
    public static abstract class FloatArrayRunnable {
        public abstract void run(float[] value);
    }
    
    public static abstract class BitmapRunnable {
        public abstract void run(Bitmap bitmap);
    }
    
    /**
     * Marker strings that encode puts in place of ' and + and that decode turns back. These fields
     * are public and not final, so changing one between an encode and the matching decode breaks
     * the round trip.
     */
    public static String REPLACE_SINGLEQUOTES = "___singlequotes___";
    public static String REPLACE_PLUS = "___plus___";
    
    /**
     * Convenience overload for a chat-style message. It uses the app icon, uses "name text" as the
     * ticker, always sets autoremove, and takes sound and vibration from the user's settings.
     */
    public static void showNotification(User user, int id, String name, String text, String url) {
	showNotification(user.context, id, R.drawable.icon, name + " " + text, name, text, url, true, user.messageSound, user.messageVibrate);
    }
    
    public static void showNotification(Context context, int id, int resId, String hintName, String name, String text, String url, boolean autoremove, boolean sound, boolean vibrate) {
	Intent it;
	// With no URL the intent has no target, so tapping the notification does nothing. With a URL,
	// the tap is broadcast to UpReceiver with the URL as the intent data.
	if (url == null) it = new Intent();
	else {
	    it = new Intent(context, UpReceiver.class);
	    it.setData(Uri.parse(url));
	}
	// Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for the same
	// receiver and data is reused and updated rather than duplicated.
	PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification notification = new Notification();
	// A notification that is not autoremoved gets FLAG_NO_CLEAR as well, so "clear all" leaves it
	// in place while a tap still cancels it.
	notification.flags = (autoremove) ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR + Notification.FLAG_AUTO_CANCEL;
	// If neither sound nor vibrate is set, defaults stays 0, so lights are not requested either.
	if (sound && vibrate) notification.defaults = Notification.DEFAULT_SOUND + Notification.DEFAULT_VIBRATE + Notification.DEFAULT_LIGHTS;
	else if (sound) notification.defaults = Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS;
	else if (vibrate) notification.defaults = Notification.DEFAULT_VIBRATE + Notification.DEFAULT_LIGHTS;
	notification.icon = resId;
	notification.tickerText = hintName;
	notification.when = System.currentTimeMillis();
	notification.setLatestEventInfo(context, name, text, contentIntent);
	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	// Posting with an id that is already shown replaces that notification, and hideNotification
	// cancels by the same id.
	notificationManager.notify(id, notification);
    }
    
    /**
     * Errors and exceptions are both swallowed, so a failed cancel is silent.
     */
    public static void hideNotification(Context context, int id) {
	try {
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(id);
	} catch (Error e) {} catch (Exception e) {}
    }
    
    public static String encode(String url) {
	// The ' and + characters are swapped for the markers before percent-encoding. For example,
	// "a+b c" becomes "a___plus___b c" and then "a___plus___b%20c"; underscores are left
	// unescaped. A null input gives "".
	return (url == null) ? ("") : Uri.encode(url.replace("'", REPLACE_SINGLEQUOTES).replace("+", REPLACE_PLUS));
    }
    
    public static String decode(String url) {
	// Order matters here. Any literal '+' left after decoding becomes a space first, and only then
	// are the markers restored. So "a___plus___b%20c" comes back as "a+b c", with a real plus
	// sign.
	return (url == null) ? ("") : Uri.decode(url).replace("+", " ").replace(REPLACE_SINGLEQUOTES, "'").replace(REPLACE_PLUS, "+");
    }
    
    /**
     * These type checks look only at the extension returned by Utilities.getExtension, compared
     * case-insensitively. File contents are never inspected.
     */
    public static boolean isJpgOrPng(String src) {
	String extension = Utilities.getExtension(src);
	return (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png"));
    }
    
    public static boolean isGif(String src) {
	String extension = Utilities.getExtension(src);
	return (extension.equalsIgnoreCase("gif"));
    }
    
    public static boolean isImage(String src) {
	String extension = Utilities.getExtension(src);
	return (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif"));
    }
    
    public static boolean isAudio(String src) {
	String extension = Utilities.getExtension(src);
	return (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("amr"));
    }
    
    /**
     * The pattern allows zero digits, so "" counts as a number. Signs, decimal points and
     * whitespace all fail the check.
     */
    public static boolean isNumber(String str) {
	Pattern pattern = Pattern.compile("[0-9]*");
	Matcher match = pattern.matcher(str);
	return match.matches();
    }
    
    /**
     * Returns true on the first listed character found. Letters, digits, '_' and '-' pass, and so
     * do characters outside ASCII.
     */
    public static boolean containsSpecialChar(String str) {
	if (str.contains("\\")) return true;
	if (str.contains("/")) return true;
	if (str.contains("|")) return true;
	if (str.contains("\"")) return true;
	if (str.contains("\'")) return true;
	if (str.contains("%")) return true;
	if (str.contains("~")) return true;
	if (str.contains("`")) return true;
	if (str.contains("@")) return true;
	if (str.contains("#")) return true;
	if (str.contains("$")) return true;
	if (str.contains("^")) return true;
	if (str.contains("&")) return true;
	if (str.contains("*")) return true;
	if (str.contains("+")) return true;
	if (str.contains("=")) return true;
	if (str.contains("(")) return true;
	if (str.contains(")")) return true;
	if (str.contains("{")) return true;
	if (str.contains("}")) return true;
	if (str.contains("[")) return true;
	if (str.contains("]")) return true;
	if (str.contains("<")) return true;
	if (str.contains(">")) return true;
	if (str.contains("!")) return true;
	if (str.contains("?")) return true;
	if (str.contains(":")) return true;
	if (str.contains(";")) return true;
	if (str.contains(",")) return true;
	if (str.contains(".")) return true;
	if (str.contains(" ")) return true;
	return false;
    }
    
    public static String getUrl(String url) {
	String trimedUrl = url.trim();
	if (trimedUrl.contains("://") || trimedUrl.contains("torsalor:") || trimedUrl.contains("sms:") || trimedUrl.contains("smsto:") || trimedUrl.contains("mailto:") || trimedUrl.contains("tel:")) {
	    return trimedUrl;
	}
	String lowerUrl = trimedUrl.toLowerCase();
	while (lowerUrl.endsWith("/")) {
	    lowerUrl = lowerUrl.substring(0, lowerUrl.length() - 1);
	}
	trimedUrl = "http://" + trimedUrl;
	if (lowerUrl.endsWith(".com")) return trimedUrl;
	else if (lowerUrl.endsWith(".com.cn")) return trimedUrl;
	else if (lowerUrl.endsWith(".net")) return trimedUrl;
	else if (lowerUrl.endsWith(".net.cn")) return trimedUrl;
	else if (lowerUrl.endsWith(".org")) return trimedUrl;
	else if (lowerUrl.endsWith(".org.cn")) return trimedUrl;
	else if (lowerUrl.endsWith(".edu")) return trimedUrl;
	else if (lowerUrl.endsWith(".edu.cn")) return trimedUrl;
	else if (lowerUrl.endsWith(".biz")) return trimedUrl;
	else if (lowerUrl.endsWith(".tv")) return trimedUrl;
	else if (lowerUrl.endsWith(".mobi")) return trimedUrl;
	else if (lowerUrl.endsWith(".cn")) return trimedUrl;
	else if (lowerUrl.endsWith(".cc")) return trimedUrl;
	else if (lowerUrl.endsWith(".me")) return trimedUrl;
	else if (lowerUrl.endsWith(".io")) return trimedUrl;
	else {
	    // A bare host with none of the listed endings, such as "localhost" or "host.de", yields
	    // null. Callers must therefore handle null.
	    return null;
	}
    }
    
    /**
     * Removes script and style blocks along with their contents, then strips every remaining tag
     * and trims the result. For example, "<p>Hi<script>x</script></p>" becomes "Hi". A null input,
     * or any exception while matching, gives null.
     */
    public static String delHTMLTag(String htmlStr) {
	String result = null;
	if (htmlStr != null) {
	    try {
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";
		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";
		String regEx_html = "<[^>]+>";
		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		/* 过滤script标签 */
		Matcher m_script = p_script.matcher(htmlStr);
		// Script and style blocks must go before the generic tag pattern runs. Otherwise only
		// their tags would be stripped, and their code or CSS text would be left in the result.
		htmlStr = m_script.replaceAll("");
		/* 过滤style标签 */
		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll("");
		/* 过滤html标签 */
		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll("");
		result = htmlStr.trim();
	    } catch (Exception e) {}
	}
	return result;
    }
    
    /**
     * Decodes an image file so that its shorter side ends up near bounds, and applies any non-zero
     * JPEG orientation reported by Drawables.getJpegOrientation. It returns null if decoding fails
     * or throws, including an Error such as running out of memory.
     */
    public static Bitmap getScaledBoundedBitmap(String src, int bounds) {
	Bitmap bitmap = null;
	int orientation = Drawables.getJpegOrientation(src);
	String filename = Uri.parse(src).getPath();
	try {
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    // The first decode reads only the dimensions into outWidth and outHeight and allocates no
	    // pixels. The second decode uses the sample size computed from them.
	    bitmapOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, bitmapOptions);
	    bitmapOptions.inJustDecodeBounds = false;
	    // The sample size uses the smaller of the two ratios. For example, a 4000x3000 image with
	    // bounds 1000 gives min(3.0, 4.0) = 3, and the sample size is never below 1.
	    bitmapOptions.inSampleSize = Math.max(1, Math.round(Math.min((float) bitmapOptions.outHeight / (float) bounds, (float) bitmapOptions.outWidth / (float) bounds)));
	    bitmap = BitmapFactory.decodeFile(filename, bitmapOptions);
	    if (bitmap == null) return null;
	    if (orientation != 0) {
		Bitmap newBitmap = Drawables.createRotate(bitmap, orientation);
		// If rotation fails, the unrotated bitmap is kept rather than lost. The original is
		// recycled only after a replacement exists.
		if (newBitmap != null) {
		    bitmap.recycle();
		    bitmap = newBitmap;
		}
	    }
	} catch (Error e) {
	    bitmap = null;
	} catch (Exception e) {
	    bitmap = null;
	}
	return bitmap;
    }
    
    @SuppressWarnings("deprecation")
    public static Drawable getResourceDrawable(Context context, int resourceId) {
	Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
	return new BitmapDrawable(bitmap);
    }
    
    @SuppressWarnings("deprecation")
    public static void copyText(Context context, String text) {
	// Whitespace-only text counts as empty, so an error toast is shown and the clipboard is left
	// unchanged.
	if (text == null || text.trim().equals("")) {
	    Toast.makeText(context, context.getResources().getString(R.string.error_copy), Toast.LENGTH_SHORT).show();
	} else {
	    android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	    cm.setText(text);
	    Toast.makeText(context, context.getResources().getString(R.string.hint_copied), Toast.LENGTH_SHORT).show();
	}
    }
    
    @SuppressWarnings("deprecation")
    public static String getCopyText(Context context) {
	// Uses the legacy text-only clipboard, so non-text content reads as its text form or as null.
	// An empty clipboard returns null.
	android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	CharSequence copy = cm.getText();
	return (copy == null) ? null : copy.toString();
    }
    
    public static String getPathFromUri(Context context, Uri uri) {
	String rtn = "";
	String scheme = uri.getScheme();
	String dataPath = uri.getPath();
	if (scheme == null) rtn = "";
	else if (scheme.equals("file")) rtn = "file://" + dataPath;
	else if (scheme.equals("content")) {
	    String wholeID = uri.getLastPathSegment();
	    final String contentUri = "content://" + uri.getHost() + dataPath.substring(0, dataPath.lastIndexOf("/"));
	    ContentResolver contentResolver = context.getContentResolver();
	    final String column = "_data";
	    final String[] projection = { column };
	    final String selection = " _id=?";
	    final String[] selectionArgs = { wholeID };
	    Cursor cursor = contentResolver.query(Uri.parse(contentUri), projection, selection, selectionArgs, null);
	    if (cursor != null && cursor.getCount() != 0) {
		int columnIndex = 0;
		cursor.moveToFirst();
		rtn = "file://" + cursor.getString(columnIndex);
		cursor.close();
	    } else {
		rtn = "";
		if (cursor != null) cursor.close();
	    }
	}
	return rtn;
    }
    
    /**
     * Sizes below 1024 are returned as a bare number, and larger sizes are truncated to whole
     * units. For example, 1500 gives "1K" and 5,000,000 gives "4M".
     */
    public static String size2string(long size) {
	String rtn;
	if (size < 1024) rtn = String.valueOf(size);
	else if (size < 1048576) {
	    long sizeK = size / 1024;
	    if (sizeK == 0) sizeK = 1;
	    rtn = String.valueOf(sizeK) + "K";// KB
	} else {
	    long sizeM = size / 1048576;
	    if (sizeM == 0) sizeM = 1;
	    rtn = String.valueOf(sizeM) + "M";// MB
	}
	return rtn;
    }
    
    /**
     * Builds a file name from filename, or from url when filename is blank, and appends a
     * timestamp to the second. Names produced within the same second can collide.
     */
    public static String getUniqueName(String filename, String url, String allowed, String defaultExtention) {
	String useName;
	if (filename == null || filename.trim().equals("")) useName = url;
	else useName = filename;
	if (useName.contains("?")) useName = useName.substring(0, useName.indexOf("?"));
	if (useName.contains("#")) useName = useName.substring(0, useName.indexOf("#"));
	if (useName.contains("=")) useName = useName.substring(0, useName.indexOf("="));
	if (useName.contains("://")) useName = useName.substring(useName.indexOf("://") + 3);
	while (useName.startsWith("/")) {
	    useName = useName.substring(1);
	}
	while (useName.endsWith("/")) {
	    useName = useName.substring(0, useName.length() - 1);
	}
	
	useName = useName.replace("/", "_").replace("|", "_").replace(" ", "_");
	
	long currentTime = System.currentTimeMillis();
	Date date = new Date(currentTime);
	Time time = new Time(currentTime);
	// Date.toString gives yyyy-mm-dd and Time.toString gives hh:mm:ss, both in the default time
	// zone. Dropping the separators leaves a 14-digit yyyyMMddHHmmss stamp.
	String uniqueName = date.toString().replace("-", "") + time.toString().replace(":", "");
	
	if (useName.contains(".")) {
	    String prename = useName.substring(0, useName.lastIndexOf("."));
	    String last = useName.substring(useName.lastIndexOf(".") + 1);
	    boolean isValid = false;
	    // allowed is a comma-separated list compared case-insensitively. With allowed "jpg,png",
	    // "pic.JPG" becomes "pic_<stamp>.JPG", while "a.exe" becomes "a.exe_<stamp>.dat" when
	    // defaultExtention is "dat".
	    String[] allowedArray = allowed.split(",");
	    for (int i = 0; i < allowedArray.length; i++) {
		if (last.equalsIgnoreCase(allowedArray[i].trim())) isValid = true;
	    }
	    if (isValid) useName = prename + "_" + uniqueName + "." + last;
	    else useName += ("_" + uniqueName + "." + defaultExtention);
	} else useName += ("_" + uniqueName + "." + defaultExtention);
	
	return useName;
    }
    
    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. The return
     * value reflects only the deletion of src itself, and failures on children are not reported.
     */
    public static boolean removeFiles(String src) {
	boolean isDone = false;
	if (src != null) {
	    File file = new File(Uri.parse(src).getPath());
	    if (file != null && file.exists() && file.canWrite()) {
		if (file.isDirectory()) {
		    String[] allList = file.list();
		    for (int i = allList.length - 1; i >= 0; i--) {
			String childSrc = "file://" + file.getAbsolutePath() + "/" + allList[i];
			removeFiles(childSrc);
		    }
		}
		isDone = file.delete();
	    }
	}
	return isDone;
    }
    
    /**
     * Empties a directory but keeps it. It returns true whenever src exists and is writable, even
     * if some children could not be removed. If src is a plain file, it is left in place.
     */
    public static boolean cleanFolder(String src) {
	boolean isDone = false;
	if (src != null) {
	    File file = new File(Uri.parse(src).getPath());
	    if (file != null && file.exists() && file.canWrite()) {
		if (file.isDirectory()) {
		    String[] allList = file.list();
		    for (int i = allList.length - 1; i >= 0; i--) {
			String childSrc = "file://" + file.getAbsolutePath() + "/" + allList[i];
			removeFiles(childSrc);
		    }
		}
		isDone = true;
	    }
	}
	return isDone;
    }
    
    public static boolean copyFiles(String src, String tar) {
	boolean isDone = false;
	if (!tar.equals(src) && !tar.startsWith(src.endsWith("/") ? src : src + "/")) {
	    File file = new File(Uri.parse(src).getPath());
	    if (file != null && file.exists() && file.canRead()) {
		File newFile = new File(Uri.parse(tar).getPath());
		if (file.isDirectory()) {
		    newFile.mkdirs();
		    String[] allList = file.list();
		    for (int i = allList.length - 1; i >= 0; i--) {
			String childSrc = "file://" + file.getAbsolutePath() + "/" + allList[i];
			String childTar = "file://" + newFile.getAbsolutePath() + "/" + allList[i];
			copyFiles(childSrc, childTar);
		    }
		    // A directory copy reports true once the tree has been walked, whatever the child
		    // copies returned.
		    isDone = true;
		} else isDone = Utilities.copy(src, tar);
	    }
	}
	return isDone;
    }
    
    public static String getTimeString() {
	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
	// java.sql.Date still carries the full millisecond value, so the hours, minutes and seconds
	// are formatted normally, in the default time zone.
	return formatter.format(new java.sql.Date(System.currentTimeMillis()));
    }
    
    public static String getStandardTime() {
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	return formatter.format(new java.sql.Date(System.currentTimeMillis()));
    }
    
    public static String getStandardTime(long timestamp) {
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	return formatter.format(new java.sql.Date(timestamp));
    }
    
    public static String getStandardDate(long timestamp) {
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	return formatter.format(new java.sql.Date(timestamp));
    }
    
    public static long getFileSize(String src) {
	long sumSize = 0;
	if (src.startsWith("file://")) {
	    File file = new File(Uri.parse(src).getPath());
	    if (file != null && file.exists() && file.canRead()) {
		if (file.isDirectory()) {
		    String[] allList = file.list();
		    for (int i = allList.length - 1; i >= 0; i--) {
			String childSrc = "file://" + file.getAbsolutePath() + "/" + allList[i];
			sumSize += getFileSize(childSrc);
		    }
		} else sumSize += file.length();
	    }
	}
	return sumSize;
    }
    
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns -1 on any
     * failure, including null input.
     */
    public static long string2Timestamp(String string) {
	long rtn = -1;
	try {
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    java.util.Date d = format.parse(string);
	    rtn = d.getTime();
	} catch (Exception e) {}
	return rtn;
    }
    
    public static String getOffsetTimeString(String string) {
	long timestamp = string2Timestamp(string);
	timestamp = getOffsetTime(timestamp);
	return getStandardTime(timestamp);
    }
    
    /**
     * 28800000 ms is eight hours, so the timestamp is shifted by the device zone's offset minus
     * eight hours. A UTC+0 device moves it back eight hours, and a UTC+8 device leaves it
     * unchanged.
     */
    public static long getOffsetTime(long timeMillis) {
	return timeMillis + (TimeZone.getDefault().getOffset(timeMillis) - 28800000L);
    }
    
    public static String millis2string(Context context, long millis) {
	String rtn = "";
	if (millis <= 0) rtn = "";
	else {
	    // millis / 1000 is integer division before Math.ceil, so partial seconds are dropped. For
	    // example, 3,725,000 ms gives 3725 s, which becomes 1 hour, 2 minutes and 5 seconds, each
	    // with its localized unit. Zero parts are omitted, and millis <= 0 gives "".
	    long second = (long) Math.ceil(millis / 1000);
	    int hour = (int) Math.floor(second / 3600);
	    second %= 3600;
	    int minute = ((int) Math.floor(second / 60));
	    second %= 60;
	    if (hour != 0) rtn += (hour + context.getString(R.string.hour));
	    if (minute != 0) rtn += (minute + context.getString(R.string.minute_short));
	    if (second != 0) rtn += (second + context.getString(R.string.second));
	}
	return rtn;
    }
    
    public static String millis2string_s(Context context, long millis) {
	String rtn = "";
	if (millis <= 0) rtn = "";
	else {
	    // Same split as millis2string, but seconds are never shown, so anything under a minute
	    // returns "".
	    long second = (long) Math.ceil(millis / 1000);
	    int hour = (int) Math.floor(second / 3600);
	    second %= 3600;
	    int minute = ((int) Math.floor(second / 60));
	    if (hour != 0) rtn += (hour + context.getString(R.string.hour));
	    if (minute != 0) rtn += (minute + context.getString(R.string.minute_short));
	}
	return rtn;
    }
    
    public static String string2Before(Context context, String string) {
	String result;
	try {
	    long newTime = System.currentTimeMillis();
	    // The stored string is parsed, then passed through getOffsetTime, and the result is
	    // compared with the current clock. A non-positive result forces diff to 1, which reads as
	    // one second "before".
	    long oldTime = getOffsetTime(string2Timestamp(string));
	    long diff;
	    if (oldTime <= 0) diff = 1;
	    else diff = (newTime - oldTime) / 1000L;
	    String pre;
	    if (diff >= 0) pre = context.getString(R.string.before);
	    else pre = context.getString(R.string.after);
	    diff = Math.abs(diff);
	    // Buckets use 60 s, 1 hour, 1 day, 30 days and 365 days. For example, a diff of 90000 s
	    // gives 90000 / 86400 = 1 day. Future times use the "after" string.
	    if (diff < 60) result = diff + context.getString(R.string.second) + pre;
	    else if (diff < 3600) result = diff / 60 + context.getString(R.string.minute) + pre;
	    else if (diff < 86400) result = diff / 3600 + context.getString(R.string.hour) + pre;
	    else if (diff < 2592000) result = diff / 86400 + context.getString(R.string.day) + pre;
	    else if (diff < 31536000) result = diff / 2592000 + context.getString(R.string.month2) + pre;
	    else result = diff / 31536000 + context.getString(R.string.year) + pre;
	} catch (Exception e) {
	    // Any exception is turned into the returned text instead of being thrown, so callers
	    // always get a string.
	    result = "Exception:" + e.getLocalizedMessage();
	}
	return result;
    }
    
    public static boolean isDate(String str_input, String rDateFormat) {
	boolean isValid = false;
	if (str_input != null) {
	    // Non-lenient parsing rejects out-of-range fields such as month 13 or February 30, which
	    // lenient parsing would roll over. Only an exception marks the input invalid.
	    SimpleDateFormat formatter = new SimpleDateFormat(rDateFormat);
	    formatter.setLenient(false);
	    try {
		formatter.format(formatter.parse(str_input));
		isValid = true;
	    } catch (Exception e) {}
	}
	return isValid;
    }
    
    /**
     * Accepts only an existing, readable, non-empty regular file.
     */
    public static boolean isFileOk(String destination) {
	File file = new File(Uri.parse(destination).getPath());
	return (file.exists() && file.isFile() && file.canRead() && file.length() > 0);
    }
    
    /**
     * Each call creates its own DefaultHttpClient with 10-second connect and read timeouts, and
     * shuts it down in finally. A body is read only for status 200. Other statuses and exceptions
     * are logged through onLog, when given, and null is returned.
     */
    private static byte[] getBytes(Context context, String url, OnLog onLog) {
	byte[] result = null;
	DefaultHttpClient httpClient = new DefaultHttpClient();
	try {
	    HttpGet httpGet = new HttpGet(url);
	    HttpParams httpParameters = httpClient.getParams();
	    HttpProtocolParams.setUserAgent(httpParameters, "noza.android");
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	    HttpResponse response = httpClient.execute(httpGet);
	    final int statusCode = response.getStatusLine().getStatusCode();
	    if (statusCode == HttpStatus.SC_OK) {
		result = EntityUtils.toByteArray(response.getEntity());
	    } else if (onLog != null) onLog.run(context, OnLog.LOG_TYPE_EXCEPTION, "getBytes: " + "statusCode is " + statusCode);
	} catch (Exception e) {
	    if (onLog != null) onLog.run(context, OnLog.LOG_TYPE_EXCEPTION, "getBytes: " + e.getLocalizedMessage());
	} finally {
	    httpClient.getConnectionManager().shutdown();
	}
	return result;
    }
    
    /**
     * @param onLog could be NULL.
     */
    public static String getContent(Context context, String url, OnLog onLog, String charset) {
	String result = null;
	byte[] data = getBytes(context, url, onLog);
	if (data != null) {
	    try {
		// An unsupported charset name throws here and results in null, the same result as a failed
		// download.
		result = new String(data, charset);
	    } catch (Exception e) {}
	}
	return result;
    }
    
    public static byte[] getFileContent(String destination) {
	byte[] data;
	File file = Utilities.prepareReadFile(destination);
	if (file == null) data = null;
	else {
	    try {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try {
		    // The array is sized from available() and filled with a single read call. A null file
		    // from prepareReadFile, or any I/O exception, gives null.
		    data = new byte[bis.available()];
		    bis.read(data);
		} finally {
		    bis.close();
		}
	    } catch (Exception e) {
		data = null;
	    }
	}
	return data;
    }
    
    public static boolean putFileContent(String destination, byte[] data) {
	boolean result = false;
	if (data == null) result = false;
	else {
	    File file = Utilities.prepareWriteFile(destination);
	    if (file == null) result = false;
	    else {
		try {
		    // FileOutputStream without the append flag truncates, so an existing file is fully
		    // replaced.
		    FileOutputStream fos = new FileOutputStream(file);
		    fos.write(data);
		    fos.close();
		    result = true;
		} catch (Exception e) {
		    result = false;
		}
	    }
	}
	return result;
    }
    
    public static String getSdCardRoot() {
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	return null;
    }
    
    private static String getNozaRoot() {
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Noza";
	}
	return null;
    }
    
    private static String getUserRoot(String userid) {
	String nozaRoot = getNozaRoot();
	if (nozaRoot == null) return null;
	else return nozaRoot + "/" + userid;
    }
    
    public static String geUserDatabase(String userid) {
	String userRoot = getUserRoot(userid);
	if (userRoot == null) return null;
	else return userRoot + "/user";
    }
    
    public static String getAlarmCachePath(String userid) {
	String userRoot = getUserRoot(userid);
	if (userRoot == null) return null;
	else return userRoot + "/alarm.cfg";
    }
    
    public static String getFriendCachePath(String userid) {
	String userRoot = getUserRoot(userid);
	if (userRoot == null) return null;
	else return userRoot + "/friends.cfg";
    }
    
    public static String getBarcodeConfig(String userid) {
	String userRoot = getUserRoot(userid);
	if (userRoot == null) return null;
	else return userRoot + "/barcode.cfg";
    }
    
    /**
     * Creates the directory on demand. Null means either no storage or a failed mkdirs. An entry
     * that already exists at that path is accepted whether or not it is a directory.
     */
    private static String createUserDir(String userid, String path) {
	String result = null;
	String userRoot = getUserRoot(userid);
	if (userRoot != null) {
	    result = userRoot + path;
	    File file = new File(Uri.parse(result).getPath());
	    if (!file.exists() && !file.mkdirs()) result = null;
	}
	return result;
    }
    
    public static String getQuestionDraftDir(String userid) {
	return createUserDir(userid, "/draft");
    }
    
    public static String getCacheDir(String userid) {
	return createUserDir(userid, "/cache");
    }
    
    public static String getAudioCacheDir(String userid) {
	return createUserDir(userid, "/cache/audio");
    }
    
    public static String getDonghuaFramesCacheDir(String userid) {
	return createUserDir(userid, "/cache/donghua_frames");
    }
    
    public static String getDonghuaProcessCacheDir(String userid) {
	return createUserDir(userid, "/cache/donghua_process");
    }
    
    public static String getQuestionCacheDir(String userid) {
	return createUserDir(userid, "/cache/q");
    }
    
    public static String getLogCacheDir(String userid) {
	return createUserDir(userid, "/cache/log");
    }
    
    public static String getDownloadCacheDir(String userid) {
	return createUserDir(userid, "/cache/download");
    }
    
    public static String getUploadCacheDir(String userid) {
	return createUserDir(userid, "/cache/upload");
    }
    
    /**
     * Calling getCacheDir here creates the cache folder as a side effect. The file name is
     * Utilities.md5 of the full URL plus its extension, so different query strings map to
     * different files.
     */
    public static String getCachePath(String url, String userid) {
	String parentPath = getCacheDir(userid);
	String extension = Utilities.getExtension(url);
	if (extension == null || extension.trim().equals("")) extension = "";
	else extension = "." + extension;
	if (parentPath == null) return null;
	else return parentPath + "/" + Utilities.md5(url, true) + extension;
    }
    
    /**
     * The url's "cache" argument gives the cache lifetime in minutes
     * (0 is no cache, -1 is unlimited).
     */
    public static void saveCacheAndRun(final Context context, final String url, final StringRunnable runnable, String userid) {
	// Non-HTTP(S) URLs skip caching and are passed straight to runnable.
	if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
	    if (runnable != null) runnable.run(url);
	} else {
	    HashMap<String, String> arguments = FileListeners.getUrlArguments(url);
	    int maxaliveminute = -1;
	    // Reads the url's "cache" argument: "true" means unlimited (-1), "false" means never reuse
	    // (0), and anything else goes through Utilities.getInt with -1 as the fallback argument.
	    // Without the argument, the cache never expires.
	    if (arguments != null && arguments.containsKey("cache")) {
		String cache = arguments.get("cache");
		if (cache.equalsIgnoreCase("true")) maxaliveminute = -1;
		else if (cache.equalsIgnoreCase("false")) maxaliveminute = 0;
		else maxaliveminute = Utilities.getInt(cache, -1);
	    }
	    String path = getCachePath(url, userid);
	    if (path == null) {
		Alert.toast(context, R.string.file_open_cachefailed);
		return;
	    }
	    final File file = new File(Uri.parse(path).getPath());
	    if (file.exists() && file.length() > 0) {
		if (maxaliveminute < 0) {
		    if (runnable != null) runnable.run(path);
		    return;
		} else if (maxaliveminute == 0) file.delete();
		else {
		    // Age is measured from the file's last modification. For example, with cache=10 a file
		    // written 5 minutes ago (300000 ms, which is at most 600000 ms) is reused, while one
		    // written 11 minutes ago is deleted and downloaded again.
		    long maxalivetime = maxaliveminute * 60L * 1000;
		    long currentAliveTime = System.currentTimeMillis() - file.lastModified();
		    if (currentAliveTime <= maxalivetime) {
			if (runnable != null) runnable.run(path);
			return;
		    }
		    file.delete();
		}
	    }
	    Downloader.DownloadFile downloadFile = new Downloader.DownloadFile(url, path);
	    download(context, downloadFile, new Downloader.DownloadProgressListener() {
		@Override
		public void run(String url, final String path, int status, long totalSize, long downloadedSize, String errorMessage, final Runnable stopTheDownload) {
		    String pName = context.getString(R.string.downloading);
		    // stopTheDownload is handed to the progress dialog so that cancelling runs the
		    // download's stop callback. That callback reports EXCEPTION, which deletes the partial
		    // file below.
		    if (status == Downloader.DOWNLOAD_PROGRESS_CONNECTING) Progress.show(context, pName + "0%", stopTheDownload);
		    else if (status == Downloader.DOWNLOAD_PROGRESS_TIMEOUT) {
			file.delete();
			Progress.hide(context);
			Alert.toast(context, R.string.file_open_cachefailed);
		    } else if (status == Downloader.DOWNLOAD_PROGRESS_EXCEPTION) {
			file.delete();
			Progress.hide(context);
			Alert.toast(context, R.string.file_open_cachefailed);
		    } else if (status == Downloader.DOWNLOAD_PROGRESS_ONGOING) {
			String percentString;
			if (totalSize <= 0) percentString = "";
			else percentString = (100 * downloadedSize / totalSize) + "%";
			Progress.show(context, pName + percentString + " ", stopTheDownload);
		    } else if (status == Downloader.DOWNLOAD_PROGRESS_DONE) {
			Progress.hide(context);
			if (runnable != null) {
			    ((Activity) (context)).runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    runnable.run(path);
				}
			    });
			}
		    }
		}
	    });
	}
    }
    
    /**
     * Streams downloadFile.url into downloadFile.path on a new thread and reports each stage to
     * progressListener. The method returns at once, and every callback arrives on that worker
     * thread.
     */
    public static void download(final Context context, final Downloader.DownloadFile downloadFile, final Downloader.DownloadProgressListener progressListener) {
	if (progressListener == null) {
	    Alert.toast(context, "Progress listener could not be null.");
	    return;
	}
	if (downloadFile == null) {
	    progressListener.run(null, null, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "Download file could not be null.", null);
	    Alert.toast(context, "Download file could not be null.");
	    return;
	}
	final int CONNECTION_TIMEOUT = 10000;// ms
	final int READ_TIMEOUT = 10000;// ms
	new Thread() {
	    boolean stop = false;
	    // Cancelling only sets the flag and reports EXCEPTION. The loop notices the flag after its
	    // current read returns, after which no DONE, TIMEOUT or EXCEPTION callback is sent.
	    private final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
		    stop = true;
		    progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "User canceled.", null);
		}
	    };
	    @Override
	    public void run() {
		try {
		    URL sourceUrl = new URL(downloadFile.url);
		    // CONNECTING is reported before the connection opens, so the UI can offer cancel while
		    // connecting.
		    progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_CONNECTING, 0, 0, null, stopRunnable);
		    HttpURLConnection urlConnection = (HttpURLConnection) sourceUrl.openConnection();
		    urlConnection.setRequestProperty("User-Agent", "noza.android");
		    urlConnection.setRequestMethod("GET");
		    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		    urlConnection.setReadTimeout(READ_TIMEOUT);
		    urlConnection.connect();
		    File targetFile = Utilities.prepareWriteFile(downloadFile.path);
		    if (targetFile == null) {
			progressListener.run(null, null, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "Invalid target path.", null);
			return;
		    }
		    FileOutputStream fileOutput = new FileOutputStream(targetFile);
		    InputStream inputStream = null;
		    long totalSize = 0;
		    long downloadedSize = 0;
		    try {
			inputStream = urlConnection.getInputStream();
			totalSize = urlConnection.getContentLength();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;// used to store a temporary size of the buffer
			// The read comes before the stop check, so after cancelling, one more chunk may be
			// read but is not written.
			while ((bufferLength = inputStream.read(buffer)) > 0 && !stop) {
			    fileOutput.write(buffer, 0, bufferLength);
			    downloadedSize += bufferLength;
			    progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_ONGOING, totalSize, downloadedSize, null, stopRunnable);
			}
		    } finally {
			// The nested finally blocks make sure the output file and the connection are closed
			// even if closing the input stream throws.
			try {
			    if (inputStream != null) inputStream.close();
			} finally {
			    fileOutput.close();
			    urlConnection.disconnect();
			}
		    }
		    if (!stop) progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_DONE, totalSize, downloadedSize, null, null);
		} catch (SocketTimeoutException e) {
		    // Connect and read timeouts both land here, and each reports CONNECTION_TIMEOUT as the
		    // message.
		    if (!stop) progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_TIMEOUT, 0, 0, String.valueOf(CONNECTION_TIMEOUT), null);
		} catch (Exception e) {
		    if (!stop) {
			progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, e.getLocalizedMessage(), null);
			Alert.toast(context, downloadFile.url + ":" + e.getLocalizedMessage());
		    }
		}
	    }
	}.start();
    }
    
    public static void quit(Context context) {
	Debug.MemoryInfo myMemoryInfo = new Debug.MemoryInfo();
	Debug.getMemoryInfo(myMemoryInfo);
	// getTotalPrivateDirty is in kilobytes, so this compares megabytes against 160. Below that, or
	// while a download or upload service is running, the app only goes to the home screen and sets
	// Noza.refreshOnResume. Otherwise the process is killed.
	if (myMemoryInfo.getTotalPrivateDirty() / 1024 < 160 || DownloadService.isRunning || UploadService.isRunning) {
	    Noza.refreshOnResume = true;
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    context.startActivity(intent);
	} else {
	    MobclickAgent.onKillProcess(context);
	    System.exit(0);
	}
    }
    
    public static void restart(Context context) {
	// Replays the Activity's launching intent through an RTC alarm one second later, then exits
	// with status 2 so the alarm relaunches a fresh process. context must be an Activity.
	PendingIntent intent = PendingIntent.getActivity(((Activity) context).getBaseContext(), 0, new Intent(((Activity) context).getIntent()), 0);
	AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
	MobclickAgent.onKillProcess(context);
	System.exit(2);
    }
}
