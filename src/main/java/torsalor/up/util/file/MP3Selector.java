/*
 * Lets the user pick an MP3 from the device media store. loadItems queries external audio, keeps
 * rows whose path ends in ".mp3" and names an existing file, and stores each as an Mp3Item;
 * getItemView binds it to an Mp3ItemView whose icon plays a preview and whose body dismisses the
 * dialog and passes the item to the OnMp3Selected callback. Album art comes from the media store
 * albumart URI and is cached per item behind a SoftReference. retrieveMp3ThumbnailFromFile repeats
 * the same query to find album art for a known file URI.
 */
package torsalor.up.util.file;

import android.content.ContentResolver;
import android.content.ContentUris;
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
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class MP3Selector extends UpListDialog {

	/**
	 * May be null; a selection then only dismisses the dialog.
	 */
	private final OnMp3Selected onMp3Selected;
	private final ArrayList<Mp3Item> items;

	public MP3Selector(final UpLayout upLayout, OnMp3Selected onMp3Selected) {
		super(upLayout, R.string.nocontent, false, false, false);
		this.onMp3Selected = onMp3Selected;
		items = new ArrayList<Mp3Item>();
		frame.title.setText(R.string.choosemp3);
		list.refreshData(150);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public View getItemView(int index, View itemView, ViewGroup parent) {
		if (itemView == null) {
			itemView = new Mp3ItemView(context);
		}
		Mp3ItemView item = (Mp3ItemView) itemView;
		final Mp3Item audio = items.get(index);
		// May read through the content resolver on first bind, or again after the cached bitmap
		// has been reclaimed.
		final Bitmap b = audio.getThumbnail();
		if (b != null) {
			item.icon.setImageBitmap(b);
		} else {
			item.icon.setImageResource(R.drawable.emoji_154);
		}
		item.title.setText(audio.getTitle());
		item.info.setText(audio.getInfo());
		item.path.setText(audio.path);
		item.icon.setClickRunnable(new Runnable() {
			@Override
			public void run() {
				// Tapping the icon previews the track without selecting it or closing the dialog.
				new AudioPlayerDialog(context, true, audio.duration, audio.path);
			}
		});
		item.setOnTouchListener(new TouchListener(item, new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed before the callback runs.
				MP3Selector.this.dismiss();
				if (onMp3Selected != null) {
					onMp3Selected.run(audio);
				}
			}
		}, null));
		return itemView;
	}

	@Override
	protected final void loadItems(int mode) {
		items.clear();
		// Any exception ends the load quietly, keeping the items added so far, and the list is
		// still refreshed.
		try {
			ContentResolver cr = context.getContentResolver();
			// The projection order fixes the indices read below: 0 duration, 1 title, 2 artist, 3
			// album, 4 album_id, 5 _data; "_id desc" lists the most recently added media first.
			Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "duration", "title", "artist", "album", "album_id", "_data" }, "", new String[] {}, "_id desc");
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				final String path = cur.getString(5);
				// The test trims and lowercases, so "A.MP3 " passes; rows without a path are
				// skipped.
				if ((path == null) || (!path.toLowerCase().trim().endsWith(".mp3"))) {
					continue;
				}
				File file = new File(Uri.parse(path).getPath());
				if ((!file.exists()) || (!file.isFile())) {
					continue;
				}
				Mp3Item audio = new Mp3Item(context);
				audio.path = "file://" + file.getAbsolutePath();
				audio.length = file.length();
				audio.lastModified = file.lastModified();
				audio.duration = cur.getLong(0);
				audio.title = cur.getString(1);
				audio.artist = cur.getString(2);
				audio.album = cur.getString(3);
				audio.albumId = cur.getString(4);
				items.add(audio);
			}
			cur.close();
		} catch (Exception e) {
		}

		list.setHeaderLastUpdate();
		list.refreshList();

	}

	public static abstract class OnMp3Selected {
		public abstract void run(Mp3Item audio);
	}

	/**
	 * Reads album art from the albumart URI with the album id appended; returns null for a null or
	 * non-numeric id or for any read or decode failure.
	 */
	public static Bitmap getMp3Thumbnail(Context context, String albumId) {
		Bitmap bitmap = null;
		if (albumId != null) {
			try {
				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(albumId));
				ContentResolver res = context.getContentResolver();
				InputStream in = res.openInputStream(uri);
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					if (in != null) in.close();
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	public static Bitmap retrieveMp3ThumbnailFromFile(Context context, String path) {
		Bitmap bitmap = null;
		try {
			ContentResolver cr = context.getContentResolver();
			Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "duration", "title", "artist", "album", "album_id", "_data" }, "", new String[] {}, "_id desc");
			String albumId = null;
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				final String thisPath = cur.getString(5);
				if ((thisPath == null) || (!thisPath.toLowerCase().trim().endsWith(".mp3"))) {
					continue;
				}
				File file = new File(Uri.parse(thisPath).getPath());
				if ((!file.exists()) || (!file.isFile())) {
					continue;
				}
				final String thisFile = "file://" + file.getAbsolutePath();
				if (!path.equals(thisFile)) {
					continue;
				}
				albumId = cur.getString(4);
				break;
			}
			cur.close();
			return getMp3Thumbnail(context, albumId);
		} catch (Exception e) {
		}
		return bitmap;
	}

	public static class Mp3Item {
		/**
		 * Milliseconds as read from the media store; -1 until set.
		 */
		public long duration = -1;
		public String path;
		public String title = "";// 唱名
		public String artist = "";// 歌手
		public String album = "";// 专辑
		public String albumId = null;
		/**
		 * A SoftReference lets the art be reclaimed under memory pressure; getThumbnail then
		 * reloads it.
		 */
		private SoftReference<Bitmap> bitmap = null;
		public long length;
		public long lastModified;
		private final Context context;

		public Mp3Item(Context context) {
			this.context = context;
		}

		public String getTitle() {
			if ((title == null) || (title.length() == 0)) {
				return context.getString(R.string.unknown);
			} else {
				return title;
			}
		}

		/**
		 * Builds "album artist seconds'  size". Above 1048576 bytes the size is megabytes with two
		 * decimals after truncating division, e.g. 5000000 gives 500000000/1048576 = 476, shown as
		 * 4.76M; above 1024 it is whole kilobytes, e.g. 1500 gives 1K; otherwise bytes, e.g.
		 * 1024B. A duration of -1 shows as 0'.
		 */
		public String getInfo() {
			String rtn = "";
			rtn += album + " ";
			rtn += artist + " ";
			rtn += duration / 1000 + "'  ";
			if (length > 1048576) {
				rtn += Math.round(length * 100 / 1048576) / 100.0f + "M";
			} else if (length > 1024) {
				rtn += Math.round(length / 1024) + "K";
			} else {
				rtn += length + "B";
			}
			return rtn;
		}

		/**
		 * Returns null without a query when albumId is null; a failed load is not cached, so it is
		 * retried on the next call.
		 */
		public Bitmap getThumbnail() {
			Bitmap bitmap = null;
			if (albumId != null) {
				if ((this.bitmap != null) && (this.bitmap.get() != null)) {
					bitmap = this.bitmap.get();
				} else {
					Bitmap b = getMp3Thumbnail(context, albumId);
					if (b != null) {
						this.bitmap = new SoftReference<Bitmap>(b);
						bitmap = this.bitmap.get();
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * A 96-scaled-pixel album icon sits on the left, with title, info and path stacked to its
	 * right; weight 1 lets the text column take the remaining width.
	 */
	public static class Mp3ItemView extends LinearLayout {

		public final CnTextView title;
		public final CnTextView info;
		public final CnTextView path;
		public final ImageButton icon;

		public Mp3ItemView(Context context) {
			super(context);
			final int scaledPadding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);

			LinearLayout left = new LinearLayout(context);
			left.setBackgroundColor(Color.TRANSPARENT);
			left.setOrientation(LinearLayout.VERTICAL);
			left.setGravity(Gravity.CENTER_VERTICAL);
			left.setPadding(scaledPadding, 0, 0, 0);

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

			left.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			left.addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			left.addView(path, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setBackgroundColor(Color.TRANSPARENT);
			addView(icon, new LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
			addView(left, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
	}

}
