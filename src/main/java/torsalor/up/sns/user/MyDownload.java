/*
 * Shows the current user's downloads in a list dialog, built by scanning the download cache
 * directory for ".cfg" sidecar files, each parsed into a DownloadItem and drawn by a
 * DownloadItemView. The constructor loads the list once, then a Handler reloads it every five
 * seconds until the dialog is dismissed, which clears the static open flag and removes the pending
 * callback. Long-pressing a row opens a menu whose entries depend on the item's status string, and
 * its actions call DownloadService and the static removal helpers, which delete both a file and
 * its ".cfg". Items are sorted in descending collation order of their date strings.
 */
package torsalor.up.sns.user;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.service.DownloadService;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RoundRectText;

public class MyDownload extends UpListDialog {
    
	public final static String SHORTCUT = "torsalor:downloadmanager";
	/**
	 * Static, so shared by every instance: set true by the constructor and false on dismiss, and
	 * checked by mRunnable so a refresh that runs after dismissal does not post itself again.
	 */
	public static boolean isOpen = false;
	/**
	 * Delay in milliseconds passed to postDelayed for each periodic reload.
	 */
	private final int mInterval = 5000; // 5 seconds
	private final Handler mHandler = new Handler();
	
    public MyDownload(UpLayout layout) {
    	super(layout, R.string.nodownload, false, false, false);
    	frame.title.setText(R.string.downloadmanager);
        mDownloads = new ArrayList<DownloadItem>();
        
        setTextButton(R.string.clear, new Runnable() {
            @Override
			public void run() {
            	// With an empty list only an alert is shown; otherwise, once the user confirms,
            	// every download is stopped and the whole cache directory deleted on a background
            	// thread before the list reloads.
            	if (mDownloads.size() == 0) {
            		Alert.alert(context, R.string.cfm_clear_nothing);
            	} else {
                	Confirm.confirm(context, context.getString(R.string.cfm_clear), new Runnable() {
    					@Override
    					public void run() {
    						new Thread() {
    							@Override
    							public void run() {
                					removeAllDownloads(context, upLayout.user.id);
                					list.refreshData(-1);
    							}
    						}.start();
    					}
    				}, null);
            	}
			}
		});
        
        isOpen = true;
        MobclickAgent.onEvent(getContext(), "feature_download");
        
        setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isOpen = false;
				mHandler.removeCallbacks(mRunnable);
			}
		});
        
        // The initial load; mRunnable is already set here because field initializers run before
        // the constructor body.
        list.refreshData(-1);
        
        // Starts the refresh loop, and mRunnable posts itself again after each run.
        mHandler.postDelayed(mRunnable, mInterval);
        
    }
	
    // Periodically refreshes the list while the dialog is open
    private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (isOpen) {
				// postDelayed comes after refreshData inside the try, so if a refresh throws, the
				// exception is swallowed and the loop ends until the dialog is reopened.
				try {
					list.refreshData(-1);
	    			mHandler.postDelayed(mRunnable, mInterval);
		    	} catch (Exception e) {
		    		
		    	}
			}
		}
    };
    
	@Override
	protected int getItemCount() {
		return mDownloads.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so set() below rebinds every field and touch callback for the current
		// item.
		if (convertView == null) convertView = new DownloadItemView(context);
		final DownloadItem item = mDownloads.get(position);
		((DownloadItemView) convertView).set(item, new Runnable() {
			@Override
			public void run() {
				item.load();
			}
		}, new Utils.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				// The menu always offers rename; the other entries depend on the status: save-as
				// and delete for "succeed", continue, recover and delete for "failed", stop for
				// "ongoing".
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.rename, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						new Prompt(context, context.getString(R.string.hint_name), null, "", new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								// save() also rewrites the date with Utils.getDateAndTime(), so a
								// renamed item can change its place in the sorted list.
								item.title = rtn;
								item.save();
								list.refreshData(-1);
							}
						});
					}
				});
				if ("succeed".equals(item.status)) {
					menu.addLine(R.string.saveas, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							item.saveAs();
						}
					});
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
								@Override
								public void run() {
									removeDownload(context, item.url, item.filename, upLayout.user.id);
									list.refreshData(-1);
								}
							}, null);
						}
					});
				} else if ("failed".equals(item.status)) {
					menu.addLine(R.string.download_continue, new Runnable() {
 						@Override
						public void run() {
 							Menu.hide(context);
 							// Continue and recover make the same DownloadService.download call and
 							// differ only in the fifth argument, true here and false for recover.
 							DownloadService.download(context, item.url, item.filename, null, true, null);
 							list.refreshData(-1);
						}
					});
					menu.addLine(R.string.download_recover, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							if (item.url != null) {
								DownloadService.download(context, item.url, item.filename, null, false, null);
							} else {
								Alert.alert(context, "Format error!");
							}
						}
					});
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
								@Override
								public void run() {
									removeDownload(context, item.url, item.filename, upLayout.user.id);
									list.refreshData(-1);
								}
							}, null);
						}
					});
				} else if ("ongoing".equals(item.status)) {
					menu.addLine(R.string.download_stop, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							// Stopping goes through removeDownload, so the partial file and its
							// ".cfg" are deleted and the row disappears on refresh.
							removeDownload(context, item.url, item.filename, upLayout.user.id);
							list.refreshData(-1);
						}
					});
				}
				Menu.show(menu);
			}
		});
		return convertView;
	}
	
	private ArrayList<DownloadItem> mDownloads;
	
	@Override
	protected void loadItems(int loadMode) {
		mDownloads.clear();
		// The cache directory comes back as a URI string, and its path part is taken to get a
		// local File.
		File file = new File(Uri.parse(DownloadService.getDownloadCacheDir(upLayout.user.id)).getPath());
		if (!file.exists() || !file.isDirectory()) return;
		String[] fileList = file.list();
		// Scans in reverse listing order; when there is more than one item, the sort below
		// replaces that order.
		for (int i = fileList.length - 1; i >= 0; i--) {
			try {
				if (fileList[i].endsWith(".cfg")) {
					String cfgPath = "file://" + file.getAbsolutePath() + "/" + fileList[i];
					byte[] cfg = Utils.getFileContent(cfgPath);
					// Stripping the extension gives the downloaded file's path, e.g.
					// ".../a.zip.cfg" becomes ".../a.zip".
					DownloadItem downloadItem = new DownloadItem(upLayout, cfgPath.substring(0, cfgPath.lastIndexOf(".")), new String(cfg));
					// Configs without a url are skipped, and any exception only skips that one
					// file, so one bad config cannot stop the scan.
					if (downloadItem.url != null) mDownloads.add(downloadItem);
				}
			} catch (Exception e) {}
		}
		if (mDownloads.size()>1) Collections.sort(mDownloads, new CompratorForDownloadItem());
		list.setHeaderLastUpdate();
		list.refreshList();
	}
	
	/**
	 * Maps the three known status strings to skin colors; null or any other value gives gray.
	 */
	public static int getStatusColor(String status) {
		return ("succeed".equals(status)) ? Skin.SIGN_BLUE
				: (("failed".equals(status)) ? Skin.SIGN_RED
				: (("ongoing".equals(status)) ? Skin.SIGN_ORANGE : Color.GRAY));
	}
	
	/**
	 * In-memory form of one ".cfg" file: ';'-separated key=value pairs, with title and url stored
	 * escaped by Encode; only title can change after construction.
	 */
	public static class DownloadItem {
		
		public final UpLayout upLayout;
		public final Context context;
		public final String localPath, filename;
		public String title;
		public final String url, urlEncoding, status, date;
		
		/**
		 * Localized label for the badge; "ongoing" gets a "......" suffix and an unrecognized
		 * status shows "Unknown".
		 */
		public String getStatus() {
			return ("succeed".equals(status)) ? context.getResources().getString(R.string.download_succeed)
					: (("failed".equals(status)) ? context.getResources().getString(R.string.download_failed)
					: (("ongoing".equals(status)) ? context.getResources().getString(R.string.download_ongoing) + "......" : "Unknown"));
		}
		
		public int getStatusColor() {
			return MyDownload.getStatusColor(status);
		}
		
		public boolean isOk() {
			return "succeed".equals(status);
		}
		
		public boolean isOngoing() {
			return "ongoing".equals(status);
		}
		
		public boolean isFailed() {
			return "failed".equals(status);
		}
		
		/**
		 * Finds the local file for a url through DownloadService; if it has no ".cfg", the item
		 * gets a null title and url, an empty date and status "failed".
		 */
		public DownloadItem(UpLayout upLayout, String url) {
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.localPath = DownloadService.getDownloadFile(url, null, upLayout.user.id);
			filename = localPath.substring(localPath.lastIndexOf("/")+1);
			byte[] cfg = Utils.getFileContent(localPath + ".cfg");
			if (cfg == null) {
				title = null;
				this.url = null;
				urlEncoding = null;
				status = "failed";
				date = "";
			} else {
				HashMap<String, String> map = Utils.string2map(new String(cfg), ";", "=", true);
				title = Encode.unescape(map.get("title"));
				this.url = Encode.unescape(map.get("url"));
				// A config without an urlencoding key yields "" rather than null, so save() does
				// not write "null" for it.
				this.urlEncoding = map.containsKey("urlencoding") ? map.get("urlencoding") : "";
				status = map.get("status");
				this.date = map.get("date");
			}
		}
		
		/**
		 * Used by loadItems, which has already read the config text; unlike the url constructor,
		 * it has no fallback for a missing config.
		 */
		public DownloadItem(UpLayout upLayout, String localPath, String cfg) {
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.localPath = localPath;
			filename = localPath.substring(localPath.lastIndexOf("/")+1);
			HashMap<String, String> map = Utils.string2map(cfg, ";", "=", true);
			title = Encode.unescape(map.get("title"));
			this.url = Encode.unescape(map.get("url"));
			this.urlEncoding = map.containsKey("urlencoding") ? map.get("urlencoding") : "";
			status = map.get("status");
			this.date = map.get("date");
		}
		
		/**
		 * Only a finished download is opened, through Url.open with its path in the cache
		 * directory; every other status shows the same "can't open" alert.
		 */
		public void load() {
			if ("succeed".equals(status)) {
				String path = DownloadService.getDownloadCacheDir(upLayout.user.id) + "/" + filename;
				Url.open(upLayout, path);
			} else if ("failed".equals(status)) {
				Alert.alert(context, context.getString(R.string.download_cant));
			} else if ("ongoing".equals(status)) {
				Alert.alert(context, context.getString(R.string.download_cant));
			} else {
				Alert.alert(context, context.getString(R.string.download_cant));
			}
		}
		
		public Drawable getDrawable() {
			String path = DownloadService.getDownloadCacheDir(upLayout.user.id) + "/" + filename;
			return FileInfo.getIconDrawable(context, path);
		}
		
		/**
		 * Returns 0 when the file is missing, so the footer shows a zero size instead of failing.
		 */
		public long getFileSize() {
			String path = DownloadService.getDownloadCacheDir(upLayout.user.id) + "/" + filename;
			File file = new File(Uri.parse(path).getPath());
			return file.exists() ? file.length() : 0;
		}
		
		public String getPath() {
			return localPath;
		}
		
		/**
		 * Lets the user pick a target under the SD card root, asks before overwriting an existing
		 * file, then copies on a background thread with a progress dialog, and on success adds the
		 * copy to the media store.
		 */
		public void saveAs() {
			final String path = DownloadService.getDownloadCacheDir(upLayout.user.id) + "/" + filename;
			new FileManager(upLayout, Utils.getSdCardRoot(), FileManager.MODE_SAVE_AS, null, filename, new FileManager.OnFilesSelected() {
				@Override
				public void run(ArrayList<String> rtn) {
					// Only the first selected path is used as the destination.
					final File file = new File(Uri.parse(rtn.get(0)).getPath());
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							Progress.show(context, context.getString(R.string.file_save_ongoing));
							new Thread() {
								@Override
								public void run() {
									if (Utils.copyFiles(path, "file://" + file.getAbsolutePath())) {
										Progress.hide(context);
										Alert.toast(context, context.getString(R.string.file_save_succeed));
										Utils.scanMediaStore(context, "file://" + file.getAbsolutePath());
									} else {
										Progress.hide(context);
										Alert.toast(context, context.getString(R.string.file_save_failed));
									}
								}
							}.start();
						}
					};
					if (file.exists()) {
						Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), runnable, null);
					} else {
						runnable.run();
					}
				}
			});
		}
		
		public void save() {
			// Rewrites every field, stamps a fresh date, and escapes only title and url; status
			// and urlencoding are written as they are.
			String cfg = "status=" + status + ";title=" + Encode.escape(title) + ";url=" + Encode.escape(url) + ";urlencoding=" + urlEncoding + ";date=" + Utils.getDateAndTime();
			Utils.putFileContent(localPath + ".cfg", cfg.getBytes());
		}
		
	}
	
	/**
	 * Stops the transfer when a url is known, then deletes both the file and its ".cfg" from the
	 * user's cache directory.
	 */
	public static void removeDownload(Context context, String url, String filename, String id) {
		if (url != null) DownloadService.stopDownload(context, url);
		String dir = DownloadService.getDownloadCacheDir(id);
		if (dir != null) {
			Utils.removeFiles(dir + "/" + filename);
			Utils.removeFiles(dir + "/" + filename + ".cfg");
		}
	}
	
	/**
	 * Stops all transfers, then deletes the user's whole download cache directory in one call.
	 */
	public static void removeAllDownloads(Context context, String id) {
		DownloadService.stopAllDownloads(context);
		Utils.removeFiles(DownloadService.getDownloadCacheDir(id));
	}
	
	/**
	 * Orders items by their date strings using a Chinese-locale collator.
	 */
	private static class CompratorForDownloadItem implements Comparator<DownloadItem> {
    	private final Collator mCollator = Collator.getInstance(Locale.CHINA);
    	@Override
		public int compare(DownloadItem f1, DownloadItem f2) {
			long diff = mCollator.compare(f1.date, f2.date);
    		// Reverses the collator's sign so larger date strings come first: a positive result
    		// gives -1, a negative one 1.
    		return (diff > 0) ? -1 : ((diff == 0) ? 0 : 1);
    	}
    	@Override
		public boolean equals(Object obj) {
    		return true;
    	}
    }
	
	/**
	 * One row: a scaled 72-unit icon on the left and a column on the right, holding the title with
	 * a colored status badge beside it and a single-line footer below.
	 */
	public static class DownloadItemView extends LinearLayout {
		
		public final ImageView icon;
		public final CnTextView title, content, footer;
		public final RoundRectText command;
		public final LinearLayout commandLine;
		
		public DownloadItemView(Context context) {
			super(context);
			final int padding = UpLayout.scale(15);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(Skin.BG);
			
			icon = new ImageView(context);
			
			LinearLayout frame = new LinearLayout(context);
			frame.setBackgroundColor(Color.TRANSPARENT);
			frame.setOrientation(LinearLayout.VERTICAL);
			frame.setGravity(Gravity.CENTER_VERTICAL);
			frame.setPadding(UpLayout.scale(10), 0, 0, 0);
			
			title = new CnTextView(context);
			title.setTextColor(Skin.COLOR);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(14);
			
			int blankSize = UpLayout.scale(10);
			command = new RoundRectText(context);
			commandLine = new LinearLayout(context);
			commandLine.setOrientation(LinearLayout.HORIZONTAL);
			commandLine.setBackgroundColor(Color.TRANSPARENT);
			commandLine.setGravity(Gravity.CENTER_VERTICAL);
			commandLine.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			commandLine.addView(new Blank(context, blankSize, blankSize, 0));
			commandLine.addView(command, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			content = new CnTextView(context);
			content.setTextColor(Skin.COLOR_DARK);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(12);
			
			footer = new CnTextView(context);
			footer.setTextColor(Skin.COLOR_DARK);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(10);
			footer.setSingleLine(true);
			
			frame.addView(commandLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(72), UpLayout.scale(72)));
			addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		
		/**
		 * The footer shows the date and the formatted file size; the touch listener is replaced on
		 * each bind so a recycled row runs the callbacks of its current item and shows a pressed
		 * background.
		 */
		public void set(DownloadItem item, Runnable runnable, Utils.OnMotionEvent longPressRunnable) {
			icon.setImageDrawable(item.getDrawable());
			String title = item.url;
			String footer = item.date + "  " + Utils.size2str(item.getFileSize());
			this.title.setText(item.title);
			this.content.setText(title);
			this.footer.setText(footer);
			command.paint.setColor(item.getStatusColor());
			command.setText(item.getStatus());
			setOnTouchListener(new TouchListener(this, runnable, longPressRunnable).setBg(Skin.BG, Skin.BG_PRESSED));
		}
		
	}

}
