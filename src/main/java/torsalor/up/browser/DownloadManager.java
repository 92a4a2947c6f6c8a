/*
 * Displays the current user's downloads in a dialog, one row per ".cfg" record in that user's
 * download directory. readDownloads rebuilds mDownloads from those records, keeps only entries
 * with a url and sorts them by date. The adapter turns each entry into a DownloadItemView, and its
 * notifyDataSetChanged also toggles the empty-list hint. While the dialog is open a handler
 * re-reads the list every 5 seconds; dismissing it clears isOpen and removes the pending callback.
 * Tapping a row opens a finished file. A long press offers a menu that depends on the status and
 * can save a copy, restart, stop, delete or clear everything through the static remove helpers.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.FileManagerItemView;
import torsalor.up.service.DownloadService;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.RoundRectText;

public class DownloadManager extends UpDialog {

	public static final String SHORTCUT = "torsalor:downloadmanager";
	
    /**
     * Static, so every instance shares it; set true in the constructor and false on dismiss, and
     * the refresh runnable stops rescheduling once it is false.
     */
    public static boolean isOpen = false;
    /**
     * Refresh period of mRunnable in milliseconds.
     */
    private final int mInterval = 5000;
	private final Handler mHandler = new Handler();
	/**
	 * Assigned at the very end of the constructor; the dismiss listener reads this field when it
	 * runs, so registering it earlier still removes the right callback.
	 */
	private final Runnable mRunnable;
	
	private final NothingHint noHistory;
	private ArrayList<DownloadItem> mDownloads;
	private ListView listView;
	private BaseAdapter adapter;
	
	/**
	 * Turns each character back into one ISO-8859-1 byte and decodes those bytes with the given
	 * charset. This recovers text whose bytes had been read as Latin-1. An unsupported charset
	 * name returns the input unchanged.
	 */
	private static String encode(String text, String encoding) {
		try {
			return new String(text.getBytes("ISO-8859-1"), encoding);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	/**
	 * One parsed record; filename is the .cfg name without its extension, and the downloaded file
	 * sits under that name in the same directory.
	 */
	private class DownloadItem {
		public final String filename;
		public final String title;
		public final String url;
		public final String urlEncoding;
		public final String status;
		public final String date;
		
		public DownloadItem(String filename, String data) {
			this.filename = filename;
			// Key/value pairs split on ';' and '='; status and date stay null when their key is
			// absent, and a missing urlencoding becomes an empty string.
			HashMap<String, String> map = Utilities.string2map(data, ";",
					"=", true);
			this.title=Escape.unescape(map.get("title"));
			this.url = Escape.unescape(map.get("url"));
			this.urlEncoding = map.containsKey("urlencoding") ? map.get("urlencoding") : "";
			this.status = map.get("status");
			this.date = map.get("date");
		}
		
		/**
		 * Only the three known status strings get localized labels; any other value, null
		 * included, gives "Unknown".
		 */
		public String getStatus() {
			if ("succeed".equals(status)) {
				return context.getResources().getString(R.string.download_succeed);
			}else if ("failed".equals(status)) {
				return context.getResources().getString(R.string.download_failed);
			}else if ("ongoing".equals(status)) {
				return context.getResources().getString(R.string.download_ongoing)+"......";
			}else {
				return "Unknown";
			}
		}
		
		public int getStatusColor() {
			return DownloadManager.getStatusColor(status);
		}
		
		/**
		 * Only a succeeded download is opened, by handing its local path to FileListeners.popup;
		 * every other status shows the same cannot-open alert.
		 */
		public void load() {
			if ("succeed".equals(status)) {
				String savePath = Storage.getDownloadDir(upLayout.user.id)+"/"+filename;
				FileListeners.popup(upLayout, savePath);
			}else if ("failed".equals(status)) {
				Alert.alert(context, context.getString(R.string.download_cant)); 
			}else if ("ongoing".equals(status)) {
				Alert.alert(context, context.getString(R.string.download_cant)); 
			}else {
				Alert.alert(context, context.getString(R.string.download_cant)); 
			}
		}
		
		public Drawable getDrawable() {
			String file = Storage.getDownloadDir(upLayout.user.id)+"/"+filename;
			return FileListeners.getFileIcon(getContext(), file);
		}
		
		public long getFileSize() {
			String file = Storage.getDownloadDir(upLayout.user.id)+"/"+filename;
			// Uri.parse(...).getPath() turns the directory string into a plain filesystem path,
			// the same conversion readDownloads uses; a missing file reports size 0.
			File uriFile = new File(Uri.parse(file).getPath());
	        if (!uriFile.exists()) return 0;
	        return uriFile.length();
		}
		
		/**
		 * Opens a save-as picker rooted at the SD card and uses the first chosen path as the
		 * target. An existing target needs confirmation first. The copy runs on a new thread, with
		 * Progress hidden on both the success and the failure path.
		 */
		public void saveAs() {
			final String path = Storage.getDownloadDir(upLayout.user.id)+"/"+filename;
			new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SAVE_AS, null, filename, new FileManager.OnFilesSelected(){
				@Override
				public void run(ArrayList<String> files) {
					final File uriFile = new File(Uri.parse(files.get(0)).getPath());
					Runnable runnable = new Runnable(){
						@Override
						public void run() {
							Progress.show(context, context.getString(R.string.file_save_ongoing));
							new Thread() {
								@Override
								public void run() {
									String toPath = "file://"+uriFile.getAbsolutePath();
									if (Storage.copyFiles(path, toPath)) {
										Progress.hide(context);
										Alert.toast(context, context.getString(R.string.file_save_succeed));
										// After a successful copy, the media store is scanned so
										// the new file can be found.
										Utilities.scanMediaStore(context, toPath);
									} else {
										Progress.hide(context);
										Alert.toast(context, context.getString(R.string.file_save_failed));
									}
								}
							}.start();
						}
					};
					if (uriFile.exists()) {
						Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), runnable, null);
					} else {
						runnable.run();
					}
				}
			});
		}
	}
	
	public static class DownloadItemView extends LinearLayout {

		/**
		 * The current row's click and long-press actions; set() replaces them, so a recycled view
		 * acts for its new item.
		 */
		Runnable runnable = null;
		Storage.OnMotionEvent longPressRunnable = null;
		
		public final ImageView icon;
		public final TextView title;
		public final RoundRectText command;
		public final LinearLayout commandLine;
		public final TextView content;
		public final TextView footer;
		
		public DownloadItemView(Context context) {
			super(context);
			
			final int padding = Noza.scale(15);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(padding, padding, padding, padding);
			this.setBackgroundColor(Skin.BG);
			
			icon = new ImageView(context);
			
			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setBackgroundColor(Color.TRANSPARENT);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.setGravity(Gravity.CENTER_VERTICAL);
			wrapper.setPadding(Noza.scale(10), 0, 0, 0);
			
			title = new TextView(context);
			title.setTextColor(Skin.COLOR);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(14);
			final int space = Noza.scale(10);
			
			command = new RoundRectText(context);
			commandLine = new LinearLayout(context);
			commandLine.setOrientation(LinearLayout.HORIZONTAL);
			commandLine.setBackgroundColor(Color.TRANSPARENT);
			commandLine.setGravity(Gravity.CENTER_VERTICAL);
			commandLine.addView(title, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			commandLine.addView(new Blank(context, space, space, 0));
			commandLine.addView(command, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			content = new TextView(context);
			content.setTextColor(Skin.COLOR_DARK);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(12);
			footer = new TextView(context);
			footer.setTextColor(Skin.COLOR_DARK);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(10);
			footer.setSingleLine(true);
			
			wrapper.addView(commandLine, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			wrapper.addView(content, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			wrapper.addView(footer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
			this.addView(wrapper, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			
			// Installed once; it forwards to the fields above, so rebinding a row needs no new
			// listener.
			this.setOnTouchListener(new TouchListener(this, new Runnable() { // ClickListener
				@Override
				public void run() {
					if (runnable != null) runnable.run();	
				}
			}, new Storage.OnMotionEvent() { // LongPressListener
				@Override
				public void run(MotionEvent event) {
					if (longPressRunnable != null) longPressRunnable.run(event);
				}
			}).setBg(Skin.BG, Skin.BG_PRESSED));
		}
		
		public void set(final DownloadItem item, final Runnable runnable, final Storage.OnMotionEvent longPressRunnable) {
			icon.setImageDrawable(item.getDrawable());
			String url = item.url;
			String title = item.title;
			if (url!=null && url.contains("@")) {
				if (url.toLowerCase().trim().startsWith("smb://")) {
					url = "smb://"+url.substring(url.indexOf("@")+1);
				} else if (url.toLowerCase().trim().startsWith("ftp://")) {
					url = "ftp://"+url.substring(url.indexOf("@")+1);
					// Only FTP entries with a stored charset get url and title re-decoded through
					// encode.
					if (item.urlEncoding!=null && !item.urlEncoding.trim().equals("")) {
						url = encode(url, item.urlEncoding);
						title = encode(title, item.urlEncoding);
					}
				}
			}
			// Footer line: the record's date, two spaces, then the local file size as formatted
			// text.
			String line3 = item.date+"  "+FileManagerItemView.size2str(item.getFileSize());
			this.title.setText(title);
			this.content.setText(url);
			this.footer.setText(line3);
			this.runnable = runnable;
			this.longPressRunnable = longPressRunnable;
			command.paint.setColor(item.getStatusColor());
			command.setText(item.getStatus());
		}
		
	}
	
	/**
	 * Loads the list once from disk and puts the empty-list hint in the header, visible only when
	 * there are no rows. It then builds the list and adapter, marks the dialog open and starts the
	 * 5-second refresh loop.
	 */
	@SuppressWarnings("deprecation")
	public DownloadManager(NozaLayout layout) {
		super(layout, false);
		frame.title.setText(R.string.downloadmanager);
		
		mDownloads = new ArrayList<DownloadItem>();
		readDownloads();
		
		noHistory = new NothingHint(context, R.string.no_download);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(mDownloads.size()>0 ? View.GONE:View.VISIBLE);
		
		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);
		listView.setBackgroundColor(Skin.BG);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mDownloads.size();				
			}
			
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				frame.header.setVisibility(mDownloads.size()>0 ? View.GONE:View.VISIBLE);
			}
			
			@Override
			public Object getItem(int position) {
				// Returns the position, not the DownloadItem; getView reads mDownloads directly.
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, and set() rebinds the icon, texts, status badge and both
				// listeners each time.
				if (convertView == null) {
					convertView = new DownloadItemView(context);
				}
				final DownloadItem item = mDownloads.get(position);
				((DownloadItemView)convertView).set(item, new Runnable() { //Set Click Listener
					public void run() {
						item.load();
					}
				}, new Storage.OnMotionEvent() {//Set LongPress Listener
					public void run(MotionEvent event) {
						MenuList listLayout = new MenuList(context);
						// Menu entries depend on the status. Succeeded items can be saved
						// elsewhere, reopened from their url or deleted. Failed items can be
						// restarted or deleted. Ongoing items can be stopped.
						if ("succeed".equals(item.status)) {
							listLayout.addLine(R.string.saveas, new Runnable() {
								public void run() {
									Custom.hide(context);
									item.saveAs();
								}
							});
							listLayout.addLine(R.string.download_recover, new Runnable() {
								public void run() {
									Custom.hide(context);
									if (item.url!=null) {
										FileListeners.popup(upLayout, item.url);
									} else {
										Alert.alert(context, "Format error!");
									}
								}
							});
							listLayout.addLine(R.string.delete, new Runnable() {
								public void run() {
									Custom.hide(context);
									// Stops any transfer for the url, deletes the file and its
									// .cfg, then reloads from disk so the row disappears.
									removeDownload(context, item.url, item.filename, upLayout.user.id);
									readDownloads();
									adapter.notifyDataSetChanged();
								}
							});
						} else if ("failed".equals(item.status)) {
							listLayout.addLine(R.string.download_recover, new Runnable() {
								public void run() {
									Custom.hide(context);
									if (item.url!=null) {
										// Starts a new download of the same url through
										// DownloadService, passing the stored url charset.
										DownloadService.download(context, item.url, "noza.android",
										    null, Utilities.getMime(item.url), 1048576L, item.urlEncoding, null, false, null);
									} else {
										Alert.alert(context, "Format error!");
									}
								}
							});
							listLayout.addLine(R.string.delete, new Runnable() {
								public void run() {
									Custom.hide(context);
									removeDownload(context, item.url, item.filename, upLayout.user.id);
									readDownloads();
									adapter.notifyDataSetChanged();
								}
							});
						} else if ("ongoing".equals(item.status)) {
							listLayout.addLine(R.string.download_stop, new Runnable() {
								public void run() {
									Custom.hide(context);
									// Stopping uses the same removal as delete, so the partial
									// file and its record are removed too.
									removeDownload(context, item.url, item.filename, upLayout.user.id);
									readDownloads();
									adapter.notifyDataSetChanged();
								}
							});
						}
						// Clear is offered for every status, unknown ones included, and asks for
						// confirmation first.
						listLayout.addLine(R.string.clear, new Runnable() {
							public void run() {
								Custom.hide(context);
								Confirm.confirm(context, context.getString(R.string.cfm_clear), new Runnable() {
									public void run() {
										// Clearing runs on a new thread; the re-read and adapter
										// refresh are posted back to the UI thread.
										new Thread() {
											public void run() {
												removeAllDownloads(context, upLayout.user.id);
												((Activity)context).runOnUiThread(new Runnable(){
													public void run() {
														readDownloads();
														adapter.notifyDataSetChanged();
													}
												});
											}
										}.start();
									}
								}, null);
							}
						});
						Custom.show(listLayout);
					}
				});
				return convertView;
			}
			
		};
		listView.setAdapter(adapter);
		
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		isOpen = true;
		MobclickAgent.onEvent(this.getContext(), "feature_download");
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {				
				isOpen = false;
				mHandler.removeCallbacks(DownloadManager.this.mRunnable);
			}
		});
		
		// Reschedules itself only while isOpen is true. An exception while reading skips the
		// repost and so ends the loop.
		mRunnable = new Runnable() {
	        public void run() {
	            if (isOpen) {
	            	try {
	            		readDownloads();
	            		adapter.notifyDataSetChanged();
	            		mHandler.postDelayed(DownloadManager.this.mRunnable, mInterval);
	            	} catch (Exception e) {}
	            }
	        }
	    };
	    mHandler.postDelayed(mRunnable, mInterval);
	}
	
	/**
	 * Runs synchronously on the calling thread and always clears the list first, so a missing
	 * directory leaves it empty. Files are visited in reverse File.list order. Non-.cfg names,
	 * unreadable or unparsable records, and records without a url are skipped. The survivors are
	 * then sorted by date.
	 */
	public void readDownloads() {
		mDownloads.clear();
		String downloadPath = Storage.getDownloadDir(upLayout.user.id);
		File foldFile = new File(Uri.parse(downloadPath).getPath());
    	if (!foldFile.exists() || !foldFile.isDirectory()) return;
        String[] files = foldFile.list();
        DownloadItem download;
        for (int i=files.length-1; i>=0; i--) {
        	try {
        		if (!files[i].endsWith(".cfg")) continue;
        		String content = new String(Storage.getFileContent("file://"+foldFile.getAbsolutePath()+"/"+files[i]));
	        	// The name is cut at the last '.', so a.zip.cfg yields the item a.zip.
	        	download = new DownloadItem(files[i].substring(0, files[i].lastIndexOf(".")), content);
	        	if (download.url!=null) {
	        		mDownloads.add(download);
	        	}
        	} catch (Exception e) {}
        }
        Collections.sort(mDownloads, new CompratorForDownloadItem());
	}
	
	/**
	 * Badge colour per status; null or unrecognised values give gray.
	 */
	public static int getStatusColor(String status) {
		if ("succeed".equals(status)) {
			return Color.parseColor("#0098C4");
		} else if ("failed".equals(status)) {
			return Color.parseColor("#F82525");
		} else if ("ongoing".equals(status)) {
			return Color.parseColor("#FF8040");
		} else {
			return Color.GRAY;
		}
	}
	
	/**
	 * Stops the service transfer when a url is given. It then deletes the downloaded file and its
	 * .cfg record; nothing is deleted when the directory lookup returns null.
	 */
	public static void removeDownload(Context context, String url, String filename, String userid) {
		if (url != null) DownloadService.stopDownload(context, url);
    	String downloadPath = Storage.getDownloadDir(userid);
    	if (downloadPath != null) {
    		Storage.removeFiles(downloadPath+"/"+filename);
    		Storage.removeFiles(downloadPath+"/"+filename+".cfg");
    	}
	}
	
	/**
	 * Stops every transfer, then passes the user's whole download directory to
	 * Storage.removeFiles.
	 */
	public static void removeAllDownloads(Context context, String userid) {
		DownloadService.stopAllDownloads(context);
		Storage.removeFiles(Storage.getDownloadDir(userid));
	}
    
    /**
     * Sorts in descending order of date strings, compared with a Chinese-locale Collator.
     */
    private static class CompratorForDownloadItem implements Comparator<DownloadItem> {
		private final Collator mCollator = Collator.getInstance(java.util.Locale.CHINA);
    	
    	@Override
		public boolean equals(Object object) {
			return true;
		}
		
		@Override
		public int compare(DownloadItem f1, DownloadItem f2) {
			long diff = mCollator.compare(f1.date, f2.date);
			// If the collator ranks f1.date after f2.date, diff is positive and -1 puts f1 first;
			// equal strings keep their relative order because Collections.sort is stable.
			return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
		}
    }
	
}
