/*
 * Shows the current user's blacklisted friends as a dialog list. Count and rows come from
 * upLayout.user.friendCache. loadItems syncs that cache with the server, then refreshes the sign,
 * the header time and the list, and scrolls to the top. Tapping a row opens that user's profile.
 */
package torsalor.up.sns;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class BlackList extends UpListDialog {
	
	public BlackList(final UpLayout upLayout) {
		super(upLayout, R.string.nouser, false, false, false);
		frame.title.setText(R.string.blacklist);
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "feature_friend_black");
	}
	
	@Override
	public int getItemCount() {return upLayout.user.friendCache.sizeOfBlack();}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new ListItemView(upLayout);
		final ListItemView listItem = (ListItemView)convertView;
		final Friend friend = upLayout.user.friendCache.getBlack(position);
		// One runnable serves both row callbacks, so either opens the profile. It captures the
		// friend at this position on each bind, so a recycled view opens the right user.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				UserProfile.open(upLayout, friend.id);
			}
		};
		listItem.setFriend(friend, r, r, null);
		return convertView;
	}
	
	@Override
	protected final void loadItems(int loadMode) {
		upLayout.user.friendCache.syncWithServer(false, new Runnable() {
			@Override
			public void run() {
				upLayout.refreshSign();
				list.setHeaderLastUpdate();
				list.refreshList();
				list.setSelection(0);
			}
		});
	}
}
