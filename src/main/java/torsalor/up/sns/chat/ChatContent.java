package torsalor.up.sns.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemLink;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Html;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.LogList;

public class ChatContent {
	
	/**
	 * Prefixes at the start of message that mark a typed payload; the text after the prefix
	 * carries the payload itself, such as a size, a length or a key=value list.
	 */
	public static final String SHORTCUT = "chat:";
	public static final String PRE_LINK = "link:";
	public static final String PRE_ACTION = "alarmaction:";
	public static final String PRE_MAP = "map:";
	private static final String PRE_IMAGE = "image:";
	private static final String PRE_AUDIO = "audio:";
	
	/**
	 * The SHORTCUT values head the url extras built by notice and showNotification, and the
	 * MESSAGE values are whole messages or message prefixes that mark system notices instead of
	 * chat text.
	 */
	public static final String SHORTCUT_NEWFRIEND_REQUEST = "chatnewfriendrequest:";
	public static final String SHORTCUT_NEWFRIEND_ACCEPT = "chatnewfriendaccept:";
	public static final String SHORTCUT_NEWFRIEND_REFUSE = "chatnewfriendrefuse:";
	public static final String SHORTCUT_FINISH = "chatfinish:";
	public static final String SHORTCUT_START = "chatstart:";
	public static final String MESSAGE_NEWFRIEND_REQUEST = ":newfriendrequest:";
	public static final String MESSAGE_NEWFRIEND_ACCEPT = ":newfriendaccept";
	public static final String MESSAGE_NEWFRIEND_REFUSE = ":newfriendrefuse";
	public static final String MESSAGE_FINISH = ":finish";
	public static final String MESSAGE_START = ":start";
	public static final String MESSAGE_COLUMN_DELETE = ":columnuserdelete:";
	public static final String MESSAGE_COLUMN_BLACK = ":columnuserblack:";
	public static final String REQUEST_PROCESSED = ":processed:";
	
	/**
	 * Supplies the context for resource strings and broadcasts, the id for cache paths and sender
	 * checks, and the sender fields for getPostMap.
	 */
	public final User user;
	public ChatContent(User user) {
		this.user = user;
	}
	
	/**
	 * Stays null until parse finds an id key; send and sendToColumn treat a reply whose parsed id
	 * is null as a failed send.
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
	 * List forms of files and links: parse splits the strings into these lists, and getPostMap
	 * joins the lists back into the strings.
	 */
	public ArrayList<String> fileList = new ArrayList<String>();
	public ArrayList<String> linkList = new ArrayList<String>();
	
	/**
	 * Set by at() and read once by getPostMap, which then clears it.
	 */
	private ArrayList<UserItem> atUsers = null;
	
	/**
	 * When the map is null, every field keeps its old value and this is still returned. Otherwise
	 * a missing text key leaves that field null, while the numeric fields take the fallback passed
	 * to getInt or getLong. The lists are replaced, not appended to; for example files
	 * "a.jpg,b.mp3" gives two entries, and a blank files value gives an empty list.
	 */
	public ChatContent parse(final String string) {
		HashMap<String, String> parameters = Utils.string2map(string, ";", "=", false);
		if (parameters != null) {
			id = parameters.get("id");
			fromId = parameters.get("fromId");
			fromDomain = parameters.get("fromDomain");
			fromSex = Utils.getInt(parameters.get("fromSex"), 0);
			fromDate = Utils.getLong(parameters.get("fromDate"), -1);
			toId = parameters.get("toId");
			toDomain = parameters.get("toDomain");
			toSex = Utils.getInt(parameters.get("toSex"), 0);
			toDate = Utils.getLong(parameters.get("toDate"), -1);
			message = Uri.decode(parameters.get("message"));
			files = Uri.decode(parameters.get("files"));
			links = Uri.decode(parameters.get("links"));
			fileList = new ArrayList<String>();
			if (files != null && files.trim().length() > 0) {
				final String[] filePaths = files.split(",");
				if (filePaths.length > 0) {
					for (int i = 0; i < filePaths.length; i++) {
						fileList.add(filePaths[i]);
					}
				}
			}
			linkList = new ArrayList<String>();
			if (links != null && links.trim().length() > 0) {
				final String[] linkPaths = links.split(",");
				if (linkPaths.length > 0) {
					for (int i = 0; i < linkPaths.length; i++) {
						linkList.add(linkPaths[i]);
					}
				}
			}
		}
		return this;
	}
	
