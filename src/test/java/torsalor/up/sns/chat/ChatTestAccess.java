package torsalor.up.sns.chat;

import torsalor.noza.NozaLayout;
import torsalor.up.sns.user.User;

/** ChatTest's steps for tests in other packages. */
public class ChatTestAccess {

	public static void send(NozaLayout from, String toId, String text) throws Exception {
		ChatTest.send(from, toId, text);
	}

	/** The last message of user's session with counterpart, from its session file. */
	public static String lastMessage(User user, String counterpart) {
		final SessionCache.Session session = new SessionCache.Session(user, counterpart, null, 0).read();
		return session.items.isEmpty() ? null : session.items.get(session.items.size() - 1).message;
	}
}
