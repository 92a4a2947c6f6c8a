package torsalor.up.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.FeedbackManager;
import torsalor.noza.question.column.AuthorApplication;
import torsalor.noza.question.column.AuthorManager;
import torsalor.noza.question.column.MyColumn;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.noza.question.dialog.QuestionDialog;
import torsalor.up.barcode.BarcodeManager;
import torsalor.up.browser.WebWindow;
import torsalor.up.media.Drawables;
import torsalor.up.media.toc.TocViewer;
import torsalor.up.service.DownloadService;
import torsalor.up.sns.ChatContent;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.MyDownload;
import torsalor.up.sns.user.MyNotice;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Log;
import torsalor.up.standard.clazz.PageSaver;
import torsalor.up.standard.clazz.Utilities;

public class FileListeners {
	public static final String SHORTCUT_CHAT = "torsalor:chat";
	public static final String SHORTCUT_GAMEDAY = "torsalor:gameday";

	/**
	 * Only links starting with "torsalor:chat" do anything; the friend list is refreshed first and
	 * the profile opens in its callback.
	 */
	public static void receiveAttentionOrAccept(final NozaLayout upLayout, final String url) {
		if (url == null) {
			return;
		}
		if (url.startsWith(SHORTCUT_CHAT)) {
			upLayout.refreshFriend(true, new Runnable() {
				@Override
				public void run() {
					// For "torsalor:chat?id=42", arr[1] is "id=42" and substring(3) leaves "42".
					final String[] arr = url.split("\\?");
					if (arr.length >= 2) {
						String id = arr[1];
						if (id.contains("id=")) {
							id = id.substring(3);
							UserProfile.open(upLayout, id);
						}
					}
				}
			});
		}
	}

