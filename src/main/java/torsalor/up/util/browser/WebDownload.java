/*
 * Lists the current user's downloads in a dialog, built from the .cfg sidecar files stored next to
 * each downloaded file in the user's download cache directory. loadItems parses each sidecar into
 * a DownloadItem, drops entries without a URL and sorts the rest in descending collation order of
 * their date strings; getItemView binds them to reusable DownloadItemView rows. A tap opens a
 * finished file, and a long press offers actions chosen by status (succeed, failed or ongoing)
 * that call removeDownload or DownloadService and then reload the list. While the dialog is open,
 * a Handler reloads the list every five seconds; the static isOpen flag and the dismiss listener
 * end that loop.
 */
package torsalor.up.util.browser;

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
import java.io.UnsupportedEncodingException;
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
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RoundRectText;

public class WebDownload extends UpListDialog {
	
	/**
	 * Static, so it is shared by every instance: set in the constructor, cleared on dismiss and
	 * checked by the polling runnable before each reload.
	 */
	public static boolean isOpen = false;
	
	public static final String SHORTCUT = "torsalor:downloadmanager";
	
	private ArrayList<DownloadItem> mDownloads;
	
	/**
	 * Polling period in milliseconds for the list reload.
	 */
	private final int mInterval = 5000;
	private final Handler mHandler = new Handler();
	private final Runnable mRunnable;
	
