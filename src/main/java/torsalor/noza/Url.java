/*
 * Routes any URL string to the screen or app that handles it, uploads local files to the user's
 * file server, and builds thumbnail addresses there. open(UpLayout, String) tests the trimmed,
 * lower-cased URL against prefixes in a fixed order: external schemes, chat, in-app shortcuts, gym
 * access codes, the torsalor: family, local files by extension, non-web schemes through another
 * app, and web links by extension. The first match wins, and anything unmatched or throwing shows
 * the can't-open toast. open(Context, String) serves callers without a layout and forwards to the
 * other overload on the UI thread, or launches Noza. The upload methods block, pick the file or
 * video host through getHost, and accept only an _OK_ reply whose remainder is an http(s) URL.
 */
package torsalor.noza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import torsalor.noza.column.ColumnChat;
import torsalor.noza.column.ColumnJoinChat;
import torsalor.noza.column.ColumnList;
import torsalor.noza.column.ColumnViewer;
import torsalor.noza.column.content.ActionCommentList;
import torsalor.noza.column.content.DocumentDialog;
import torsalor.noza.column.phase.PhasePurchase;
import torsalor.noza.company.GymAccessCodeConfirm;
import torsalor.noza.manager.CashRefundQueue;
import torsalor.noza.manager.CouponRefundQueue;
import torsalor.noza.manager.Feedback;
import torsalor.noza.question.QuestionDialog;
import torsalor.noza.question.QuestionList;
import torsalor.up.sns.UserList;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.user.MyCash;
import torsalor.up.sns.user.MyCoupon;
import torsalor.up.sns.user.MyDownload;
import torsalor.up.sns.user.MyNotice;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Html;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.AlarmRunner;
import torsalor.up.util.barcode.BarcodeManager;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.file.AudioPlayerDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.GifViewer;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LogList;
import torsalor.up.util.file.TextViewer;
import torsalor.up.util.file.TiqViewer;
import torsalor.up.util.file.TocViewer;

/**
 * The URL dispatcher (every in-app link, notification and scanned text goes through open) and
 * the file uploads and thumbnail addresses of the file server.
 */
public class Url {
	
	/**
	 * Suffix of the fallback file host built from user.domain, and the test getThumbnailPath uses
	 * to recognise the app's own file servers.
	 */
	private static final String FILE_HOST_SUFFIX = ".upapp.example";
	
	/**
	 * Schemes handed to the system as ACTION_VIEW before any in-app handler is tried.
	 */
	private static final String[] EXTERNAL = {"tel:", "wtai:", "mailto:", "smsto:", "sms:"};
	/**
	 * Matched against the cleaned URL rather than the plain lower-cased one.
	 */
	private static final String[] CHAT = {"chat:", "chatstart:", "chatfinish:", "chatnewfriendrequest:", "chatnewfriendaccept:", "chatnewfriendrefuse:"};
	
	/**
	 * The caller passes the URL already lower-cased; all prefixes are lower-case, so a mixed-case
	 * URL would never match.
	 */
	private static boolean startsWith(String lc, String[] prefixes) {
		for (String prefix : prefixes) {
			if (lc.startsWith(prefix)) return true;
		}
		return false;
	}
	