	/**
	 * The order of the branches matters: exact "torsalor:" keywords are tested before the
	 * "torsalor:chat" prefix, and both come before the catch-all "torsalor:" branch, so
	 * "torsalor:column" never reaches it. A null path shows the can't-open toast. Any exception is
	 * logged with the user id and shown as a toast rather than thrown.
	 */
	public static void popup(final NozaLayout upLayout, final String filepath) {
		// Shared fallback for every branch that cannot handle the path; it quotes the untrimmed
		// input in the toast.
		final Runnable cantOpenRunnable = new Runnable() {
			@Override
			public void run() {
				Alert.toast(upLayout.context, upLayout.context.getString(R.string.file_cant_open) + "\n" + filepath);
			}
		};
		if (filepath == null) {
			cantOpenRunnable.run();
			return;
		}
		try {
			final String path = filepath.trim();
			// check is used only for matching, while path keeps its original case and is what gets
			// passed on; equalsIgnoreCase below therefore behaves like equals.
			final String check = PageSaver.getCleanedUrl(path).toLowerCase();
			final String ext = Utilities.getExtension(path);
			if (check.startsWith("tel:") || check.startsWith("wtai:") || check.startsWith("mailto:") || check.startsWith("smsto:") || check.startsWith("sms:")) {
				Utilities.open(upLayout.getContext(), filepath);
			} else if (check.equals("chat:") || check.equals("chatstart:") || check.equals("chatfinish:") || check.equals("chatnewfriendrequest:") || check.equals("chatnewfriendaccept:") || check.equals("chatnewfriendrefuse:")) {
				ChatContent.open(upLayout, path);
			} else if (check.equalsIgnoreCase("torsalor:column")) {
				new MyColumn(upLayout);
			} else if (check.equalsIgnoreCase("torsalor:authormanager")) {
				AuthorManager.open(upLayout, AuthorApplication.AUTHOR_PENDING);
			} else if (check.equalsIgnoreCase("torsalor:barcode")) {
				new BarcodeManager(upLayout);
			} else if (check.startsWith("torsalor:chat")) {
				receiveAttentionOrAccept(upLayout, path);
			} else if (check.equalsIgnoreCase("torsalor:notice")) {
				MyNotice.open(upLayout);
			} else if (check.startsWith("questionmode:")) {
				ModeDialog.open(upLayout, path);
			} else if (check.startsWith("question:")) {
				QuestionDialog.open(upLayout, path);
			} else if (check.startsWith("feedback:")) {
				FeedbackManager.open(upLayout, FeedbackManager.MODE_NEW);
			} else if (check.startsWith("torsalor:")) {
				if (check.equals("torsalor:textviewer")) {
					TextViewer.view(upLayout, null);
				} else if (check.equals("torsalor:downloadmanager")) {
					// Skipped while a download screen is already open, so repeated links do not
					// stack screens.
					if (!MyDownload.isOpen) {
						new MyDownload(upLayout);
					}
				} else if (check.equals("torsalor:filemanager")) {
					new FileManager(upLayout);
				} else if (check.equals(SHORTCUT_GAMEDAY)) {
					String url = "http://games.example/index.php";
					url += "?cache=false";
					url += "&device=" + upLayout.user.device.imei;
					url += "&operator=" + upLayout.user.device.operator;
					url += "&sdk=" + Build.VERSION.SDK;
					url += "&brand=" + Build.BRAND;
					url += "&model=" + Uri.encode(Build.MODEL);
					TocViewer.view(upLayout, url);
					MobclickAgent.onEvent(upLayout.context, "feature_gameday");
				}
			} else if (check.startsWith("file://")) {
				final File f = new File(Uri.parse(filepath).getPath());
				if (!f.exists()) {
					Alert.toast(upLayout.getContext(), upLayout.context.getString(R.string.error_filenotfound) + "\n" + filepath);
				} else if (f.isDirectory()) {
					new FileManager(upLayout, filepath);
				} else {
					if ((ext == null) || ext.trim().equals("")) {
						cantOpenRunnable.run();
					} else if (ext.equals("gif")) {
						GifViewer.view(upLayout, path);
					} else if ((ext.equals("jpg")) || (ext.equals("jpeg")) || (ext.equals("png"))) {
						ImageViewer.view(upLayout, path);
					} else if (ext.equals("toc")) {
						// Local .toc files use TocViewer.start, while remote ones below use
						// TocViewer.view.
						TocViewer.start(upLayout, path);
					} else if ((ext.equals("html")) || (ext.equals("htm")) || (ext.equals("xml"))) {
						WebWindow.open(upLayout, path);
					} else if (TextViewer.isViewable(path)) {
						TextViewer.view(upLayout, path);
					} else {
						openByOther(upLayout.getContext(), path, cantOpenRunnable);
					}
				}
			} else if ((!check.startsWith("http://")) && (!check.startsWith("https://"))) {
				openByOther(upLayout.getContext(), path, cantOpenRunnable);
			} else if ((check.equals("http://") || (check.equals("https://")))) {
				cantOpenRunnable.run();
			} else {
				if ((ext == null) || ext.trim().equals("")) {
					WebWindow.open(upLayout, path);
				} else if (ext.equals("gif")) {
					GifViewer.view(upLayout, path);
				} else if ((ext.equals("jpg")) || (ext.equals("jpeg")) || (ext.equals("png"))) {
					ImageViewer.view(upLayout, path);
				} else if (ext.equals("toc")) {
					TocViewer.view(upLayout, path);
				} else {
					final String mime = Utilities.getMime(path);
					// An unknown or blank MIME type also falls back to the web window.
					if ((mime == null) || (mime.trim().length() == 0)) {
						WebWindow.open(upLayout, path);
					} else if (mime.startsWith("audio") || mime.startsWith("video") || mime.startsWith("application")) {
						// Media and binary content is downloaded instead of being shown in a web window
						DownloadService.downloadFile(upLayout.getContext(), path, "noza.android", null, mime, 1048576L);
					} else {
						WebWindow.open(upLayout, path);
					}
				}
			}
		} catch (Exception e) {
			Log.log("FileListeners.popup", 1, e.getLocalizedMessage(), upLayout.user.id);
			Alert.toast(upLayout.context, "FileListeners.popup:" + e.getLocalizedMessage());
		}
	}

