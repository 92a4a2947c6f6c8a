/*
 * Holds one friend entry and its relation status, parsed from a semicolon-separated key=value
 * line. toString writes id, domain, sex, encoded nickname and status in that same format.
 * firstLetter is not written and is rebuilt from the nickname on parse. CompratorForFriend puts
 * requests waiting for this user first, then orders by first letter and nickname with a
 * Chinese-locale collator.
 */
package torsalor.up.sns;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.up.util.Encode;
import torsalor.up.util.PinYin;
import torsalor.up.util.Utils;

public class Friend {
	
	/**
	 * Status codes stored in status and written by toString. BLACK is -1 and FRIEND is 0.
	 */
	public static final int BLACK = -1;
	public static final int FRIEND = 0;
	private static final int WAITING_FOR_TA = 1;
	private static final int WAITING_FOR_ME = 2;
	
	public int status = FRIEND;
	public String id = null;
	public String domain = null;
	public int sex = 0;
	public String nickname = "";
	public String firstLetter = "";
	
	public Friend() {}
	
	public Friend(final String line) {
		// A blank line, or one without an id key, leaves the defaults: null id and FRIEND status.
		if (line == null || line.trim().equals("")) return ;
		final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
		if (map != null && map.containsKey("id")) {
			id = map.get("id");
			domain = map.get("domain");
			sex = Utils.getInt(map.get("sex"), 0);
			nickname = Encode.decode(map.get("nickname"));
			firstLetter = PinYin.getFirst(nickname);
			// A missing status key falls back to FRIEND.
			status = Utils.getInt(map.get("status"), FRIEND);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by id alone; a Friend whose id is null equals no object.
		return (obj instanceof Friend) && (id != null) && id.equals(((Friend)obj).id);
	}
	
	@Override
	public String toString() {
		String rtn = "";
		// String concatenation writes a null id or domain as the text "null".
		rtn += "id=" + id + ";";
		rtn += "domain=" + domain + ";";
		rtn += "sex=" + sex + ";";
		rtn += "nickname=" + Encode.encode(nickname) + ";";
		rtn += "status=" + status + ";";
		return rtn;
	}
	
	public boolean isBlack() {return status == BLACK;}
	public boolean isFriend() {return status == FRIEND;}
	public boolean isUnAccept() {return status == WAITING_FOR_ME;}
	public boolean isWaiting() {return status == WAITING_FOR_TA;}
	
	public abstract static class OnFriendsSelected {
		/**
		 * Single selection by default; a subclass overrides this to allow several.
		 */
		public boolean isMultipleSelection() {return false;};
		public abstract void run(ArrayList<Friend> selectedFriends);
	}
	
	public static class CompratorForFriend implements Comparator<Friend> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		
		@Override
		public int compare(final Friend f1, final Friend f2) {
			// Returns -1, 0 or 1. For example, a WAITING_FOR_ME friend against a FRIEND gives -1,
			// so pending requests sort first. First letters "z" and "Z" count as equal, so those
			// two fall back to comparing nicknames.
			long rtn = 0;
			if (f1.status == WAITING_FOR_ME && f2.status != WAITING_FOR_ME) {
				rtn = -1;
			} else if (f2.status == WAITING_FOR_ME && f1.status != WAITING_FOR_ME) {
				rtn = 1;
			} else if (f1.firstLetter.equalsIgnoreCase(f2.firstLetter)) {
				rtn = mCollator.compare(f1.nickname, f2.nickname);
			} else {
				rtn = mCollator.compare(f1.firstLetter, f2.firstLetter);
			}
			return rtn > 0 ? 1 : (rtn == 0 ? 0 : -1);
		}
		
		@Override
		public boolean equals(Object obj) {return true;}
		
	}
}