	/**
	 * From a context that may be no activity (receiver, service, background thread): external
	 * schemes start their app; anything else goes to the living Noza's layout on its UI thread, or
	 * starts Noza with the URL as intent data.
	 */
	public static void open(final Context context, final String url) {
		// A null URL is ignored here, while the layout overload shows the can't-open toast for it.
		if (url == null) return;
		if (startsWith(url.trim().toLowerCase(), EXTERNAL)) {
			startExternal(context, url.trim());
			return;
		}
		// Read once into a local, so onDestroy clearing Noza.current cannot null it between the
		// check and the use.
		final NozaLayout layout = Noza.current;
		if (layout != null) {
			((Activity) layout.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					open(layout, url);
				}
			});
		} else {
			// With no living Noza, the app is launched with the URL as its data; Noza.onCreate
			// then reaches it through start.
			Utils.launchMe(context, url);
		}
	}
	
	/**
	 * Prefixes are matched case-insensitively on the trimmed URL; handlers get the trimmed URL.
	 */
	public static void open(final UpLayout upLayout, final String url) {
		// Created first, so the null check, every unmatched branch and the catch all report the
		// same URL.
		final Runnable cantOpen = new UrlCantOpenToast(upLayout, url);
		if (url == null) {
			cantOpen.run();
			return;
		}
		try {
			final String path = url.trim();
			final String lc = path.toLowerCase();
			// Cleaned from the lower-cased form, so the exact-match shortcuts below are compared
			// case-insensitively too.
			final String cleaned = Html.getCleanedUrl(lc);
			final String ext = FileInfo.getExtension(path);
			if (startsWith(lc, EXTERNAL)) {
				startExternal(upLayout.context, path);
			} else if (startsWith(cleaned, CHAT)) {
				Chat.openUrl(upLayout, path);
			} else if (lc.startsWith(UserList.SHORTCUT)) {
				UserList.openUrl(upLayout, path);
			} else if (lc.startsWith(ColumnList.SHORTCUT)) {
				ColumnList.open(upLayout, path);
			} else if (lc.startsWith(ColumnJoinChat.SHORTCUT)) {
				ColumnJoinChat.open(upLayout, path);
			} else if (lc.startsWith("document:") || lc.startsWith("activity:") || lc.startsWith("task:")) {
				DocumentDialog.open(upLayout, path, null);
			} else if (lc.startsWith("questionmode:")) {
				QuestionList.open(upLayout, path);
			} else if (lc.startsWith("question:")) {
				QuestionDialog.open(upLayout, path);
			} else if (lc.startsWith(Feedback.SHORTCUT)) {
				Feedback.open(upLayout, Feedback.MODE_NEW);
			} else if (GymAccessCodeConfirm.isGymAccessCode(path)) {
				GymAccessCodeConfirm.open(upLayout, path);
			} else if (lc.startsWith("torsalor:")) {
				// columnchat first: the column viewer takes anything starting "torsalor:column".
				if (lc.startsWith(ColumnChat.SHORTCUT)) {
					ColumnChat.open(upLayout, path);
				} else if (lc.startsWith(ColumnViewer.SHORTCUT)) {
					ColumnViewer.openUrl(upLayout, path);
				} else if (lc.startsWith(UserProfile.SHORTCUT) || lc.startsWith(UserProfile.SHORTCUT_COACH)) {
					UserProfile.openUrl(upLayout, path);
				} else if (lc.startsWith(ActionCommentList.SHORTCUT)) {
					ActionCommentList.open(upLayout, path);
				} else if (lc.startsWith(AlarmRunner.SHORTCUT)) {
					// Alarm URLs start the alarm for the user instead of opening a screen.
					AlarmRunner.start(upLayout.user, path);
				} else if (cleaned.equals(MyNotice.SHORTCUT)) {
					MyNotice.open(upLayout);
				} else if (cleaned.equals(MyDownload.SHORTCUT)) {
					// Keeps a second download screen from opening while one is shown.
					if (!MyDownload.isOpen) new UrlShowDownloads(upLayout).run();
				} else if (cleaned.equals(FileManager.SHORTCUT)) {
					new FileManager(upLayout);
				} else if (cleaned.equals(TextViewer.SHORTCUT)) {
					TextViewer.view(upLayout, null);
				} else if (cleaned.equals(BarcodeManager.SHORTCUT)) {
					new BarcodeManager(upLayout);
				} else if (cleaned.equals(MyCash.SHORTCUT)) {
					new MyCash(upLayout, upLayout.user.id);
				} else if (cleaned.equals(MyCoupon.SHORTCUT)) {
					new MyCoupon(upLayout, upLayout.user.id, false, null);
				} else if (cleaned.equals(PhasePurchase.SHORTCUT)) {
					new PhasePurchase(upLayout, PhasePurchase.STATUS_NONE, upLayout.user.id, false, null, null);
				} else if (cleaned.equals(CashRefundQueue.SHORTCUT)) {
					new CashRefundQueue(upLayout, false);
				} else if (cleaned.equals(CouponRefundQueue.SHORTCUT)) {
					new CouponRefundQueue(upLayout, false);
				} else {
					cantOpen.run();
				}
			} else if (lc.startsWith("file://")) {
				final File f = new File(Uri.parse(path).getPath());
				if (!f.exists()) {
					Alert.toast(upLayout.context, upLayout.context.getString(R.string.error_filenotfound) + "\n" + path);
				} else if (f.isDirectory()) {
					new FileManager(upLayout, path);
				} else if (ext.equals("")) {
					// A local file with no extension cannot be opened, while an extensionless web
					// link opens in a web window.
					cantOpen.run();
				} else if (ext.equals("gif")) {
					GifViewer.view(upLayout, path);
				} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
					ImageViewer.view(upLayout, path);
				} else if (ext.equals("toc")) {
					TocViewer.start(upLayout, path);
				} else if (ext.equals("tiq")) {
					TiqViewer.start(upLayout, path);
				} else if (ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
					WebWindow.open(upLayout, path, null);
				} else if (TextViewer.isViewable(path)) {
					TextViewer.view(upLayout, path);
				} else if (ext.equals("mp3") || ext.equals("amr")) {
					new AudioPlayerDialog(upLayout.context, false, 0L, path);
				} else if (ext.equals("mp4")) {
					// Local video plays directly, while remote video asks first.
					new UrlPlayVideoCallback(upLayout).run(path);
				} else {
					// Any other local file goes to another app, with cantOpen when no app takes
					// it.
					openByOther(upLayout.context, path, cantOpen);
				}
			} else if (!lc.startsWith("http://") && !lc.startsWith("https://")) {
				// Every remaining non-http(s) scheme is tried as an intent for another app.
				openByOther(upLayout.context, path, cantOpen);
			} else if (lc.equals("http://") || lc.equals("https://")) {
				cantOpen.run();
			} else if (ext.equals("") || ext.equals("html") || ext.equals("htm") || ext.equals("xml")) {
				WebWindow.open(upLayout, path, null);
			} else if (ext.equals("gif")) {
				GifViewer.view(upLayout, path);
			} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
				ImageViewer.view(upLayout, path);
			} else if (ext.equals("toc")) {
				// Remote toc and tiq files use view, while the local branch uses start.
				TocViewer.view(upLayout, path);
			} else if (ext.equals("tiq")) {
				TiqViewer.view(upLayout, path);
			} else if (ext.equals("mp3") || ext.equals("amr")) {
				// Remote audio is cached first, and the player receives the cache path rather than
				// the URL.
				Network.saveCacheAndRun(upLayout.context, path, new Utils.StringRunnable() {
					@Override
					public void run(String cache) {
						new AudioPlayerDialog(upLayout.context, false, 0L, cache);
					}
				}, upLayout.user.id);
			} else if (ext.equals("mp4")) {
				final Context context = upLayout.context;
				// Asks whether to play online or download; each choice runs its own runnable.
				Confirm.confirm(context, context.getString(R.string.cfm_video_play),
						context.getString(R.string.onlineplay), new UrlPlayVideo(upLayout, path),
						context.getString(R.string.download), new UrlDownloadFile(path, upLayout));
			} else if (Html.isDownloadable(path)) {
				new UrlDownloadFile(path, upLayout).run();
			} else {
				WebWindow.open(upLayout, path, null);
			}
		} catch (Exception e) {
			// Any exception from a handler is logged and reported with the same can't-open toast.
			LogList.log("Url.open", e);
			cantOpen.run();
		}
	}
	
	private static void startExternal(final Context context, final String url) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; a missing
			// handler app ends in the can't-open toast.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Alert.toast(context, context.getString(R.string.file_cant_open) + "\n" + url);
		}
	}
	
	private static void openByOther(final Context context, final String url, final Runnable cantOpen) {
		// cantOpen runs both when Utils.getLaunchIntent returns null and when startActivity
		// throws.
		final Intent intent = Utils.getLaunchIntent(context, url);
		if (intent == null) {
			cantOpen.run();
		} else {
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				cantOpen.run();
			}
		}
	}
	
	//*****************
	//*** Files on the server
	//*****************
	
	// The server sends filedomain/videodomain as host names; without them the user's own domain
	// is used.
	private static String getHost(User user, String domain) {
		// A blank domain counts as absent; a given one is trimmed and lower-cased so it compares
		// equal with a parsed host.
		return (domain != null && domain.trim().length() > 0) ? domain.trim().toLowerCase() : user.domain + FILE_HOST_SUFFIX;
	}
	
	/**
	 * http(s) images get the thumbnail service of their own host when it is a file server of the
	 * app, otherwise that of the user's file host. Anything else is returned unchanged.
	 */
	public static String getThumbnailPath(User user, String url) {
		if (url == null) return null;
		final String lc = url.trim().toLowerCase();
		// Non-web values, such as local paths and assets, are returned as they came, untrimmed.
		if (!lc.startsWith("http://") && !lc.startsWith("https://")) return url;
		String host = Uri.parse(url.trim()).getHost();
		host = (host == null) ? "" : host.toLowerCase();
		// A host outside the app's servers is replaced by the user's file host, which then serves
		// the thumbnail with the whole outside URL as its path parameter.
		if (!host.endsWith(FILE_HOST_SUFFIX) && !host.equals(getHost(user, user.filedomain)) && !host.equals(getHost(user, user.videodomain))) {
			host = getHost(user, user.filedomain);
		}
		// The full trimmed URL is encoded into path, and the thumbnail address always uses http,
		// whatever the source's scheme.
		return "http://" + host + "/thumbnail.php?path=" + Uri.encode(url.trim());
	}
	
	/**
	 * The size is part of the URL, so each size has its own cache file.
	 */
	public static String getThumbnailPath(User user, String url, int size) {
		final String thumbnail = getThumbnailPath(user, url);
		// When getThumbnailPath returned its input unchanged (null or non-web), no size is
		// appended, since there is no thumbnail query to extend.
		return (thumbnail == null || thumbnail.equals(url)) ? thumbnail : thumbnail + "&size=" + size;
	}
	
	/**
	 * Blocking; call off the UI thread. Returns the remote http URL, or null on failure. Values
	 * that are no local file (remote links, "", asset and resource paths) are returned unchanged.
	 */
	public static String uploadFile(User user, String localPath, String type, Utils.StringRunnable onProgress) {
		// Remote links pass through unchanged, so callers can upload a mix of local and remote
		// values.
		if (!isLocalFile(localPath)) return localPath;
		return upload(user, getHost(user, user.filedomain), localPath, type, null, onProgress);
	}
	
	/**
	 * An mp3/mp4 link, sent with the URL of its already uploaded cover.
	 */
	public static String uploadMedia(User user, String mediaPath, String coverUrl, String type, Utils.StringRunnable onProgress) {
		if (!isLocalFile(mediaPath)) return mediaPath;
		// Media goes to the video host, while files go to the file host.
		return upload(user, getHost(user, user.videodomain), mediaPath, type, coverUrl, onProgress);
	}
	
	/**
	 * A serialized mix file; returns its server URL.
	 */
	public static String uploadData(User user, String localPath, Utils.StringRunnable onProgress) {
		// Unlike the other two methods, this one skips the local-file check: the path is always
		// uploaded, and only a null path returns null.
		return upload(user, getHost(user, user.filedomain), localPath, "data", null, onProgress);
	}
	
	private static boolean isLocalFile(String path) {
		if (path == null) return false;
		final String lc = path.trim().toLowerCase();
		return (lc.startsWith("file://") && !lc.startsWith(FileInfo.ASSET_URL)) || lc.startsWith("/");
	}
	
	private static String upload(User user, String host, String localPath, String type, String coverUrl, Utils.StringRunnable onProgress) {
		if (localPath == null) return null;
		// user.getUrlArgu supplies the user's own query arguments; type and cover are encoded
		// before being appended.
		String url = "http://" + host + "/files/upload.php?" + user.getUrlArgu() + "&type=" + Encode.encode(type);
		if (coverUrl != null) url += "&cover=" + Encode.encode(coverUrl);
		final String rtn = Uploader.upload(user.context, url, localPath.trim(), null, onProgress);
		// The reply must start with _OK_, and its trimmed remainder is the URL; anything else,
		// including a null reply, is logged and gives null.
		if (rtn == null || !rtn.startsWith("_OK_")) {
			LogList.logError("Url.upload", "Error: " + rtn);
			return null;
		}
		final String remote = rtn.substring("_OK_".length()).trim();
		final String lc = remote.toLowerCase();
		// A reply marked _OK_ whose remainder is not an http(s) URL also gives null.
		return (lc.startsWith("http://") || lc.startsWith("https://")) ? remote : null;
	}
	
}
