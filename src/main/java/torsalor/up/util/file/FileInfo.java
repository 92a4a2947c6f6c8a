package torsalor.up.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Html;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.layout.MenuList;

public class FileInfo {
	/**
	 * Content URIs of the external media tables; every lookup below matches a row by comparing its
	 * _data column with the file path.
	 */
	public static final String URI_MEDIA_AUDIO = "content://media/external/audio/media";
	public static final String URI_MEDIA_IMAGE = "content://media/external/images/media";
	public static final String URI_MEDIA_VIDEO = "content://media/external/video/media";
	
	public static final String ASSET_URL = "file:///android_asset/";
	
	protected final Context context;
	protected String path = null;
	protected String type = null;
	/**
	 * A value of -1 marks an unknown size or time; getLength and getLastModified turn any negative
	 * value into an empty string.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	
	/**
	 * Set instead of throwing when construction fails; show() then toasts it instead of opening
	 * the menu, and the subclasses skip their extra probing while it is non-null.
	 */
	public String error = null;
	
	public FileInfo(Context context, String path) {	
		this.context = context;
		if (path == null) {
			error = "Null path.";
		} else {
			this.path = path;
			String pathToFile = Uri.parse(path).getPath();
			type = getMime(pathToFile);
			// A missing or unknown extension gives an empty type, so the menu row still gets a
			// string.
			if (type == null) {type = "";}				
			File file = new File(pathToFile);
			if (file != null && file.exists()) {
				length = file.length();
				lastModified = file.lastModified();
			} else {
				error = "File doest not exist.";
			}
		}
	}
	
	protected String getLength() {
		if (length < 0) {
			return "";
		} else {
			// The default DecimalFormat groups digits in the default locale, e.g. 1234567 bytes
			// shows as "1,234,567" in an English locale.
			DecimalFormat df = new DecimalFormat();  
			return df.format(length);
		}
	}
	
