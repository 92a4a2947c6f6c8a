/*
 * Saves a web page, or a single linked file, to local storage and records the outcome in a small
 * config file. start checks the URL, clears any earlier save through PageSaveInterface, and writes
 * an "ongoing" record. It then downloads, either on the caller's thread or on a new one, and
 * rewrites the record as succeeded or failed. For an HTML page, downloadPage fetches the source
 * and runs rewriting passes that download stylesheets, scripts, images, embeds and style url()
 * targets to hashed local files, then points the page at them by relative path. start sets mTitle,
 * mUrl and mRoot, and every instance helper reads them, so start must run first.
 */
package torsalor.up.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.up.util.file.LogList;

public class Html {
	
	/**
	 * Keys of the semicolon-separated key=value record in the config file; title and URL are
	 * escaped before they are joined in.
	 */
	public static final String KEY_SAVE_STATUS = "status";
	public static final String KEY_SAVE_TITLE = "title";
	public static final String KEY_SAVE_URL = "url";
	public static final String DATE_SAVE = "date";
	
	/**
	 * A save is marked ongoing before its download begins, then overwritten with succeed or failed
	 * when the download runnable ends.
	 */
	public static final String STATUS_SAVE_ONGOING = "ongoing";
	public static final String STATUS_SAVE_SUCCEED = "succeed";
	public static final String STATUS_SAVE_FAILED = "failed";
	
	
	private String mTitle;
	
	private String mUrl;
	
	/**
	 * Directory of the config file, with its trailing slash; getRelativePath strips it so saved
	 * files are referenced relative to the page.
	 */
	private String mRoot;
	
	private final Context mContext;
	
	private final PageSaveInterface mPageSave;
	
