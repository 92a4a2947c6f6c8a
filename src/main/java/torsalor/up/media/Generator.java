/*
 * Packages a text file, a list of images, or one mp3/mp4 file into a zip archive of encoded parts
 * inside the user's cache directory, then passes the source and the archive path to a callback.
 * Each generator creates a fresh working folder named by a timestamp and writes a Base64 index
 * built from its arguments object. It derives a key by MD5 from the index content, hashed again
 * with the password when one is given, and encodes the data under that key with User.encode or
 * User.sencode. The collected files are zipped with ZipParser.zip and the working folder is
 * deleted. OnGeneration.run is reached only after the zip succeeds; a failed index write returns
 * early, while a failed picture is skipped.
 */
package torsalor.up.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.log.Log;
import torsalor.up.media.ebook.EboArguments;
import torsalor.up.media.gallery.GalArguments;
import torsalor.up.media.mdc.MdcArguments;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Base64;
import torsalor.up.standard.clazz.Utilities;

public class Generator {
	
	/**
	 * Completion callback: source is the text path, the first gallery item or the media path, and
	 * target is the path of the finished archive.
	 */
	public static abstract class OnGeneration {
		public abstract void run(String source,String target);
	}
	
	//EBO file size: big side is 720
	public static void generateEbo(final UpDialog dialog,final String txt,final String password,final OnGeneration onReady) {
		final NozaLayout upLayout = dialog.upLayout;
		final Context context = dialog.upLayout.context;
		final int IMAGE_SIZE = 720;
		
		final String root = Uri.parse(Storage.getCacheDir(upLayout.user.id) + "/.ebo").getPath();
		final byte[] bytes = Storage.getFileContent(txt);
		final String str = new String(bytes);
		final ArrayList<String> pics = new ArrayList<String>();
		// Splits on a case-insensitive "<img ", so part[0] is the text before the first tag and
		// each later part begins with that tag's attributes; for example "a<IMG src=\"x.jpg\">b"
		// gives ["a", "src=\"x.jpg\">b"].
		String[] part = str.split("\\<[Ii][Mm][Gg] ");
		if (part.length > 1) {
			for (int i = 1; i < part.length; i++) {
				try {
					// Keeps only the text before the first '>' and rebuilds a tag so
					// Utilities.getAttribute can read src; any exception for one tag is swallowed,
					// and that tag is skipped.
					part[i] = part[i].split("\\>")[0];
					part[i] = Utilities.getAttribute("<img " + part[i] + ">", "src");
					if (part[i] != null) {
						part[i] = part[i].trim();
						// Cuts the value at its first space and strips surrounding quotes, so
						// "\"x.jpg\"" becomes x.jpg.
						if (part[i].contains(" ")) part[i] = part[i].substring(0, part[i].indexOf(" "));
						while (part[i].startsWith("\"")) part[i] = part[i].substring(1);
						while (part[i].endsWith("\"")) part[i] = part[i].substring(0, part[i].length() -1);
						pics.add(part[i]);
					}
				} catch (Exception ex) {}
			}
		}
		
		//Prepare a folder in cache directory
		long time = System.currentTimeMillis();
		// The folder name starts at the current millisecond and is bumped by one until no such
		// folder exists, so two runs never share a working folder; the same name becomes the
		// suffix of eboId.
		File dirFile = new File(root + "/" + String.valueOf(time));
		while (dirFile.exists()) {
			time++;
			dirFile = new File(root + "/" + String.valueOf(time));
		}
		dirFile.mkdirs();
		String dir = "file://" + dirFile.getAbsolutePath();
		
		EboArguments eboArgu = new EboArguments();
		eboArgu.passwordType = 1;
		eboArgu.password = password;
		eboArgu.eboId = upLayout.user.id + "." + dir.substring(dir.lastIndexOf("/") + 1);
		eboArgu.userId = upLayout.user.id;
		eboArgu.userName = upLayout.user.id;
		eboArgu.ensize = 256;
		eboArgu.encoding = "GBK";
		eboArgu.orientation = 1;
		eboArgu.tryFlip = true;
		eboArgu.headertext = txt.substring(txt.lastIndexOf("/") + 1);
		eboArgu.fontcolor = "#000000";
		eboArgu.fontsize = Noza.scale(24F);
		eboArgu.pagemargin = 30;
		eboArgu.background = "file:///android_asset/pageBg.jpg";
		eboArgu.pageback = eboArgu.background;
		eboArgu.menubg = "darkgray";
		
		String argu = eboArgu.toUrlArguments();
		// The key depends on every argument in the string, so changing any field of eboArgu
		// changes the key; a non-null password is folded in by a second MD5.
		String key = Utilities.md5(argu, true);
		if (eboArgu.password != null) {
			key = Utilities.md5(key + eboArgu.password, true);
		}
		
		String indexFile = dir + "/index.ebook";
		// The index holds the same argument string used for the key, Base64-encoded; the data file
		// holds the raw text bytes encoded with the key.
		if (!Utilities.putContent(indexFile, Base64.encodeString(argu).getBytes())) {
			Log.log("EboMaker.generate", 1, "Writing index file error:" + txt, upLayout.user.id);Alert.toast(dialog.context, "Writing index file error:" + txt);
			return;
		}
		String dataFile = dir + "/data.ebook";
		if (!Utilities.putContent(dataFile, User.encode(bytes, key))) {
			Log.log("EboMaker.generate", 1, "Writing data file error:" + txt, upLayout.user.id);Alert.toast(dialog.context, "Writing data file error:" + txt);
			return;
		}
		final ArrayList<File> sourceFiles = new ArrayList<File>();
		sourceFiles.add(new File(Uri.parse(indexFile).getPath()));
		sourceFiles.add(new File(Uri.parse(dataFile).getPath()));
		
		if (pics.size() > 0) {
			for (int i = 0 ; i < pics.size(); i++) {
				
				String pic = pics.get(i);
				// Each picture is stored in the folder under the last segment of its source path.
				String picname = pic.substring(pic.lastIndexOf("/") + 1);
				String url = dir + "/" + picname;
				
				Progress.show(context, context.getString(R.string.processing) + picname);
		
				android.graphics.Bitmap bitmap = null;
				String lowerPath = pic.toLowerCase().trim();
				// Local file URIs outside the assets folder are decoded with
				// Drawables.createBitmapByOrientation, bounded by 720. http and https sources must
				// load as a BitmapDrawable. Any other source, including asset URIs and bare paths,
				// is skipped without a message.
				if (lowerPath.startsWith("file://") && !lowerPath.startsWith("file:///android_asset/")) {
					bitmap = Drawables.createBitmapByOrientation(pic, IMAGE_SIZE);
				} else if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://")) {
					Drawable drawable = Drawables.getDrawable(context, pic, null);
					if (drawable == null || !(drawable instanceof BitmapDrawable)) continue;
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {
					continue;
				}
				if (bitmap == null) {
					Log.log("EboMaker.generate", 1, "Bitmap is null: " + pic, upLayout.user.id);Alert.toast(context, "Bitmap is null: " + pic);continue;
				}
				
				android.graphics.Bitmap.CompressFormat format = Image.getFormat(pic);
				if (format == null) {
					Log.log("EboMaker.generate", 1, "Format is null: " + pic, upLayout.user.id);Alert.toast(context, "Format is null: " + pic);continue;
				}
				
				try
				{
					// Scaling is chosen by pixel count rather than side length. A 1440x900 image
					// (1,296,000 pixels, above 518,400) is wider, so it gets scale(bitmap, 720,
					// 0). A 1000x400 image (400,000 pixels) is left as it is.
					if (bitmap.getWidth() * bitmap.getHeight() > IMAGE_SIZE * IMAGE_SIZE)
					{
						if (bitmap.getWidth()>bitmap.getHeight())
						{
							bitmap = Image.scale(bitmap, IMAGE_SIZE, 0);
						} else {
							bitmap = Image.scale(bitmap, 0, IMAGE_SIZE);
						}
					}
				} catch (Exception ex) {
					Log.log("EboMaker.generate", 1, "Scale:" + ex.getLocalizedMessage(), upLayout.user.id);Alert.toast(context, "Scale:" + ex.getLocalizedMessage());
				}
				
				try
				{
					// Pictures are encoded with the same key as the text, using eboArgu.ensize
					// (256).
					if (!Utilities.putContent(url, User.encode(bitmap, format, key, eboArgu.ensize)))
					{
						Log.log("EboMaker.generate", 1, "Writing image file error.", upLayout.user.id);Alert.toast(context, "Writing image file error.");
					}
					sourceFiles.add(new File(Uri.parse(url).getPath()));
				} catch (Exception e) {
					Log.log("EboMaker.generate", 1, "Writing image:" + e.getLocalizedMessage(), upLayout.user.id);Alert.toast(context, "Writing image:" + e.getLocalizedMessage());
				}
				
				// Frees the bitmap's pixel memory before the next picture; a failure to recycle is
				// ignored.
				try {bitmap.recycle();} catch (Exception ex) {}
			}
		}
		
		Progress.show(context, context.getString(R.string.processing));
		// The archive name is derived from the working folder by Storage.getCachePath, with ".ebo"
		// appended.
		String target = Storage.getCachePath(dir, upLayout.user.id) + ".ebo";
		File[] s = new File[sourceFiles.size()];
		for (int i = 0; i < sourceFiles.size(); i++) s[i] = sourceFiles.get(i);
		boolean rtn = ZipParser.zip(s, target, upLayout.user);
		// Removes the working folder whether or not the zip succeeded, so only the archive
		// remains.
		Storage.removeFiles(dir);
		if (!rtn) {
			Alert.toast(context, "Generate ebo failed:" + txt);
			return;
		}
		if (onReady != null) onReady.run(txt, target);
	}
	
