/*
 * Shows the users filed under one label as a scrolling list that loads more as it goes. loadItems
 * fetches user ids from the server one per line. A full refresh replaces the list; a later page is
 * appended after the last id held. Each row looks up its id in the map and, on a miss, fetches the
 * UserItem in the background and caches it. Rows are tagged with their id so a late reply only
 * paints a row still showing that user.
 */
package torsalor.noza.column;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class CoachByLabel extends UpListDialog {
	private final ArrayList<String> items = new ArrayList<String>();
	private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();
	private final String label;

	/**
	 * The base dialog gets the label as the title and is asked to load the first page straight
	 * away.
	 */
	public CoachByLabel(final UpLayout upLayout, final String label) {
		super(upLayout, R.string.nouser, false, false, true);
		this.label = label;
		frame.title.setText(label);
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_coach_by_label");
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ListItemView(upLayout);
		}
		final ListItemView itemView = (ListItemView) convertView;
		final String userid = items.get(position);
		// Rows are recycled, so the tag records which id this view shows now; the fetch callback
		// below compares against it.
		itemView.setTag(userid);
		if (map.containsKey(userid)) {
			itemView.setUserItem(map.get(userid));
		} else {
			UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
				public void run(UserItem userItem) {
					map.put(userid, userItem);
					// The reply is cached either way, but it is drawn only if the view was not
					// rebound to another id while the fetch ran.
					if (userid.equals(itemView.getTag())) {
						itemView.setUserItem(userItem);
					}
				}
			});
		}
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		// On a refresh the list is replaced and scrolled to the top; otherwise new ids are
		// appended.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://column.sample.example/category_coach_items.php?" + upLayout.user.getUrlArgu();
		url += "&category=";
		url += "&section=" + Encode.encode(label);
		// Paging cursor: for example, with ids "12","9","4" held, the next page asks for lastid=4,
		// and the server's reply is appended after it.
		if (!getNewest && items.size() > 0) {
			url += "&lastid=" + items.get(items.size() - 1);
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			public void run(String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			public void run(ArrayList<String> lines) {
				try {
					if (getNewest) {
						items.clear();
					}
					for (int i = 0; i < lines.size(); i++) {
						final String userid = lines.get(i);
						// Blank or whitespace-only lines in the reply are skipped, so they never
						// become rows.
						if (userid.trim().length() > 0) {
							items.add(userid);
						}
					}
					list.refreshList();
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
	}
}
