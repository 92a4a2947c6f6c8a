/*
 * Parses the server response into a UserItem, hides progress, saves the item to cache, and hands
 * it to onReady on the UI thread. A response with no id shows a toast and onReady is never called.
 */
package torsalor.up.sns.user;

import android.app.Activity;

import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;

class UserItemFetchRunnable extends Utils.StringRunnable  {
	
	private final User user;
	private final UserItem.OnUserItemReady onReady;
	
	UserItemFetchRunnable(User user, UserItem.OnUserItemReady onReady) {
		this.user = user;
		this.onReady = onReady;
	}
	
	@Override
	public void run(String rtn) {
		final UserItem userItem = new UserItem(rtn);
		Progress.hide(user.context);
		if (userItem.id == null) {
			Alert.toast(user.context, "Null user item.");
			return;
		}
		userItem.save(user);
		((Activity)user.context).runOnUiThread(new UserItemReadyRunnable(this, onReady, userItem));
	}
}