	/**
	 * Supplies every storage location for a page URL, plus the log sink; Html writes to these
	 * paths but never chooses them.
	 */
	public interface PageSaveInterface {
		public String getHtmlPath(String url);
		public String getNonHtmlPath(String url);
		public String getConfigPath(String url);
		public String getFilesDir(String url);
		public void remove(String url);
		public void log(String url, String function, String message);
	}
	
	
	public Html(Context context, PageSaveInterface pageSave) {
		mContext = context;
		mPageSave = pageSave;
	}
	
	
	public void start(String title, String url, final Runnable finishRunnable, boolean newThread) {
		mTitle = title;
		mUrl = url;
		
		if ((mUrl == null) || (!mUrl.toLowerCase().startsWith("http://"))) {
			log("download","Only http address can be downloaded.");
			return;
		}

		mPageSave.remove(mUrl);
		final String cfg = mPageSave.getConfigPath(mUrl);
		// For example, cfg "/data/s/abc/config" gives mRoot "/data/s/abc/"; a cfg with no slash
		// gives an empty mRoot.
		mRoot = cfg.substring(0,cfg.lastIndexOf("/") + 1);	
		String config = KEY_SAVE_STATUS + "=" + STATUS_SAVE_ONGOING + ";" + KEY_SAVE_TITLE + "=" + Encode.escape(mTitle) + ";" + KEY_SAVE_URL + "=" + Encode.escape(mUrl) + ";" + DATE_SAVE + "=" + Utils.getDateAndTime();
		// If the ongoing record cannot be written, nothing is downloaded.
		if (!Utils.putFileContent(cfg,config.getBytes())) {
			log("download","can not create config file.");
			return;
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean rtn;
				// Chosen by the extension of the URL with its query cut off: jpg/png and
				// txt/xml/js/css go through downloadImage, media and documents are streamed raw,
				// and anything else is treated as an HTML page.
				if (isImage(mUrl) || isText(mUrl)) {
					rtn = downloadImage(mUrl,mPageSave.getNonHtmlPath(mUrl));
				} else if (isDownloadable(mUrl)){
					rtn = downloadDownloadable(mUrl,mPageSave.getNonHtmlPath(mUrl));
				} else {
					rtn = downloadPage();
				}
				String config = "";
				if (rtn) {
					config = KEY_SAVE_STATUS + "=" + STATUS_SAVE_SUCCEED + ";" + KEY_SAVE_TITLE + "=" +Encode.escape(mTitle) + ";" + KEY_SAVE_URL + "=" + Encode.escape(mUrl) + ";" + DATE_SAVE + "=" + Utils.getDateAndTime();
				} else {
					config = KEY_SAVE_STATUS + "=" + STATUS_SAVE_FAILED + ";" + KEY_SAVE_TITLE + "=" +Encode.escape(mTitle) + ";" + KEY_SAVE_URL + "=" + Encode.escape(mUrl) + ";" + DATE_SAVE + "=" + Utils.getDateAndTime();
				}
				// A failed config update is only logged; finishRunnable still runs.
				if (!Utils.putFileContent(cfg,config.getBytes())) {
					log("download","can not update config file.");
				}
				if (finishRunnable != null) {
					finishRunnable.run();
				}
			}
		};
		if (newThread) {
			new Thread(runnable).start();
		} else {
			runnable.run();
		}
	}
	
	/**
	 * The function name is prefixed with the full class name, e.g.
	 * "torsalor.up.util.Html.download".
	 */
	private void log(String function, String message) {
		mPageSave.log(mUrl, getClass().getName() + "." + function, message);
	}
	
	
	private boolean downloadPage() {
		boolean result = false;
		String source = getContent(mContext, mUrl, new LogList.OnLog(){
			@Override
			public void run(Context context, int severity, String message) {
				Html.this.log("downloadPage",message);
			}
		});
		if (source == null) {
			log("downloadPage","null source.");
			return false;
		}
		
		final String filesDir = mPageSave.getFilesDir(mUrl);
		final File file = new File(Uri.parse(filesDir).getPath());
		// The files dir is deleted and recreated; any failure here aborts the save before any
		// resource is fetched.
		if (file.exists()) {
			if (!file.delete()) {
				log("downloadPage","can not delete existing files dir.");
				return false;
			}
		}
		if (!file.mkdirs()) {
			log("downloadPage","can not make new files dir.");
			return false;
		}
		// Stylesheets are handled first, and their own url() targets resolve against the
		// stylesheet URL; processStyle at the end only scans inline <style> blocks, and the a/form
		// passes make relative links absolute so they lead back to the web.
		source = processTagLink(source);
		source = processTagScript(source);
		source = processTagImg(source);
		source = processTagEmbed(source);
		source = processTagA(source);
		source = processTagForm(source);
		source = processStyle(source,null);
		
		String path = mPageSave.getHtmlPath(mUrl);
		// guessHtmlCharset always returns a name, defaulting to UTF-8; if the JVM does not support
		// that name, the platform default encoding is used.
		String charset = guessHtmlCharset(source);
		byte[] bytes;
		if (charset == null) {
			bytes = source.getBytes();
		} else {
			try {
				bytes = source.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				bytes = source.getBytes();
			}
		}
		if (Utils.putFileContent(path,bytes)) {
			result = true;
		} else {
			log("downloadPage","can not put content to html file.");
		}
		return result;
	}
	
	/**
	 * Each distinct href of a <link> tag is resolved against the page URL and fetched as CSS to
	 * its hashed path; every occurrence of the original string in the source is then replaced,
	 * whether or not the fetch succeeded.
	 */
	private String processTagLink(String source) {
		ArrayList<String> links = getAttributes(source,"<link ",">","href=");
		for (int i = 0; i < links.size(); i++) {
			if (isNull(links.get(i))) {
				continue;
			}
			String url = getAbsolute(links.get(i));
			String path = getCleanedPath(url);
			downloadCss(url,path);
			source = source.replace(links.get(i), getRelativePath(path));
		}
		return source;
	}
	
	private String processTagScript(String source) {
		ArrayList<String> links = getAttributes(source,"<script ",">","src=");
		for (int i = 0; i < links.size(); i++) {
			if (isNull(links.get(i))) {
				continue;
			}
			String url = getAbsolute(links.get(i));
			String path = getCleanedPath(url);
			downloadScript(url,path);
			source = source.replace(links.get(i), getRelativePath(path));
		}
		return source;
	}
	
	private String processTagImg(String source) {
		//image tags
		ArrayList<String> images = getAttributes(source,"<img ",">","src=");
		for (int i = 0; i < images.size(); i++) {
			if (isNull(images.get(i))) {
				continue;
			}
			String url = getAbsolute(images.get(i));
			String path = getCleanedPath(url);
			// downloadImage re-encodes only jpg/jpeg/png paths; other image types, such as gif,
			// are saved as raw bytes.
			downloadImage(url,path);
			source = source.replace(images.get(i), getRelativePath(path));
		}
		return source;
	}
	
	private String processTagEmbed(String source) {
		ArrayList<String> embeds = getAttributes(source,"<embed ",">","src=");
		for (int j = 0; j < embeds.size(); j++) {
			if (isNull(embeds.get(j))) {
				continue;
			}
			String url = getAbsolute(embeds.get(j));
			String path = getCleanedPath(url);
			downloadDownloadable(url,path);
			source = source.replace(embeds.get(j),getRelativePath(path));
		}
		return source;
	}
	
	/**
	 * With path null, the inline <style> blocks of the page are scanned and links resolve against
	 * the page URL; otherwise source is a whole stylesheet and path is its URL.
	 */
	private String processStyle(String source, String path) {
		ArrayList<String> styles;
		if (path == null) {
			styles = getTagString(source,"<style>","</style>");
		} else {
			styles = new ArrayList<String>();
			styles.add(source);
		}
		String head = "url(";
		ArrayList<String> links = new ArrayList<String>();
		for (int i = 0; i < styles.size(); i++) {
			String style = styles.get(i);
			// Turning "URL(" into "url(" lets both cases match the lowercase search; a mixed-case
			// "Url(" is not matched.
			style = style.replace(head.toUpperCase(), head);
			// Each pass reads the value after the first "url(" and then drops the text through it;
			// "a{x:url(p.png)} b{x:url('q.png')}" yields p.png and then q.png.
			while(style.contains(head)) {
				String link = getAttribute(head,style);
				if ((link != null) && (!links.contains(link))) {
					links.add(link);
				}
				style = style.substring(style.indexOf(head) + head.length());
			}
		}
		for (int i = 0; i < links.size(); i++) {
			if (isNull(links.get(i))) {
				continue;
			}
			String url;
			if (path == null) {
				url = getAbsolute(links.get(i));
			} else {
				url = getAbsolute(links.get(i),path);
			}
			String p = getCleanedPath(url);
			// Every url() target goes through downloadImage, so fonts and other non-jpg/png files
			// are saved as raw bytes.
			downloadImage(url,p);
			source = source.replace(links.get(i),getRelativePath(p));
		}
		return source;
	}
	
	private String processTagA(String source) {
		//link tags
		ArrayList<String> links = getAttributes(source,"<a ",">","href=");
		for (int i = 0; i < links.size(); i++) {
			if (isNull(links.get(i))) {
				continue;
			}
			if (!isAbsolute(links.get(i))) {
				source = source.replaceAll("(?i)(href\\s*=\\s*[\"']?)" + Pattern.quote(links.get(i)) + "(?=[\\s\"'>)])", "$1" + Matcher.quoteReplacement(getAbsolute(links.get(i))));
			}
		}
		return source;
	}
	
	private String processTagForm(String source) {
		//form tags
		ArrayList<String> actions = getAttributes(source,"<form ",">","action=");
		for (int i = 0; i < actions.size(); i++) {
			if (isNull(actions.get(i))) {
				continue;
			}
			if (!isAbsolute(actions.get(i))) {
				// Unlike processTagA, this is a plain replacement across the whole document.
				source = source.replace(actions.get(i),getAbsolute(actions.get(i)));
			}
		}
		return source;
	}
	
	private String getRelativePath(String path) {
		if (path.startsWith(mRoot)) {
			// String.replace removes every occurrence of mRoot; mRoot "/s/abc/" and path
			// "/s/abc/files/9f.png" give "files/9f.png".
			return path.replace(mRoot,"");
		} else {
			return path;
		}
	}
	
	/**
	 * The extension comes from the last dot of the URL with its query and fragment cut off, while
	 * the name is the md5 of the full URL, so "p.png?v=1" and "p.png?v=2" get different files with
	 * the same extension.
	 */
	private String getCleanedPath(String url) {
		String ext = Html.getCleanedUrl(url);
		if (ext.contains(".")) {
			ext = ext.substring(ext.lastIndexOf(".") + 1);
		} else {
			ext = null;
		}
		String filename = Encode.md5(url, true);
		if (ext != null) {
			filename = filename + "." + ext;
		}
		String path = mPageSave.getFilesDir(mUrl) + "/" + filename;
		path = Html.getCleanedUrl(path);
		return path;
	}
	
	
	private boolean isNull(String url) {
		// A null, blank or "#" value means there is no link to follow.
		if ((url == null) || (url.trim().equals("#")) || (url.trim().equals(""))) {
			return true;
		}
		return false;
	}
	
	private boolean isAbsolute(String url) {
		// Only http and https count; a value such as "mailto:x" goes through getAbsoluteUrl, which
		// leaves it unchanged because it contains ":" and has no known root.
		String u = url.trim().toLowerCase();
		return (u.startsWith("http://") || u.startsWith("https://"));
	}
	
	private String getAbsolute(String url) {
		if (!isAbsolute(url)) {
			url = getAbsoluteUrl(mUrl,url);
		}
		return url;
	}
	
	private String getAbsolute(String url, String origin) {
		if (!isAbsolute(url)) {
			url = getAbsoluteUrl(origin,url);
		}
		return url;
	}
	
	
	//Static methods..
	
	public static String getCleanedUrl(String url) {
		if (url.contains("?")) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.contains("&")) {
			url = url.substring(0, url.indexOf("&"));
		}
		if (url.contains("#")) {
			url = url.substring(0, url.indexOf("#"));
		}
		return url;
	}
	
	
	public static boolean isImage(String path) {
		String lc = getCleanedUrl(path.toLowerCase());
		
		if (lc.endsWith(".jpg") || lc.endsWith(".jpeg") || lc.endsWith(".png")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isText(String path) {
		String lc = getCleanedUrl(path.toLowerCase());
		
		if (lc.endsWith(".txt") || lc.endsWith(".xml") || lc.endsWith(".js") || lc.endsWith(".css")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isDownloadable(String url) {
		String lc = getCleanedUrl(url.toLowerCase());
		
		if (lc.endsWith(".mp3") || lc.endsWith(".mp4") || lc.endsWith(".mpeg") || lc.endsWith(".mpeg4") || lc.endsWith(".3gp") || lc.endsWith(".3ga") || lc.endsWith(".3gpp") || lc.endsWith(".apk") || lc.endsWith(".wmv") || lc.endsWith(".wma") || lc.endsWith(".amr") || lc.endsWith(".avi") || lc.endsWith(".rm") ||  lc.endsWith(".rtf") || lc.endsWith(".doc") || lc.endsWith(".docx") || lc.endsWith(".ppt") || lc.endsWith(".ppts") || lc.endsWith(".pptx") || lc.endsWith(".xls") || lc.endsWith(".xlsx") || lc.endsWith(".psd") || lc.endsWith(".zip") || lc.endsWith(".rar") || lc.endsWith(".swf") || lc.endsWith(".flv") || lc.endsWith(".jar") || lc.endsWith(".pdf")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Streams the response body to the file with 10-second connect and read timeouts; the nested
	 * finally blocks close the stream, the file and then the connection even when a step throws,
	 * and any exception is logged and gives false.
	 */
	public boolean downloadDownloadable(String url, String path) {
		try{
			URL fromURL = new URL(url);
			
			boolean result = false;
			final File toFile = Utils.prepareWriteFile(path);
			if (toFile == null) {
				log("downloadDownloadable","target file error.");
				return false;
			}
			
			HttpURLConnection c = (HttpURLConnection) fromURL.openConnection();
			c.setRequestProperty("User-Agent","noza.android");
			c.setRequestMethod("GET");
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			try {
				c.connect();
				FileOutputStream f = new FileOutputStream(toFile);
				try {
					InputStream in = c.getInputStream();
					try {
						byte[] buffer = new byte[1024];
						int len1 = 0;
						// read returns -1 at end of stream; the loop also stops on a zero-length
						// read.
						while((len1 = in.read(buffer)) > 0){
							f.write(buffer,0,len1);
						}
					} finally {
						in.close();
					}
				} finally {
					f.close();
				}
			} finally {
				c.disconnect();
			}
			result = true;
			return result;
		}catch (Exception e) {
			log("downloadDownloadable",e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * For jpg/jpeg/png paths the image is decoded through Drawables and re-compressed at quality
	 * 90 in the format Drawables.getFormat picks from the path; a drawable that is not a
	 * BitmapDrawable throws ClassCastException, which the outer catch logs as a false result.
	 * Other paths are fetched as raw bytes.
	 */
	private boolean downloadImage(String url, String path) {
		try {
			if (isImage(path)) {
				BitmapDrawable bitmapDrawable = ((BitmapDrawable) Drawables.getDrawable(mContext, url, null));
				if (bitmapDrawable == null) {
					log("downloadImage", "null bitmap<" + url + ">.");
					return false;
				}
				Bitmap bitmap = bitmapDrawable.getBitmap();
				File tFile = Utils.prepareWriteFile(path);
				try {
					FileOutputStream fos = new FileOutputStream(tFile);
					try {
						bitmap.compress(Drawables.getFormat(path), 90, fos);
						fos.flush();
					} finally {
						fos.close();
					}
					return true;
				} catch (Exception e) {
					log("downloadImage", e.getLocalizedMessage() + "<" + url + ">");
					return false;
				}
			} else {
				byte[] b = Network.getBytes(mContext, url, new LogList.OnLog() {
					@Override
					public void run(Context context, int severity, String message) {
						Html.this.log("downloadImage",message);
					}
				});
				if ((b != null) && (Utils.putFileContent(path, b))) {
					return true;
				} else {
					log("downloadImage", "null bytes or put bytes error.");
					return false;
				}
			}
		} catch (Exception e) {
			log("downloadImage", e.getLocalizedMessage());
			return false;
		}
	}
	
	private boolean downloadScript(String url, String path) {
		try {
			String content = getContent(mContext,url, new LogList.OnLog(){
				@Override
				public void run(Context context, int severity, String message) {
					Html.this.log("downloadScript",message);
				}
			});
			// The script is decoded by getContent and re-encoded with the platform default charset
			// before it is saved.
			if ((content != null) && Utils.putFileContent(path, content.getBytes())) {
				return true;
			} else {
				log("downloadScript", "null content or put content error.");
				return false;
			}
		} catch (Exception e) {
			log("downloadScript", e.getLocalizedMessage());
			return false;
		}
	}
	
	private boolean downloadCss(String url, String path) {
		try {
			String content = getContent(mContext,url, new LogList.OnLog(){
				@Override
				public void run(Context context, int severity, String message) {
					Html.this.log("downloadCss",message);
				}
			});
			if (content == null) {
				log("downloadCss", "null content.");
				return false;
			} else {
				// Passing the stylesheet URL as path makes its url() targets resolve relative to
				// the stylesheet, and they are downloaded and rewritten before the CSS is saved.
				content = processStyle(content, url);
				if (Utils.putFileContent(path, content.getBytes())) {
					return true;
				} else {
					log("downloadCss","put content error.");
					return false;
				}
			}
		} catch (Exception e) {
			log("downloadCss", e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Splits source at the lowercase and then the uppercase form of the tag opener, and takes each
	 * piece after the first up to its first tagEnd. With "<img ", "<img src='a'><IMG SRC='b'>"
	 * yields "src='a'" and then "SRC='b'"; a mixed-case tag matches neither form. A piece with no
	 * tagEnd throws in substring, and the clauses gathered so far are returned.
	 */
	private ArrayList<String> getTagString(String source, String tagName, String tagEnd) {
		ArrayList<String> rtn = new ArrayList<String>();
		if (tagName == null) {
			log("getTagString","null tag name.");
			return rtn;
		}
		if (source == null) {
			log("getTagString","[" + tagName + "]null source.");
			return rtn;
		}
		try {
			String[] tmp = source.split(tagName.toLowerCase());
			if ((tmp != null) && (tmp.length > 1)) {
				for (int i = 1; i < tmp.length; i ++) {
					String clause = tmp[i].substring(0,tmp[i].indexOf(tagEnd));
					if ((clause != null) && (!clause.trim().equals(""))) {
						rtn.add(clause);
					}
				}
			}
			tmp = source.split(tagName.toUpperCase());
			if ((tmp != null) && (tmp.length > 1)) {
				for (int i = 1; i < tmp.length; i ++) {
					String clause = tmp[i].substring(0,tmp[i].indexOf(tagEnd));
					if ((clause != null) && (!clause.trim().equals(""))) {
						rtn.add(clause);
					}
				}
			}
			return rtn;
		} catch (Exception e) {
			log("getTagString","[" + tagName + "]" + e.getLocalizedMessage());
			return rtn;
		}
	}
	
	/**
	 * Returns each distinct attribute value once, in the order it was first found.
	 */
	private ArrayList<String> getAttributes(String source, String tagName, String tagEnd, String attributeName) {
		ArrayList<String> rtn = new ArrayList<String>();
		ArrayList<String> clauses = getTagString(source, tagName, tagEnd);
		if ((clauses == null) || (clauses.size() == 0)) {
			return rtn;
		}
		for (int i = 0; i < clauses.size(); i++) {
			String clause = clauses.get(i);
			if ((clause != null) && !clause.trim().equals("")) {
				String attribute = getAttribute(attributeName,clause);
				if ((attribute != null) && (!rtn.contains(attribute))) {
					rtn.add(attribute);
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Uses the text after the first lowercase occurrence of the name, or else the uppercase one;
	 * "(" is escaped because split takes a regex. For the clause src="a.png" alt=x, the value
	 * after stripping is a.png" alt=x, the quote at index 5 comes first, and "a.png" is returned.
	 * A value with no later space, quote or ")" gives null.
	 */
	private String getAttribute(String attributeName, String clause) {
		String value;
		
		if (attributeName == null) {
			return null;
		}
		try {
			if (clause.contains(attributeName.toLowerCase())) {
				String lowerName = attributeName.toLowerCase();
				if (lowerName.contains("(")) {
					lowerName = lowerName.replace("(", "\\(");
				}
				value = clause.split(lowerName)[1];
			} else {
				if (clause.contains(attributeName.toUpperCase())) {
					String upperName = attributeName.toUpperCase();
					if (upperName.contains("(")) {
						upperName = upperName.replace("(", "\\(");
					}
					value = clause.split(upperName)[1];
				} else {
					log("getAttribute","[" + attributeName + "]attribute not found.");
					return null;
				}
			}
			while(value.startsWith("\"") || value.startsWith("'") || value.startsWith(" ")) {
				value = value.substring(1);
			}
			// MAX stands for a delimiter that is absent; an index of 0 is also treated as absent,
			// so the minimum picks the nearest real delimiter.
			final int MAX = 100000;
			int index1 = value.indexOf(" ");
			if (index1 <= 0) {
				index1 = MAX;
			}
			int index2 = value.indexOf("'");
			if (index2 <= 0) {
				index2 = MAX;
			}
			int index3 = value.indexOf("\"");
			if (index3 <= 0) {
				index3 = MAX;
			}
			int index4 = value.indexOf(")");
			if (index4 <= 0) {
				index4 = MAX;
			}
			int index = Math.min(Math.min(index1, index2), Math.min(index3, index4));
			if (index == MAX) {
				log("getAttribute","[" + attributeName + "]attribute not found.");
				return null;
			}
			value = value.substring(0, index);
			return value;
		} catch (Exception e) {
			log("getAttribute","[" + attributeName + "]" + e.getLocalizedMessage());
			return null;
		}
	}
	
	
	private static String cleanUrl(String url) {
		try {
			String root = getRoot(url);
			if((root == null) || (url.length() <= root.length())) {
				return url;
			}
			url = url.substring(root.length());
			String[] tmp = url.split("/");
			Stack<String> stack = new Stack<String>();
			for (int i = 0; i < tmp.length; i ++) {
				if (tmp[i] == null) {
					tmp[i] = "";
				}
				String s = tmp[i].trim();
				if (s.equals(".")) {
					
				} else if (s.equals("..")) {
					if (stack.size() > 0) {
						stack.pop();
					}
				} else {
					stack.push(tmp[i]);
				}
	        }
			String rtn = "";
			for (int i = 0; i < stack.size(); i++) {
				if (i > 0) {
					rtn = rtn + "/";
				}
				rtn = rtn + stack.elementAt(i);
			}
			rtn = root + rtn;
			return rtn;
		} catch (Exception e) {
			return url;
		}
	}
	
	private static String getRoot(String url) {
		String result;
		String lUrl = url.toLowerCase();
		if (lUrl.startsWith("http://") || (lUrl.startsWith("https://"))) {
			Uri uri = Uri.parse(url);
			if (uri.getPort() < 0) {
				result = uri.getScheme() + "://" + uri.getHost() + "/";
			} else {
				result = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + "/";
			}
		} else {
			if (lUrl.startsWith("file:///android_asset/")) {
				result = "file:///android_asset/";
			} else if (lUrl.startsWith("file://")) {
				result = "file:///";
			} else {
				result = null;
			}
		}
		return result;
	}
	
	private static String getPath(String url) {
		String result;
		String lUrl = url.toLowerCase();
		if (lUrl.startsWith("http://") || (lUrl.startsWith("https://")) || (lUrl.startsWith("file://"))) {
			if (url.contains("?")) {
				url = url.substring(0, url.indexOf("?"));
			}
			result = url.substring(0, url.lastIndexOf("/")) + "/";
		} else {
			result = null;
		}
		return result;
	}
	
	private static String getAbsoluteUrl(String origin, String url) {
		if ((url == null) || (origin == null)) {
			return null;
		}
		if (!url.contains(":")) {
			String root = getRoot(origin);
			String path = getPath(origin);
			if ((root == null) || (path == null)) {
				
			} else {
				if (url.startsWith("/")) {
					url = root + url.substring(1);
				} else {
					url = path + url;
				}
			}
		}
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			url = cleanUrl(url);
		}
		return url;
	}
	
	private static String guessHtmlCharset(String src) {
		String tmp = src.toLowerCase();
		if (tmp.contains("charset=")) {
			// Uses the first "charset=" anywhere in the text; in content="text/html;
			// charset=ISO-8859-1" the value ends at the closing quote, which gives "ISO-8859-1".
			tmp = tmp.split("charset=")[1];
			while(tmp.startsWith(" ") || tmp.startsWith("'") || tmp.startsWith("\"")){
				tmp = tmp.substring(1);
			}
			String charset = "";
			// stop at the end of the text as well as at a delimiter
			while(tmp.length() > 0 && !tmp.startsWith(" ") && !tmp.startsWith("'") && !tmp.startsWith("\"") && !tmp.startsWith(">")){
				charset = charset + tmp.substring(0, 1);
				tmp = tmp.substring(1);
			}
			if (charset.equals("")) {
				return "UTF-8";
			} else {
				return charset.toUpperCase();
			}
		} else {
			return "UTF-8";
		}
	}
	
	
	private static String getContent(Context context, String url, LogList.OnLog onLog) {
		byte[] bytes = Network.getBytes(context, url, onLog);
		if (bytes == null) {
			return null;
		}
		// The bytes are decoded once with the platform default to find the declared charset, then
		// again with that charset; if the name is unsupported, the first decode is kept and the
		// exception goes to onLog.
		String result = new String(bytes);
		String charset = guessHtmlCharset(result);
		try {
			result = new String(bytes,charset);
		} catch (Exception e) {
			if (onLog != null) {
				onLog.run(context, LogList.LOG_TYPE_EXCEPTION, "getContent: " + e.getLocalizedMessage());
			}
		}
		return result;
	}
	
	public static Html getHtmlDownloader(Context context) {
		// Every path method returns null, and remove and log do nothing, so any logging through
		// this instance is discarded.
		return new Html(context, new Html.PageSaveInterface(){
			@Override
			public String getHtmlPath(String url) { return null; }
			@Override
			public String getNonHtmlPath(String url) { return null; }
			@Override
			public String getConfigPath(String url) { return null; }
			@Override
			public String getFilesDir(String url) { return null; }
			@Override
			public void remove(String url) {}
			@Override
			public void log(String url, String function, String message) {}
		});
	}
	
}