	//Gallery file size: big side is 1024, thumbnail is 512
	public static void generateGal(final UpDialog dialog,final ArrayList<String> items,final String password,final OnGeneration onReady){
		final NozaLayout upLayout = dialog.upLayout;
		final Context context = dialog.upLayout.context;
		final int IMAGE_SIZE = 1024;
		final int THUMBNAIL_SIZE = 512;
		
		final String root = Uri.parse(Storage.getCacheDir(upLayout.user.id) + "/.gal").getPath();
		
		//Prepare a folder in cache directory
		long time = System.currentTimeMillis();
		File dirFile = new File(root + "/" + String.valueOf(time));
		while (dirFile.exists()) {
			time++;
			dirFile = new File(root + "/" + String.valueOf(time));
		}
		dirFile.mkdirs();
		String dir = "file://" + dirFile.getAbsolutePath();
		
		GalArguments galArgu = new GalArguments();
		galArgu.passwordType = 1;
		galArgu.password = password;
		galArgu.galId = upLayout.user.id + "." + dir.substring(dir.lastIndexOf("/") + 1);
		galArgu.userId = upLayout.user.id;
		galArgu.userName = upLayout.user.id;
		galArgu.ensize = 256;
		galArgu.orientation = 1;
		galArgu.menu = false;
		galArgu.width = 0.2F;
		galArgu.height = 0.2F;
		galArgu.reflect = true;
		galArgu.spacing = 0.25F;
		galArgu.animation = "rotation:0 0 0;rotation-reverse:true true true;zoom:-400;zoom-reverse:true;";
		
		String argu = galArgu.toUrlArguments();
		
		String config = "";
		for (int i=0;i<items.size();i++) {
			if (!config.equals("")) config += "\n";
			String encodedThumbnail = Utilities.md5(items.get(i) + "_thumbnail", true);
			String encodedUrl = Utilities.md5(items.get(i), true);
			// One line per item, with empty name, description and link. thumbnail and url are MD5
			// hashes of the item path and path + "_thumbnail", and they are also the file names
			// used inside the archive.
			config += "name=" + ";description=" + ";thumbnail=" + encodedThumbnail + ";url=" + encodedUrl + ";link=" + ";";
		}
		
		String fileContent = argu + "\n" + config;
		// The key is taken from the plain text of the arguments and config together, before Base64
		// encoding, with the password folded in by a second MD5 when it is non-null.
		String key = Utilities.md5(fileContent, true);
		if (galArgu.password != null) {
			key = Utilities.md5(key + galArgu.password, true);
		}
		
		fileContent = Base64.encodeString(fileContent);
		String indexFile = dir + "/index.gallery";
		if (!Utilities.putContent(indexFile, fileContent.getBytes())) {
			Log.log("GalMaker.generate", 1, "Writing gal index file error.", upLayout.user.id);Alert.toast(context, "Writing gal index file error.");
			return;
		}
		// Slot 0 holds the index, and item i puts its image at 2i+1 and its thumbnail at 2i+2.
		// Slots of skipped items stay null and are passed to ZipParser.zip as they are.
		File[] sourceFiles = new File[2 * items.size() + 1];
		sourceFiles[0] = new File(Uri.parse(indexFile).getPath());
		
		for (int i=0;i<items.size();i++) {
			
			String image = items.get(i);
			String encodedUrl = Utilities.md5(image, true);
			String encodedThumbnail = Utilities.md5(image + "_thumbnail", true);
			String url = dir + "/" + encodedUrl;
			String thumbnail = dir + "/" + encodedThumbnail;
			
			Progress.show(context, context.getString(R.string.processing) + image.substring(image.lastIndexOf("/") + 1));
			
			// Missing, non-regular or unreadable files are skipped before any decoding.
			File file = new File(Uri.parse(image).getPath());
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				Alert.toast(context, "File does not exist:" + image);
				continue;
			}
			
			android.graphics.Bitmap bitmap = null;
			bitmap = Drawables.createBitmapByOrientation(image, IMAGE_SIZE);
			android.graphics.Bitmap.CompressFormat format = Image.getFormat(image);
			
			try
			{
				// Same pixel-count rule as the ebook, with a 1024x1024 limit; for example
				// 2048x1536 is wider, so it gets scale(bitmap, 1024, 0).
				if (bitmap.getWidth() * bitmap.getHeight() > IMAGE_SIZE * IMAGE_SIZE)
				{
					if (bitmap.getWidth()>bitmap.getHeight())
					{
						bitmap = Image.scale(bitmap, IMAGE_SIZE, 0);
					} else {
						bitmap = Image.scale(bitmap, 0, IMAGE_SIZE);
					}
				}
				
				byte[] imageBytes = User.encode(bitmap, format, key, galArgu.ensize);
				if (!Utilities.putContent(url, imageBytes)) {
					Log.log("GalMaker.generate", 1, "Writing image file error: " + image, upLayout.user.id);Alert.toast(context, "Writing image file error: " + image);continue;
				}
				sourceFiles[i * 2 + 1] = new File(Uri.parse(url).getPath());
			} catch (Exception e) {
				Log.log("GalMaker.generate", 1, "Writing image:" + e.getLocalizedMessage() + "/" + image, upLayout.user.id);Alert.toast(context, "Writing image:" + e.getLocalizedMessage() + "/" + image);continue;
			}
				
			try
			{
				// The thumbnail is made from the already scaled bitmap and is only shrunk further
				// when it exceeds 512x512 pixels.
				if (bitmap.getWidth() * bitmap.getHeight() > THUMBNAIL_SIZE * THUMBNAIL_SIZE)
				{
					if (bitmap.getWidth()>bitmap.getHeight())
					{
						bitmap = Image.scale(bitmap, THUMBNAIL_SIZE, 0);
					} else {
						bitmap = Image.scale(bitmap, 0, THUMBNAIL_SIZE);
					}
				}
				
				byte[] thumbnailBytes = User.encode(bitmap, format, key, galArgu.ensize);
				if (!Utilities.putContent(thumbnail, thumbnailBytes)) {
					Log.log("GalMaker.generate", 1, "Writing thumbnail file error:" + image, upLayout.user.id);Alert.toast(context, "Writing thumbnail file error: " + image);continue;
				}
				sourceFiles[i * 2 + 2] = new File(Uri.parse(thumbnail).getPath());
			} catch (Exception e) {
				Log.log("GalMaker.generate", 1, "Writing thumbnail:" + e.getLocalizedMessage() + "/" + image, upLayout.user.id);Alert.toast(context, "Writing hutmbnail:" + e.getLocalizedMessage() + "/" + image);try {bitmap.recycle();} catch (Exception ex) {}continue;
			}
			
			// Reached only when both the image and the thumbnail were written.
			bitmap.recycle();
		}
		
