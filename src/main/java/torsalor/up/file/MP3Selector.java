/*
 * Lists the MP3 files known to the device's media store in a dialog and hands the chosen one to a
 * callback. refresh() refills the shared items list from a MediaStore query, keeping only existing
 * files that end in .mp3, then updates the empty hint and the adapter; it runs at construction and
 * on each pull-down. The adapter binds each Mp3Item to a reused Mp3ItemView: tapping the icon
 * previews the track in an AudioPlayerDialog, while tapping the row dismisses the dialog and then
 * calls OnMp3Selected. Album art is decoded on first use and cached per item behind a soft
 * reference.
 */
package torsalor.up.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.AudioPlayerDialog;
import torsalor.up.standard.Skin;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class MP3Selector extends UpDialog {
	
	/**
	 * Receives the chosen item; it is called after dismiss(), and only when a callback was
	 * supplied.
	 */
	public abstract static class OnMp3Selected { public abstract void run(Mp3Item audio); };
	
	/**
	 * Previous and current scroll states, updated in onScrollStateChanged so that a change out of
	 * SCROLL_STATE_FLING can be detected.
	 */
	private int preStat = 0;
	private int stat = 0;
	
	private final ArrayList<Mp3Item> items;
	private PulldownRefreshListView listView;
	private BaseAdapter adapter;
	
	@SuppressWarnings("deprecation")
	public MP3Selector(final NozaLayout upLayout, final OnMp3Selected onMp3Selected) {
		super(upLayout, false);
		frame.title.setText(R.string.choosemp3);
		
		items = new ArrayList<Mp3Item>();
		
		final NothingHint noHistory = new NothingHint(context, R.string.nomp3);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The list is still empty here, so the hint starts visible until refresh() decides.
		frame.header.setVisibility(items.size()==0?View.VISIBLE:View.GONE);
		
		listView = new PulldownRefreshListView(context){@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// The go-top button appears once the first visible row is index 2 or later; tapping it
			// jumps back to row 0.
			if (firstVisibleItem>1) {
				frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
					public void run() {
						listView.setSelection(0);
					};
				});
			} else {
				frame.surprise.hideGoTop();
			}
		};
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			preStat = stat;
			stat = scrollState;
			// Redraw once a fling has ended
			if (preStat==OnScrollListener.SCROLL_STATE_FLING) adapter.notifyDataSetChanged();
		};
		};
		
		listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	// Rows are recycled, so every text, image and listener below is set again on each
            	// bind to replace the previous track's values.
            	if (convertView == null) convertView = new Mp3ItemView();
            	final Mp3ItemView item = (Mp3ItemView) convertView;
            	final Mp3Item audio = items.get(position);
            	// On the first bind this decodes album art on the UI thread; a null result falls
            	// back to a built-in drawable.
            	final Bitmap b = audio.getThumbnail();
            	if (b!=null) {
            		item.icon.setImageBitmap(b);
            	} else {
            		item.icon.setImageResource(R.drawable.emoji_154);
            	}
            	item.title.setText(audio.getTitle());
            	item.info.setText(audio.getInfo());
            	item.path.setText(audio.path);
            	
            	item.icon.setClickRunnable(new Runnable() { @Override
				public void run() {
                	new AudioPlayerDialog(context, true, audio.duration, audio.path);
                };});
            	
            	// The track is captured per bind, so a recycled row reports whichever track it was
            	// last bound to.
            	item.setOnTouchListener(new TouchListener(item, new Runnable() { @Override
				public void run() {
            		MP3Selector.this.dismiss();
            		if (onMp3Selected!=null) onMp3Selected.run(audio);
            	};}, null));
                return convertView;
            }
            
            @Override
            public int getCount() {
                return items.size();
            }
            
            @Override
            public Object getItem(int position) {
                // Returns the position itself rather than the Mp3Item.
                return position;
            }
            
            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        listView.setAdapter(adapter);
        
        frame.content.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        
        listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() { @Override
		public void onRefresh() {
        	refresh();
        };});
        
        setOnDismissListener(new OnDismissListener() { @Override
		public void onDismiss(DialogInterface dialog) {
        	System.gc();
		};});
        
        refresh();
	};
	
	/**
	 * Rebuilds the list from scratch on each call. Columns are read by index in projection order:
	 * 0 duration in ms, 1 title, 2 artist, 3 album, 4 album id, 5 file path.
	 */
	private void refresh() {
    	items.clear();
    	Cursor audiocursor = null;
    	try{
        	ContentResolver contentResolver = context.getContentResolver();
        	Uri audiocontent = Uri.parse("content://media/external/audio/media");
        	audiocursor= contentResolver.query(audiocontent,
        	new String[] { MediaStore.Audio.Media.DURATION,
        	MediaStore.Audio.Media.TITLE,
        	MediaStore.Audio.Media.ARTIST,
        	MediaStore.Audio.Media.ALBUM,
        	MediaStore.Audio.Media.ALBUM_ID,
        	MediaStore.Audio.Media.DATA
        	}, "", new String[]{}, "");
        	for (int i=0;i<audiocursor.getCount();i++) {
        		audiocursor.moveToPosition(i);
        		final String path = audiocursor.getString(5);
        		// The extension test ignores case and surrounding spaces, so "/music/Song.MP3 "
        		// passes; rows without a path are dropped.
        		if (path == null||!path.toLowerCase().trim().endsWith(".mp3")) continue;
        		final File file = new File(Uri.parse(path).getPath());
        		// Rows whose file no longer exists or is a directory are skipped.
        		if (!file.exists()||!file.isFile()) continue;
        		Mp3Item item = new Mp3Item(context);
        		item.path = "file://" + file.getAbsolutePath();
        		item.length = file.length();
        		item.lastModified = file.lastModified();
        		item.duration = audiocursor.getLong(0);
        		item.title = audiocursor.getString(1);
        		item.artist = audiocursor.getString(2);
        		item.album = audiocursor.getString(3);
        		item.albumId = audiocursor.getString(4);
        		items.add(item);
        	}
        } catch (Exception e) {
        } finally {
        	// Any exception ends the scan silently and keeps the rows read so far; the cursor is
        	// closed either way.
        	if (audiocursor!=null) audiocursor.close();
        }
    	// The hint shows only when no MP3 was found; the pull-down spinner is hidden in every
    	// case.
    	frame.header.setVisibility(items.size()==0?View.VISIBLE:View.GONE);
    	listView.hideRefresh();
    	adapter.notifyDataSetChanged();
	};
	
	/**
	 * One list row: a 72-unit icon on the left, then title, info and path stacked in a column that
	 * takes the remaining width.
	 */
	private class Mp3ItemView extends LinearLayout {
		public final CnTextView title;
		public final CnTextView info;
		public final CnTextView path;
		public final ImageButton icon;
		
		@SuppressWarnings("deprecation")
		public Mp3ItemView() {
			super(context);
			final int padding = Noza.scale(10);
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(padding, padding, Noza.scale(32), padding);
			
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
			
			layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(path, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setBackgroundColor(Skin.BG);
			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
			this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		};
	};
	
	/**
	 * Plain holder filled in by refresh(); duration -1 and the empty strings are the defaults for
	 * fields left unset.
	 */
	public static class Mp3Item {
		private final Context context;
		public long length, lastModified;
		public String path;
		public long duration = -1;
		public String title = "", artist = "", album = "", albumId = null;
		private SoftReference<Bitmap> bitmap = null;
		public Mp3Item(final Context context) {
			this.context = context;
		};
		
		public String getTitle() {
			// A null or empty title falls back to the localized "unknown" string.
			return (title!=null&&title.length()!=0)?title:context.getString(R.string.unknown);
		};
		
		/**
		 * Joins album, artist, whole seconds and a size. For album "A", artist "B", duration
		 * 215000 and length 3500000: 3500000*100/1048576 = 333 in integer math, /100f gives 3.33,
		 * so the result is "A B 215'  3.33M". A length of 2048 gives "2K", and exactly 1024 stays
		 * "1024B".
		 */
		public String getInfo() {
			String rtn = "";
			rtn+=album+" ";
			rtn+=artist+" ";
			rtn+=duration/1000+"\'  ";
			String size;
			if (length>1048576L) size = Math.round(length*100/1048576L)/100f+"M";
			else if (length>1024L) size = Math.round(length/1024L)+"K";
			else size = length+"B";
			rtn+=size;
			return rtn;
		};
		
		/**
		 * Returns null when there is no album id or no art can be decoded. A cached bitmap is
		 * reused until the garbage collector clears the soft reference; after that the art is
		 * decoded again.
		 */
		public Bitmap getThumbnail() {
			final Bitmap bitmap = null;
			if (albumId==null) return bitmap;
			if (this.bitmap!=null&&this.bitmap.get()!=null) {
				return this.bitmap.get();
			} else {
				final Bitmap b = getMp3Thumbnail(context, albumId);
				if (b!=null) {
					this.bitmap = new SoftReference<Bitmap>(b);
					return this.bitmap.get();
				} else {
					return bitmap;
				}
			}
		};
	};
	
	/**
	 * Appends the numeric album id to the album-art content URI and decodes the stream. A
	 * non-numeric id, a missing entry or any read error gives null instead of an exception.
	 */
	public static Bitmap getMp3Thumbnail(Context context, String albumId) {
		Bitmap bitmap = null;
		if (albumId!=null) try {
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(albumId));
			ContentResolver res = context.getContentResolver();
			InputStream in = res.openInputStream(uri);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				if (in!=null) in.close();
			}
		} catch (Exception e) {}
		return bitmap;
	};
}
