/*
 * Opens a zip archive, indexes its file entries by name and reads them back as bytes, text,
 * bitmaps, streams or copied files, optionally passing the bytes through a ByteFilter. getChild
 * makes a view of one folder that shares the same ZipFile and keys its entries by names relative
 * to that folder. getAllMediaParsers gives such views to the parser that matches each folder's
 * index file. The static zip methods go the other way, writing files and folders into an
 * uncompressed archive. destroy closes the shared ZipFile only on the root parser.
 */
package torsalor.up.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import torsalor.noza.Storage;
import torsalor.up.log.Log;
import torsalor.up.media.ebook.EboParser;
import torsalor.up.media.gallery.GalParser;
import torsalor.up.media.mdc.MdcItem;
import torsalor.up.media.mdc.MdcParser;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.Utilities;

public class ZipParser {
	
	public final String zipPath;
	public final Context context;
	public final Storage.OnLog logListener;
	private final ZipParser parent;
	public final ZipFile zipFile;
	/**
	 * Keys are full entry names in the root parser and names with the folder prefix removed in a
	 * child; directory entries are never added.
	 */
	public final HashMap<String, ZipEntry> map = new HashMap<String, ZipEntry>();
	
	/**
	 * A file that cannot be prepared or opened leaves zipFile null, which parse turns into a null
	 * result. An entry that throws while being enumerated is skipped.
	 */
	private ZipParser(Context context, Storage.OnLog logListener, String zipPath) {
		this.zipPath = zipPath;
		this.context = context;
		this.logListener = logListener;
		parent = null;
		
		File zip = Utilities.prepareReadFile(zipPath);
		if (zip == null) {
			zipFile = null;
		} else {
			ZipFile z = null;
			try {
				z = new ZipFile(zip);
			} catch (Exception e) {}
			zipFile = z;
			if (zipFile != null) {
				Enumeration<?> entries = zipFile.entries();
				ZipEntry entry = null;
				String filename = null;
				while (entries.hasMoreElements()) {
					try {
						entry = (ZipEntry) entries.nextElement();
						filename = entry.getName();
						if (filename != null && !entry.isDirectory()) {
							map.put(filename, entry);
						}
					} catch (Exception e) {}
				}
			}
		}
	}
	/**
	 * Keeps the parent's entries whose names start with subDir, keyed without that prefix. With
	 * subDir "book/", "book/img/a.png" becomes "img/a.png" and "cover.png" is left out. A child of
	 * a child filters names the parent has already stripped.
	 */
	private ZipParser(ZipParser parentParser, String subDir) {
		this.zipPath = parentParser.zipPath;
		this.context = parentParser.context;
		this.logListener = parentParser.logListener;
		this.zipFile = parentParser.zipFile;
		this.parent = parentParser;
		
		Iterator<String> iterator = parentParser.map.keySet().iterator();
		String name = null;
		ZipEntry entry = null;
		while (iterator.hasNext()) {
			name = iterator.next();
			entry = parentParser.getEntry(name);
			if (name != null && name.startsWith(subDir) && entry != null) {
				name = name.substring(subDir.length());
				map.put(name, entry);
			}
		}
	}
	public static ZipParser parse(Context context, Storage.OnLog logListener, String zipPath) {
		ZipParser parser = new ZipParser(context, logListener, zipPath);
		return (parser.zipFile == null) ? null : parser;
	}
	public ZipParser getChild(String subDir) {
		if (zipFile == null) return null;
		subDir = subDir.trim();
		// The trailing slash keeps "book" from also matching entries under "books/".
		if (!subDir.endsWith("/")) subDir += "/";
		ZipParser child = new ZipParser(this, subDir);
		return (child.zipFile == null) ? null : child;
	}
	