	/**
	 * Only message, files and links are URI-encoded, so a ';' or '=' inside them cannot break the
	 * split that parse performs; ids, domains, sexes and dates are written as they are.
	 */
	@Override public String toString() {
		String rtn = "";
		rtn += "id=" + id + ";";
		rtn += "fromId=" + fromId + ";";
		rtn += "fromDomain=" + fromDomain + ";";
		rtn += "fromSex=" + fromSex + ";";
		rtn += "fromDate=" + fromDate + ";";
		rtn += "toId=" + toId + ";";
		rtn += "toDomain=" + toDomain + ";";
		rtn += "toSex=" + toSex + ";";
		rtn += "toDate=" + toDate + ";";
		rtn += "message=" + Uri.encode(message) + ";";
		rtn += "files=" + Uri.encode(files) + ";";
		rtn += "links=" + Uri.encode(links) + ";";
		return rtn;
	}
	
	public boolean isAudio() {
		return message.startsWith(PRE_AUDIO);
	}
	
	public boolean isLink() {
		return message.startsWith(PRE_LINK);
	}
	
	public boolean isAction() {
		return message.startsWith(PRE_ACTION);
	}
	
	public boolean isMap() {
		return message.startsWith(PRE_MAP);
	}
	
	/**
	 * Reads the text after "audio:" as a long, so "audio:12" gives 12; a message without that
	 * prefix, or a payload that does not parse, gives -1.
	 */
	public long getAudioLength() {
		long rtn = -1;
		if(message.startsWith(PRE_AUDIO)) {
			try {
				rtn = Utils.getLong(message.substring(PRE_AUDIO.length()), rtn);
			} catch(Exception e) {}
		}
		return rtn;
	}
	
	/**
	 * Overwrites the whole message, so any text it held before is lost.
	 */
	public void setAudioLength(final String length) {
		message = PRE_AUDIO + length;
	}
	
	/**
	 * "image:640x480" gives (640, 480). "image:640" splits into one part and gives (default,
	 * default), and so does a message without the image prefix.
	 */
	public Point getImageSize(final int defaultValue) {
		final Point rtn = new Point(defaultValue, defaultValue);
		if(message.startsWith(PRE_IMAGE)) {
			try {
				final String size = message.substring(PRE_IMAGE.length());
				final String[] xy = size.split("x");
				if(xy.length == 2) {
					rtn.x = Utils.getInt(xy[0], defaultValue);
					rtn.y = Utils.getInt(xy[1], defaultValue);
				} else {
					rtn.x = defaultValue;
					rtn.y = defaultValue;
				}
			} catch(Exception e) {}
		}
		return rtn;
	}
	
	/**
	 * Writes the size in the same WxH form that getImageSize reads; a path that FileInfo does not
	 * take as an image leaves message unchanged.
	 */
	public void setImageSize(final String imagePath) {
		if(FileInfo.isImage(imagePath)) {
			final Rect size = Drawables.getImageRect(imagePath);
			message = PRE_IMAGE + size.width() + "x" + size.height();
		}
	}
	
	/**
	 * Only image and audio entries are fetched, each into the per-user cache path from
	 * Utils.getCachePath; other file types are skipped.
	 */
	public void download() {
		final Html pageSaver = Html.getHtmlDownloader(user.context);
		if(fileList == null || fileList.size()==0) return;
		for(int i=0;i<fileList.size();i++) {
			final String path = fileList.get(i);
			if(FileInfo.isImage(path) || FileInfo.isAudio(path)) {
				final String cache = Utils.getCachePath(path, user.id);
				pageSaver.downloadDownloadable(path, cache);
			}
		}
	}
	
	public void at(final ArrayList<UserItem> atUsers) {
		this.atUsers = atUsers;
	}
	
	public void addFile(final String path) {
		fileList.add(path);
	}
	
