/*
 * Keeps the user's chat list: one summary per counterpart, stored newest first in session.cfg as
 * one serialized ChatContent per line. Each counterpart's full history lives in its own .session
 * file, handled by Session. New messages go through add, which appends to that history file, moves
 * the counterpart's summary to the front and rewrites the list; update and remove also touch both
 * files. _sync pulls pending items from the server, acknowledges each one and stores it through
 * add. Summary and Session's private constructor take the counterpart to be whichever side of a
 * message is not the current user.
 */
package torsalor.up.sns.chat;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.Friend;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class SessionCache {
	
	private final User user;
	private final ArrayList<Summary> items = new ArrayList<Summary>();
	
	public SessionCache(final User user) {
		this.user = user;
	}
	
	
	
	/**
	 * Skips blank lines and items missing a sender or receiver id. A later line for a counterpart
	 * already loaded is dropped, so the first line wins, which is the newest because add writes
	 * new summaries at the front. Any error stops parsing but keeps what was loaded; a missing or
	 * blank file leaves the list empty.
	 */
	public SessionCache read() {
		items.clear();
		try {
			String cfgPath = getCfgPath(user);
			if (cfgPath != null) {
				byte[] content = Utils.getFileContent(cfgPath);
				if (content != null) {
					String text = new String(content);
					if (text.trim().length() != 0) {
						String[] lines = text.split("\n");
						if (lines.length != 0) {
							boolean needSave = false;
							for (int i = 0; i < lines.length; i++) {
								if (lines[i].trim().length() == 0) continue;
								ChatContent chatItem = new ChatContent(user).parse(lines[i]);
								if (chatItem.fromId == null || chatItem.fromId.trim().length() == 0) continue;
								if (chatItem.toId == null || chatItem.toId.trim().length() == 0) continue;
								Summary newCache = new Summary(chatItem); 
								// Duplicate counterpart: drop it and rewrite the file afterwards
								if (contains(newCache)) {
									needSave = true;
								} else {
									items.add(newCache);
								}
							}
							if (needSave) save();
							return this;
						}
					}
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
		return this;
	}
	
	/**
	 * Writes the whole list joined by newlines with no trailing newline; an empty list writes an
	 * empty file, and nothing happens when the user root is unavailable.
	 */
	private void save() {
		String path = getCfgPath(user);
		if (path != null) {
			String rtn = "";
			for (int i = 0; i < items.size(); i++) {
				String line = items.get(i).toString();
				if (line == null) continue;
				if (!rtn.equals("")) rtn += "\n";
				rtn += line;
			}
			byte[] content = rtn.getBytes();
			Utils.putFileContent(path, content);
		}
	}
	
	/**
	 * Removes duplicate counterparts in memory only, without saving. Walking backwards keeps the
	 * last occurrence and lets removal happen without shifting unvisited items: [A, B, A] becomes
	 * [B, A].
	 */
	public void clearInvalideSessions() {
		try {
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = items.size() - 1; i >= 0; i--) {
				Summary item = items.get(i);
				String tag = item.counterpartId;
				if (ids.contains(tag)) {
					items.remove(i);
				} else {
					ids.add(tag);
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	public boolean contains(final Summary newSummary) {
		for (int i = 0; i < items.size(); i++) {
			final Summary cache = items.get(i);
			if (cache.counterpartId != null && cache.counterpartId.equals(newSummary.counterpartId)) return true;
		}
		return false;
	}
	
	public int size() {
		return items.size();
	}
	
	public Summary get(final int index) {
		return items.get(index);
	}
	
	/**
	 * Items without both ids are ignored. The message is first appended to the counterpart's
	 * history file, then any old summary for that counterpart is replaced by a new one at the
	 * front. The final read reloads the list from the file just written, so the summaries held
	 * afterwards are new objects.
	 */
	public void add(final ChatContent chatItem) {
		if (chatItem == null || chatItem.fromId == null || chatItem.toId == null) return;
		Session newSession = new Session(chatItem).read();
		newSession.items.add(chatItem);
		newSession.save();
		Summary newSummary = new Summary(chatItem); 
		for (int i = 0; i < items.size(); i++) {
			Summary cache = items.get(i);
			if (cache.counterpartId != null && cache.counterpartId.equals(newSummary.counterpartId)) {
				items.remove(i);
				break;
			}
		}
		items.add(0, newSummary);
		save();
		read();
	}
	
	/**
	 * Replaces the message text of an item already stored, found by id. The summary is patched
	 * only when it belongs to the same counterpart and still shows this very item, but the list
	 * file is rewritten either way; in the history file only the first item with that id changes.
	 */
	public void update(final ChatContent chatItem) {
		if (chatItem == null || chatItem.id == null) return;
		Summary newSummary = new Summary(chatItem);
		for (int i = 0; i < items.size(); i++) {
			Summary cache = items.get(i);
			if (cache.counterpartId.equals(newSummary.counterpartId) && cache.content.id.equals(chatItem.id)) {
				items.get(i).content.message = chatItem.message;
				break;
			}
		}
		save();
		Session session = new Session(chatItem).read();
		for (int i = 0; i < session.items.size(); i++) {
			ChatContent item = session.items.get(i);
			if (item.id == null || !item.id.equals(chatItem.id)) continue;
			item.message = chatItem.message;
			break;
		}
		session.save();
	}
	
	/**
	 * The list is saved and the unread state cleared even when no summary matched.
	 */
	public void remove(final String counterpartId) {
		if (counterpartId == null) return;
		for (int i = 0; i < items.size(); i++) {
			Summary cache = items.get(i);
			if (cache.counterpartId == null || !cache.counterpartId.equals(counterpartId)) continue;
			items.remove(i);
			final String sessionPath = getSessionPath(user, cache.counterpartId);
			if (sessionPath != null) Utils.removeFiles(sessionPath);
			break;
		}
		save();
		user.removeUnRead(counterpartId);
	}
	
	public Summary findById(final String userid) {
		if (userid == null) return null;
		for (int i = 0; i < items.size(); i++) {
			Summary cache = items.get(i);
			if (userid.equals(cache.counterpartId)) return cache;
		}
		return null;
	}
	
	public void _sync() {
		try {
			String url = "http://domain.sharehost.example/share/get.php".replace("domain", user.domain);
			String response = Network.getContent(user.context, url + "?" + user.getUrlArgu());
			if (response != null && response.trim().length() != 0 && !response.equals("_NONE_")) {
				String[] items = response.split("\r\n");
				// The first line is a header; chat items follow
				if (items.length > 1) {
					ArrayList<ChatContent> itemList = new ArrayList<ChatContent>();
					for (int i = 1; i < items.length; i++) {
						itemList.add(new ChatContent(user).parse(items[i]));
					}
					for (int i = 0; i < itemList.size(); i++) {
						_receive(itemList.get(i));
					}
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Downloads the item, stamps toDate with the current time and reports its id to the done
	 * endpoint. A null reply is only logged and the item is not stored; a reply other than _OK_
	 * stores it without a notice; _OK_ stores it and raises the notice.
	 */
	private void _receive(final ChatContent chatItem) {
		try {
			chatItem.download();
			
			String doneUrl = "http://domain.sharehost.example/share/done.php".replace("domain", chatItem.user.domain);
			chatItem.toDate = System.currentTimeMillis();
			String rtn = Network.getContent(chatItem.user.context, doneUrl+ "?shareid=" + chatItem.id + "&toDate=" + chatItem.toDate + "&" + chatItem.user.getUrlArgu(), new LogList.OnLog() {
				@Override
				public void run(Context context, int type, String message) {
					LogList.log("ChatReceiver.done", type, message);
				}
			}, "UTF-8");
			
			if (rtn == null) {
				LogList.log("ChatReceiver.receive", LogList.LOG_TYPE_ERROR, "Null return when done.");
			} else if (!rtn.equals("_OK_")) {
				add(chatItem);
				LogList.log("ChatReceiver.receive", LogList.LOG_TYPE_ERROR, "Error return when done:" + rtn);
			} else {
				add(chatItem);
				chatItem.notice();
			}
		} catch (Error e) {
			LogList.log("ChatReceiver.receive", e);
		} catch (Exception e) {
			LogList.log("ChatReceiver.receive", e);
		}
	}
	
	/**
	 * Null when the user root cannot be resolved, which makes read and save do nothing.
	 */
	private static String getCfgPath(final User user) {
		final String userPath = Utils.getUserRoot(user.id);
		return (userPath == null ? null : (userPath + "/session.cfg"));
	}
	
	/**
	 * The file name comes from counterpartId, so the resolved path must stay inside the sessions
	 * folder; an id such as "../x" resolves outside it and yields null, and callers then skip
	 * reading, writing or deleting.
	 */
	private static String getSessionPath(final User user, final String counterpartId) {
		final String sessionPath = Utils.createUserDir(user.id, "/sessions");
		if (sessionPath == null) return null;
		final String path = sessionPath + "/" + counterpartId + ".session";
		return isInsideFolder(sessionPath, path) ? path : null;
	}
	
	private static boolean isInsideFolder(final String folder, final String path) {
		try {
			final String base = new File(folder).getCanonicalPath();
			final String target = new File(path).getCanonicalPath();
			// A separator is added to the base before the prefix test so that a sibling folder
			// such as sessions2 does not count as inside sessions. An IOException while resolving
			// counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * One counterpart's message history in append order; SessionCache edits items directly and
	 * then calls save.
	 */
	public static class Session {
		
		public final User user;
		public final String counterpartId;
		public final String counterpartDomain;
		public final int counterpartSex;
		public ArrayList<ChatContent> items = new ArrayList<ChatContent>();
		
		private Session(final ChatContent chatItem) {
			this.user = chatItem.user;
			if (user.id.equals(chatItem.fromId)) {
				counterpartId = chatItem.toId;
				counterpartDomain = chatItem.toDomain;
				counterpartSex = chatItem.toSex;
			} else {
				counterpartId = chatItem.fromId;
				counterpartDomain = chatItem.fromDomain;
				counterpartSex = chatItem.fromSex;
			}
		}
		public Session(final User user, final String counterpartId, final String counterpartDomain, final int counterpartSex) {
			this.user = user;
			this.counterpartId = counterpartId;
			this.counterpartDomain = counterpartDomain;
			this.counterpartSex = counterpartSex;
		}
		
		/**
		 * Uses the same line format as the list file but without the duplicate check: a line is
		 * skipped only when it is blank or lacks either id. A null path leaves the history empty.
		 */
		public Session read() {
			items.clear();
			String filePath = getSessionPath(user, counterpartId);
			if (filePath != null) {
				byte[] content = Utils.getFileContent(filePath);
				if (content != null) {
					String text = new String(content);
					if (text.trim().length() != 0) {
						String[] lines = text.split("\n");
						if (lines.length != 0) {
							for (int i = 0; i < lines.length; i++) {
								if (lines[i].trim().length() == 0) continue;
								ChatContent chatItem = new ChatContent(user).parse(lines[i]);
								if (chatItem.fromId == null || chatItem.toId == null) continue;
								items.add(chatItem);
							}
						}
					}
				}
			}
			return this;
		}
		
		private void save() {
			String path = getSessionPath(user, counterpartId);
			if (path != null) {
				String rtn = "";
				for (int i = 0; i < items.size(); i++) {
					String line = items.get(i).toString();
					if (line == null) continue;
					if (!rtn.equals("")) rtn += "\n";
					rtn += line;
				}
				byte[] content = rtn.getBytes();
				Utils.putFileContent(path, content);
			}
		}
		
		/**
		 * True only when the last message is ":finish" in any letter case; an empty history is not
		 * finished.
		 */
		public boolean isFinished() {
			if (items.size() == 0) return false;
			ChatContent cache = items.get(items.size() - 1);
			return (cache.message != null && cache.message.equalsIgnoreCase(":finish"));
		}
		
	}
	
	public static class Summary {
		
		public final User user;
		public final ChatContent content;
		public final String counterpartId;
		public final String counterpartDomain;
		public final int counterpartSex;
		
		UserItem userItem = null;
		
		public Summary(final ChatContent content) {
			this.user = content.user;
			this.content = content;
			if (user.id.equals(content.fromId)) {
				counterpartId = content.toId;
				counterpartDomain = content.toDomain;
				counterpartSex = content.toSex;
			} else {
				counterpartId = content.fromId;
				counterpartDomain = content.fromDomain;
				counterpartSex = content.fromSex;
			}
		}
		
		@Override
		public String toString() {
			// Gives an empty string when there is no content; save writes it as a blank line,
			// which read skips later.
			return (content == null ? "" : content.toString());
		}
		
		/**
		 * Fills a row's photo and name. With a cached profile this happens at once; otherwise the
		 * profile is retrieved, and the callback caches it and fills the views. A friend's
		 * nickname is shown when the counterpart is a friend, otherwise the random-chat label with
		 * the profile name in brackets. Exceptions caught here are shown as a toast.
		 */
		public void set(final ImageButton photo, final CnTextView name) {
			try {
				if (userItem != null) {
					Cacher.setRectIcon(user, photo, userItem.profile.photo);
					final Friend localFriend = user.friendCache.findFriend(counterpartId);
					name.setText(localFriend == null ? (user.context.getString(R.string.randomchat) + "(" + userItem.profile.getUserName(user.context) + ")") : localFriend.nickname);
				} else {
					UserItem.retrieve(user, counterpartId, new UserItem.OnUserItemReady() {
						@Override
						public void run(final UserItem item) {
							userItem = item;
							Cacher.setRectIcon(user, photo, userItem.profile.photo);
							final Friend localFriend = user.friendCache.findFriend(counterpartId);
							name.setText(localFriend == null ? (user.context.getString(R.string.randomchat) + "(" + userItem.profile.getUserName(user.context) + ")") : localFriend.nickname);
						}
					});
				}
			} catch (Exception e) {
				Alert.toast(user.context, "Exception:" + e.getLocalizedMessage());
			}
		}
		
	}
	
}
