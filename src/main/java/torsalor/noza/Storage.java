package torsalor.noza;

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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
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

import torsalor.up.file.FileListeners;
import torsalor.up.media.Drawables;
import torsalor.up.service.DownloadService;
import torsalor.up.service.UpReceiver;
import torsalor.up.service.UploadService;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.clazz.Clazz;
import torsalor.up.standard.clazz.Downloader;
import torsalor.up.standard.clazz.Utilities;

public class Storage {
	
	/**
	 * Placeholder put in place of a single quote by encode and turned back by decode; text that
	 * already contains this exact sequence will also come back as a quote after decode.
	 */
	public static String REPLACE_SINGLEQUOTES = "___singlequotes___";
	/**
	 * Placeholder for a literal plus sign, needed because decode turns every remaining "+" into a
	 * space.
	 */
	public static String REPLACE_PLUS = "___plus___";
	
	/**
	 * IntRunnable and the abstract callback classes after it each declare one run method; callers
	 * subclass them to receive a result of the named type.
	 */
	public abstract static class IntRunnable {
		public abstract void run(int status);
	}
	
	public abstract static class IntListRunnable {
		public abstract void run(ArrayList<Integer> list);
	}
	
	public abstract static class StringRunnable {
		public abstract void run(String str);
	}
	
	public abstract static class BitmapRunnable {
		public abstract void run(Bitmap bitmap);
	}
	
	public abstract static class BooleanRunnable {
		public abstract void run(boolean flag);
	}
	
	public abstract static class StringListRunnable {
		public abstract void run(ArrayList<String> list);
	}
	
	public abstract static class OnMotionEvent {
		public abstract void run(MotionEvent event);
	}
	
	/**
	 * Shortcut that posts a notification with the app icon, uses the message as both ticker and
	 * body, opens the given url on click and takes sound and vibration from the user's settings.
	 */
	public static void showNotification(User user, int notificationId, String simpleName, String notificationMessage, String url) {
		showNotification(
				user.context, notificationId, R.drawable.icon, 
				notificationMessage, simpleName, notificationMessage, 
				url, true, user.messageSound, user.messageVibrate
			);
	}
	