	/**
	 * The order of the checks decides the label. A blank message is labelled as a file before a
	 * link, and falls through to return itself when neither exists. Friend requests are matched by
	 * prefix because a nickname follows the marker, while accept, refuse, finish and start must
	 * match the whole message, ignoring case. Any other text is returned as it is.
	 */
	public String getSummary() {
		if(message == null) return "";
		if (message.trim().length() == 0) {
			if(files.length() > 0) return "[" + user.context.getString(R.string.file) + "]";
			if(links.length() > 0) return "[" + user.context.getString(R.string.link) + "]";
		} else if(message.startsWith(PRE_AUDIO)) {
			return "[" + user.context.getString(R.string.audio) + "]";
		} else if(message.startsWith(PRE_LINK)) {
			return "[" + user.context.getString(R.string.link) + "]";
		} else if(message.startsWith(PRE_ACTION)) {
			return "[" + user.context.getString(R.string.app_name) + "]";
		} else if(message.startsWith(PRE_MAP)) {
			// The map payload is a key=value list parsed into an ItemImage; a link ending in .mp3
			// is labelled as audio, one ending in .mp4 as video, and anything else as a map.
			final String pre = PRE_MAP;
			final String xml = message.substring(pre.length());
			final ItemImage image = new ItemImage(Utils.string2map(xml, ";", "=", false));
			if(image.link != null && image.link.trim().toLowerCase().endsWith(".mp3")) {
				return "[" + user.context.getString(R.string.audio2) + "]";
			} else if(image.link != null && image.link.trim().toLowerCase().endsWith(".mp4")) {
				return "[" + user.context.getString(R.string.video) + "]";
			} else {
				return "[" + user.context.getString(R.string.map) + "]";
			}
		} else if(message.startsWith(PRE_IMAGE)) {
			return "[" + user.context.getString(R.string.image) + "]";
		} else if(message.startsWith(MESSAGE_NEWFRIEND_REQUEST)) {
			if(fromId.equals(user.id)) {
				return user.context.getString(R.string.session_newfriend_send);
			} else {
				return user.context.getString(R.string.session_newfriend_receive);
			}
		} else if(message.equalsIgnoreCase(MESSAGE_NEWFRIEND_ACCEPT)) {
			if(fromId.equals(user.id)) {
				return user.context.getString(R.string.session_newfriend_accept_send);
			} else {
				return user.context.getString(R.string.session_newfriend_accept_receive);
			}
		} else if(message.equalsIgnoreCase(MESSAGE_NEWFRIEND_REFUSE)) {
			if(fromId.equals(user.id)) {
				return user.context.getString(R.string.session_newfriend_refuse_send);
			} else {
				return user.context.getString(R.string.session_newfriend_refuse_receive);
			}
		} else if(message.equalsIgnoreCase(MESSAGE_FINISH)) {
			if(fromId.equals(user.id)) {
				return user.context.getString(R.string.session_finish_hint);
			} else {
				return user.context.getString(R.string.session_finish_message);
			}
		} else if(message.equalsIgnoreCase(MESSAGE_START)) {
			return user.context.getString(R.string.session_start_hint);
		} else if(message.startsWith(MESSAGE_COLUMN_DELETE)) {
			// ":columnuserdelete:Sports/42" splits to "Sports" and "42", giving "[Sports]" plus
			// the label; with no slash, the whole remainder goes in the brackets.
			final String column = message.substring(MESSAGE_COLUMN_DELETE.length());
			final String[] parts = column.split("/");
			return "[" + parts[0] + "]" + user.context.getString(R.string.session_column_user_delete);
		} else if(message.startsWith(MESSAGE_COLUMN_BLACK)) {
			final String column = message.substring(MESSAGE_COLUMN_BLACK.length());
			final String[] parts = column.split("/");
			return "[" + parts[0] + "]" + user.context.getString(R.string.session_column_user_black);
		}
		return message;
	}
	
	/**
	 * Typed payloads give "" so that only plain text, notice markers included, comes back as
	 * displayable text.
	 */
	public String getMessage() {
		if(message.startsWith(PRE_AUDIO)) {
			return "";
		} else if(message.startsWith(PRE_IMAGE)) {
			return "";
		} else if(message.startsWith(PRE_LINK)) {
			return "";
		} else if(message.startsWith(PRE_ACTION)) {
			return "";
		} else if(message.startsWith(PRE_MAP)) {
			return "";
		} else {
			return message;
		}
	}
	
