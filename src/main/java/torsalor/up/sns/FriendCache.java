/*
 * Keeps one user's friend entries in memory and mirrors them to a per-user file named friends.cfg.
 * The items list holds every entry and is what gets saved and searched. friendList and blackList
 * split the same entries by isBlack and are what the UI indexes into. read() fills the lists from
 * the file, one Friend per line. syncWithServer replaces all three lists from lines returned by
 * the server and saves them. The add and remove methods update the matching display list and
 * rewrite the file only when items changes.
 */
package torsalor.up.sns;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;

public class FriendCache {
    
    /**
     * Combined list of every entry, blacklisted or not; save writes it out and findFriend searches
     * it.
     */
    private final ArrayList<Friend> items = new ArrayList<Friend>();
    
    /**
     * Kept sorted with Friend.CompratorForFriend, so the index passed to getFriend follows that
     * order.
     */
    private final ArrayList<Friend> friendList = new ArrayList<Friend>();
    public int sizeOfFriend() {return friendList.size();}
    public Friend getFriend(int index) {return friendList.get(index);}
    public void addFriend(Friend friend) {
    	friendList.add(friend);
    	// The list is re-sorted on each insert so row indexes stay in comparator order right away.
    	Collections.sort(friendList, new Friend.CompratorForFriend());
    	// The check uses List.contains, which relies on Friend equality. Re-adding an entry
    	// already in items changes only the display list and skips the file write.
    	if (!items.contains(friend)) {
    		items.add(friend);
    		save();
    	}
    }
    public void removeFriend(Friend friend) {
    	friendList.remove(friend);
    	if (items.contains(friend)) {
    		items.remove(friend);
    		save();
    	}
    }
    
    /**
     * Same role as friendList, but for blacklisted entries, with the same sort-on-insert rule.
     */
    private final ArrayList<Friend> blackList = new ArrayList<Friend>();
    public int sizeOfBlack() {return blackList.size();}
    public Friend getBlack(int index) {return blackList.get(index);}
    public void addBlack(Friend friend) {
    	blackList.add(friend);
    	Collections.sort(blackList, new Friend.CompratorForFriend());
    	if (!items.contains(friend)) {
    		items.add(friend);
    		save();
    	}
    }
    public void removeBlack(Friend friend) {
    	blackList.remove(friend);
    	if (items.contains(friend)) {
    		items.remove(friend);
    		save();
    	}
    }
    
    private final User user;
    
    public FriendCache(User user) {
    	this.user = user;
    }
    
    /**
     * Reads from disk and returns this so the call can be chained after construction; with no
     * path, no file or blank content, items ends up empty.
     */
    public FriendCache read() {
    	items.clear();
    	final String path = getCfgPath(user.id);
		if (path != null) {
	        final byte[] bytes = Utils.getFileContent(path);
	        if (bytes != null) {
                // Decodes with the platform default charset, the same one save uses through
                // getBytes(), so a file written and read on one device round-trips.
                final String content = new String(bytes);
		        if (content.trim().length() != 0) {
		        	// Unlike sync, every line is kept here, even if it parses to an entry with a
		        	// null id.
		        	final String[] lines = content.split("\n");
		        	if (lines.length != 0) {
		        		int i;
		    			for (i = 0; i < lines.length; i++) {
		    				final Friend item = new Friend(lines[i]);
		    				items.add(item);
			        	}
		    			// Second pass routes each parsed entry to blackList or friendList by its
		    			// black flag.
		    			for (i = 0; i < items.size(); i++) {
		    				final Friend f = items.get(i);
		    				if (f.isBlack()) {
			    				blackList.add(f);
			    			} else {
			    				friendList.add(f);
			    			}
		    			}
		        	}
		        }
			}
		}
	    return this;
    }
    
	/**
	 * Both callbacks hide the progress dialog if one was shown and then run onFinish, so callers
	 * get control back either way. Only the second callback touches the lists; on the first, the
	 * cached data stays as it was.
	 */
	public void syncWithServer(
            final boolean showProgress,
            final Runnable onFinish
    ) {
    	final Context context = user.context;
    	if (showProgress) Progress.show(context, context.getString(R.string.waiting));
    	final String url = "http://friend.social.example/all.php?" + user.getUrlArgu();
    	Network.getLines(user, url, new Utils.StringRunnable() {
    		@Override public void run(String rtn) {
    			if (showProgress) Progress.hide(context);
    			if (onFinish != null) onFinish.run();
    		}
    	}, new Utils.StringListRunnable() {
    		@Override public void run(ArrayList<String> lines) {
    			// All three lists are cleared first, so a sync fully replaces local state rather
    			// than merging with it.
    			items.clear();
    			blackList.clear();
    			friendList.clear();
    			for (int i = 0; i < lines.size(); i++) {
    				final Friend friend = new Friend(lines.get(i));
    				// Lines whose parsed id is null are dropped. add() neither sorts nor saves, so
    				// both are done once after the loop.
    				if (friend.id != null) add(friend);
    			}
    			Collections.sort(friendList, new Friend.CompratorForFriend());
    			Collections.sort(blackList, new Friend.CompratorForFriend());
    			// Persisting here lets a later read() start from the server's last answer.
    			save();
        		if (showProgress) Progress.hide(context);
        		if (onFinish != null) onFinish.run();
    		}
    	});
    }
	
	/**
	 * Only friendList is scanned, so blacklisted entries never count as pending requests.
	 */
	public boolean hasUnAcceptRequest() {
		boolean result = false;
		for (int i = 0; i < friendList.size(); i++) {
			final Friend f = friendList.get(i);
			if (f.isUnAccept()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Searches items, so blacklisted entries are found too; returns null on no match, including
	 * when friendId is null, since equals(null) is false.
	 */
	public Friend findFriend(final String friendId) {
		Friend result = null;
		for (int i = 0; i < items.size(); i++) {
			final Friend f = items.get(i);
			if (f.id != null && f.id.equals(friendId)) {
				result = f;
				break;
			}
		}
		return result;
	}

    /**
     * Caller must sort and save afterwards.
     */
    private void add(Friend friend) {
    	items.add(friend);
    	if (friend.isBlack()) {
    		blackList.add(friend);
    	} else {
    		friendList.add(friend);
    	}
    }
    
	/**
	 * Joins each entry's toString with "\n" and no trailing newline; items rendering as "a" and
	 * "b" produce "a\nb". Entries whose toString is null are skipped.
	 */
	private void save() {
		final String path = getCfgPath(user.id);
		if (path != null) {
			String rtn = "";
			for (int i = 0; i < items.size(); i++) {
				final String str = items.get(i).toString();
				if (str != null) {
					if (!rtn.equals("")) rtn += "\n";
					rtn += str;
				} 
			}
	        final byte[] bytes = rtn.getBytes();
			Utils.putFileContent(path, bytes);
		}
	}
	
	/**
	 * A null user root yields a null path, which read and save treat as "no storage": nothing is
	 * loaded or written.
	 */
	private static String getCfgPath(final String userid) {
		final String root = Utils.getUserRoot(userid);
		return (root == null ? null : root + "/friends.cfg");
	}
	
}
