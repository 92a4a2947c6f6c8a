/*
 * Shows a fixed list of user ids as user rows and marks those present in the selection list.
 * Nothing is fetched for the list itself, so loadItems only redraws it. Each user's details are
 * fetched with UserItem.retrieve and kept in a map, so later redraws of the same id reuse them.
 */
package torsalor.noza.column.content;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class TaskScope extends UpListDialog {
	
	private final ArrayList<String> ids;
	private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();
	private final ArrayList<String> selections;
	
	public TaskScope(UpLayout upLayout, ArrayList<String> ids, ArrayList<String> selections) {
		super(upLayout, R.string.nouser, false, false, false);
		this.ids = ids;
		// A null selection list becomes an empty one, so no row is marked; the list is only read
		// here.
		this.selections = (selections==null ? new ArrayList<String>() : selections);
		
		frame.title.setText(R.string.task_scope);

		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_task_scope");
	}

	@Override
	protected int getItemCount() {
		return ids.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ListItemView(upLayout);
		}
		final ListItemView itemView = (ListItemView) convertView;
		final String userid = ids.get(position);
		itemView.setTag(userid);
		if(map.containsKey(userid)) {
			UserItem userItem = map.get(userid);
			itemView.setUserItem(userItem);
		} else {
			// The result is cached even if the row has moved on, but it is only applied while the
			// row's tag still holds this id.
			UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
				@Override
				public void run(UserItem userItem) {
					map.put(userid, userItem);
					if (userid.equals(itemView.getTag())) {
						itemView.setUserItem(userItem);
					}
				}
			});
		}
		itemView.selector.setVisibility(selections.contains(userid) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
	
	@Override
	protected final void loadItems(final int loadMode) {
		list.refreshList();
		list.setHeaderLastUpdate();
		list.setSelection(0);
	}
	
}