	public WebDownload(final UpLayout upLayout) {
		super(upLayout, R.string.nodownload, false, false, false);
		
		frame.title.setText(R.string.downloadmanager);
		
		mDownloads = new ArrayList<DownloadItem>();
		
		// With an empty list this only shows a notice; otherwise, after confirmation, the deletion
		// runs on a background thread.
		setTextButton(R.string.clear, new Runnable(){
			public void run() {
				if (mDownloads.size() == 0) {
					Alert.alert(context, R.string.cfm_clear_nothing);
				} else {
					Confirm.confirm(context, context.getString(R.string.cfm_clear),
							new Runnable() {
						public void run() {
							new Thread(){
								public void run() {
									// Removes the user's whole cache directory, sidecars included,
									// so the reload that follows finds no entries.
									removeAllDownloads(context, upLayout.user.id);
									list.refreshData(-1);
								}
							}.start();
						}
					},null);
				}
			}
		});
		
		isOpen = true;
		MobclickAgent.onEvent(getContext(), "feature_download");
		// Removing the pending callback as well as clearing isOpen stops an already queued reload
		// from running after dismissal.
		setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface arg0) {
				isOpen = false;
				mHandler.removeCallbacks(mRunnable);
			}
		});
		list.refreshData(-1);
		
		// Refresh the list periodically while the dialog is open
		mRunnable = new Runnable(){
			public void run() {
				if (!isOpen) return;
				try {
					list.refreshData(-1);
					// The runnable reposts itself only after a reload completes; if refreshData
					// throws, the exception is swallowed and polling stops.
					mHandler.postDelayed(mRunnable, mInterval);
				} catch (Exception e) { }
			}
		};
		// The first poll fires five seconds after the initial load above.
		mHandler.postDelayed(mRunnable, mInterval);
	}
	
	@Override
	protected int getItemCount() {
		return mDownloads.size();
	}
	
	@Override
	protected View getItemView(int position, View convertView,
			ViewGroup parent) {
		// Rows are reused by the list; set rebinds every field and the touch listener, so nothing
		// from a previous item remains.
		if (convertView == null) {
			convertView = new DownloadItemView(context);
		}
		final DownloadItem downloadItem = mDownloads.get(position);
		
		((DownloadItemView)convertView).set(downloadItem, new Runnable() {
			public void run() {
				downloadItem.load();
			}
		}, new Utils.OnMotionEvent() {
			public void run(MotionEvent event) {
				final MenuList menu = new MenuList(context);
				if ("succeed".equals(downloadItem.status)) {
					menu.addLine(R.string.saveas, new Runnable() {
						public void run() {
							Menu.hide(context);
							downloadItem.saveAs();
						}
					});
					// For a finished download, this line opens the original URL again rather than
					// the local file.
					menu.addLine(R.string.download_recover, new Runnable() {
						public void run() {
							Menu.hide(context);
							if (downloadItem.url != null) {
								Url.open(upLayout, downloadItem.url);
							} else {
								Alert.alert(context, "Format error!");
							}
						}
					});
					menu.addLine(R.string.delete, new Runnable() {
						public void run() {
							Menu.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete), 
									new Runnable() {
								public void run() {
									removeDownload(context, downloadItem.url, downloadItem.filename, upLayout.user.id);
									list.refreshData(-1);
								}
							}, null);
						}
					});
				} else if ("failed".equals(downloadItem.status)) {
					// For a failed download, this line starts a new download of the same URL
					// through DownloadService, with the MIME type derived from the URL and the
					// stored URL encoding.
					menu.addLine(R.string.download_recover, new Runnable() {
						public void run() {
							Menu.hide(context);
							if (downloadItem.url != null) {
								DownloadService.download(context, downloadItem.url, "noza.android", null, 
										FileInfo.getMime(downloadItem.url), 1048576, downloadItem.urlEncoding,
										null, false, null);
							} else {
								Alert.alert(context, "Format error!");
							}
						}
					});
					menu.addLine(R.string.delete, new Runnable() {
						public void run() {
							Menu.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete), 
									new Runnable() {
								public void run() {
									removeDownload(context, downloadItem.url, downloadItem.filename, upLayout.user.id);
									list.refreshData(-1);
								}
							}, null);
						}
					});
				} else if ("ongoing".equals(downloadItem.status)) {
					// Stopping an ongoing download deletes its partial file and sidecar at once,
					// without confirmation.
					menu.addLine(R.string.download_stop, new Runnable() {
						public void run() {
							Menu.hide(context);
							removeDownload(context, downloadItem.url, downloadItem.filename, upLayout.user.id);
							list.refreshData(-1);
						}
					});
				}
				Menu.show(menu);
			}
		});
		
		return convertView;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		// Each call rebuilds mDownloads from disk.
		mDownloads.clear();
		
		// The cache directory is handled as a URI string, so getPath turns it into a file-system
		// path.
		final File sdcardPath = new File(Uri.parse(
				DownloadService.getDownloadCacheDir(upLayout.user.id)).getPath());
		// When the directory is missing, the list stays empty and neither the header timestamp nor
		// the list is refreshed here.
		if (sdcardPath.exists() && sdcardPath.isDirectory()) {
			final String[] filesList = sdcardPath.list();
			// The listing is walked backwards; the order does not matter because the items are
			// sorted afterwards.
			for (int i = filesList.length - 1; i >= 0; i--) {
				try {
					if (filesList[i].endsWith(".cfg")) {
						byte[] b = Utils.getFileContent("file://" + sdcardPath.getAbsolutePath()
								+ "/" + filesList[i]);
						// The sidecar name without its last extension gives the data file name,
						// e.g. "song.mp3.cfg" gives "song.mp3".
						DownloadItem tempItem = new DownloadItem(
								filesList[i].substring(0, filesList[i].lastIndexOf(".")),
								new String(b));
						// Entries without a url are dropped; a sidecar that fails to read or parse
						// is skipped by the catch.
						if (tempItem.url != null) {
							mDownloads.add(tempItem);
						}
					}
				} catch (Exception e) { }
			}
			Collections.sort(mDownloads, new CompratorForDownloadItem());
			list.setHeaderLastUpdate();
			list.refreshList();
		}
	}
	
	private static class CompratorForDownloadItem implements Comparator<DownloadItem> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		public int compare(DownloadItem f1, DownloadItem f2) {
			// Compares date strings with a Chinese-locale collator and inverts the sign, so the
			// item whose date collates later comes first: if f1's date collates after f2's, the
			// result is -1.
			long diff = mCollator.compare(f1.date, f2.date);
			return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
		}
		public boolean equals(Object obj) {
			return true;
		}
	}
	
	// Reinterprets the ISO-8859-1 bytes of the string in the given encoding
	private static String encode(String string, String encoding) {
		try {
			// Chars above U+00FF cannot be encoded in ISO-8859-1 and become '?' bytes; an
			// unsupported encoding name leaves the input unchanged.
			string = new String(string.getBytes("ISO-8859-1"), encoding);
		} catch (UnsupportedEncodingException e) { }
		return string;
	}
	
	private class DownloadItem {
		
		public final String filename;
		public final String title;
		public final String url;
		public final String urlEncoding;
		public final String status;
		public final String date;
		
		/**
		 * content holds key=value pairs separated by ';', as read from the sidecar. title and url
		 * are unescaped, urlencoding defaults to "" when absent, and a missing status or date
		 * stays null.
		 */
		public DownloadItem(String filename, String content) {
			this.filename = filename;
			final HashMap<String, String> params =
				Utils.string2map(content, ";", "=", true);
			
			this.title = Encode.unescape(params.get("title"));
			this.url = Encode.unescape(params.get("url"));
			this.urlEncoding = params.containsKey("urlencoding") ? params.get("urlencoding") : "";
			this.status = params.get("status");
			this.date = params.get("date");
		}
		
		/**
		 * Maps the stored status word to a localized label; any other value, including null, gives
		 * "Unknown".
		 */
		public String getStatus() {
			if ("succeed".equals(status)) {
				return context.getResources().getString(R.string.download_succeed);
			} else if ("failed".equals(status)) {
				return context.getResources().getString(R.string.download_failed);
			} else if ("ongoing".equals(status)) {
				return context.getResources().getString(R.string.download_ongoing) + "......";
			} else {
				return "Unknown";
			}
		}
		
		public int getStatusColor() {
			return WebDownload.getStatusColor(status);
		}
		
		/**
		 * Only a succeeded item opens its local file at the cache directory plus filename; every
		 * other status shows the same cannot-open alert.
		 */
		public void load() {
			if ("succeed".equals(status)) {
				final String data =
					DownloadService.getDownloadCacheDir(upLayout.user.id)
					+ "/" + filename;
				Url.open(upLayout, data);
			} else if ("failed".equals(status)) {
				Alert.alert(context, context.getString(R.string.download_cant));
			} else if ("ongoing".equals(status)) {
				Alert.alert(context, context.getString(R.string.download_cant));
			} else {
				Alert.alert(context, context.getString(R.string.download_cant));
			}
		}
		
		public Drawable getDrawable() {
			final String path =  DownloadService.getDownloadCacheDir(upLayout.user.id)
				+ "/" + filename;
			return FileInfo.getIconDrawable(getContext(), path);
		}
		
		/**
		 * Returns 0 when the data file does not exist.
		 */
		public long getFileSize() {
			final String filePath = 
				DownloadService.getDownloadCacheDir(upLayout.user.id)
				+ "/" + filename;
			File file = new File(Uri.parse(filePath).getPath());
			return file.exists() ? file.length() : 0;
		}
		
		/**
		 * Opens the file manager in save-as mode at the SD card root with the current name
		 * proposed; the first selected path becomes the copy target.
		 */
		public void saveAs() {
			final String path = DownloadService.getDownloadCacheDir(upLayout.user.id) + "/" + filename;
			new FileManager(upLayout, Utils.getSdCardRoot(),
					FileManager.MODE_SAVE_AS, null, filename,
					new FileManager.OnFilesSelected(){
						public void run(ArrayList<String> files) {
							final File target = new File(Uri.parse(files.get(0)).getPath());
							final Runnable runnable = new Runnable() {
								public void run() {
									Progress.show(context, context.getString(R.string.file_save_ongoing));
									// The copy runs on its own thread behind a progress dialog,
									// which is hidden on both outcomes.
									new Thread() {
										public void run() {
											if (Utils.copyFiles(path, "file://" + target.getAbsolutePath())) {
												Progress.hide(context);
												Alert.toast(context, context.getString(
														R.string.file_save_succeed));
												Utils.scanMediaStore(context, "file://" + target.getAbsolutePath());
											} else {
												Progress.hide(context);
												Alert.toast(context, context.getString(
														R.string.file_save_failed));
											}
										}
									}.start();
								}
							};
							// An existing target needs confirmation before it is overwritten;
							// otherwise the copy starts at once.
							if (target.exists()) {
								Confirm.confirm(context, context.getString(
										R.string.cfm_copyfile_exists), runnable, null);
							} else {
								runnable.run();
							}
						}
					});
		}
		
	}
	
	/**
	 * One list row: an icon on the left, then a column with the title and a status badge on one
	 * line, the URL below, and a single-line footer with date and size.
	 */
	public static class DownloadItemView extends LinearLayout {
		
		public final ImageView icon;
		public final RoundRectText command;
		
		public final CnTextView title;
		public final CnTextView content;
		public final CnTextView footer;
		
		public final LinearLayout commandLine;
		
		public DownloadItemView(Context context) {
			super(context);
			final int padding = UpLayout.scale(15);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(Skin.BG);
			
			icon = new ImageView(context);
			
			final LinearLayout inLayout = new LinearLayout(context);
			inLayout.setBackgroundColor(Color.TRANSPARENT);
			inLayout.setOrientation(VERTICAL);
			inLayout.setGravity(Gravity.CENTER_VERTICAL);
			inLayout.setPadding(UpLayout.scale(10), 0, 0, 0);
			
			title = new CnTextView(context);
			title.setTextColor(Skin.COLOR);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(14);
			
			final int blankWidth = UpLayout.scale(10);
			command = new RoundRectText(context);
			commandLine = new LinearLayout(context);
			commandLine.setOrientation(HORIZONTAL);
			commandLine.setBackgroundColor(Color.TRANSPARENT);
			commandLine.setGravity(Gravity.CENTER_VERTICAL);
			commandLine.addView(title,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			commandLine.addView(new Blank(context, blankWidth, blankWidth, 0));
			// The title takes the spare width through weight 1, so the badge keeps its natural
			// size at the right end.
			commandLine.addView(command,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			content = new CnTextView(context);
			content.setTextColor(Skin.COLOR_DARK);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(12);
			
			footer = new CnTextView(context);
			footer.setTextColor(Skin.COLOR_DARK);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(10);
			footer.setSingleLine(true);
			
			inLayout.addView(commandLine,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			inLayout.addView(content,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			inLayout.addView(footer,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			addView(icon,
					new LinearLayout.LayoutParams(UpLayout.scale(72), UpLayout.scale(72)));
			addView(inLayout,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		
		/**
		 * Fills the row from an item and replaces the touch listener, so tap and long press act on
		 * this item, with the background switching between Skin.BG and Skin.BG_PRESSED.
		 */
		public void set(DownloadItem downloadItem, Runnable onClick, Utils.OnMotionEvent onLongPress) {
			icon.setImageDrawable(downloadItem.getDrawable());
			
			String url = downloadItem.url;
			String titleText = downloadItem.title;
			// Hide the credentials part of smb/ftp URLs
			if (url != null && url.contains("@")) {
				if (url.toLowerCase().trim().startsWith("smb://")) {
					url = "smb://" + url.substring(url.indexOf("@") + 1);
				} else if (url.toLowerCase().trim().startsWith("ftp://")) {
					url = "ftp://" + url.substring(url.indexOf("@") + 1);
					// Only ftp URLs with a non-blank urlEncoding are reinterpreted through encode,
					// and the title is reinterpreted with them.
					if (downloadItem.urlEncoding != null && !downloadItem.urlEncoding.trim().equals("")) {
						url = WebDownload.encode(url, downloadItem.urlEncoding);
						titleText = WebDownload.encode(titleText, downloadItem.urlEncoding);
					}
				}
			}
			// The footer is the date string, two spaces, then the size of the local file, which is
			// 0 when the file is missing.
			final String footerText = downloadItem.date + "  " + Utils.size2str(downloadItem.getFileSize());
			
			title.setText(titleText);
			content.setText(url);
			footer.setText(footerText);
			
			// Badge color and text both come from the status: blue for succeed, red for failed,
			// orange for ongoing, gray otherwise.
			command.paint.setColor(downloadItem.getStatusColor());
			command.setText(downloadItem.getStatus());
			
			setOnTouchListener(new TouchListener(this, onClick, onLongPress).setBg(Skin.BG, Skin.BG_PRESSED));
		}
		
	}
	
	public static int getStatusColor(String status) {
		if ("succeed".equals(status)) return Skin.SIGN_BLUE;
		else if ("failed".equals(status)) return Skin.SIGN_RED;
		else if ("ongoing".equals(status)) return Skin.SIGN_ORANGE;
		else return Color.GRAY;
	}
	
	/**
	 * Stops the service download when a URL is known, then deletes the data file and its .cfg
	 * sidecar from the user's cache directory; with a null cache directory nothing is deleted.
	 */
	public static void removeDownload(Context context, String url, String filename, String userid) {
		if (url != null) {
			DownloadService.stopDownload(context, url);
		}
		final String localPath = DownloadService.getDownloadCacheDir(userid);
		if (localPath != null) {
			Utils.removeFiles(localPath + "/" + filename);
			Utils.removeFiles(localPath + "/" + filename + ".cfg");
		}
	}
	
	/**
	 * Stops downloads through DownloadService, which is given no user id here, then removes the
	 * user's whole cache directory.
	 */
	public static void removeAllDownloads(Context context, String userid) {
		DownloadService.stopAllDownloads(context);
		Utils.removeFiles(DownloadService.getDownloadCacheDir(userid));
	}
	
}
