/*
 * Holds one user record parsed from "key=value;" text and caches it as an encoded file under the
 * signed-in user's directory. retrieve reads that cache first and falls back to syncWithServer,
 * whose result is parsed, saved and delivered by UserItemFetchRunnable. A cache hit runs onReady
 * on the calling thread, while a server result runs it on the UI thread.
 */
package torsalor.up.sns.user;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.sns.Friend;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.FileInfo;

public class UserItem {
	
	public static abstract class OnUserItemReady {
		public abstract void run(UserItem item);
	}
	
	public static abstract class OnUserItemsReady {
		public abstract void run(ArrayList<UserItem> items);
	}
	
	public String id = null;
	public String domain = null;
	public String labels = null;

	public final Profile profile = new Profile();
	
	private UserItem() {}
	public UserItem(String content) {
		this();
		set(content);
	}
	
	private void set(String content) {
		// The same map feeds both the id, domain and labels fields and Profile.set.
		final HashMap<String, String> map = Utils.string2map(content, ";", "=", false);
		if (map == null) return;
		id = map.containsKey("id") ? map.get("id") : null;
		domain = map.containsKey("domain") ? map.get("domain") : null;
		labels = map.containsKey("labels") ? map.get("labels") : null;
		profile.set(map);
	}
	
	/**
	 * Prefers the friend nickname cached for this id and falls back to the profile name.
	 */
	public String getShownName(User user) {
		final Friend friend = user.friendCache.findFriend(id);
		if (friend != null) return friend.nickname;
		return profile.getUserName(user.context);
	}
	
	/**
	 * Gives the company, followed by the site in parentheses when one is set; it returns an empty
	 * string when there is no company.
	 */
	public String getShownCompany(User user) {
		String rtn = "";
		if (profile.company != null && profile.company.trim().length() > 0) {
			rtn = profile.company;
			if (profile.company_site != null && profile.company_site.trim().length() > 0) {
				rtn += "(" + profile.company_site + ")";
			}
		}
		return rtn;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Ids match without regard to case; an item whose id is null equals nothing.
		return obj != null && obj instanceof UserItem && id != null && id.equalsIgnoreCase(((UserItem)obj).id);
	}
	
	@Override
	public String toString() {
		// Writes the same "key=value;" form that set parses, so a saved file reads back into an
		// equal item.
		String rtn = profile.toString();
		if (id != null) rtn += "id=" + id + ";";
		if (domain != null) rtn += "domain=" + domain + ";";
		if (labels != null) rtn += "labels=" + labels + ";";
		return rtn;
	}
	
	public void save(User user) {
		final String content = toString();
    	final String cache = getCachePath(user);
    	Utils.putFileContent(cache, user.encode(content.getBytes()));
	}
	
	/**
	 * Needs a non-null id. An id such as "ab123" maps to dir/ab/ab123.user, creating the
	 * two-letter folder first; shorter ids sit directly in dir. It returns null when the user
	 * directory is not available.
	 */
	public String getCachePath(User user) {
		final String dir = Utils.createUserDir(user.id, "/cache/u");
    	if (dir == null) return null;
    	if (id.length() >= 2) {
    		final String subDir = dir + "/" + id.substring(0, 2);
        	final File file = new File(Uri.parse(subDir).getPath());
    		if (!file.exists() || !file.isDirectory()) {
    			file.mkdirs();
    		}
    		return subDir + "/" + id + ".user";
    	} else {
    		return dir + "/" + id + ".user";
    	}
	}
	
	public static boolean isCacheReady(User user, String userid) {
		final UserItem userItem = new UserItem();
    	userItem.id = userid;
    	final String cache = userItem.getCachePath(user);
    	return FileInfo.isFileOk(cache);
	}
	
	public static void retrieve(final User user, final String userid, final OnUserItemReady onReady) {
		final UserItem userItem = new UserItem();
    	userItem.id = userid;
    	final String cache = userItem.getCachePath(user);
    	if (FileInfo.isFileOk(cache)) {
			final byte[] bytes = Utils.getFileContent(cache);
			if (bytes != null) {
				final String content = new String(user.decode(bytes));
				// Reset so that a cached file with no id is treated as a miss and falls through to
				// the server.
				userItem.id = null;
				userItem.set(content);
				if (userItem.id != null) {
					if (onReady !=  null) onReady.run(userItem);
					return;
				}
			}
    	}
    	syncWithServer(user, userid, null, onReady);
	}

    /**
     * On failure, progress is hidden and the message goes to onFail; retrieve passes null, so
     * there only the progress is hidden.
     */
    public static void syncWithServer(final User user, final String userid, final Utils.StringRunnable onFail, final OnUserItemReady onReady) {
		String url = "http://user.service.example/profile.php?userid=" + userid + "&" + user.getUrlArgu();
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				if (onFail != null) onFail.run(rtn);
			}
		}, new UserItemFetchRunnable(user, onReady));
	}
}