	/**
	 * Describes a filter by type, key and size. getChildFilter builds a ByteFilter that runs data
	 * through User.decode with the child's key, then User.encode with this descriptor's key. Only
	 * type 0 is handled; any other type yields null.
	 */
	public static class FilterDesc {
		public final int type;
		public final String key;
		public final int size;
		public FilterDesc(int type, String key, int size) {
			this.type = type;
			this.key = key;
			this.size = size;
		}
		/**
		 * Whole-buffer form used with getEntryData: the position arguments are ignored, and when
		 * limitInSize is false, -1 is passed in place of each size.
		 */
		public ByteFilter getChildFilter(final FilterDesc child, final boolean limitInSize) {
			switch(child.type) {
			case 0:// ENC/DEC
				return new ByteFilter() {
					@Override
					public byte[] run(byte[] source, long currentPosition, int offset, int length) {
						return User.encode(
							User.decode(source, child.key.getBytes(), limitInSize ? child.size : -1),
							key.getBytes(), limitInSize ? size : -1
						);
					}
				};
			default: return null;
			}
		}
		/**
		 * Chunk form: start position, offset and length go to both steps, so one chunk of a longer
		 * stream can be processed on its own.
		 */
		public ByteFilter getChildFilter(final FilterDesc child) {
			switch(child.type) {
			case 0:// SENC/SDEC
				return new ByteFilter() {
					@Override
					public byte[] run(byte[] source, long startFrom, int offset, int length) {
						return User.sencode(
							User.sdecode(source, startFrom, offset, length, child.key.getBytes()),
							startFrom, offset, length, key.getBytes()
						);
					}
				};
			default: return null;
			}
		}
	}
	public ZipEntry getEntry(String filename) {
		if (zipFile == null || filename == null) return null;
		return map.get(filename);
	}
	public long getEntrySize(String filename) {
		final ZipEntry entry = getEntry(filename);
		return entry == null ? 0 : entry.getSize();
	}
	/**
	 * Reads the whole entry into memory, then filters it as one chunk at position 0, and the array
	 * the filter returns replaces the read bytes. Any exception, including one from the filter,
	 * gives null.
	 */
	public byte[] getEntryData(String filename, ByteFilter byteFilter) {
		byte[] bs = null;
		try {
			ZipEntry entry = getEntry(filename);
			if (entry == null) return null;
			bs = getZipEntryData(zipFile, entry);
			if (byteFilter != null) bs = byteFilter.run(bs, 0, 0, bs.length);
		} catch (Exception e) {
			bs = null;
		}
		return bs;
	}
	/**
	 * An unknown encoding name or a missing entry gives null rather than an exception.
	 */
	public String getText(String filename, ByteFilter byteFilter, String encoding) {
		String rtn = null;
		try {
			final byte[] data = getEntryData(filename, byteFilter);
			if (data != null) rtn = new String(data, encoding);
		} catch (Exception e) {}
		return rtn;
	}
	public Bitmap getBitmap(String filename, ByteFilter byteFilter) {
		Bitmap rtn = null;
		try {
			final byte[] data = getEntryData(filename, byteFilter);
			if (data != null) rtn = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {}
		return rtn;
	}
	/**
	 * The stream comes straight from the ZipFile and must be closed by the caller.
	 */
	public InputStream getInputStream(String filename) {
		InputStream inputStream = null;
		try {
			final ZipEntry entry = getEntry(filename);
			if (entry != null) inputStream = zipFile.getInputStream(entry);
		} catch (Exception e) {}
		return inputStream;
	}
	/**
	 * cache is a Uri string. If a file already exists at its path, that counts as success at once
	 * and the file is not read. Otherwise the copy runs on a new thread, so the callbacks for it
	 * are called from that thread. onProgressChanged is called without a null check and must be
	 * given.
	 */
	public void cacheEntry(
		final String filename, final ByteFilter byteFilter, final String cache,
		final Storage.IntRunnable onProgressChanged,
		final Storage.StringRunnable onSuccess, final Storage.StringRunnable onFail
	) {
		if (filename == null || zipFile == null) {
			if (onFail != null) onFail.run("Null input.");
			return;
		}
		final File cacheFile = new File(Uri.parse(cache).getPath());
		if (cacheFile.exists()) {
			if (onSuccess != null) onSuccess.run(cache);
			return;
		}
		onProgressChanged.run(0);
		final ZipEntry entry = getEntry(filename);
		if (entry == null) {
			if (onFail != null) onFail.run("Null entry.");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final String error = copyEntry(entry, byteFilter, cache, onProgressChanged);
				if (error == null) {
					if (onSuccess != null) onSuccess.run(cache);
				} else {
					if (onFail != null) onFail.run(error);
				}
			}
		}.start();
	}
	/**
	 * Streams the entry in 1 MiB chunks. The filter gets each chunk with its offset in the entry
	 * and must change the buffer in place, because its return value is not used. Returns null on
	 * success or an error message.
	 */
	public String copyEntry(ZipEntry entry, ByteFilter byteFilter, String target, Storage.IntRunnable onProgressChanged) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = zipFile.getInputStream(entry);
			final File file = Utilities.prepareWriteFile(target);
			if (file != null) {
				out = new FileOutputStream(file);
				final int bufferSize = (1024 * 1024);
				final byte[] buffer = new byte[bufferSize];
				int realLength = 0;
				final long totalLength = entry.getSize();
				long currentLength = 0;
				while((realLength = in.read(buffer)) > 0) {
					if (byteFilter != null) byteFilter.run(buffer, currentLength, 0, realLength);
					out.write(buffer, 0, realLength);
					currentLength += realLength;
					// Percentage written so far: for a 3 MiB entry, after the first 1 MiB chunk,
					// 100 * 1048576 / 3145728 gives 33.
					onProgressChanged.run(Math.round(100 * currentLength / totalLength));
				}
				in.close();
				out.close();
				return null;
			} else {
				return "Target file can't be written.";
			}
		} catch (Exception e) {
			return e.getLocalizedMessage();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}
	/**
	 * Same result as the streaming copy, but with the whole entry in memory; the filter again
	 * works in place on one chunk at position 0.
	 */
	public String copyEntry(ZipEntry entry, ByteFilter byteFilter, String target) {
		try {
			final byte[] bytes = getZipEntryData(zipFile, entry);
			if (byteFilter != null) byteFilter.run(bytes, 0, 0, bytes.length);
			return Utilities.putContent(target, bytes) ? null : "PutContent error.";
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}
	/**
	 * Walks the archive's own entry list, not the index, and keys each parser by the folder path
	 * without the slash, so "books/one/index.ebook" gives key "books/one" and an EboParser over
	 * that folder. An index file at the archive's top level is not matched. A folder with several
	 * index files keeps the last one listed, and an entry whose parser throws is skipped.
	 */
	public HashMap<String, ParserInterface> getAllMediaParsers(User user) {
		if (zipFile == null) return null;
		HashMap<String, ParserInterface> rtn = new HashMap<String, ParserInterface>();
		ParserInterface pi = null;
		Enumeration<?> entries = zipFile.entries();
		ZipEntry entry = null;
		String filename = null;
		while (entries.hasMoreElements()) {
			try {
				entry = (ZipEntry) entries.nextElement();
				filename = entry.getName();
				if (filename.endsWith("/index.mdc")) {
					filename = filename.substring(0, filename.lastIndexOf("/"));
					pi = new MdcParser(user, getChild(filename)); 
					rtn.put(filename, pi);
				} else if (filename.endsWith("/index.ebook")) {
					filename = filename.substring(0, filename.lastIndexOf("/"));
					pi = new EboParser(user, getChild(filename));
					rtn.put(filename, pi);
				} else if (filename.endsWith("/index.gallery")) {
					filename = filename.substring(0, filename.lastIndexOf("/"));
					pi = new GalParser(user, getChild(filename));
					rtn.put(filename, pi);
				}
			} catch (Exception e) {}
		}
		return rtn;
	}
	/**
	 * Only MdcParser values contribute. Each audio or video item becomes its folder key joined to
	 * the item url, so "books/one" and "clip.mp4" give "books/one/clip.mp4".
	 */
	public ArrayList<String> getAudioAndVideos(HashMap<String, ParserInterface> maps) {
		ArrayList<String> rtn  = new ArrayList<String>();
		if (maps == null) return rtn;
		Iterator<String> iterator = maps.keySet().iterator();
		String n = null;
		ParserInterface p = null;
		while (iterator.hasNext()) {
			n = iterator.next();
			p = maps.get(n);
			if (p instanceof MdcParser) {
				final MdcParser mp = (MdcParser)p;
				MdcItem item = null;
				for (int i = 0; i < mp.countItem(); i++) {
					item = mp.getItem(i);
					if (item.isAudio() || item.isVideo()) rtn.add(n + "/" + item.url);
				}
			}
		}
		return rtn;
	}
	public abstract static class ByteFilter {
		public abstract byte[] run(byte[] source, long currentPosition, int offset, int length);
	}
	public abstract static class OnUriReady {
		public abstract void run(Uri uri);
	}
	public interface ParserInterface {
		public boolean hasPassword();
	}
	/**
	 * A child only clears its own index; the root also closes the ZipFile that its children share,
	 * after which they can no longer read.
	 */
	public void destroy() {
		map.clear();
		if (parent == null && zipFile != null) {
			try {
				zipFile.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Reads until read reports no more bytes. Any failure returns null, as does a null file or
	 * entry.
	 */
	public static byte[] getZipEntryData(ZipFile zf, ZipEntry entry) {
		if (zf == null || entry == null) return null;
		byte[] bs = null;
		InputStream in = null;
		try {
			in = zf.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int bufferSize = (1024 * 1024);
			byte[] fileContainer = new byte[bufferSize];
			int realLength = 0;
			while((realLength = in.read(fileContainer)) > 0) {
				out.write(fileContainer, 0, realLength);
			}
			bs = out.toByteArray();
			in.close();
			out.close();
		} catch (Exception e) {
			bs = null;
		} finally {
			closeQuietly(in);
		}
		return bs;
	}
	
	public static boolean zip(File[] sourceFiles, String target, User user) {
		return zip(sourceFiles, target, user, null);
	}
	
	/**
	 * Each source file or folder goes in at the top level of the archive under its own name. The
	 * first one that fails stops the run and returns false, leaving a partial archive behind. user
	 * supplies the id for log calls, so it must not be null.
	 */
	public static boolean zip(File[] sourceFiles, String target, User user, ByteFilter byteFilter) {
		final File zipFile = Utilities.prepareWriteFile(target);
		if (zipFile == null) {
			Log.log("static zip", 0, "Error on creating ZIP file.", user.id);
			return false;
		}
		FileOutputStream fileOut = null;
		ZipOutputStream zipout = null;
		try {
			fileOut = new FileOutputStream(zipFile);
			final BufferedOutputStream buffOut = new BufferedOutputStream(fileOut, (1024 * 1024));
			zipout = new ZipOutputStream(buffOut);
			zipout.setLevel(ZipOutputStream.STORED);
			for (int i = 0; i < sourceFiles.length; i++) {
				if (!appendToZipArchive(sourceFiles[i], zipout, "", user, byteFilter)) return false;
			}
			zipout.finish();
			zipout.close();
			return true;
		} catch (Exception e) {
			Log.log("static zip", 0, e.getLocalizedMessage(), user.id);
			return false;
		} finally {
			closeQuietly(zipout);
			closeQuietly(fileOut);
		}
	}
	
	private static boolean appendToZipArchive(File sourceFile, ZipOutputStream zipout, String pathInZip, User user, ByteFilter byteFilter) {
		BufferedInputStream in = null;
		try {
			// Entry names nest with File.separator: a.txt inside folder docs becomes "docs/a.txt",
			// while a top-level file keeps its bare name. Folders add no entry of their own, so an
			// empty folder leaves nothing in the archive.
			String entryName = pathInZip + (pathInZip.trim().length() == 0 ? "" : File.separator) + sourceFile.getName();
			if (sourceFile.isDirectory()) {
				final File[] fileList = sourceFile.listFiles();
				for (File f : fileList) {
					if (!appendToZipArchive(f, zipout, entryName, user, byteFilter)) return false;
				}
				return true;
			} else {
				int BUFF_SIZE = 1024 * 1024;
				byte buffer[] = new byte[BUFF_SIZE];
				in = new BufferedInputStream(new FileInputStream(sourceFile), BUFF_SIZE);
				ZipEntry entry = new ZipEntry(entryName); 
				// For STORED, ZipOutputStream needs size and CRC before putNextEntry and checks
				// them at closeEntry. A first pass computes the CRC, and the filter must keep the
				// byte count and give the same bytes on both passes.
				entry.setMethod(ZipEntry.STORED);
				int realLength = 0;
				long totalLength = 0;
				CRC32 crc = new CRC32();
				while ((realLength = in.read(buffer)) != -1) {
					// Filtered in place before the CRC, so the CRC covers the stored bytes.
					if (byteFilter != null) byteFilter.run(buffer, totalLength, 0, realLength);
					crc.update(buffer, 0, realLength);
					totalLength += realLength;
				}
				in.close();
				entry.setCrc(crc.getValue());
				entry.setSize(sourceFile.length());
				zipout.putNextEntry(entry);
				
				in = new BufferedInputStream(new FileInputStream(sourceFile), BUFF_SIZE);
				// The position is reset, so the filter receives the same offsets as in the CRC
				// pass.
				totalLength = 0;
				while ((realLength = in.read(buffer)) != -1) {
					if (byteFilter != null) byteFilter.run(buffer, totalLength, 0, realLength);
					zipout.write(buffer, 0, realLength);
					totalLength += realLength;
				}
				in.close();
				zipout.flush();
				zipout.closeEntry();
				return true;
			}
		} catch (Exception e) {
			Log.log("appendToZipArchive", 0, e.getLocalizedMessage(), user.id);
			return false;
		} finally {
			closeQuietly(in);
		}
	}
	
	/**
	 * Ignores null and any close error. After the explicit closes in the try blocks have run,
	 * these calls have no effect.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {}
	}
}
