/*
 * Parses one follow record from a line of key=value pairs split by semicolons, then lazily builds
 * a Friend for the following user. retrieveFriend first reuses the cached friend, then copies a
 * friend found locally, and otherwise fetches the user item asynchronously. In that last case
 * friend is set and the callback run on the UI thread.
 */
package torsalor.noza.question.column;

import android.app.Activity;

import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.Friend;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;

public class Follow {
	
	public String id = null;
	public String user_id = null;
	public String column_id = null;
	public String create_date = null;
	public int priority = 0;
	
	/**
	 * A null map or missing keys leave the defaults; priority is read through getInt with 0 as its
	 * default.
	 */
	public Follow(String line) {
		final HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
		if (map == null) return;
		if (map.containsKey("id")) id = map.get("id");
		if (map.containsKey("user_id")) user_id = map.get("user_id");
		if (map.containsKey("column_id")) column_id = map.get("column_id");
		if (map.containsKey("create_date")) create_date = map.get("create_date");
		if (map.containsKey("priority")) priority = Utilities.getInt(map.get("priority"), 0);
	}
	
	public Friend friend = null;
	
	/**
	 * The callback runs at once in the cached and local cases, and later on the UI thread after a
	 * remote fetch.
	 */
	public void retrieveFriend(final NozaLayout upLayout, final Runnable runnable) {
		if (friend != null) {
			runnable.run();
		} else {
			final Friend rtn = upLayout.findFriend(user_id);
			if (rtn != null) {
				friend = new Friend();
				friend.id = rtn.id;
				friend.domain = rtn.domain;
				friend.sex = rtn.sex;
				friend.nickname = rtn.nickname;
				// The hint is the create date as elapsed-time text followed by the order string.
				friend.hint = Storage.string2Before(upLayout.context, create_date) + upLayout.context.getString(R.string.order);
				runnable.run();
			} else {
				UserItem.retrieve(upLayout, user_id, new UserItem.OnUserItemReady() {
					@Override public void run(UserItem item) {
						final Friend f = new Friend();
						f.id = item.id;
						f.domain = item.domain;
						f.sex = item.sex;
						f.nickname = item.getDefaultNickname(upLayout.context);
						f.hint = Storage.string2Before(upLayout.context, create_date) + upLayout.context.getString(R.string.order);
						((Activity) upLayout.context).runOnUiThread(new Runnable() {
							@Override public void run() {
								friend = f;
								runnable.run();
							}
						});
					}
				});
			}
		}
	}
	
}
