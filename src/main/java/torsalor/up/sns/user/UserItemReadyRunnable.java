/*
 * Hands a fetched UserItem to the ready callback once posted to the UI thread; a null callback is
 * skipped.
 */
package torsalor.up.sns.user;

class UserItemReadyRunnable implements Runnable {
	
	final UserItemFetchRunnable outer;
	
	private final UserItem.OnUserItemReady onReady;
	private final UserItem userItem;
	
	UserItemReadyRunnable(UserItemFetchRunnable outer, UserItem.OnUserItemReady onReady, UserItem userItem) {
		this.outer = outer;
		this.onReady = onReady;
		this.userItem = userItem;
	}
	@Override
	public void run() {
		if (onReady !=  null) onReady.run(userItem);
	}
}
