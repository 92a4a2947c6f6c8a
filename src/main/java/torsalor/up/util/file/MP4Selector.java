/*
 * Lists the device's MP4 videos from MediaStore in a dialog and hands the one the user taps to a
 * callback. loadItems queries all external video rows, newest _id first, and keeps those whose
 * DATA path ends in .mp4 and names an existing file. getItemView binds each Mp4Item into a reused
 * Mp4ItemView and loads its thumbnail on a background thread. Thumbnails are fetched from
 * MediaStore by _id and cached per item through a SoftReference. retrieveMp4ThumbnailFromFile
 * matches a file path back to its _id the same way before fetching.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class MP4Selector extends UpListDialog {
	private final OnMp4Selected onMp4Selected;
	private final ArrayList<Mp4Item> items;
	
	public MP4Selector(UpLayout upLayout, OnMp4Selected onMp4Selected){
		super(upLayout, R.string.nocontent, false, false, false);
		this.onMp4Selected = onMp4Selected;
		items = new ArrayList<Mp4Item>();
		frame.title.setText(R.string.choosemp4);
		list.refreshData(150);
	}

	@Override
	public int getItemCount() {return items.size();}
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new Mp4ItemView(context);
		final Mp4ItemView item = (Mp4ItemView)convertView;
		final Mp4Item video = items.get(position);
		// Records which video this view now shows, so a thumbnail arriving after the view was
		// reused for another row can be recognised and dropped.
		item.bound = video;
		item.title.setText(video.getTitle());
		item.info.setText(video.getInfo());
		item.path.setText(video.path);
		// Tapping the icon opens the video itself; tapping elsewhere on the row selects it.
		item.icon.setClickRunnable(new Runnable(){@Override
		public void run() {Url.open(upLayout, video.path);}});
			
		item.setOnTouchListener(new TouchListener(item, new Runnable(){@Override
		public void run() {
			// The dialog is dismissed before the callback runs; a null callback just closes the
			// dialog.
			dismiss();
			if (onMp4Selected != null) onMp4Selected.run(video);
		}}, null));
		
		// Each bind starts its own thread because getThumbnail may query MediaStore; results are
		// posted back with runOnUiThread, which requires context to be an Activity.
		new Thread(){public void run(){
			final Bitmap b = video.getThumbnail();
			if (b != null) {
				((Activity)context).runOnUiThread(new Runnable(){
				// Identity check against bound: if the view was rebound meanwhile, this bitmap
				// belongs to another row and is ignored.
				public void run() {if (item.bound == video) item.icon.setImageBitmap(b);}});
			} else {
				((Activity)context).runOnUiThread(new Runnable(){
				// No thumbnail available, so a fixed drawable replaces the gray placeholder.
				public void run() {if (item.bound == video) item.icon.setImageResource(R.drawable.emoji_298);}});
			}
		}}.start();
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		// Cleared first so a reload replaces the list instead of appending duplicates.
		items.clear();
		try{
			ContentResolver contentResolver = context.getContentResolver();
			// An empty selection with no arguments returns every row.
			Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					new String[]{MediaStore.Video.Media._ID,
								MediaStore.Video.Media.DURATION,
								MediaStore.Video.Media.TITLE,
								MediaStore.Video.Media.ARTIST,
								MediaStore.Video.Media.ALBUM,
								MediaStore.Video.Media.DATA}, 
					"", // Selection
					new String[]{}, // Selection Args
					MediaStore.Video.Media._ID + " desc");
			for(int i = 0; i < cursor.getCount(); i++){
				cursor.moveToPosition(i);
				// Column indices follow the projection order: 0 _ID, 1 DURATION, 2 TITLE, 3
				// ARTIST, 4 ALBUM, 5 DATA.
				String path = cursor.getString(5);
				// Case-insensitive suffix test after trimming, so "/sdcard/a.MP4 " is accepted.
				if (path != null && path.toLowerCase().trim().endsWith(".mp4")){
					File file = new File(Uri.parse(path).getPath());
					if (file.exists() && file.isFile()){
						Mp4Item item = new Mp4Item(context);
						item.path = "file://" + file.getAbsolutePath();
						item.length = file.length();
						item.lastModified = file.lastModified();
						item._id = cursor.getLong(0);
						item.duration = cursor.getLong(1);
						item.title = cursor.getString(2);
						item.artist = cursor.getString(3);
						item.album = cursor.getString(4);
						items.add(item);
					}
				}
			}
			cursor.close();
		} catch (Exception e){}
		// Runs even when the query threw, so the list redraws with whatever items were added
		// before the failure.
		list.setHeaderLastUpdate();
		list.refreshList();
	}
	
	/**
	 * RGB_565 uses two bytes per pixel instead of four; the result may be null when MediaStore has
	 * no thumbnail for the id.
	 */
	public static Bitmap getMp4Thumbnail(Context context, long _id){
		ContentResolver contentResolver = context.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
				_id, 
				MediaStore.Video.Thumbnails.MINI_KIND, 
				options);
	}
	
	public static Bitmap retrieveMp4ThumbnailFromFile(Context context, String filePath){
		Bitmap rtn = null;
		try{
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					new String[]{MediaStore.Video.Media._ID,
								MediaStore.Video.Media.DURATION,
								MediaStore.Video.Media.TITLE,
								MediaStore.Video.Media.ARTIST,
								MediaStore.Video.Media.ALBUM,
								MediaStore.Video.Media.DATA}, 
					"", // Selection
					new String[]{}, // Selection Args
					MediaStore.Video.Media._ID + " desc");
			long _id = -1;
			String target = new File(Uri.parse(filePath).getPath()).getAbsolutePath();
			// Takes the first row whose file is the requested file. If no
			// row matches, _id stays -1.
			for(int i = 0; i < cursor.getCount(); i++){
				cursor.moveToPosition(i);
				String path = cursor.getString(5);
				if (path != null && path.toLowerCase().trim().endsWith(".mp4")){
					File file = new File(Uri.parse(path).getPath());
					if (file.exists() && file.isFile() && file.getAbsolutePath().equals(target)){
						_id = cursor.getLong(0);
						break;
					}
				}
			}
			cursor.close();
			// Called even when no row matched, with _id still -1.
			rtn = getMp4Thumbnail(context, _id);
		} catch (Exception e){}
		return rtn;
	}
	
	public static abstract class OnMp4Selected{public abstract void run(Mp4Item selectedItem);}
	
	/**
	 * _id and duration start at -1, meaning no MediaStore value was set.
	 */
	public static class Mp4Item {
		public long _id = -1;
		public String path;
		public long length;
		public long lastModified;
		public long duration = -1;
		public String title = "";
		public String artist = "";
		public String album = "";
		/**
		 * Soft reference lets the thumbnail be reclaimed under memory pressure; getThumbnail then
		 * fetches it again.
		 */
		private SoftReference<Bitmap> bitmap = null;
		private final Context context;
		public Mp4Item(Context context){
			this.context = context;
		}
		public String getTitle(){
			String rtn = ""; rtn = this.title;
			// A null or empty MediaStore title falls back to a localised placeholder.
			if (rtn == null || rtn.length() == 0) rtn = context.getString(R.string.unknown);
			return rtn;
		}
		public String getInfo(){
			String rtn = "";
			rtn += album + " "; rtn += artist + " ";
			// Duration is in milliseconds, shown as whole seconds; the default -1 prints as 0.
			rtn += (duration / 1000) + "'  ";
			String size = "";
			// Integer maths before rounding: 1572864 bytes gives 1572864*100/1048576 = 150, then
			// 150/100f = "1.5M"; 3000 bytes gives 3000/1024 = 2, so "2K".
			if (this.length > 1048576) size = (Math.round(this.length * 100 / 1048576) / 100f) + "M";
			else if (this.length > 1024) size = Math.round(this.length / 1024) + "K";
			else size = this.length + "B";
			rtn += size;
			return rtn;
		}
		public Bitmap getThumbnail(){
			Bitmap rtn;
			if (bitmap != null && bitmap.get() != null) rtn = bitmap.get();
			else {
				Bitmap b = getMp4Thumbnail(context, _id);
				// A null result is not cached, so the next call queries MediaStore again.
				if (b == null) rtn = null;
				else {
					bitmap = new SoftReference<Bitmap>(b);
					rtn = bitmap.get();
				}
			}
			return rtn;
		}
	}
	
	public static class Mp4ItemView extends LinearLayout {
		public final CnTextView title;
		public final CnTextView info;
		public final CnTextView path;
		public final ImageButton icon;
		/**
		 * Package-private and compared by identity in getItemView's thumbnail callbacks.
		 */
		Mp4Item bound;
		public Mp4ItemView(Context context){
			super(context);
			final int padding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);
			
			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(padding, 0, 0, 0);
			
			title = new CnTextView(context);
			title.setTextColor(Skin.COLOR);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(14);
			info = new CnTextView(context);
			info.setTextColor(Skin.COLOR);
			info.setBackgroundColor(Color.TRANSPARENT);
			info.setTextSize(12);
			path = new CnTextView(context);
			path.setTextColor(Skin.COLOR_DARK);
			path.setBackgroundColor(Color.TRANSPARENT);
			path.setTextSize(10);
			layout.addView(title, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(info, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(path, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Light gray placeholder shown until the thumbnail thread posts a result.
			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setBackgroundColor(Color.TRANSPARENT);
			addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
			// Weight 1 lets the text column take all width left beside the fixed square icon.
			addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
