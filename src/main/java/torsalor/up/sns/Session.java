/*
 * Groups chat records from the chats table of the user's SQLite database into one Session per
 * counterpart. getAll reads every row newest first and sends each one to the session of the other
 * party: toId when the user sent it, fromId otherwise. find creates that session on demand.
 * refresh reloads a single session oldest first. createSummary turns a session into display data
 * and drops sessions whose friend is blacklisted.
 */
package torsalor.up.sns;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Log;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.ImageButton;

public class Session {
	public final String counterpartId;
	public final String counterpartDomain;
	public final int counterpartSex;
	/**
	 * The order depends on the loader: getAll adds records newest first, while refresh stores them
	 * in ascending fromDate.
	 */
	public final ArrayList<ChatContent> contents;

	public Session(String counterpartId, String counterpartDomain, int counterpartSex) {
		this.counterpartId = counterpartId;
		this.counterpartDomain = counterpartDomain;
		this.counterpartSex = counterpartSex;
		this.contents = new ArrayList<ChatContent>();
	}

	/**
	 * Removes each record, then empties the list; any exception is swallowed.
	 */
	public void remove() {
		try {
			ChatContent chat;
			for (int i = 0; i < contents.size(); i++) {
				chat = contents.get(i);
				if (chat != null) chat.remove();
			}
			contents.clear();
		} catch (Exception e) {

		}
	}

	/**
	 * Replaces contents with every row where the counterpart is sender or receiver. The cursor and
	 * database are closed in the finally block, Errors are ignored and Exceptions are logged.
	 */
	public void refresh(User user) {
		try {
			try {
				SQLiteDatabase db = user.getDatabase();
				String id = String.valueOf(counterpartId);
				Cursor cursor = db.rawQuery("SELECT * from chats where fromId=? or toId=? order by fromDate;", new String[] { id, id });
				try {
					contents.clear();
					ChatContent share;
					for (int index = 0; index < cursor.getCount(); index++) {
						cursor.moveToPosition(index);
						share = new ChatContent(user, cursor);
						contents.add(share);
					}
				} finally {
					cursor.close();
					db.close();
				}
			} catch (Error e) {

			}
		} catch (Exception e) {
			Log.log("Session.getAll", 1, e.getLocalizedMessage(), user.id);
		}
	}

	/**
	 * True only when the last element's message equals ":finish", ignoring case; an empty session
	 * is never finished.
	 */
	public boolean isFinished() {
		if (contents.size() == 0) {
			return false;
		} else {
			ChatContent chat = contents.get(contents.size() - 1);
			return (chat.message != null && chat.message.equalsIgnoreCase(":finish"));
		}
	}

	/**
	 * Returns the summary of the first element, and an empty string when there are none.
	 */
	public String getLastMessage(Context context) {
		if (contents.size() == 0) {
			return "";
		} else {
			ChatContent chat = contents.get(0);
			return chat.getSummary();
		}
	}

	/**
	 * A null database gives an empty list. For user A, a row from A to B and a row from B to A
	 * both land in B's session.
	 */
	public static ArrayList<Session> getAll(User user) {
		ArrayList<Session> sessions = new ArrayList<Session>();
		SQLiteDatabase db = user.getDatabase();
		if (db == null) return sessions;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * from chats order by fromDate DESC;", null);
			Session session;
			ChatContent share;
			for (int index = 0; index < cursor.getCount(); index++) {
				cursor.moveToPosition(index);
				share = new ChatContent(user, cursor);
				if (user.id.equals(share.fromId)) {
					session = find(sessions, share.toId, share.toDomain, share.toSex);
				} else {
					session = find(sessions, share.fromId, share.fromDomain, share.fromSex);
				}
				session.contents.add(share);
			}
			cursor.close();
			db.close();
		} catch (Error e) {
			Log.log("Session.getAll", 1, e.getLocalizedMessage(), user.id);
		} catch (Exception e) {
			Log.log("Session.getAll", 1, e.getLocalizedMessage(), user.id);
		} finally {
			if (cursor != null) cursor.close();
			db.close();
		}
		return sessions;
	}

	/**
	 * Matches on counterpartId alone, so domain and sex come from whichever record created the
	 * session. When nothing matches, the new session is appended to the caller's list.
	 */
	public static Session find(ArrayList<Session> sessions, String counterpartId, String counterpartDomain, int counterpartSex) {
		Session session;
		for (int i = 0; i < sessions.size(); i++) {
			session = sessions.get(i);
			if (session.counterpartId.equals(counterpartId)) return session;
		}
		session = new Session(counterpartId, counterpartDomain, counterpartSex);
		sessions.add(session);
		return session;
	}

	/**
	 * Returns null if building the summary throws. If the friend is blacklisted, it also clears
	 * unread markers for the counterpart, removes this session's records and returns null.
	 */
	public SessionSummary createSummary(NozaLayout upLayout) {
		SessionSummary sessionSummary = null;
		try {
			sessionSummary = new SessionSummary(upLayout, this);
			if (sessionSummary.localFriend != null && sessionSummary.localFriend.isBlack()) {
				upLayout.user.removeUnRead(counterpartId);
				this.remove();
				sessionSummary = null;
			}
		} catch (Error e) {
			sessionSummary = null;
		} catch (Exception e) {
			sessionSummary = null;
		}
		return sessionSummary;
	}

	/**
	 * The nickname is the local friend's, or the random-chat label followed by the counterpart's
	 * sex name.
	 */
	public static class SessionSummary {
		public final String counterpartId;
		public final String counterpartDomain;
		public final int counterpartSex;
		public final String nickname;
		public final String lastMessage;
		private final NozaLayout upLayout;
		Friend localFriend = null;

		private SessionSummary(NozaLayout upLayout, Session session) {
			this.upLayout = upLayout;
			this.counterpartId = session.counterpartId;
			this.counterpartDomain = session.counterpartDomain;
			this.counterpartSex = session.counterpartSex;
			localFriend = upLayout.findFriend(counterpartId);
			nickname = (localFriend == null) ? (upLayout.context.getString(R.string.randomchat) + "(" + Profile.getSexName(upLayout.context, counterpartSex) + ")") : localFriend.nickname;
			this.lastMessage = session.getLastMessage(upLayout.context);
			if (localFriend == null) {
				// A counterpart with no local friend gets a placeholder Friend with status -100,
				// so setImage always has a friend to read.
				localFriend = new Friend();
				localFriend.id = this.counterpartId;
				localFriend.domain = this.counterpartDomain;
				localFriend.sex = this.counterpartSex;
				localFriend.status = -100;
			}
		}

		/**
		 * The tag holds the friend id, so a bitmap arriving after the view was reused for another
		 * id is ignored.
		 */
		public void setImage(final ImageButton view) {
			view.setTag(localFriend.id);
			localFriend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
				@Override
				public void run(Bitmap bmp) {
					if (localFriend.id.equals(view.getTag())) view.setImageBitmap(bmp);
				}
			}, 128, true, R.drawable.file_unknown);
		}
	}
}