		Progress.show(context, context.getString(R.string.processing));
		String target = Storage.getCachePath(dir, upLayout.user.id) + ".gal";
		boolean rtn = ZipParser.zip(sourceFiles, target, upLayout.user);
		
		Storage.removeFiles(dir);
		
		if (!rtn) {
			Alert.toast(context, "Generate gal failed.");
			return;
		}
		// The first item is reported as the source of the whole gallery.
		if (onReady != null) onReady.run(items.get(0), target);
	}
	
	/**
	 * Encodes a single mp3 or mp4 file, chosen by a case-insensitive extension check, into a .mdc
	 * archive of an index and one encoded stream.
	 */
	public static void generateMdc(final UpDialog dialog,final String media,final String password,final OnGeneration onReady) {
		final NozaLayout upLayout = dialog.upLayout;
		final Context context = dialog.upLayout.context;
		
		String ext = Utilities.getExtension(media);
		if ("mp3".equalsIgnoreCase(ext) || "mp4".equalsIgnoreCase(ext)) {
			
			final String root = Uri.parse(Storage.getCacheDir(upLayout.user.id) + "/.mdc").getPath();
			
			//Prepare a folder in cache directory
			long time = System.currentTimeMillis();
			File dirFile = new File(root + "/" + String.valueOf(time));
			while (dirFile.exists()) {
				time++;
				dirFile = new File(root + "/" + String.valueOf(time));
			}
			dirFile.mkdirs();
			String dir = "file://" + dirFile.getAbsolutePath();
			
			MdcArguments mdcArgu = new MdcArguments();
			mdcArgu.passwordType = 1;
			mdcArgu.password = password;
			mdcArgu.mdcId = upLayout.user.id + "." + dir.substring(dir.lastIndexOf("/") + 1);
			mdcArgu.mdctitle = media.substring(media.lastIndexOf("/") + 1);
			mdcArgu.userId = upLayout.user.id;
			mdcArgu.userName = upLayout.user.id;
			mdcArgu.ensize = 256;
			mdcArgu.coverTime = -1;
			
			String argu = mdcArgu.toUrlArguments();
			
			String encodedUrl = Utilities.md5(media, true);
			// The single config line names the media by its file name; its url is the MD5 of the
			// media path, which is also the stream's file name in the archive.
			String config = "ad=false;type=" + ext + ";name=" + mdcArgu.mdctitle + ";description=;thumbnail=;url=" + encodedUrl + ";link=;length=";
			
			String fileContent = argu + "\n" + config;
			String key = Utilities.md5(fileContent, true);
			if (mdcArgu.password != null) {
				key = Utilities.md5(key + mdcArgu.password, true);
			}
			
			fileContent = Base64.encodeString(fileContent);
			String indexFile = dir + "/index.mdc";
			if (!Utilities.putContent(indexFile, fileContent.getBytes())) {
				Log.log("MdcMaker.generate", 1, "Writing index file error.", upLayout.user.id);Alert.toast(context, "Writing index file error.");
				return;
			}
			
			final ArrayList<File> sourceFiles = new ArrayList<File>();
			sourceFiles.add(new File(Uri.parse(indexFile).getPath()));
			
			Progress.show(context, context.getString(R.string.processing) +  mdcArgu.mdctitle);
			
			// The source is checked only after the index is written; on failure the method returns
			// without zipping or calling the callback.
			File file = new File(Uri.parse(media).getPath());
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				Alert.toast(context, "File does not exist:" + media);
				return;
			}
			String url = dir + "/" + encodedUrl;
			// Streams and encodes the media in chunks, and on success appends the written file to
			// sourceFiles.
			if (!Generator.saveStream(dialog, media, url, key, sourceFiles)) {
				Log.log("MdcMaker.generate", 1, "Save item error:" + media, upLayout.user.id);Alert.toast(context, "Save item error:" + media);return;
			}
			
			Progress.show(context, context.getString(R.string.processing));
			String target = Storage.getCachePath(dir, upLayout.user.id) + ".mdc";
			File[] s = new File[sourceFiles.size()];
			for (int i = 0; i < s.length; i++) s[i] = sourceFiles.get(i);
			boolean rtn = ZipParser.zip(s, target, upLayout.user);
			Storage.removeFiles(dir);
			if (!rtn) {
				Alert.toast(context, "Generate gal failed.");
				return;
			}
			if (onReady != null) onReady.run(media, target);
		} else {
			Alert.toast(context, "Only mp3 or mp4 file are supported in this version.");
			return;
		}
	}
	
	/**
	 * Copies path to newPath in 8 KB chunks, encoding each chunk with User.sencode under key at
	 * its byte offset. On success it appends the new file to sourceFiles and returns true; on any
	 * exception it returns false.
	 */
	private static boolean saveStream(final UpDialog dialog,final String path,final String newPath,final String key,final ArrayList<File> sourceFiles) {
	    final File newFile = Utilities.prepareWriteFile(newPath);
	    // A file already listed counts as saved, so asking twice for the same target does not
	    // rewrite it or list it twice.
	    if (sourceFiles.contains(newFile)) return true;//Already saved
	    
	    final File file = Utilities.prepareReadFile(path);
	    // Either prepare call may give null, and then nothing is opened.
	    if (file == null || newFile == null) return false;
	    final String filename = file.getName();
	    
	    FileInputStream in = null;
	    FileOutputStream out = null;
	    try {
	    	in = new FileInputStream(file);
		    out = new FileOutputStream(newFile);
		    byte[] buffer = new byte[8192];
		    long totalLength = file.length();
		    long currentLength = 0L;
		    int realLength;
		    // read returns -1 at end of file. An empty source never enters the loop, so the
		    // division by totalLength below never sees zero.
		    while((realLength = in.read(buffer)) > 0){
		    	//Encode each chunk in place, keyed by its offset in the file
		    	User.sencode(buffer, currentLength, 0, realLength, key.getBytes());
		    	out.write(buffer, 0, realLength);
		    	
		    	currentLength += (long)realLength;
		    	// For example, after 16384 of 65536 bytes the percent is 1638400 / 65536 = 25.
		    	int progress = Math.round((currentLength * 100) / totalLength);
		    	Progress.show(dialog.context, filename + "......" + progress + "%");
		    }
		    in.close();
		    out.close();
		    // The file is listed only after both streams closed without error.
		    sourceFiles.add(newFile);
		    return true;
	    } catch (Exception ex) {
	    	return false;
	    } finally {
	    	// Closes the streams again on every path, including after an exception; errors while
	    	// closing are ignored.
	    	try { if (in != null) in.close(); } catch (Exception e) {}
	    	try { if (out != null) out.close(); } catch (Exception e) {}
	    }
	}

}