	protected String getLastModified() {
		if (lastModified < 0) {
			return "";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); 
			// java.sql.Date extends java.util.Date, so the formatter accepts it; lastModified is
			// in milliseconds since the epoch.
			return formatter.format(new Date(lastModified));
		}
	}
	
	/**
	 * Rows are added in the order path, type, time, size; each subclass calls this first and
	 * appends its own rows after these four.
	 */
	public MenuList getListLayout() {
		MenuList ml = new MenuList(context);
		ml.addLine(R.string.path, path);
		ml.addLine(R.string.type, type);
		ml.addLine(R.string.time, getLastModified());
		ml.addLine(R.string.size, getLength());
		return ml;
	}
	
	public void show() {
		if (error == null) {
			Menu.show(getListLayout());
		} else {
			Alert.toast(context, error);
		}
	}
	
	//Memory Cache.
	public static class MediaStoreCache {
		/**
		 * Returns the cached Thumb while its thumbnail file still exists, otherwise drops the
		 * stale entry and does a two-step lookup. It first reads _id and orientation from the
		 * images row whose _data equals pathToFile, then reads the thumbnails row with that
		 * image_id. Only a thumbnail whose file exists is cached and returned; a missing row, a
		 * null cursor or any Error or Exception gives null.
		 */
		public Thumb getImageThumbnailFromMediaStore(Context context, String pathToFile) {		
			try {
				if (THUMBNAILS.containsKey(pathToFile)) {
					Thumb thumb = THUMBNAILS.get(pathToFile);
					File file = new File(thumb.path);
					if (file.exists()) {						
						return thumb;
					} else {
						THUMBNAILS.remove(pathToFile);
					}
				}			
				ContentResolver cr = context.getContentResolver();
				int orientation = 0;
				String idToImage = "-1";
				
				CursorLoader cursorLoader = null;
				// The reads below use column indexes 0 and 2, which depend on this projection
				// order.
				Cursor cursor = cr.query(Uri.parse(URI_MEDIA_IMAGE), new String[] {"_id", "_data", "orientation"}, "_data=?", new String[] {pathToFile}, "");
				
				if (cursor == null) {return null;}
				if (cursor.moveToFirst()) {
					orientation = cursor.getInt(2);
					idToImage = cursor.getString(0);
				} else {
					cursor.close();
					return null;
				}
				cursor.close();
				
				cursorLoader = new CursorLoader(context, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {"_data", "image_id"}, "image_id=?", new String[] {idToImage}, null);
				// Calling loadInBackground directly runs the query on the calling thread.
				cursor = cursorLoader.loadInBackground();
				
				if (cursor == null) {return null;}
				if (cursor.moveToFirst()) {
					String pathToThumbnail = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					cursor.close();
					File file = new File(pathToThumbnail);
					if (!file.exists()) {return null;}
					Thumb thumb = new Thumb();
					thumb.path = file.getAbsolutePath();
					thumb.orientation = orientation;
					THUMBNAILS.put(pathToFile, thumb);
					return thumb;
				} else {
					cursor.close();
				}
				return null;
			} catch (Error e) {
				return null;
			} catch (Exception e) {
				return null;
			}		
		}
		
		/**
		 * Does the same two-step lookup as the image version, against the video and video
		 * thumbnails tables, and always stores orientation 0. Exceptions from the queries reach
		 * the caller. It shares the THUMBNAILS map, so a later lookup for the same path replaces
		 * the earlier entry.
		 */
		public Thumb getVideoThumbnailFromMediaStore(Context context, String pathToFile) {
			if (THUMBNAILS.containsKey(pathToFile)) {
				Thumb thumb = THUMBNAILS.get(pathToFile);
				File file = new File(thumb.path);
				if (file.exists()) {						
					return thumb;
				} else {
					THUMBNAILS.remove(pathToFile);
				}
			}
			ContentResolver cr = context.getContentResolver();
			String idToImage = "-1";
			
			CursorLoader cursorLoader = null;
			Cursor cursor = cr.query(Uri.parse(URI_MEDIA_VIDEO), new String[] {"_id", "_data"}, "_data=?", new String[] {pathToFile}, "");
			
			if (cursor == null) {return null;}
			if (cursor.moveToFirst()) {
				idToImage = cursor.getString(0);
			} else {
				cursor.close();
				return null;
			}
			cursor.close();
			
			cursorLoader = new CursorLoader(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {"_data", "video_id"}, "video_id=?", new String[] {idToImage}, null);
			cursor = cursorLoader.loadInBackground();
			
			if (cursor == null) {return null;}
			if (cursor.moveToFirst()) {
				String pathToThumbnail = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				cursor.close();
				File file = new File(pathToThumbnail);
				if (!file.exists()) {return null;}
				Thumb thumb = new Thumb();
				thumb.path = file.getAbsolutePath();
				thumb.orientation = 0;
				THUMBNAILS.put(pathToFile, thumb);
				return thumb;
			} else {
				cursor.close();
			}
			return null;
		}

		/**
		 * Keyed by source file path; an entry leaves only when a lookup finds that its thumbnail
		 * file no longer exists.
		 */
		private final HashMap<String, Thumb> THUMBNAILS = new HashMap<String, Thumb>();
	}
	/**
	 * Holds the path of a thumbnail file and the orientation in degrees from the images table, or
	 * 0 for videos.
	 */
	public static class Thumb {
		public String path;
		public int orientation;
	}
	
	//Static Functions.	
	public static String getExtension(String url) {
		if (url == null) {return "";}		
		boolean isLink = !url.toLowerCase().trim().startsWith("file://");
		if (isLink) {url = Html.getCleanedUrl(url);}
		String urlToFile = url.substring(url.lastIndexOf("/") + 1);
		if (urlToFile.contains(".")) {
			return urlToFile.substring(urlToFile.lastIndexOf(".") + 1).toLowerCase();
		} else {
			return "";
		}
	}
	
	//Get Mime Type.
	public static String getMime(String url) {
		// Returns null when there is no extension, maps "3ga" by hand to audio/mp4 and sends every
		// other extension to MimeTypeMap, which may also return null for an extension it does not
		// know.
		String ext = getExtension(url);
		if (ext.equals("")) {
			return null;
		} else if (ext.equalsIgnoreCase("3ga")) {
			return "audio/mp4";
		} else {
			// The "xxx." prefix turns the bare extension into a file name from which
			// getFileExtensionFromUrl can read it back.
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl("xxx." + ext));
		}
	}
	
	public static Bitmap getVideoThumbnail(String pathToFile) {
		Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(pathToFile, MediaStore.Images.Thumbnails.MINI_KIND);
		// The mini thumbnail is cropped and scaled to 320x240, and OPTIONS_RECYCLE_INPUT recycles
		// the intermediate bitmap.
		return videoThumbnail != null ? ThumbnailUtils.extractThumbnail(videoThumbnail, 320, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT) : null;
	}
	
	public static long getSize(String pathToFile) {
		if (pathToFile.startsWith("file://")) {
			File file = new File(Uri.parse(pathToFile).getPath());
			if (file != null && file.exists() && file.canRead()) {
				if (file.isDirectory()) {
					long size = 0;
					String[] files = file.list();
					for (int i = files.length - 1; i >= 0; i--) {
						size += getSize("file://" + file.getAbsolutePath() + "/" + files[i]);
					}
					return size;
				} else {
					return file.length();
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
	/**
	 * Uses powers of 1024 and truncates: 1023 gives "1023", 1536 gives "1K" and 5,000,000 gives
	 * "4M".
	 */
	public static String getSizeString(long size) {
		if (size < 1024) {
			return String.valueOf(size);
		} else if (size < 1048576) {
			long rtn = size / 1024;
			if (rtn == 0) {rtn = 1;}
			return rtn + "K";
		} else {
			long rtn = size / 1048576;
			if (rtn == 0) {rtn = 1;}
			return rtn + "M";
		}
	}
	/**
	 * True only for an existing, readable, non-empty regular file; the scheme is stripped as in
	 * the constructor.
	 */
	public static boolean isFileOk(String pathToFile) {
		File file = new File(Uri.parse(pathToFile).getPath());
		return file.exists() && file.isFile() && file.canRead() && file.length() > 0;
	}
	/**
	 * These checks go by extension alone and never read the file's content; isImage accepts the
	 * same set plus gif.
	 */
	public static boolean isJpgOrPng(String pathToFile) {
		String pathPiece = getExtension(pathToFile);
		return pathPiece.equalsIgnoreCase("jpg") || pathPiece.equalsIgnoreCase("jpeg") || pathPiece.equalsIgnoreCase("png");
	}
	public static boolean isGif(String pathToFile) {
		return getExtension(pathToFile).equalsIgnoreCase("gif");
	}
	public static boolean isImage(String pathToFile) {
		String pathPiece = getExtension(pathToFile);
		return pathPiece.equalsIgnoreCase("jpg") || pathPiece.equalsIgnoreCase("jpeg") || pathPiece.equalsIgnoreCase("png") || pathPiece.equalsIgnoreCase("gif");
	}
	/**
	 * Only mp3 and amr count as audio here, and isVideo accepts only mp4, both narrower than the
	 * sets in getIconRes.
	 */
	public static boolean isAudio(String pathToFile) {
		String pathPiece = getExtension(pathToFile);
		return pathPiece.equalsIgnoreCase("mp3") || pathPiece.equalsIgnoreCase("amr");
	}
	public static boolean isVideo(String pathToFile) {
		return getExtension(pathToFile).equalsIgnoreCase("mp4");
	}
	
	//Icon and Orientation.	
	public static Drawable getIcon(Context context, String pathToFile) {		
		// A path whose file is missing gets the unknown-file icon without any media store query.
		File file = new File(Uri.parse(pathToFile).getPath());
		if (file.exists()) {
			return getIcon(context, file, null);
		} else {
			return Drawables.getDrawable(context, R.drawable.file_unknown);
		}		
	}
	
    /**
     * Folders get the folder icon and paths that are neither files nor folders get the unknown
     * icon. Files with an image extension get a real bitmap: with a cache, the media store
     * thumbnail turned by its stored orientation, or the file itself when no thumbnail is found,
     * and any exception falls back to the extension icon. Without a cache the file is decoded
     * directly. All other files get their icon from getIconRes.
     */
    public static Drawable getIcon(Context context, File file, MediaStoreCache cache) {
    	final Resources res = context.getResources();
		Drawable drawable = null;
		if (file.isDirectory()) {			
            drawable = Drawables.getDrawable(context, R.drawable.file_folder);
        } else if (file.isFile()) {
        	String path = file.getAbsolutePath();
			// toLowerCase makes the extension match case-insensitive, and trim drops surrounding
			// whitespace.
			String pathPiece = path.substring(path.lastIndexOf(".") + 1).toLowerCase().trim();
			if (pathPiece.equals("jpg") || pathPiece.equals("jpeg") || pathPiece.equals("png") || pathPiece.equals("gif")) {
				if (cache != null) {
					try {						
						Thumb thumb = cache.getImageThumbnailFromMediaStore(context, file.getAbsolutePath());
						if (thumb != null) {
							Bitmap bm = Drawables.createBitmapBySpecifiedOrientation(thumb.path, 90, thumb.orientation);
							drawable = new BitmapDrawable(res, bm);
						} else {
							drawable = new BitmapDrawable(res, Drawables.createBitmapByOrientation("file://" + path, 90));
						}
			        } catch (Exception e) {
			        	drawable = getIconDrawable(context, "file://" + file.getAbsolutePath());
			        }
				} else {
					drawable = new BitmapDrawable(res, Drawables.createBitmapByOrientation("file://" + path, 90));
				}
			} else {
				drawable = getIconDrawable(context, "file://" + file.getAbsolutePath());
			}
        } else {
        	drawable = Drawables.getDrawable(context, R.drawable.file_unknown);
        }
		return drawable;
    }
	
	//Get Icon.
	public static Drawable getIconDrawable(Context context, String pathToFile) {
		return Drawables.getDrawable(context, getIconRes(pathToFile));
	}
	public static int getIconRes(String pathToFile) {
		int ic = R.drawable.favicon;
		boolean isLink = !pathToFile.toLowerCase().trim().startsWith("file://");
		if (isLink) {pathToFile = Html.getCleanedUrl(pathToFile);}
		String urlToFile = pathToFile.substring(pathToFile.lastIndexOf("/") + 1);
		if (urlToFile.contains(".")) {
			String pathPiece = urlToFile.substring(urlToFile.lastIndexOf(".") + 1).toLowerCase();
			if (pathPiece.equals("apk")) {
				ic = R.drawable.file_apk;
			} else if (pathPiece.equals("txt")
					|| pathPiece.equals("js")
					|| pathPiece.equals("css")
					|| pathPiece.equals("php")
					|| pathPiece.equals("jsp")
					|| pathPiece.equals("asp")
					|| pathPiece.equals("cfg")
					|| pathPiece.equals("log")
					|| pathPiece.equals("java")) {
				if (!isLink) {ic = R.drawable.file_txt;}
			} else if (pathPiece.equals("html")
					|| pathPiece.equals("htm")
					|| pathPiece.equals("xml")) {
				//Keeps the default icon.
			} else if (pathPiece.equals("3gp")
					|| pathPiece.equals("3gpp")
					|| pathPiece.equals("mp4")
					|| pathPiece.equals("wmv")) {
				ic = R.drawable.file_video;
			} else if (pathPiece.equals("3ga")
					|| pathPiece.equals("mp3")
					|| pathPiece.equals("amr")
					|| pathPiece.equals("wma")
					|| pathPiece.equals("ogg")) {
				ic = R.drawable.file_audio;
			} else if (pathPiece.equals("jpg")
					|| pathPiece.equals("jpeg")
					|| pathPiece.equals("png")
					|| pathPiece.equals("gif")) {
				ic = R.drawable.file_image;
			} else if (!isLink) {
				ic = R.drawable.file_unknown;
			}
		} else if (!isLink) {
			ic = R.drawable.file_unknown;
		}
		return ic;
	}
	
	public static class ImageInfo extends FileInfo {
		protected int width = -1;
		protected int height = -1;
		
		public ImageInfo(Context context, String pathToFile, String originalUrl) {
			super(context, pathToFile);
			if (error == null) {
				try {						
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// With inJustDecodeBounds set, decodeFile only reads the header into outWidth
					// and outHeight and allocates no pixels; both are -1 when the file cannot be
					// decoded.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(Uri.parse(pathToFile).getPath(), opts);
					width = opts.outWidth;
					height = opts.outHeight;
					// When originalUrl is given it becomes the displayed path, while size, time
					// and dimensions still come from the local pathToFile.
					if (originalUrl != null) {path = originalUrl;}
				} catch (Exception e) {
					error = e.getLocalizedMessage();
				}
			}
		}
		public ImageInfo(Context context, String pathToFile) {
			this(context, pathToFile, null);
		}
		
		public MenuList getListLayout() {
			MenuList ml = super.getListLayout();
			// Unknown bounds read as "-1x-1".
			ml.addLine(R.string.resolution, String.valueOf(width) + "x" + String.valueOf(height));
			return ml;
		}
	}
	public static class AudioInfo extends FileInfo {
		public long duration = -1;
		public String title = "";
		public String artist = "";
		public String album = "";	
		protected String albumId = null;
		
		/**
		 * Queries the audio table by the scheme-stripped path and reads the columns by projection
		 * index 0 to 4. When no row matches, the fields are reset to their defaults, so the menu
		 * shows empty values. A query exception becomes error, which makes show() toast it.
		 */
		public AudioInfo(Context context, String pathToFile) {
			super(context, pathToFile);
			if (error == null) {
				try {						
					ContentResolver cr = context.getContentResolver();
					Cursor cursor = cr.query(Uri.parse(URI_MEDIA_AUDIO), new String[] {"duration", "title", "artist", "album", "album_id"}, "_data=?", new String[] {Uri.parse(pathToFile).getPath()}, "");
					if (cursor != null && cursor.moveToFirst()) {
						duration = cursor.getLong(0);
						title = cursor.getString(1);
						artist = cursor.getString(2);
						album = cursor.getString(3);
						albumId = cursor.getString(4);
						cursor.close();
					} else {
						if (cursor != null) {cursor.close();}
						duration = -1;
						title = "";
						artist = "";
						album = "";
						albumId = null;
					}
				} catch (Exception e) {
					error = e.getLocalizedMessage();
				}
			}
		}
		
		/**
		 * Formats the media store duration, which is in milliseconds, with digit grouping as
		 * getLength does; -1 means unknown and gives an empty string.
		 */
		public String getDuration() {
			if (duration < 0) {
				return "";
			} else {
				DecimalFormat df = new DecimalFormat();  
				return df.format(duration);
			}
		}
		
		public MenuList getListLayout() {
			MenuList ml = super.getListLayout();
			ml.addLine(R.string.length, getDuration());
			ml.addLine(R.string.title, title);
			ml.addLine(R.string.artist, artist);
			ml.addLine(R.string.collection, album);
			return ml;
		}
	}
	public static class VideoInfo extends FileInfo {
		public long duration = -1;
		public String resolution = null;
		
		/**
		 * Same lookup against the video table; when no row matches, resolution is set to an empty
		 * string rather than left at its initial null.
		 */
		public VideoInfo(Context context, String pathToFile) {
			super(context, pathToFile);
			if (error == null) {
				try {						
					ContentResolver cr = context.getContentResolver();
					Cursor cursor = cr.query(Uri.parse(URI_MEDIA_VIDEO), new String[] {"duration", "resolution"}, "_data=?", new String[] {Uri.parse(pathToFile).getPath()}, "");
					if (cursor != null && cursor.moveToFirst()) {
						duration = cursor.getLong(0);
						resolution = cursor.getString(1);
						cursor.close();
					} else {
						if (cursor != null) {cursor.close();}
						duration = -1;
						resolution = "";
					}
				} catch (Exception e) {
					error = e.getLocalizedMessage();
				}
			}
		}
		
		public String getDuration() {
			if (duration < 0) {
				return "";
			} else {
				DecimalFormat df = new DecimalFormat();  
				return df.format(duration);
			}
		}
		
		public MenuList getListLayout() {
			MenuList ml = super.getListLayout();
			ml.addLine(R.string.length, getDuration());
			ml.addLine(R.string.resolution, resolution);
			return ml;
		}
		
		public Bitmap getThumbnail() {
			// MICRO_KIND asks for the small square thumbnail; the scheme is stripped from the path
			// given to the constructor.
			return ThumbnailUtils.createVideoThumbnail(Uri.parse(path).getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
		}
	}
	
	public static class FolderInfo extends FileInfo {
		public int numberOfFolder = 0;
		public int numberOfFile = 0;
		
		public FolderInfo(Context context, String pathToFile) {
			super(context, pathToFile);
			if (error == null) {
				File file = new File(Uri.parse(pathToFile).getPath());
				if (file.canRead() && file.isDirectory()) {
					length = getSize(pathToFile);
					type = context.getString(R.string.folder);
					String[] files = file.list();
					for (int i = files.length - 1; i >= 0; i--) {
						File targetFile = new File(file.getAbsolutePath() + "/" + files[i]);
						if (targetFile.isFile()) {
							numberOfFile++;
						} else if (targetFile.isDirectory()) {
							numberOfFolder++;
						}
					}
				} else {
					error = "Path can not be read or is not a directory.";
				}
			}
		}
		
		public MenuList getListLayout() {
			MenuList ml = super.getListLayout();
			ml.addLine(R.string.folder, String.valueOf(numberOfFolder));
			ml.addLine(R.string.file, String.valueOf(numberOfFile));
			return ml;
		}	
	}
}