	/**
	 * The MIME type is derived from the URL; without one no intent is built. queryIntentActivities
	 * checks that some app can take the view intent before it is started. A null fallback runnable
	 * is allowed, and any exception, including from the Activity cast, ends in the fallback too.
	 */
	private static void openByOther(final Context context, final String url, final Runnable cantOpenRunnable) {
		try {
			final String mime = Utilities.getMime(url);
			if (mime == null) {
				if (cantOpenRunnable != null) cantOpenRunnable.run();
			} else {
				final Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mime);
				final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
				if (list.size() > 0) {
					((Activity) context).startActivity(intent);
				} else {
					if (cantOpenRunnable != null) cantOpenRunnable.run();
				}
			}
		} catch (Exception e) {
			if (cantOpenRunnable != null) cantOpenRunnable.run();
		}
	}

	/**
	 * Returns null when the URL has no '?'. Otherwise the text after the first '?' is split on '&'
	 * and '=', so "x?a=1&b=2" gives a=1 and b=2. The url must not be null.
	 */
	public static HashMap<String, String> getUrlArguments(final String url) {
		if (!url.contains("?")) return null;
		return Utilities.string2map(url.substring(url.indexOf("?") + 1), "\\&", "=", false);
	}

	public static Drawable getFileIcon(final NozaLayout upLayout, final String path) {
		Drawable icon;
		final String check = path.toLowerCase().trim();
		final Resources resources = upLayout.getContext().getResources();
		if ((check.startsWith("http://")) || (check.startsWith("https://"))) {
			icon = resources.getDrawable(getHttpIconRes(path));
		} else if (check.startsWith("file://")) {
			final File file = new File(Uri.parse(path).getPath());
			if (file.exists()) {
				icon = getFileIcon(upLayout.getContext(), file, ((Noza) upLayout.getContext()).mediaStore);
			} else {
				icon = resources.getDrawable(R.drawable.file_broken);
			}
		} else if (check.startsWith("tel:") || check.startsWith("wtai:")) {
			icon = resources.getDrawable(R.drawable.scheme_phone);
		} else if (check.startsWith("mailto:")) {
			icon = resources.getDrawable(R.drawable.scheme_email);
		} else if (check.startsWith("smsto:") || check.startsWith("sms:")) {
			icon = resources.getDrawable(R.drawable.scheme_sms);
		} else if (check.startsWith("torsalor:")) {
			icon = resources.getDrawable(R.drawable.favicon);
		} else if (check.startsWith("question:")) {
			icon = resources.getDrawable(R.drawable.file_question);
		} else {
			icon = resources.getDrawable(R.drawable.file_unknown);
		}
		return icon;
	}

	/**
	 * Images get a thumbnail bitmap: the media-store thumbnail with its stored orientation if one
	 * exists, otherwise one decoded from the file itself. If either throws, the icon falls back to
	 * the extension lookup.
	 */
	public static Drawable getFileIcon(final Context context, final File file, final FileInfo.MediaStoreCache mediaStore) {
		Drawable drawable;
		final Resources resources = context.getResources();
		if (file.isDirectory()) {
			drawable = resources.getDrawable(R.drawable.file_folder);
		} else if (file.isFile()) {
			final String path = file.getAbsolutePath();
			// Without a dot, lastIndexOf gives -1 and the whole path becomes ext; for example
			// "/sdcard/A.JPG" gives "jpg".
			final String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase().trim();
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				try {
					FileInfo.Thumb thumbnail = mediaStore.getImageThumbnailFromMediaStore(context, file.getAbsolutePath());
					if (thumbnail != null) {
						drawable = new BitmapDrawable(Drawables.createBitmapBySpecifiedOrientation(thumbnail.path, 90, thumbnail.orientation));
					} else {
						drawable = new BitmapDrawable(Drawables.createBitmapByOrientation("file://" + path, 90));
					}
				} catch (Exception e) {
					drawable = getFileIcon(context, "file://" + file.getAbsolutePath());
				}
			} else {
				drawable = getFileIcon(context, "file://" + file.getAbsolutePath());
			}
		} else {
			drawable = resources.getDrawable(R.drawable.file_unknown);
		}
		return drawable;
	}

	public static Drawable getFileIcon(final Context context, final String url) {
		return context.getResources().getDrawable(getFileIconRes(url));
	}

	private static int getHttpIconRes(final String url) {
		int rtn = getFileIconRes(url);
		if (rtn == R.drawable.file_unknown || rtn == R.drawable.file_txt) rtn = R.drawable.favicon;
		return rtn;
	}

	public static int getFileIconRes(final String url) {
		int iconRes = R.drawable.file_unknown;
		final String cleanedUrl = PageSaver.getCleanedUrl(url);
		final String filename = cleanedUrl.substring(cleanedUrl.lastIndexOf("/") + 1);
		if (filename.contains(".")) {
			final String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
			if (ext.equals("apk")) {
				iconRes = R.drawable.file_apk;
			} else if (ext.equals("txt") || ext.equals("js") || ext.equals("css") || ext.equals("php") || ext.equals("jsp") || ext.equals("asp") || ext.equals("cfg") || ext.equals("log") || ext.equals("java")) {
				iconRes = R.drawable.file_txt;
			} else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
				iconRes = R.drawable.favicon;
			} else if (ext.equals("3gp") || ext.equals("3gpp") || ext.equals("mp4") || ext.equals("wmv")) {
				iconRes = R.drawable.file_video;
			} else if (ext.equals("3ga") || ext.equals("amr") || ext.equals("mp3") || ext.equals("wma") || ext.equals("ogg")) {
				iconRes = R.drawable.file_audio;
			} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				iconRes = R.drawable.file_image;
			}
		}
		return iconRes;
	}
}