	public static void showNotification(
			Context context, int notificationId, int iconId, String tickerText, String title, String message, 
			String url, boolean cancelOnClick, boolean sound, boolean vibrate
	) {
		// Local constants with the same bit values as Notification.DEFAULT_SOUND (1),
		// DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4); adding them builds the defaults mask, e.g.
		// sound plus vibrate gives 0+4+1+2 = 7.
		final int DEFAULT = 0;
		final int SOUND = 1;
		final int VIBRATOR = 2;
		final int LIGHTS = 4;
		
		// With a url the click goes as a broadcast to UpReceiver carrying the url as data; without
		// one an empty intent is wrapped, so tapping does nothing beyond the flags.
		Intent notificationIntent = (url == null)?(new Intent()):(new Intent(context, UpReceiver.class));
		if (url != null) notificationIntent.setData(Uri.parse(url));
		// FLAG_UPDATE_CURRENT with request code 0 means every call rewrites the extras and data of
		// the same pending intent, so the latest url wins for any notification still using it.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification();
		// When cancelOnClick is false FLAG_NO_CLEAR is added, so a "clear all" from the shade does
		// not remove the notification.
		notification.flags = (cancelOnClick)?(Notification.FLAG_AUTO_CANCEL):(Notification.FLAG_AUTO_CANCEL+Notification.FLAG_NO_CLEAR);
		// If neither sound nor vibrate is requested, defaults stays at 0 and no lights are used
		// either.
		if (sound && vibrate) notification.defaults = (DEFAULT+LIGHTS+SOUND+VIBRATOR);
		else if (sound) notification.defaults = (DEFAULT+LIGHTS+SOUND);
		else if (vibrate) notification.defaults = (DEFAULT+LIGHTS+VIBRATOR);
		notification.icon = iconId;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();
		notification.setLatestEventInfo(context, title, message, contentIntent);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same notificationId replaces the earlier notification instead of
		// adding a second one.
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * Cancels by id and swallows any failure, so it can be called even when nothing is showing.
	 */
	public static void hideNotification(Context context, int notificationId) {
		try {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		} catch (Error e) {
		} catch (Exception e) {}
	}
	
	public static void share(Context context, String shareContent, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		Uri u = null;
		if (imgPath != null && !imgPath.equals("")) {
			File f = new File(imgPath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/*");
				u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share));
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
	}
	
	/**
	 * Protects quotes and pluses before percent-encoding; e.g. "a+b'c" becomes
	 * "a___plus___b___singlequotes___c" and Uri.encode leaves the underscores unchanged. Null
	 * passes through.
	 */
	public static String encode(String input) {
		if (input != null) {
			input = input.replace("'", REPLACE_SINGLEQUOTES);
			input = Uri.encode(input.replace("+", REPLACE_PLUS));
		}
		return input;
	}
	
	/**
	 * Undoes encode in the reverse order: percent-decoding first, then "+" to space (form-style
	 * input), then the placeholders back, so a plus that came through as the placeholder survives
	 * as "+". Null passes through.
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
	 * Rewrites the links already in a TextView so that tapping one calls FileListeners.popup with
	 * the layout instead of the default URL handling; text that is not a Spannable is left as is.
	 */
	public static void setClickMethod(final NozaLayout upLayout, final TextView textView) {
		CharSequence str = textView.getText();
        if (str instanceof Spannable) {
        	final int end = str.length();
            Spannable text = (Spannable)str;
            // Spans are replaced on a copy, while start and end positions are still read from the
            // original text, whose spans are not changed.
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            URLSpan[] urls = text.getSpans(0, end, URLSpan.class);
            for (final URLSpan url : urls) {
            	final String link = url.getURL();
                URLSpan myURLSpan = new URLSpan(link) {
                    @Override
                    public void onClick(View widget) {
                    	FileListeners.popup(upLayout, link);
                    }
                };
                style.removeSpan(url);
                style.setSpan(myURLSpan, text.getSpanStart(url), text.getSpanEnd(url), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // Turning off the auto-link mask keeps setText from running link detection again and
            // overwriting the custom spans.
            textView.setAutoLinkMask(0);
            textView.setText(style);
        }
	}
	
	/**
	 * Extension checks are case-insensitive and rely on Utilities.getExtension; "photo.JPEG"
	 * counts, "photo.webp" does not.
	 */
	public static boolean isJpgOrPng(String fullPath) {
		String ext = Utilities.getExtension(fullPath);
		return ((ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png")));
	}
	
	public static boolean isGif(String fullPath) {
		String ext = Utilities.getExtension(fullPath);
		return ((ext.equalsIgnoreCase("gif")));
	}
	
	public static boolean isImage(String fullPath) {
		String ext = Utilities.getExtension(fullPath);
		return ((ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || 
				ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif")));
	}
	
	public static boolean isAudio(String fullPath) {
		String ext = Utilities.getExtension(fullPath);
		return ((ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("amr")));
	}
	
	/**
	 * The pattern allows zero digits, so an empty string counts as a number; signs, spaces and
	 * decimal points do not.
	 */
	public static boolean isNumber(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher match = pattern.matcher(str);
		return (match.matches());
	}
	
	/**
	 * Returns true as soon as any listed character or a space occurs anywhere; an empty string
	 * gives false.
	 */
	public static boolean containsSpecialChar(String str) {
		//is not allow: \*/|"'%~`@#$^&*+=()[]{}<>!?:;,. (whitespace)
		return (
			str.contains("\\") || str.contains("/") ||	str.contains("|") || 
			str.contains("\"") || str.contains("'") || str.contains("%") ||
			str.contains("~") || str.contains("`") || str.contains("@") ||
			str.contains("#") || str.contains("$") || str.contains("^") ||
			str.contains("&") || str.contains("*") || str.contains("+") ||
			str.contains("=") || str.contains("(") || str.contains(")") ||
			str.contains("{") || str.contains("}") || str.contains("[") ||
			str.contains("]") || str.contains("<") || str.contains(">") ||
			str.contains("!") || str.contains("?") || str.contains(":") ||
			str.contains(";") || str.contains(",") || str.contains(".") ||
			str.contains(" ")
		);
	}
	
	public static String getUrl(String str) {
		str = str.trim();
		if (str.contains("://") || str.contains("torsalor:") ||
				str.contains("sms:") || str.contains("smsto:") ||
				str.contains("mailto:") || str.contains("tel:")) {
			return str;
		}
		// Trailing slashes are stripped from a lowercase copy used only for the suffix test; the
		// returned value keeps the original case and slashes.
		String check = str.toLowerCase();
		while (check.endsWith("/")) check = check.substring(0, check.length() - 1);
		str = "http://" + str;
		if (check.endsWith(".com") || check.endsWith(".com.cn") ||
				check.endsWith(".net") || check.endsWith(".net.cn") ||
				check.endsWith(".org") || check.endsWith(".org.cn") ||
				check.endsWith(".edu") || check.endsWith(".edu.cn") ||
				check.endsWith(".biz") || check.endsWith(".tv") ||
				check.endsWith(".mobi") || check.endsWith(".cn") ||
				check.endsWith(".cc") || check.endsWith(".me") || check.endsWith(".io")) {
			return str;
		} else {
			return null;
		}
	}
	
	/**
	 * Strips HTML to plain trimmed text; null input or any regex failure gives null.
	 */
	public static String delHTMLTag(String htmlStr) {
		String s = null;
		if (htmlStr != null) {
			try {
				String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";
				String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式
				String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
				// Script and style blocks are removed whole before the generic tag pass, otherwise
				// only their tags would go and the script or CSS text would stay in the result.
				Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
				Matcher m_script = p_script.matcher(htmlStr);
				String s1 = m_script.replaceAll(""); // 过滤script标签
				Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
				Matcher m_style = p_style.matcher(s1);
				String s2 = m_style.replaceAll(""); // 过滤style标签
				Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
				Matcher m_html = p_html.matcher(s2);
				s = m_html.replaceAll(""); // 过滤html标签
				s = s.trim();
			} catch (Exception e) {}
		}
		return s;
	}
	
	public static Bitmap getScaledBoundedBitmap(
			String path, int bounds) {
		Bitmap bitmap = null;
		// The orientation is read with the path as passed in, before the scheme is stripped on the
		// next line.
		int orientation = Drawables.getJpegOrientation(path);
		path = Uri.parse(path).getPath();
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This pass only fills outWidth and outHeight; no pixels are allocated.
			BitmapFactory.decodeFile(path, options);
			
			options.inJustDecodeBounds = false;
			// Uses the smaller of the two ratios, e.g. 4000x3000 with bounds 1000 gives min(3.0,
			// 4.0) = 3, so the longer side can still exceed bounds; small images keep a sample
			// size of 1.
			options.inSampleSize = Math.max(1, Math.round(Math.min((float)(options.outHeight) / ((float)bounds), (float)(options.outWidth) / ((float)bounds))));
			
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) return null;
			
			// The unrotated bitmap is recycled only when a rotated copy was made, so the caller
			// always gets exactly one live bitmap.
			if (orientation != 0) {
				Bitmap newBitmap = Drawables.createRotate(bitmap, orientation);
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
	
	public static Drawable getResourceDrawable(Context context, int drawableId) {
		return new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), drawableId));
	}
	
	/**
	 * Copies with the older text clipboard API; blank or null text shows an error toast and leaves
	 * the clipboard untouched.
	 */
	@SuppressWarnings("deprecation")
	public static void copyText(Context context, String text) {
		if (text == null || text.trim().equals("")) {
			Toast.makeText(context, context.getResources().getString(R.string.error_copy), Toast.LENGTH_SHORT).show();
		} else {
	    	android.text.ClipboardManager cm = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	    	cm.setText(text);
			Toast.makeText(context, context.getResources().getString(R.string.hint_copied), Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static String getCopyText(Context context) {
		android.text.ClipboardManager cm = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = cm.getText();
		if (text == null) {
			return null;
		} else {
			return text.toString();
		}
	}
	
	public static String getPathFromUri(Context context, Uri uri) {
		String scheme = uri.getScheme(), path = uri.getPath();
		String returnValue = "";
		if (scheme == null) {
			returnValue = "";
		} else if (scheme.equals("file")) {
			returnValue = "file://" + path;
		} else if (scheme.equals("content")) {
			String id = uri.getLastPathSegment();
			String prev = path.substring(0, path.lastIndexOf("/"));
			prev = "content://" + uri.getHost() + prev;
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(
					Uri.parse(prev),
					new String[] { MediaStore.Images.Media.DATA },
					" _id=?",
					new String[] { id }, null
			);
			if (cursor == null) {
				returnValue = "";
			} else if (cursor.getCount() == 0) {
				returnValue = "";
				cursor.close();
			} else {
				cursor.moveToFirst();
				// Column 0 is MediaStore DATA, the file path stored for that media row.
				returnValue = "file://" + cursor.getString(0);
				cursor.close();
			}
		} else {
			returnValue = "";
		}
		return returnValue;
	}
	
	/**
	 * Whole units by floor division: 512 gives "512" with no unit, 1536 gives "1K", 5,000,000
	 * gives "4M".
	 */
	public static String size2string(long size) {
		String rtn = "";
		if (size < 1024) {
			rtn = String.valueOf(size);
		} else if (size < 1024*1024) {
			rtn = (size / 1024) +"K";
			if (rtn.equals("0K")) rtn = "1K";
		} else {
			rtn = (size / (1024*1024)) + "M";
			if (rtn.equals("0M")) rtn = "1M";
		}
		return rtn;
	}
	
	public static RectF getImageSize(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename.substring(7), options);
        return new RectF(0, 0, options.outWidth, options.outHeight);
	}
	
	public static String getUniqueName(String title, String url, String allowedImgExt, String defaultImgExt) {
		String useName = (title == null || title.trim().equals("")?url:title);
		if (useName.contains("?")) useName = useName.substring(0, useName.indexOf("?"));
		if (useName.contains("#")) useName = useName.substring(0, useName.indexOf("#"));
		if (useName.contains("=")) useName = useName.substring(0, useName.indexOf("="));
		// Cuts happen in this order, so a scheme is removed only from what is left after "?", "#"
		// and "=" are trimmed.
		if (useName.contains("://")) useName = useName.substring(useName.indexOf("://") + "://".length());			
		while (useName.startsWith("/")) useName = useName.substring(1);
		while (useName.endsWith("/")) useName = useName.substring(0, useName.length() - 1);
		useName = useName.replace("/", "_").replace("|", "_").replace(" ", "_");
        
        long timestamp = System.currentTimeMillis();
        // java.sql.Date and Time print as yyyy-mm-dd and hh:mm:ss, so dropping the separators
        // leaves 14 digits; two names built within the same second from the same input are
        // identical.
        String u = new Date(timestamp).toString().replace("-", "") +
        		new Time(timestamp).toString().replace(":", "");
		
		if (useName.contains(".")) {
			String pre = useName.substring(0, useName.lastIndexOf("."));
			String ext = useName.substring(useName.lastIndexOf(".") + 1);
			boolean isImgExt = false;
			String[] extList = allowedImgExt.split(",");
			for (int i = 0; i < extList.length; i++) {
				if (ext.equalsIgnoreCase(extList[i].trim())) {
					isImgExt = true;
				}
			}
			// An allowed extension is kept and the stamp goes before it; otherwise the whole name
			// including its dot is kept and the default extension is added, e.g.
			// "page.html_<stamp>.png".
			if (isImgExt) {
				useName = pre + "_" + u + "." + ext;
			} else {
				useName = useName + "_" + u + "." + defaultImgExt;
			}
		} else {
			useName = useName + "_" + u + "." + defaultImgExt;
		}
		return useName;
	}
	
	public static boolean removeFiles(String folderSrcPath) {
		boolean success = false;
		if (folderSrcPath != null) {
			File file = new File(Uri.parse(folderSrcPath).getPath());
			if (file != null && file.exists() && file.canWrite()) {
				if (file.isDirectory()) {
					String[] children = file.list();
					for (int i = children.length - 1; i >= 0; i--) {
						removeFiles("file://" + file.getAbsolutePath() + "/" + children[i]);
					}
				}
				success = file.delete();
			}
		}
		return success;
	}
	
	/**
	 * Empties a folder but keeps it; returns true whenever the target exists and is writable,
	 * whatever happens to the children, and for a plain file it deletes nothing and still returns
	 * true.
	 */
	public static boolean cleanFolder(String folderSrcPath) {
		boolean success = false;
		if (folderSrcPath != null) {
			File file = new File(Uri.parse(folderSrcPath).getPath());
			if (file != null && file.exists() && file.canWrite()) {
				if (file.isDirectory()) {
					String[] children = file.list();
					for (int i = children.length - 1; i >= 0; i--) {
						removeFiles("file://" + file.getAbsolutePath() + "/" + children[i]);
					}
				}
				success = true;
			}
		}
		return success;
	}
	
	public static boolean copyFiles(String folderSrcPath, String folderTarPath) {
		boolean success = false;
		if (!folderTarPath.startsWith(folderSrcPath)) {
			File file = new File(Uri.parse(folderSrcPath).getPath());
			if (file != null && file.exists() && file.canRead()) {
				File file2 = new File(Uri.parse(folderTarPath).getPath());
				if (file.isDirectory()) {
					file2.mkdirs();
					String[] children = file.list();
					for (int i = children.length - 1; i >= 0; i--) {
						copyFiles(
								"file://" + file.getAbsolutePath() + "/" + children[i], 
								"file://" + file2.getAbsolutePath() + "/" + children[i]
						);
					}
					// A folder reports success once the target directory is created and children
					// are visited, even if some child copies failed.
					success = true;
				} else {
					// Single files go to Utilities.copy with the URI strings unchanged.
					success = Utilities.copy(folderSrcPath, folderTarPath);	
				}
			}
		}
		return success;
	}
	
	/**
	 * The format methods below all use the device's default time zone.
	 */
	public static String getTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	
	public static String getStandardTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	
	public static String getStandardTime(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(timestamp));
	}
	
	public static String getStandardDate(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(timestamp));
	}
	
	public static long getFileSize(String folderSrcPath) {
		long size = 0;
		if (folderSrcPath.startsWith("file://")) {
			File file = new File(Uri.parse(folderSrcPath).getPath());
			if (file != null && file.exists() && file.canRead()) {
				if (file.isDirectory()) {
					String[] children = file.list();
					for (int i = children.length - 1; i >= 0; i--) {
						size += getFileSize("file://" + file.getAbsolutePath() + "/" + children[i]);
					}
				} else {
					size = file.length();
				}
			}
		}
		return size;
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default zone; null or unparsable input gives -1.
	 */
	public static long string2Timestamp(String string) {
		long l = -1;
    	try {
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            java.util.Date date = formatter.parse(string);
            l = date.getTime();
    	} catch (Exception e) {}
    	return l;
	}
	
	/**
	 * Parses the server time string, shifts it with getOffsetTime and formats it back in the same
	 * pattern.
	 */
	public static String getOffsetTimeString(String timestamp) {
		return getStandardTime(getOffsetTime(string2Timestamp(timestamp))); 
	}
	
	/**
	 * Adds the device zone offset and subtracts eight hours; on a device whose offset is +8 hours
	 * the value is unchanged, and at offset 0 it moves eight hours earlier.
	 */
	public static long getOffsetTime(long time) {
		long offset = TimeZone.getDefault().getOffset(time);
		return (time + offset - 8 * 60 * 60 * 1000); 
	}
	
	/**
	 * Formats a duration as hours, minutes and seconds, leaving out zero parts; under one second
	 * or non-positive input gives "".
	 */
	public static String millis2string(Context context, long millis) {
		if (millis <= 0) return "";
		// millis/1000 is long division, so the seconds are already truncated before ceil:
		// 3,725,999 ms gives 3725 s, i.e. 1 hour, 2 minutes, 5 seconds.
		long seconds = (long)Math.ceil(millis/1000), tLong;
		int h = (int)Math.floor((double)(seconds/3600));
		tLong = seconds%3600;
		int m = (int)Math.floor((double)(tLong/60));
		int s = (int)(tLong%60);
		String rtn = "";
		if (h != 0) rtn = rtn + h + context.getString(R.string.hour);
		if (m != 0) rtn = rtn + m + context.getString(R.string.minute_short);
		if (s != 0) rtn = rtn + s + context.getString(R.string.second);
		return rtn;
	}
	
	/**
	 * Same as millis2string but without seconds, so anything under one minute gives "".
	 */
	public static String millis2string_s(Context context, long millis) {
		if (millis <= 0) return "";
		long seconds = (long)Math.ceil(millis/1000), tLong;
		int h = (int)Math.floor((double)(seconds/3600));
		tLong = seconds%3600;
		int m = (int)Math.floor((double)(tLong/60));
		String rtn = "";
		if (h != 0) rtn = rtn + h + context.getString(R.string.hour);
		if (m != 0) rtn = rtn + m + context.getString(R.string.minute_short);
		return rtn;
	}
	
	/**
	 * Describes how far a server time string lies from now, e.g. "5 minutes before", choosing the
	 * largest unit that fits; months count as 30 days and years as 365.
	 */
	public static String string2Before(Context context, String timeString) {
    	try {
        	long current = System.currentTimeMillis();
        	long last = getOffsetTime(string2Timestamp(timeString));
        	// A time that does not parse comes back from string2Timestamp as -1; when the shifted
        	// value is still not positive, diff is forced to 1 and the result reads as one second
        	// ago.
        	long diff = (last <= 0)?1:((current - last)/1000), distVal;
        	String distUnit, result = "";
        	// Future times (negative diff) use the "after" word and are then measured by absolute
        	// value, e.g. diff 90,000 s falls in the day range and gives 1 day.
        	if (diff >= 0) {
            	distUnit = context.getString(R.string.before);	
        	} else {
            	distUnit = context.getString(R.string.after);
        	}
        	diff = Math.abs(diff);
        	
        	if (diff < 60) {
        		result = diff + context.getString(R.string.second) + distUnit; 
        	} else if (diff < 3600) {
        		distVal = (diff / 60);
        		result = distVal + context.getString(R.string.minute) + distUnit; 
        	} else if (diff < 3600*24) {
        		distVal = diff / (3600);
        		result = distVal + context.getString(R.string.hour) + distUnit;
        	} else if (diff < 3600*24*30) {
        		distVal = diff / (3600*24);
        		result = distVal + context.getString(R.string.day) + distUnit;
        	} else if (diff < 3600*24*365){
        		distVal = diff / (3600*24*30);
        		result = distVal + context.getString(R.string.month) + distUnit;
        	} else {
        		distVal = diff / (3600*24*365);
        		result = distVal + context.getString(R.string.year) + distUnit;
        	}
        	return result;
    	} catch (Exception e) {
    		return ("Exception:" + e.getLocalizedMessage());
    	}
	}
	
	/**
	 * Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
	 * over; the format call's result is not used, so only whether parse throws decides the answer.
	 * Null gives false.
	 */
	public static boolean isDate(String str_input, String rDateFormat) {
		boolean result = false;
		if (str_input != null) {
			SimpleDateFormat formatter = new SimpleDateFormat(rDateFormat); 
			formatter.setLenient(false); 
			try { 
				formatter.format(formatter.parse(str_input)); 
				result = true;
			} catch (Exception e) {
				result = false;
			} 
		}
		return result;
	}
	
	/**
	 * True only for an existing, readable regular file with at least one byte.
	 */
	public static boolean isFileOk(String localPath) {
		File file = new File(Uri.parse(localPath).getPath());
		if (file != null && file.exists() && file.isFile() && file.canRead()) {
			if (file.length() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Like getImageSize but strips the scheme with Uri parsing, so it also accepts a plain path.
	 */
	public static Rect getImageRect(String fileSrcPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Uri.parse(fileSrcPath).getPath(), options);
		Rect rtn = new Rect();
		rtn.left = 0;
		rtn.top = 0;
		rtn.right = options.outWidth;
		rtn.bottom = options.outHeight;
		return rtn;
	}
	
	/**
	 * Fetches a URL with the Apache client and returns the body only on HTTP 200; any other status
	 * or exception gives null and is reported through onLog when one is given.
	 */
	private static byte[] getBytes(Context userContext, String url, OnLog onLog) {
		byte[] bytes = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpParams params = httpClient.getParams();
			HttpProtocolParams.setUserAgent(params, "noza.android");
			// Both connect and read time out after 10 seconds.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				bytes = EntityUtils.toByteArray(response.getEntity());
			} else {
				if (onLog != null) {
					onLog.run(userContext, OnLog.LOG_TYPE_EXCEPTION, "getBytes: statusCode is " + statusCode);
				}
			}
		} catch (Exception e) {
			if (onLog != null) {
				onLog.run(userContext, OnLog.LOG_TYPE_EXCEPTION, "getBytes: " + e.getLocalizedMessage());
			}
		} finally {
			// Shutting down the connection manager in finally releases this call's connections
			// whether the request succeeded or not; each call builds its own client.
			httpClient.getConnectionManager().shutdown();
		}
		return bytes;
	}
	
	/**
	 * Logging callback for network helpers; type is one of the three constants below.
	 */
	public static abstract class OnLog {
		public static final int LOG_TYPE_MESSAGE = 2;
		public static final int LOG_TYPE_EXCEPTION = 1;
		public static final int LOG_TYPE_ERROR = 0;
		public abstract void run(Context userContext, int type, String log);
	}
	
	/**
	 * Decodes the downloaded bytes with the named charset; a failed fetch or an unsupported
	 * charset name gives null.
	 */
	public static String getContent(Context userContext, String url, OnLog onLog, String encode) {
		String content = null;
		byte[] bytes = getBytes(userContext, url, onLog);
		if (bytes != null) {
			try {
				content = new String(bytes, encode);
			} catch (Exception ex) {};
		}
		return content;
	}
	
	/**
	 * Reads a whole file into memory; the buffer is sized from available() and filled by one read
	 * call. Null is returned when Utilities.prepareReadFile rejects the path or any read fails.
	 */
	public static byte[] getFileContent(String localPath) {
		File file = Utilities.prepareReadFile(localPath);
		if (file == null) return null;
		byte[] data = null;
		BufferedInputStream instream = null;
		try {
			instream = new BufferedInputStream(new FileInputStream(file));
			data = new byte[instream.available()];
			instream.read(data); 
			instream.close();
		} catch (Exception e) {
			try { if (instream != null) instream.close(); } catch (Exception ex) {}
			return null;
		}
		return data;
	}
	
	/**
	 * Writes data over the target file, replacing any previous content; null data or a path
	 * rejected by Utilities.prepareWriteFile gives false.
	 */
	public static boolean putFileContent(String targetPath, byte[] data) {
		if (data == null) return false;
		File file = Utilities.prepareWriteFile(targetPath);
		if (file == null) return false;
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			output.write(data);
			output.close();
		} catch (Exception e) {
			try { if (output != null) output.close(); } catch (Exception ex) {}
			return false;
		}
		return true;
	}
	
	/**
	 * Joins the user root and a sub path and creates the directories when missing; null when
	 * external storage is not mounted or mkdirs fails. An existing entry is returned without
	 * checking it is a directory.
	 */
	private static String createUserDir(String userId, String path) {
		String rtn = null, userRootPath = getUserRoot(userId);
		if (userRootPath != null) {
			rtn = userRootPath + path;
			File file = new File(Uri.parse(rtn).getPath());
			if (!file.exists() && !file.mkdirs()) rtn = null;
		}
		return rtn;
	}
	
	public static String getSdCardRoot() {
		if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) return null;
		return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Same check as getSdCardRoot, with the app's hidden ".Noza" folder appended; nothing is
	 * created here.
	 */
	public static String getNozaRoot() {
		if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) return null;
		return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Noza";
	}
	
	/**
	 * Builds the string only; createUserDir is what creates folders.
	 */
	public static String getUserRoot(String userId) {
		String rtn = null, root = getNozaRoot();
		if (root != null) rtn = root + "/" + userId;
		return rtn;
	}
	
	/**
	 * Cache file name is the MD5 of the full url plus the extension of its last path segment,
	 * taken from the first dot, so "a.tar.gz" keeps ".tar.gz"; the query is not part of the path.
	 * Calling this creates the cache folder as a side effect and returns null when that fails.
	 */
	public static String getCachePath(String url, String userId) {
		String cacheDir = getCacheDir(userId), extension = Uri.parse(url).getPath();
		extension = extension.substring(extension.lastIndexOf("/") + 1);
		extension = (extension.contains("."))?extension.substring(extension.indexOf(".")):"";
		return (cacheDir == null)?null:(cacheDir + "/" + Utilities.md5(url, true) + extension);
	}
	
	/**
	 * Delivers a local path for a url to runnable: http and https urls are served from the cache
	 * or downloaded first, and any other url is passed through unchanged.
	 */
	public static void saveCacheAndRun(final Context userContext, String url, final StringRunnable runnable, String userId) {
		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			final int cacheMinutes;
			HashMap<String, String> u = FileListeners.getUrlArguments(url);
			// The "cache" url argument sets the lifetime: missing or "true" gives -1 (keep
			// forever), "false" gives 0 (always refetch), a number gives minutes, and an
			// unparsable value falls back to -1.
			if (u != null && u.containsKey("cache")) {
				String s = u.get("cache");
				if (s.equalsIgnoreCase("true")) {
					cacheMinutes = -1;
				} else if (s.equalsIgnoreCase("false")) {
					cacheMinutes = 0;
				} else {
					cacheMinutes = Utilities.getInt(s, -1);
				}
			} else {
				cacheMinutes = -1;
			}
			final String path = getCachePath(url, userId); 
			if (path == null) {
				Alert.toast(userContext, R.string.file_open_cachefailed);
				return;
			}
			File file = new File(Uri.parse(path).getPath());
			// Only a non-empty cached file counts as a hit. With cache=30, a file 10 minutes old
			// is reused and the callback runs right away on the caller's thread, while one 45
			// minutes old is deleted and fetched again.
			if (file.exists() && file.length() > 0) {
				if (cacheMinutes < 0) {
					if (runnable != null) runnable.run(path);
					return;
				} else if (cacheMinutes == 0) {
					file.delete();
				} else {
					long threshold = cacheMinutes * 60L * 1000;
					long time = System.currentTimeMillis() - file.lastModified();
					if (time <= threshold) {
						if (runnable != null) runnable.run(path);
						return;
					} else {
						file.delete();
					}
				}
			}
			// The listener is called from the download thread; every failure status removes the
			// partial file so a later call does not take it for a valid cache entry.
			Downloader.DownloadFile downloadFile = new Downloader.DownloadFile(url, path);
			download(userContext, downloadFile, new Downloader.DownloadProgressListener() {
				@Override
				public void run(String url, String path, int status, long total, long loaded, String message, Runnable stopTheDownload) {
					String pName = userContext.getString(R.string.downloading);
					if (status == Downloader.DOWNLOAD_PROGRESS_CONNECTING) {//Start
						Progress.show(userContext, pName + "0%", stopTheDownload);
					} else if (status == Downloader.DOWNLOAD_PROGRESS_TIMEOUT) {//Timeout
						removeFiles(path);
						Progress.hide(userContext);
						Alert.toast(userContext, R.string.file_open_cachefailed);
					} else if (status == Downloader.DOWNLOAD_PROGRESS_EXCEPTION) {//Fatal error
						removeFiles(path);
						Progress.hide(userContext);
						Alert.toast(userContext, R.string.file_open_cachefailed);
					} else if (status == Downloader.DOWNLOAD_PROGRESS_ONGOING) {//Progress
						// Percent uses long math, e.g. 512 of 2048 bytes gives 25; an unknown
						// length (total not positive) shows no number.
						String s = (total <= 0)?"":(100*loaded/total + "%");
						Progress.show(userContext, pName + s + " ", stopTheDownload);
					} else if (status == Downloader.DOWNLOAD_PROGRESS_DONE) {//Complete
						Progress.hide(userContext);
						if (runnable != null) {
							((Activity)userContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									runnable.run(path);
								}
							});
						}
					}
				}
			});
		} else if (runnable != null) {
			runnable.run(url);
		}
	}
	
	/**
	 * Streams a url to downloadFile.path on a new thread and reports progress through the
	 * listener: CONNECTING once, ONGOING after each chunk, then DONE, or TIMEOUT or EXCEPTION on
	 * failure. A null listener only shows a toast; a null downloadFile is reported as EXCEPTION
	 * before any thread starts.
	 */
	public static void download(
			final Context context, 
			final Downloader.DownloadFile downloadFile, 
			final Downloader.DownloadProgressListener progressListener
	) {
		if (progressListener == null) {
			Alert.toast(context, "Progress listener could not be null.");
			return;
		}
		if (downloadFile == null) {
			progressListener.run(null, null, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "Download file could not be null.", null);
			Alert.toast(context, "Download file could not be null."); 
			return;
		}
		new Thread() {
			// Volatile because stopRunnable sets it from whichever thread cancels while the
			// download thread reads it between chunks.
			volatile boolean stop = false; 
			// Handed to the listener with CONNECTING and ONGOING so the caller can cancel; it
			// reports the cancel as EXCEPTION itself, and the later stop checks keep the thread
			// from sending DONE or a second error.
			private final Runnable stopRunnable = new Runnable() {
				@Override
				public void run() {
					stop = true;
					progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "User canceled.", null);
				} 
			};
			@Override
			public void run() {
				int timeout = 20000;
				try {
					URL sourceUrl = new URL(downloadFile.url);
					progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_CONNECTING, 0, 0, null, stopRunnable);
					
					HttpURLConnection urlConnection = (HttpURLConnection)sourceUrl.openConnection();
					urlConnection.setRequestProperty("User-Agent", "noza.android");
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(timeout);
					urlConnection.setReadTimeout(timeout);
					urlConnection.connect();
					
					// Failing to prepare the target reports EXCEPTION with null url and path, so
					// the listener's cleanup gets no path to delete.
					File targetFile = Utilities.prepareWriteFile(downloadFile.path);
					if (targetFile != null) {
						FileOutputStream fileOutput = new FileOutputStream(targetFile);
						InputStream inputStream = null;
						long totalSize = 0;
						long downloadedSize = 0;
						try {
							inputStream = urlConnection.getInputStream();
							// getContentLength can be -1 when the server sends no length, which
							// reaches the listener as the total.
							totalSize = urlConnection.getContentLength();
							byte[] buffer = new byte[1024];
							int bufferLength = 0;
							while ((bufferLength = inputStream.read(buffer)) > 0) {
								if (stop) break;
								fileOutput.write(buffer, 0, bufferLength);
								downloadedSize += bufferLength;
								progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_ONGOING, totalSize, downloadedSize, null, stopRunnable);
							}
						} finally {
							// Streams are closed before DONE is sent, so the file is complete on
							// disk when the listener reacts to it.
							fileOutput.close();
							if (inputStream != null) inputStream.close();
							urlConnection.disconnect();
						}
						if (!stop) {
							progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_DONE, totalSize, downloadedSize, null, null);
						}
					} else {
						progressListener.run(null, null, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, "Invalid target path.", null);
					}
				} catch (SocketTimeoutException ex) {
					if (!stop) {
						progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_TIMEOUT, 0, 0, String.valueOf(timeout), null);
					}
				} catch (Exception e) {
					if (!stop) {
						progressListener.run(downloadFile.url, downloadFile.path, Downloader.DOWNLOAD_PROGRESS_EXCEPTION, 0, 0, e.getLocalizedMessage(), null);
						Alert.toast(context, downloadFile.url + ":" + e.getLocalizedMessage());
					}
				}
			}
		}.start();
	}
	
	/**
	 * Above the memory threshold, with no transfer service running, the process is ended;
	 * otherwise the app only moves to the home screen and marks Noza to refresh on return.
	 */
	public static void quit(Context context) {
    	android.os.Debug.MemoryInfo mi = new android.os.Debug.MemoryInfo();
    	android.os.Debug.getMemoryInfo(mi);
    	float memoryMb = 0;
		// Private dirty memory is reported in kilobytes; integer division by 1024 gives whole
		// megabytes before the comparison with 160.
		memoryMb = mi.getTotalPrivateDirty() / 1024;
    	if (memoryMb < 160 || DownloadService.isRunning || UploadService.isRunning) {
    		Noza.refreshOnResume = true;
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		context.startActivity(intent);
    	} else {
    		MobclickAgent.onKillProcess(context);
    		System.exit(0);
    	}
	}
	
	/**
	 * Schedules the current activity's intent to start again one second later, then kills the
	 * process with status 2; context must be an Activity.
	 */
	public static void restart(Context context) {
		PendingIntent intent = PendingIntent.getActivity(((Activity)context).getBaseContext(), 0, new Intent(((Activity)context).getIntent()), 0);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
		MobclickAgent.onKillProcess(context);
		System.exit(2);
	}
	
	/**
	 * Calls setTextIsSelectable through reflection so this also runs where TextView lacks that
	 * method; a missing method or a failed call leaves the view unchanged.
	 */
	public static void setTextSelectable(TextView textView, boolean selectable) {
		try {
			Method method = Clazz.getMethod(TextView.class, "setTextIsSelectable");
			if (method != null) method.invoke(textView, selectable);
		} catch (Exception e) {}
	}
	
	public static String getDonghuaFramesDir(String userId) {
		return createUserDir(userId, "/cache/donghua_frames");
	}
	
	public static String getDonghuaProcessDir(String userId) {
		return createUserDir(userId, "/cache/donghua_process");
	}
	
	public static String getCacheDir(String userId) {
		return createUserDir(userId, "/cache");
	}
	
	public static String getCacheQuestionDir(String userId) {
		return createUserDir(userId, "/cache/questions");
	}
	
	public static String getAudioDir(String userId) {
		return createUserDir(userId, "/audio");
	}
	
	public static String getLogDir(String userId) {
		return createUserDir(userId, "/log");
	}
	
	public static String getDownloadDir(String userId) {
		return createUserDir(userId, "/download");
	}
	
	public static String getUploadDir(String userId) {
		return createUserDir(userId, "/upload");
	}
	
}
