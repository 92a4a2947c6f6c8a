/*
 * Finds the system-generated thumbnail for an image or video file through the media content
 * provider, and remembers the result for each source path. Each lookup first checks the THUMBNAILS
 * map. It reuses an entry only while that entry's thumbnail file still exists. Otherwise it
 * queries the media table by file path for the row id, then queries the thumbnails table by that
 * id for the thumbnail's file path. Both lookups cast the Context to Activity to call
 * managedQuery, so callers must pass an Activity. getVideoThumbnail instead renders a frame
 * straight from the video file.
 */
package torsalor.up.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;

public class MediaStoreCache {

	public final static String URI_MEDIA_IMAGE = "content://media/external/images/media";
	public final static String URI_MEDIA_VIDEO = "content://media/external/video/media";
	public final static String URI_MEDIA_AUDIO = "content://media/external/audio/media";

	public static class Thumb {
		public String path;
		public int orientation;
	}

	/**
	 * Keyed by the original media path, not the thumbnail path. Image and video lookups share this
	 * map, so one source path maps to at most one entry.
	 */
	private final HashMap<String, Thumb> THUMBNAILS = new HashMap<String, Thumb>();

	@SuppressWarnings("deprecation")
	public Thumb getImageThumbnailFromMediaStore(Context context, String path) {
		// Catching Error as well as Exception makes failures return null instead of propagating.
		// This covers a ClassCastException from a non-Activity context and an OutOfMemoryError
		// alike.
		try {
			if (THUMBNAILS.containsKey(path)) {
				Thumb item = THUMBNAILS.get(path);
				if ((new File(item.path)).exists()) {
					return item;
				} else THUMBNAILS.remove(path);
			}
			
			final ContentResolver cr = context.getContentResolver();
	
			final String MEDIA_DATA_COLUMN = MediaStore.Images.ImageColumns.DATA;
			final String MEDIA_ID_COLUMN = MediaStore.Images.ImageColumns._ID;
			final String MEDIA_ORIENTATION_COLUMN = MediaStore.Images.ImageColumns.ORIENTATION;
			
			Cursor cursor = cr.query(
				Uri.parse(URI_MEDIA_IMAGE), 
				new String[] {MEDIA_ID_COLUMN, MEDIA_DATA_COLUMN, MEDIA_ORIENTATION_COLUMN},
				MEDIA_DATA_COLUMN+"=?", new String[] {path}, "");
			if (cursor == null) return null;
			
			if (!cursor.moveToFirst()) {
				cursor.close(); return null;
			}
			
			// Indices follow the projection order: 0 is _ID, 1 is DATA and 2 is ORIENTATION.
			int orientation = cursor.getInt(2);
			
			String imageID = cursor.getString(0);
			cursor.close();
			
			cursor = ((Activity) context).managedQuery(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.DATA, "image_id" }, "image_id = ?",
				new String[] { imageID }, null);
			if (cursor == null) return null;
			
			if(!cursor.moveToFirst()) {
				return null;
			}
				
			String thumbFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
			File thumbFile = new File(thumbFilePath);
			if (!thumbFile.exists()) {
				return null;
			}
			
			Thumb item = new Thumb();
			item.path = thumbFile.getAbsolutePath();
			item.orientation = orientation;
			// Only reached once the thumbnail file has been seen to exist, so an entry never
			// points at a missing file when it is stored.
			THUMBNAILS.put(path, item);
			return item;
		} catch (Error e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public Thumb getVideoThumbnailFromMediaStore(Context context, String path) {
		if (THUMBNAILS.containsKey(path)) {
			Thumb item = THUMBNAILS.get(path);
			if ((new File(item.path)).exists()) {
				return item;
			} else THUMBNAILS.remove(path);
		}
		
		final ContentResolver cr = context.getContentResolver();
		
		// The Images column constants name the same _id and _data columns that the video table
		// uses.
		final String MEDIA_DATA_COLUMN = MediaStore.Images.ImageColumns.DATA;
		final String MEDIA_ID_COLUMN = MediaStore.Images.ImageColumns._ID;

		Cursor cursor = cr.query(
			Uri.parse(URI_MEDIA_VIDEO), 
			new String[] {MEDIA_ID_COLUMN, MEDIA_DATA_COLUMN},
			MEDIA_DATA_COLUMN+"=?", new String[] {path}, "");
		if (cursor == null) return null;
		
		if (!cursor.moveToFirst()) {
			cursor.close(); return null;
		}
			
		String videoID = cursor.getString(0);
		cursor.close();
		
		// managedQuery ties the cursor to the Activity, and it is released from management right
		// after so that the close calls below own it. This method has no catch, so a non-Activity
		// context throws ClassCastException to the caller.
		cursor = ((Activity) context).managedQuery(
			MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Images.Thumbnails.DATA, "video_id" },
			"video_id = ?", new String[] { videoID }, null);
		if (cursor == null) return null;
		((Activity) context).stopManagingCursor(cursor);
		
		if(!cursor.moveToFirst()) {
			cursor.close(); return null;
		}
			
		String thumbFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
		cursor.close();

		File thumbFile = new File(thumbFilePath);
		if (!thumbFile.exists()) {
			return null;
		}
		
		Thumb item = new Thumb();
		item.path = thumbFile.getAbsolutePath();
		// No orientation column is read for videos, so rotation is fixed at 0.
		item.orientation = 0;
		THUMBNAILS.put(path, item);
		return item;
	}
	
	@SuppressWarnings("deprecation")
	public static Bitmap getVideoThumbnail(String videoPath) {
		// MINI_KIND renders a frame from the file itself. extractThumbnail then scales and
		// center-crops it to 320x240, and OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap.
		// A null first result is returned unchanged.
		Bitmap image = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
		if (image != null) image = ThumbnailUtils.extractThumbnail(image, 320, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return image;
	}
	
}
