/*
 * Models one chat message, which is stored as a row of the per-user "chats" SQLite table and
 * exchanged with the chat server. An instance is built empty for an outgoing message, from a
 * database Cursor row, or from a server reply string through parse. Both loaded forms split the
 * comma-separated files and links strings into working lists through preProcess. send uploads
 * local attachments and folds remote ones into links; on a good reply it saves the server's copy,
 * calls back and schedules a refresh. Marker text in message marks audio, image and alarm payloads
 * and session or friend-request events, and this drives getSummary, isNotice, notice and the
 * notifications.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.up.alarm.Alarm;
import torsalor.up.alarm.AlarmDB;
import torsalor.up.file.FileListeners;
import torsalor.up.media.Drawables;
import torsalor.up.service.ShareReceiver;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Log;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.PageSaver;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Utilities;

public class ChatContent {
	
	/**
	 * URL prefixes for broadcasts and notifications: notice picks one by message kind, while open
	 * treats all six the same way.
	 */
	public static final String SHORTCUT = "chat:";
	public static final String SHORTCUT_START = "chatstart:";
	public static final String SHORTCUT_FINISH = "chatfinish:";
	public static final String SHORTCUT_NEWFRIEND_REQUEST = "chatnewfriendrequest:";
	public static final String SHORTCUT_NEWFRIEND_ACCEPT = "chatnewfriendaccept:";
	public static final String SHORTCUT_NEWFRIEND_REFUSE = "chatnewfriendrefuse:";
	/**
	 * Needs an "id" query argument. If the open chat dialog's isTa accepts that id, the dialog is
	 * refreshed in place; otherwise the user item is looked up and a new chat is started with it.
	 * A URL with none of the six prefixes does nothing once the id check passes.
	 */
	public static void open(final NozaLayout upLayout, final String url) {
		final HashMap<String, String> argu = FileListeners.getUrlArguments(url);
		if (argu == null || !argu.containsKey("id")) {
			Alert.toast(upLayout.context, "Illegal url arguments.");
			return;
		}
		final String id = argu.get("id");
		if (url.startsWith(ChatContent.SHORTCUT) 
				|| url.startsWith(ChatContent.SHORTCUT_START) || url.startsWith(ChatContent.SHORTCUT_FINISH)
				|| url.startsWith(ChatContent.SHORTCUT_NEWFRIEND_REQUEST) || url.startsWith(ChatContent.SHORTCUT_NEWFRIEND_ACCEPT) || url.startsWith(ChatContent.SHORTCUT_NEWFRIEND_REFUSE)) {
			if (Chat.dialog != null && Chat.dialog.isTa(id)) {
				// For an accept, the dialog is refreshed twice: once at once below and again after
				// refreshFriend finishes, so the new friend state shows up.
				if (url.startsWith(ChatContent.SHORTCUT_NEWFRIEND_ACCEPT)) {
					upLayout.refreshFriend(false, new Runnable() {
						@Override public void run() {
							Chat.dialog.refresh();
						}
					});
				}
				Chat.dialog.refresh();
			} else {
				UserItem.retrieve(upLayout, id, new UserItem.OnUserItemReady() {
					@Override public void run(UserItem userItem) {
						Chat.start(upLayout, userItem.id, userItem.domain, userItem.sex);
					}
				});
			}
		}
	}
	
	public static final String TABLE = "chats";
	/**
	 * Column order must match the cursor indexes 0 to 11 in the Cursor constructor and the twelve
	 * placeholders in save; changing one means changing all three.
	 */
	public static final String COLUMNS = "id TEXT PRIMARY KEY,fromId TEXT,fromDomain TEXT,fromSex int,fromDate long,toId TEXT,toDomain TEXT,toSex int,toDate long,message TEXT,files TEXT,links TEXT";
	
	/**
	 * Stays null until a row or reply is loaded; send treats a parsed reply whose id is still null
	 * as a failed send.
	 */
	public String id = null;
	public String fromId = "";
	public String fromDomain = "";
	public int fromSex = 0;
	public long fromDate = -1;
	public String toId = "";
	public String toDomain = "";
	public int toSex = 0;
	public long toDate = -1;
	public String message = "";
	public String files = "";
	public String links = "";
	/**
	 * Only preProcess fills these lists from the files and links strings, so an instance from the
	 * plain constructor starts empty until addFile is called.
	 */
	private ArrayList<String> fileList = new ArrayList<String>();
	private ArrayList<String> linkList = new ArrayList<String>();
	
	public final User user;
	public ChatContent(User loginUser) {
		user = loginUser;
	}
	/**
	 * Reads columns by position and unescapes the three text columns to undo the Escape.escape
	 * applied in save.
	 */
	public ChatContent(User loginUser, Cursor cursor) {
		user = loginUser;
		id = cursor.getString(0);
		fromId = cursor.getString(1);
		fromDomain = cursor.getString(2);
		fromSex = cursor.getInt(3);
		fromDate = cursor.getLong(4);
		toId = cursor.getString(5);
		toDomain = cursor.getString(6);
		toSex = cursor.getInt(7);
		toDate = cursor.getLong(8);
		message = Escape.unescape(cursor.getString(9));
		files = Escape.unescape(cursor.getString(10));
		links = Escape.unescape(cursor.getString(11));
		preProcess();
	}
	/**
	 * The reply is semicolon-separated key=value pairs, with message, files and links URI-encoded.
	 * If string2map gives null, the object is returned unchanged, so id keeps its old value.
	 */
	public ChatContent parse(final String string) {
		final HashMap<String, String> map = Utilities.string2map(string, ";", "=", false);
		if (map == null) return this;
		id = map.get("id");
		fromId = map.get("fromId");
		fromDomain = map.get("fromDomain");
		fromSex = Utilities.getInt(map.get("fromSex"), 0);
		fromDate = Utilities.getLong(map.get("fromDate"), -1);
		toId = map.get("toId");
		toDomain = map.get("toDomain");
		toSex = Utilities.getInt(map.get("toSex"), 0);
		toDate = Utilities.getLong(map.get("toDate"), -1);
		message = Uri.decode(map.get("message"));
		files = Uri.decode(map.get("files"));
		links = Uri.decode(map.get("links"));
		preProcess();
		return this;
	}
	
	/**
	 * Payload markers: audio is followed by a length, and image by a width and height written as
	 * WxH.
	 */
	public static final String PRE_ALARM = "alarm:";
	private static final String PRE_AUDIO = "audio:";
	private static final String PRE_IMAGE = "image:";
	public boolean isAudio() {
		return message.startsWith(PRE_AUDIO);
	}
	public boolean isAlarm() {
		return message.startsWith(PRE_ALARM);
	}
	/**
	 * For example "audio:3200" gives 3200. A non-audio message gives -1, and a suffix that does
	 * not parse falls back to the -1 passed to getLong.
	 */
	public long getAudioLength() {
		long rtn = -1;
		if (message.startsWith(PRE_AUDIO)) {
			try {
				rtn = Utilities.getLong(message.substring(PRE_AUDIO.length()), rtn);
			} catch (Exception e) {}
		}
		return rtn;
	}
	public void setAudioLength(String rtn) {
		message = PRE_AUDIO + rtn;
	}
	/**
	 * For example "image:640x480" gives (640, 480). "image:640" splits into one part, so both axes
	 * take defaultValue, and a non-image message keeps the default point.
	 */
	public Point getImageSize(int defaultValue) {
		Point rtn = new Point(defaultValue, defaultValue);
		if (message.startsWith(PRE_IMAGE)) {
			try {
				final String[] xy = message.substring(PRE_IMAGE.length()).split("x");
				if (xy.length == 2) {
					rtn.x = Utilities.getInt(xy[0], defaultValue);
					rtn.y = Utilities.getInt(xy[1], defaultValue);
				} else {
					rtn.x = defaultValue;
					rtn.y = defaultValue;
				}
			} catch (Exception e) {}
		}
		return rtn;
	}
	/**
	 * Replaces the whole message with the size marker; a path that Storage does not treat as an
	 * image leaves message unchanged.
	 */
	public void setImageSize(final String imagePath) {
		if (!Storage.isImage(imagePath)) return;
		final Rect rect = Drawables.getImageRect(imagePath);
		message = PRE_IMAGE + rect.width() + "x" + rect.height();
	}
	
	/**
	 * Fetches each image or audio entry of fileList into the user's cache path and skips other
	 * entries. The PageSaver callbacks return null paths; only log does anything. An empty list
	 * returns before any download.
	 */
	public void download() {
		final PageSaver pageSaver = new PageSaver(user.context, new PageSaver.PageSaveInterface() {
			@Override public String getConfigPath(final String url) {return null;}
			@Override public String getHtmlPath(final String url) {return null;}
			@Override public String getNonHtmlPath(final String url) {return null;}
			@Override public String getFilesDir(final String url) {return null;}
			@Override public void remove(final String url) {}
			@Override public void log(final String url, final String func, final String message) {
				Log.log("ShareReceiver.downloadFile", 0, url + "/" + message, user.id);
			}
		});
		if (fileList == null || fileList.size() <= 0) return;
		for (int i = 0; i < fileList.size(); i++) {
			final String path = fileList.get(i);
			if (!Storage.isImage(path) && !Storage.isAudio(path)) continue;
			pageSaver.downloadDownloadable(path, Storage.getCachePath(path, user.id));
		}
	}
	
	/**
	 * Stores the received alarm, then sends the sender a silent reply: a confirmation string, the
	 * alarm kind (preview or secret) and its time in brackets. Any Error or Exception is logged
	 * and not thrown.
	 */
	public void replyAlarm() {
		if (isAlarm()) {
			try {
				final Alarm alarm = new Alarm().parse(this);
				AlarmDB.add(user, alarm);
				final ChatContent rtn = new ChatContent(user);
				rtn.fromId = user.id;
				rtn.fromDomain = user.domain;
				rtn.fromSex = user.sex;
				rtn.toId = fromId;
				rtn.toDomain = fromDomain;
				rtn.toSex = fromSex;
				rtn.message = user.context.getString(R.string.hint_alarm_receive_message);
				rtn.message += "\n[";
				rtn.message += user.context.getString(alarm.preview ? R.string.alarm : R.string.alarmsecret);
				rtn.message += ": ";
				rtn.message += alarm.time;
				rtn.message += "]";
				// A silent send shows no progress and reports no statistics, and its reply is
				// never saved locally, because the completion callback returns at once.
				rtn.send(null, true);
			} catch (Error e) {
				Log.log(this.getClass().getName() + ".replyAlarm", 1, e.getLocalizedMessage(), user.id);
			} catch (Exception e) {
				Log.log(this.getClass().getName() + ".replyAlarm", 1, e.getLocalizedMessage(), user.id);
			}
		}
	}
	
	public void addFile(final String path) {
		fileList.add(path);
	}
	/**
	 * Short text for chat lists. An empty or blank message falls back to a file label, then a link
	 * label, then the message itself. Which of the paired strings a friend event shows depends on
	 * whether the current user sent it.
	 */
	public String getSummary() {
		if (message == null) return "";
		if (message.trim().length() == 0) {
			if (files.length() > 0) return "[" + user.context.getString(R.string.file) + "]";
			if (links.length() > 0) return "[" + user.context.getString(R.string.link) + "]";
			return message;
		}
		if (message.startsWith(PRE_AUDIO)) return "[" + user.context.getString(R.string.audio) + "]";
		if (message.startsWith(PRE_ALARM)) return "[" + user.context.getString(R.string.alarm) + "]";
		if (message.startsWith(PRE_IMAGE)) return "[" + user.context.getString(R.string.image) + "]";
		// The request marker is matched as a prefix because the sender's encoded nickname follows
		// it; the other markers must match exactly, ignoring case.
		if (message.startsWith(ChatContent.MESSAGE_NEWFRIEND_REQUEST)) {
			return fromId.equals(user.id) ? user.context.getString(R.string.session_newfriend_send) : user.context.getString(R.string.session_newfriend_receive);
		}
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_NEWFRIEND_ACCEPT)) return fromId.equals(user.id) ? user.context.getString(R.string.session_newfriend_accept_send) : user.context.getString(R.string.session_newfriend_accept_receive);
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_NEWFRIEND_REFUSE)) return fromId.equals(user.id) ? user.context.getString(R.string.session_newfriend_refuse_send) : user.context.getString(R.string.session_newfriend_refuse_receive);
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_FINISH)) return fromId.equals(user.id) ? user.context.getString(R.string.session_finish_hint) : user.context.getString(R.string.session_finish_message);
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_START)) return user.context.getString(R.string.session_start_hint);
		return message;
	}
	/**
	 * Payload markers return empty text so they are not shown as words; event markers are returned
	 * unchanged.
	 */
	public String getMessage() {
		if (message.startsWith(PRE_AUDIO)) return "";
		if (message.startsWith(PRE_IMAGE)) return "";
		if (message.startsWith(PRE_ALARM)) return "";
		return message;
	}
	/**
	 * The first file wins over the first link; with neither, null is returned.
	 */
	public String getPath() {
		if (fileList != null && fileList.size() > 0) return fileList.get(0);
		if (linkList != null && linkList.size() > 0) return linkList.get(0);
		return null;
	}
	
	public static final String MESSAGE_FINISH = ":finish";
	public static final String MESSAGE_START = ":start";
	public static final String MESSAGE_NEWFRIEND_REQUEST = ":newfriendrequest:";
	public static final String MESSAGE_NEWFRIEND_ACCEPT = ":newfriendaccept";
	public static final String MESSAGE_NEWFRIEND_REFUSE = ":newfriendrefuse";
	/**
	 * Appended after the request marker once a request has been answered, giving
	 * ":newfriendrequest::processed:". The result still starts with the request marker, so
	 * isNotice and getSummary still treat it as a request.
	 */
	public static final String REQUEST_PROCESSED = ":processed:";
	public boolean isNotice() {
		if (message == null) return false;
		if (message.startsWith(ChatContent.MESSAGE_NEWFRIEND_REQUEST)) return true;
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_NEWFRIEND_ACCEPT)) return true;
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_NEWFRIEND_REFUSE)) return true;
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_FINISH)) return true;
		if (message.equalsIgnoreCase(ChatContent.MESSAGE_START)) return true;
		return false;
	}
	
	/**
	 * Writes the row by deleting any row with the same id and then inserting, so saving twice
	 * leaves one row. String.valueOf turns a null field into the text "null". The database is
	 * closed in finally even if a statement throws, and any exception is logged and returns false.
	 */
	public boolean save() {
		try {
			final Object[] values = new Object[] {String.valueOf(id), String.valueOf(fromId), String.valueOf(fromDomain), fromSex, fromDate, String.valueOf(toId), String.valueOf(toDomain), toSex, toDate, String.valueOf(Escape.escape(message)), String.valueOf(Escape.escape(files)), String.valueOf(Escape.escape(links))};
			final SQLiteDatabase db = user.getDatabase();
			try {
				db.execSQL("DELETE FROM " + TABLE + " WHERE id=?;", new Object[] {String.valueOf(id)});
				db.execSQL("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?);", values);
			} finally {
				db.close();
			}
			return true;
		} catch (Exception e) {
			Log.log(this.getClass().getName() + ".update", 1, e.getLocalizedMessage(), user.id);
			return false;
		}
	}
	/**
	 * Deletes the cached copy and the cached thumbnail of each attachment, then the row. A failure
	 * while deleting files is logged and does not stop the row delete.
	 */
	public void remove() {
		try {
			for (int i = 0; i < fileList.size(); i++) {
				final String cachePath = Storage.getCachePath(fileList.get(i), user.id);
				final File file = new File(Uri.parse(cachePath).getPath());
				if (file.exists()) file.delete();
				
				final String thumbPath = QuestionBody.getThumnailPath(user, fileList.get(i));
				final String thumbCache = Storage.getCachePath(thumbPath, user.id);
				final File thumbFile = new File(Uri.parse(thumbCache).getPath());
				if (thumbFile.exists()) thumbFile.delete();
			}
		} catch (final Exception e) {
			Log.log(this.getClass().getName() + ".remove.files", 1, e.getLocalizedMessage(), user.id);
		}
		try {
			final SQLiteDatabase db = user.getDatabase();
			try {
				db.execSQL("DELETE FROM " + TABLE + " WHERE id=?;", new Object[] {String.valueOf(id)});
			} finally {
				db.close();
			}
		} catch (Exception e) {
			Log.log(this.getClass().getName() + ".remove", 1, e.getLocalizedMessage(), user.id);
		}
	}
	
	/**
	 * Receives the server's copy of a sent message after it has been saved locally.
	 */
	public static abstract class OnShare {
		public abstract void run(ChatContent rtnContent);
	}
	public void send(final OnShare onShare) {
		send(onShare, false);
	}
	public void send(final OnShare onShare, final boolean silent) {
		if (toId == null || toDomain == null) return;
		
		// the "domain" host part is replaced by the recipient's domain
		String url = "http://domain.chatapp.example/share/add.php".replace("domain", toDomain);
		// The recipient domain is put into the host by the replace above; if the parsed host is
		// anything other than that domain plus the fixed suffix, for example because the domain
		// holds a slash, nothing is sent.
		final String host = Uri.parse(url).getHost();
		if (host == null || !host.equalsIgnoreCase(toDomain + ".chatapp.example")) return;
		
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("fromId", user.id);
		post.put("fromDomain", user.domain);
		post.put("fromSex", String.valueOf(user.sex));
		post.put("toId", toId);
		post.put("toDomain", toDomain);
		post.put("toSex", String.valueOf(toSex));
		post.put("message", message);
		
		links = "";
		if (linkList.size() > 0) {
			for (int i = 0; i < linkList.size(); i++) {
				if (!links.equals("")) links += ",";
				links += linkList.get(i);
			}
		}
		// Stays null when there are no local files, and the uploader is given null.
		String[] files = null;
		if (fileList.size() > 0) {
			final ArrayList<String> localFiles = new ArrayList<String>();
			for (int i = 0; i < fileList.size(); i++) {
				final String tmp = fileList.get(i);
				if (tmp.toLowerCase().trim().startsWith("file://")) localFiles.add(tmp);
				else {
					if (!links.equals("")) links += ",";
					links += tmp;
				}
			}
			if (localFiles.size() > 0) {
				files = new String[localFiles.size()];
				for (int i = 0; i < localFiles.size(); i++) files[i] = localFiles.get(i);
			}
		}
		post.put("links", links);
		
		final Uploader uploader = new Uploader(user.context, new Storage.OnLog() {
			@Override public void run(final Context context, final int type, final String message) {
				Log.log("send", type, message, user.id);
			}
		}, new Uploader.UploaderProgressListener() {
			@Override public void run(Context context, long total, long uploadedTotal, 
					int totalFiles, int fileIndex, String filePath, long fileLength, long uploadedFileLength, String errorMessage) {
				// Silent sends skip all progress UI. A total of 0 shows 100% and avoids dividing
				// by zero; 512 of 2048 bytes shows 25%.
				if (silent) return;
				if (errorMessage != null) {
					Log.log("ShareDialog.executeShare", 0, errorMessage, user.id);
					Progress.hide(user.context);
					Alert.alert(user.context, R.string.error_send);
					return;
				}
				final int percentage = (total == 0) ? 100 : (int) (uploadedTotal * 100 / total);
				Progress.show(user.context, percentage + "%");
			}
		}, new Storage.StringRunnable() {
			@Override public void run(final String rtn) {
				// The completion is handled on the UI thread, which needs user.context to be an
				// Activity for the cast.
				if (silent) return;
				((Activity) user.context).runOnUiThread(new Runnable() {
					@Override public void run() {
						if (rtn == null) {
							Progress.hide(user.context);
							Alert.alert(user.context, R.string.error_send);
						} else if (rtn.startsWith("Error:")) {
							Progress.hide(user.context);
							Alert.alert(user.context, rtn.substring("Error:".length()));
						} else {
							final ChatContent rtnContent = new ChatContent(user);
							rtnContent.parse(rtn);
							// A reply that parses without an id counts as a failed send.
							if (rtnContent.id == null) {
								Progress.hide(user.context);
								Alert.alert(user.context, R.string.error_send);
							} else {
								rtnContent.save();
								Progress.hide(user.context);
								if (onShare != null) onShare.run(rtnContent);
								// Asks ShareReceiver to refresh 60 seconds later.
								refreshShare(60);
							}
						}
					}
				});
			}
		});
		// The user's login arguments go in the query string, while the message fields travel in
		// the post body.
		url += "?" + user.getUrlArgu();
		uploader.start(post, files, url, null, !silent);
		if (!silent) reportStatistic();
	}
	/**
	 * Logs one analytics event for the message kind (start, finish, accept, refuse, request or
	 * plain text) and one more each for attachments and links. A blank message logs no kind event.
	 * The literals repeat the MESSAGE_ markers.
	 */
	private void reportStatistic() {
		if (message != null && message.trim().length() > 0) {
			if (":start".equalsIgnoreCase(message)) {
				MobclickAgent.onEvent(user.context, "chat_start");
			} else if (":finish".equalsIgnoreCase(message)) {
				MobclickAgent.onEvent(user.context, "chat_finish");
			} else if (":newfriendaccept".equalsIgnoreCase(message)) {
				MobclickAgent.onEvent(user.context, "chat_friend_accept");
			} else if (":newfriendrefuse".equalsIgnoreCase(message)) {
				MobclickAgent.onEvent(user.context, "chat_friend_refuse");
			} else if (message.startsWith(":newfriendrequest:")) {
				MobclickAgent.onEvent(user.context, "chat_friend_request");
			} else {
				MobclickAgent.onEvent(user.context, "chat_text");
			}
		}
		if (fileList.size() > 0) {
			MobclickAgent.onEvent(user.context, "chat_attach");
		}
		if (linkList.size() > 0) {
			MobclickAgent.onEvent(user.context, "chat_link");
		}
	}
	
	/**
	 * The Handler binds to the calling thread's looper; here that is the UI thread, since it is
	 * called from the runOnUiThread block. 60 seconds becomes 60000 ms.
	 */
	private void refreshShare(final int delaySeconds) {
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				ShareReceiver.refresh(user);
			}
		}, delaySeconds * 1000);
	}
	
	/**
	 * Both lists are replaced on every call. A null, empty or blank string gives an empty list,
	 * and "a,,b" keeps an empty middle entry because split only drops trailing empties.
	 */
	private void preProcess() {
		String[] temp;
		fileList = new ArrayList<String>();
		if (files != null && files.trim().length() > 0) {
			temp = files.split(",");
			if (temp.length > 0) for (int i = 0; i < temp.length; i++) fileList.add(temp[i]);
		}
		linkList = new ArrayList<String>();
		if (links != null && links.trim().length() > 0) {
			temp = links.split(",");
			if (temp.length > 0) for (int i = 0; i < temp.length; i++) linkList.add(temp[i]);
		}
	}
	
	/**
	 * Rejects a message the current user sent or one without the request marker. The text after
	 * the marker is decoded as the sender's nickname, and the user is prompted for a nickname of
	 * their own. The friend service is then called with both nicknames.
	 */
	public void acceptFriendRequest(final Chat chatDialog, final Runnable runnable) {
		final NozaLayout upLayout = chatDialog.upLayout;
		if (fromId.equals(upLayout.user.id) || message == null || !message.startsWith(ChatContent.MESSAGE_NEWFRIEND_REQUEST)) {
			Alert.toast(upLayout.context, "The share content is not a friend request.");
			return;
		}
		final String counterpartNickname = Uri.decode(message.substring(ChatContent.MESSAGE_NEWFRIEND_REQUEST.length()));
		if (counterpartNickname.length() == 0) {
			Alert.toast(upLayout.context, "counterpartNickname is null.");
			return;
		}
		new Prompt(upLayout.context, upLayout.context.getString(R.string.hint_addfriendnickname), null, "", new Storage.StringRunnable() {
			@Override public void run(final String newNickName) {
				Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
				String url = "http://friend.chatapp.example/add.php";
				url += "?friend_id=" + fromId;
				url += "&friend_domain=" + fromDomain;
				url += "&friend_sex=" + fromSex;
				url += "&friend_nickname=" + Storage.encode(newNickName);
				url += "&counterpart_nickname=" + Storage.encode(counterpartNickname);
				url += "&" + upLayout.user.getUrlArgu();
				upLayout.getResult(url, new Storage.StringRunnable() {
					// The first callback shows the returned text as a toast; the second handles a
					// reply that is parsed into a Friend.
					@Override public void run(String rtn) {
						Progress.hide(upLayout.context);
						Alert.toast(upLayout.context, rtn);
					}
				}, new Storage.StringRunnable() {
					@Override public void run(String rtn) {
						Progress.hide(upLayout.context);
						final Friend friend = new Friend(rtn);
						if (friend.id == null) {
							Alert.toast(upLayout.context, "Return friend is null.");
						} else {
							// The friend list is kept sorted after each add. The request is then
							// marked processed and saved before the accept marker is sent.
							// runnable runs on the UI thread only after that send succeeds.
							upLayout.friendList.add(friend);
							Collections.sort(upLayout.friendList, new Friend.CompratorForFriend());
							chatDialog.refresh();
							
							message = ChatContent.MESSAGE_NEWFRIEND_REQUEST + ChatContent.REQUEST_PROCESSED;
							save();
							
							final ChatContent content = new ChatContent(upLayout.user);
							content.fromId = upLayout.user.id;
							content.fromDomain = upLayout.user.domain;
							content.fromSex = upLayout.user.sex;
							content.toId = fromId;
							content.toDomain = fromDomain;
							content.toSex = fromSex;
							content.message = ChatContent.MESSAGE_NEWFRIEND_ACCEPT;
							content.send(new ChatContent.OnShare() {
								@Override public void run(final ChatContent shareContent) {
									if (runnable != null) ((Activity) upLayout.context).runOnUiThread(runnable);
								}
							});
						}
					}
				});
			}
		});
	}
	/**
	 * Sends the refuse marker to the requester. The request is marked processed and saved only
	 * after the server confirms, so a failed send leaves it open.
	 */
	public void refuseFriendRequest(final NozaLayout upLayout, final Runnable runnable) {
		if (fromId.equals(upLayout.user.id) || message == null || !message.startsWith(ChatContent.MESSAGE_NEWFRIEND_REQUEST)) {
			Alert.toast(upLayout.context, "The share content is not a friend request.");
			return;
		}
		final ChatContent rtn = new ChatContent(upLayout.user);
		rtn.fromId = upLayout.user.id;
		rtn.fromDomain = upLayout.user.domain;
		rtn.fromSex = upLayout.user.sex;
		rtn.toId = fromId;
		rtn.toDomain = fromDomain;
		rtn.toSex = fromSex;
		rtn.message = ChatContent.MESSAGE_NEWFRIEND_REFUSE;
		rtn.send(new OnShare() {
			@Override public void run(final ChatContent rtnContent) {
				message = MESSAGE_NEWFRIEND_REQUEST + REQUEST_PROCESSED;
				save();
				if (runnable != null) ((Activity) upLayout.context).runOnUiThread(runnable);
			}
		});
	}
	
	/**
	 * Counts the message as unread from its sender, saves the user, broadcasts a chat URL for its
	 * kind and then shows any notification. Every Error or Exception is swallowed.
	 */
	public void notice() {
		try {
			user.addUnRead(fromId);
			user.save();
			
			final Intent intent = new Intent("torsalor.up.noza.CHATRECEIVED");
			if (message != null && message.startsWith(ChatContent.MESSAGE_NEWFRIEND_REQUEST)) {
				// For a request, the text after the marker is encoded once more into the
				// counterpartnickname argument.
				intent.putExtra("url", ChatContent.SHORTCUT_NEWFRIEND_REQUEST + "?id=" + fromId + "&domain=" + fromDomain + "&counterpartnickname=" + Storage.encode(message.substring(ChatContent.MESSAGE_NEWFRIEND_REQUEST.length())));
			} else if (ChatContent.MESSAGE_NEWFRIEND_ACCEPT.equalsIgnoreCase(message)) {
				intent.putExtra("url", ChatContent.SHORTCUT_NEWFRIEND_ACCEPT + "?id=" + fromId + "&domain=" + fromDomain);
			} else if (ChatContent.MESSAGE_NEWFRIEND_REFUSE.equalsIgnoreCase(message)) {
				intent.putExtra("url", ChatContent.SHORTCUT_NEWFRIEND_REFUSE + "?id=" + fromId + "&domain=" + fromDomain);
			} else if (ChatContent.MESSAGE_START.equalsIgnoreCase(message)) {
				intent.putExtra("url", ChatContent.SHORTCUT_START + "?id=" + fromId + "&domain=" + fromDomain);
			} else if (ChatContent.MESSAGE_FINISH.equalsIgnoreCase(message)) {
				intent.putExtra("url", ChatContent.SHORTCUT_FINISH + "?id=" + fromId + "&domain=" + fromDomain);
			} else {
				intent.putExtra("url", ChatContent.SHORTCUT + "?id=" + fromId + "&domain=" + fromDomain);
			}
			user.context.sendBroadcast(intent);
			
			showNotification(this);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	/**
	 * Shows nothing if the app is shown and the open dialog is with this sender, or for start,
	 * finish, accept and refuse markers. Requests use notification id 30001 and other messages use
	 * 30000.
	 */
	private static void showNotification(final ChatContent content) {
		try {
			if (Noza.isShown 
					&& Chat.dialog != null && Chat.dialog.isTa(content.fromId)) return;
			if (ChatContent.MESSAGE_START.equalsIgnoreCase(content.message)) return;
			if (ChatContent.MESSAGE_FINISH.equalsIgnoreCase(content.message)) return;
			if (ChatContent.MESSAGE_NEWFRIEND_ACCEPT.equalsIgnoreCase(content.message)) return;
			if (ChatContent.MESSAGE_NEWFRIEND_REFUSE.equalsIgnoreCase(content.message)) return;
			
			if (content.message != null && content.message.startsWith(ChatContent.MESSAGE_NEWFRIEND_REQUEST)) {
				final String nTitle = content.user.context.getString(R.string.session_newfriend_ticker);
				final String nMessage = content.user.context.getString(R.string.session_newfriend_message);
				Storage.showNotification(content.user, 30001, nTitle, nMessage, ChatContent.SHORTCUT_NEWFRIEND_REQUEST + "?id=" + content.fromId + "&domain=" + content.fromDomain + "&counterpartnickname=" + Storage.encode(content.message.substring(ChatContent.MESSAGE_NEWFRIEND_REQUEST.length())));
			} else {
				final String nTitle = content.user.context.getString(R.string.share_new_ticker);
				final String nMessage = content.user.context.getString(R.string.share_new_message);
				Storage.showNotification(content.user, 30000, nTitle, nMessage, ChatContent.SHORTCUT + "?id=" + content.fromId + "&domain=" + content.fromDomain);
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	/**
	 * Clears both notification ids used by showNotification, ignoring any failure.
	 */
	public static void hideNotification(final Context context) {
		try {
			Storage.hideNotification(context, 30000);
			Storage.hideNotification(context, 30001);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
}