	/**
	 * Gives the raw message only when it is neither a notice marker nor a typed payload and has
	 * non-blank text; every other case gives null.
	 */
	public String getMeaningMessage() {
		if (message != null
				&& !message.startsWith(MESSAGE_NEWFRIEND_REQUEST)
				&& !message.equalsIgnoreCase(MESSAGE_NEWFRIEND_ACCEPT)
				&& !message.equalsIgnoreCase(MESSAGE_NEWFRIEND_REFUSE)
				&& !message.equalsIgnoreCase(MESSAGE_FINISH)
				&& !message.equalsIgnoreCase(MESSAGE_START)
				&& !message.startsWith(MESSAGE_COLUMN_DELETE)
				&& !message.startsWith(MESSAGE_COLUMN_BLACK)) {
			final String rtn = getMessage();
			if (rtn != null && rtn.trim().length() > 0) {
				return message;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * The first file comes before the first link; null when both lists are empty.
	 */
	public String getPath() {
		if(fileList!=null && fileList.size()>0) return fileList.get(0);
		if(linkList!=null && linkList.size()>0) return linkList.get(0);
		return null;
	}
	
	/**
	 * Uses the same marker set that getMeaningMessage excludes, so a message is a notice exactly
	 * when getMeaningMessage rejects it for being a marker.
	 */
	public boolean isNotice() {
		boolean result = false;
		if (message != null) {
			if (message.startsWith(MESSAGE_NEWFRIEND_REQUEST)) {
				result = true;
			} else if (message.equalsIgnoreCase(MESSAGE_NEWFRIEND_ACCEPT)) {
				result = true;
			} else if (message.equalsIgnoreCase(MESSAGE_NEWFRIEND_REFUSE)) {
				result = true;
			} else if (message.equalsIgnoreCase(MESSAGE_FINISH)) {
				result = true;
			} else if (message.equalsIgnoreCase(MESSAGE_START)) {
				result = true;
			} else if (message.startsWith(MESSAGE_COLUMN_DELETE)) {
				result = true;
			} else if (message.startsWith(MESSAGE_COLUMN_BLACK)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * For each file, deletes the cached copy and the cached thumbnail, taking the local path from
	 * the cache URI. An exception ends the loop silently, so later files keep their cache.
	 */
	public void removeFiles() {
		try {
			for(int j=0;j<fileList.size();j++) {
				String cache = Utils.getCachePath(fileList.get(j), user.id);
				File file = new File(Uri.parse(cache).getPath());
				if(file.exists()) file.delete();
				final String thumbnailpath = Url.getThumbnailPath(user, fileList.get(j));
				cache = Utils.getCachePath(thumbnailpath, user.id);
				File thumbnailfile = new File(Uri.parse(cache).getPath());
				if(thumbnailfile.exists()) thumbnailfile.delete();
			}
		} catch (Exception e) {}
	}

	/**
	 * Callback that receives the ChatContent parsed from a server reply; send and sendToColumn run
	 * it on the UI thread.
	 */
	public static abstract class OnChatContentReady {
		public abstract void run(ChatContent content);
	}
	
	public static abstract class OnChatContentsReady {
		public abstract void run(ArrayList<ChatContent> contents);
	}
	
	/**
	 * With silent, submit runs on the calling thread, onFinish runs right after it, and the
	 * progress and reply callbacks return at once, so no toast is shown, nothing goes into
	 * sessionCache and onShare never runs. Without silent, the work runs on a new thread and
	 * onFinish is posted to the UI thread, which needs user.context to be an Activity. A reply can
	 * be null, an "Error:" text whose remainder is shown, or a serialized ChatContent that is
	 * cached and passed to onShare.
	 */
	public static void send(final User user, final ArrayList<ChatContent> contents, 
			final OnChatContentReady onShare, final Runnable onFinish, final boolean silent) {
		if(contents.size()==0) return;
		final Context context = user.context;
		final Uploader uploader = new Uploader(context, new LogList.OnLog() {
			@Override public void run(final Context context, final int index, final String hint) {}
		}, new Uploader.UploaderProgressListener() {
			@Override
			public void run(final Context context, final long totalSize, final long uploadedTotalSize,
					final int totalFiles, final int fileIndex, final String fileName, final long fileSize,
					final long uploadedFileSize, final String error) {
				if(silent) return;
				if(error != null) {
					Alert.toast(context, R.string.error_send);
				} else {
					// The multiplication is done in long before dividing, so 50 of 200 bytes gives
					// 25; a total of 0 shows 100 instead of dividing by zero.
					final int percent = totalSize==0 ? 100 : (int)(100 * uploadedTotalSize / totalSize);
					Progress.show(context, percent + "%");
				}
			}
		}, new Utils.StringRunnable() {
			@Override public void run(final String rtn) {
				if(silent) return;
				try {
					if(rtn == null) {
						Alert.toast(context, R.string.error_send);
					} else if(rtn.startsWith("Error:")) {
						Alert.toast(context, rtn.substring("Error:".length()));
					} else {
						final ChatContent rtnContent = new ChatContent(user).parse(rtn);
						if(rtnContent.id == null) {
							Alert.toast(context, R.string.error_send);
						} else {
							user.sessionCache.add(rtnContent);
							if(onShare != null) {
								((Activity)context).runOnUiThread(new Runnable() {
									@Override public void run() {
										onShare.run(rtnContent);
									}
								});
							}
						}
					}
				} catch(Error e) {} catch(Exception e) {}
			}
		});
		if (silent) {
			submit(user, uploader, contents, true);
			if(onFinish != null) onFinish.run();
		} else {
			new Thread() {
				@Override public void run() {
					submit(user, uploader, contents, false);
					if(onFinish != null) ((Activity)user.context).runOnUiThread(onFinish);
				}
			}.start();
		}
	}
	
	/**
	 * Works like the non-silent path of send, but always runs on a background thread, always shows
	 * progress and does not add the reply to user.sessionCache.
	 */
	public static void sendToColumn(final User user, final ArrayList<ChatContent> contents,
			final OnChatContentReady onShare, final Runnable onFinish) {
		if (contents.size() == 0)
			return;
		final Context context = user.context;
		final Uploader uploader = new Uploader(context,
				new LogList.OnLog() {
					@Override
					public void run(Context context2, int index, String hint) {
					}
				}, new Uploader.UploaderProgressListener() {
					@Override
					public void run(Context context2, long totalSize, long uploadedTotalSize, int totalFiles,
							int fileIndex, String fileName, long fileSize,
							long uploadedFileSize, String error) {
						if (error != null) {
							Alert.toast(context2, R.string.error_send);
						} else {
							int percent = totalSize == 0 ? 100 : (int) (100 * uploadedTotalSize / totalSize);
							Progress.show(context2, percent + "%");
						}
					}
				}, new Utils.StringRunnable() {
					@Override
					public void run(final String rtn) {
						try {
							if (rtn == null) {
								Alert.toast(context, R.string.error_send);
							} else if (rtn.startsWith("Error:")) {
								Alert.toast(context, rtn.substring("Error:".length()));
							} else {
								final ChatContent rtnContent = new ChatContent(user).parse(rtn);
								if (rtnContent.id == null) {
									Alert.toast(context, R.string.error_send);
								} else {
									if (onShare != null) {
										((Activity) context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												onShare.run(rtnContent);
											}
										});
									}
								}
							}
						} catch (Error e) {
						} catch (Exception e) {}
					}
				});
		new Thread() {
			@Override
			public void run() {
				submit(user, uploader, contents, false);
				if (onFinish != null)
					((Activity) user.context).runOnUiThread(onFinish);
			}
		}.start();
	}
	
	/**
	 * Skips a content when it is null, has a null toId, has a domain that fails isHostLabel, or
	 * fails to upload its files. Each content has its own try, so one failure does not stop the
	 * rest. The progress display is hidden at the end even in silent mode.
	 */
	private static void submit(final User user, final Uploader uploader, final ArrayList<ChatContent> contents, final boolean silent) {
		for (int i = 0; i < contents.size(); i++) {
			try {
				final ChatContent content = contents.get(i);
				if (content != null && content.toId != null && isHostLabel(content.toDomain)) {
					if (content.uploadFiles(silent)) {
						// the "domain" placeholder in the host is replaced by the receiver's domain
						final String url = "http://domain.chathost.example/share/add.php".replace("domain", content.toDomain) + "?" + user.getUrlArgu();
						// getPostMap is built only after uploadFiles has succeeded, so the files
						// field carries the uploaded values rather than the local paths.
						uploader.start(content.getPostMap(), null, url, null, false);
					}
				}
			} catch (Error e) {} catch (Exception e) {}
		}
		Progress.hide(user.context);
	}
	
	/**
	 * Accepts only non-empty strings of ASCII letters, digits, '-', '.' and '_'; "chat-1.a_b"
	 * passes, while "a/b" or "a:80" fail, and so their content is skipped before the host string
	 * is built.
	 */
	private static boolean isHostLabel(final String domain) {
		if (domain == null || domain.length() == 0) return false;
		for (int i = 0; i < domain.length(); i++) {
			final char c = domain.charAt(i);
			final boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_';
			if (!ok) return false;
		}
		return true;
	}
	
	/**
	 * The message is decoded before its prefix is tested. A map or link payload is parsed,
	 * uploaded through its item and encoded back into message from toXML. Each file is then
	 * uploaded, and the first null result returns false. fileList is swapped only after every file
	 * succeeds, but a rewritten map or link message stays in place even when a file later fails. A
	 * null progress callback is passed in silent mode.
	 */
	private boolean uploadFiles(final boolean silent) {
		final String m = Encode.decode(message);
		if(m.startsWith(PRE_MAP)) {
			final String pre = PRE_MAP;
			final String xml = m.substring(pre.length());
			final ItemImage image = new ItemImage(Utils.string2map(xml, ";", "=", false));
			if(!image.upload(user, silent ? null : new Utils.StringRunnable() {
				@Override public void run(String progress) {
					Progress.show(user.context, progress);
				}})) return false;
			message = Encode.encode(PRE_MAP + image.toXML());
		} else if(m.startsWith(PRE_LINK)) {
			final String pre = PRE_LINK;
			final String xml = m.substring(pre.length());
			final ItemLink link = new ItemLink(Utils.string2map(xml, ";", "=", false));
			if(!link.upload(user, silent ? null : new Utils.StringRunnable() {
				@Override public void run(String progress) {
					Progress.show(user.context, progress);
				}})) return false;
			message = Encode.encode(PRE_LINK + link.toXML());
		}
		if(fileList!=null && fileList.size() > 0) {
			final ArrayList<String> list = new ArrayList<String>();
			for(int i=0;i<fileList.size();i++) {
				final String tmp = Url.uploadFile(user, fileList.get(i), "chat", silent ? null : new Utils.StringRunnable() {
					@Override public void run(String progress) {
						Progress.show(user.context, progress);
					}});
				if(tmp == null) return false;
				list.add(tmp);
			}
			fileList = list;
		}
		return true;
	}
	
	private HashMap<String, String> getPostMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", user.getShownName());
		map.put("fromId", user.id);
		map.put("fromDomain", user.domain);
		map.put("fromSex", String.valueOf(user.profile.sex));
		map.put("toId", toId);
		map.put("toDomain", toDomain);
		map.put("toSex", String.valueOf(toSex));
		map.put("message", message);
		
		if(atUsers != null && atUsers.size() > 0) {
			String at = "";
			for(int i=0;i<atUsers.size();i++) {
				final UserItem item = atUsers.get(i);
				final String s = "@" + item.getShownName(user);
				if(message.contains(s)) {
					if(at.length() > 0) at += ",";
					at += item.id;
				}
			}
			map.put("at", at);
			atUsers = null;
		}
		
		files = "";
		if(fileList.size() > 0) {
			for(int i=0;i<fileList.size();i++) {
				if(!files.equals("")) files += ",";
				files += fileList.get(i);
			}
		}
		map.put("files", files);
		links = "";
		if(linkList.size() > 0) {
			for(int i=0;i<linkList.size();i++) {
				if(!links.equals("")) links += ",";
				links += linkList.get(i);
			}
		}
		map.put("links", links);
		
		return map;
	}
	
	/**
	 * Marks the sender as unread, saves the user, then broadcasts an intent whose url starts with
	 * the shortcut matching the notice marker; a friend request also carries the encoded nickname
	 * that follows the marker. Comparing with the constant first keeps a null message from
	 * throwing, and any error or exception is swallowed.
	 */
	public void notice() {
		try {
			user.addUnRead(fromId);
			user.save();
			final Intent intent = new Intent("torsalor.up.noza.CHATRECEIVED");
			if(message != null && message.startsWith(MESSAGE_NEWFRIEND_REQUEST)) {
				intent.putExtra("url", SHORTCUT_NEWFRIEND_REQUEST + "?id=" + fromId + "&domain=" + fromDomain
						+ "&counterpartnickname=" + Encode.encode(message.substring(MESSAGE_NEWFRIEND_REQUEST.length())));
			} else if(MESSAGE_NEWFRIEND_ACCEPT.equalsIgnoreCase(message)) {
				intent.putExtra("url", SHORTCUT_NEWFRIEND_ACCEPT + "?id=" + fromId + "&domain=" + fromDomain);
			} else if(MESSAGE_NEWFRIEND_REFUSE.equalsIgnoreCase(message)) {
				intent.putExtra("url", SHORTCUT_NEWFRIEND_REFUSE + "?id=" + fromId + "&domain=" + fromDomain);
			} else if(MESSAGE_START.equalsIgnoreCase(message)) {
				intent.putExtra("url", SHORTCUT_START + "?id=" + fromId + "&domain=" + fromDomain);
			} else if(MESSAGE_FINISH.equalsIgnoreCase(message)) {
				intent.putExtra("url", SHORTCUT_FINISH + "?id=" + fromId + "&domain=" + fromDomain);
			} else {
				intent.putExtra("url", SHORTCUT + "?id=" + fromId + "&domain=" + fromDomain);
			}
			user.context.sendBroadcast(intent);
			ChatContent.showNotification(this);
		} catch(Error e) {} catch(Exception e) {}
	}
	
	/**
	 * Skipped while the app is shown with a chat dialog for this sender, and always skipped for
	 * start, finish, accept and refuse. Friend requests use notification id 30001 and all other
	 * messages use 30000, the same two ids that hideNotification clears.
	 */
	private static void showNotification(final ChatContent content) {
		try {
			if((!Noza.isShown || Chat.dialog==null || !Chat.dialog.isTa(content.fromId))
					&&!MESSAGE_START.equalsIgnoreCase(content.message) 
					&&!MESSAGE_FINISH.equalsIgnoreCase(content.message) 
					&&!MESSAGE_NEWFRIEND_ACCEPT.equalsIgnoreCase(content.message)
					&&!MESSAGE_NEWFRIEND_REFUSE.equalsIgnoreCase(content.message)) {
				if(content.message != null && content.message.startsWith(MESSAGE_NEWFRIEND_REQUEST)) {
					final String nTitle = content.user.context.getString(R.string.session_newfriend_ticker);
					final String nMessage = content.user.context.getString(R.string.session_newfriend_message);
					Utils.showNotification(content.user, 30001, nTitle, nMessage, 
							SHORTCUT_NEWFRIEND_REQUEST + "?id=" + content.fromId + "&domain=" + content.fromDomain
							+ "&counterpartnickname=" + Encode.encode(content.message.substring(MESSAGE_NEWFRIEND_REQUEST.length())));
				} else {
					final String nTitle = content.user.context.getString(R.string.share_new_ticker);
					final String nMessage = content.user.context.getString(R.string.share_new_message);
					Utils.showNotification(content.user, 30000, nTitle, nMessage,
							SHORTCUT + "?id=" + content.fromId + "&domain=" + content.fromDomain);
				}
			}
		} catch(Error e) {} catch(Exception e) {}
	}
	
	public static void hideNotification(final Context context) {
		try {
			Utils.hideNotification(context, 30000);
			Utils.hideNotification(context, 30001);
		} catch(Error e) {} catch(Exception e) {}
	}
	
	/**
	 * Abstract supplier whose get returns a ChatContent on request.
	 */
	public static abstract class ChatContentGetter {
		public abstract ChatContent get();
	}

}
