/*
 * Shows the push history of one column as a paged list dialog. loadItems fetches lines from the
 * history service, turns each line into a PushItem and hands the results to the list. The list's
 * refresh and paging requests drive loadItems. getItemCount and getItemView read the same shared
 * items list that loadItems fills.
 */
package torsalor.noza.column.content;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.manager.PushHistory;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;

public class ContentPushHistory extends UpListDialog {

	private final Column column;
	private final ArrayList<PushHistory.PushItem> items;

	public ContentPushHistory(UpLayout upLayout, Column column) {
		super(upLayout, R.string.nocontent, false, false, true);
		this.column = column;
		items = new ArrayList<PushHistory.PushItem>();
		frame.title.setText(R.string.pushhistory);
		list.refreshData(150);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(int position, View view, ViewGroup group) {
		if (view == null) view = new PushHistory.PushItemView(upLayout);
		final PushHistory.PushItem item = items.get(position);
		((PushHistory.PushItemView) view).set(item);
		return view;
	}

	@Override
	protected void loadItems(int loadMode) {
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://push.app.example/reminder/column_history.php?" + upLayout.user.getUrlArgu()
				+ "&column_id=" + column.id;
		// When loading older entries, the request passes the id of the last item held so the
		// server returns what follows it. A load for the newest entries omits it and later clears
		// the list instead.
		if (getNewest == false && items.size() > 0) {
			url += ("&lastid=" + items.get(items.size() - 1).id);
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				list.showError(rtn);
			}
		},
				new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> lines) {
						Progress.hide(context);
						try {
							if (getNewest) items.clear();
							for (int i = 0; i < lines.size(); i++) {
								PushHistory.PushItem item = new PushHistory.PushItem(lines.get(i));
								// Lines whose parsed item has no id are dropped.
								if (item.id != null) items.add(item);
							}
							list.refreshList();
							// Only a fresh load resets the update stamp and scrolls to the top;
							// appended pages keep the current scroll position.
							if (getNewest) {
								list.setHeaderLastUpdate();
								list.setSelection(0);
							}
						} catch (Exception e) {
							list.showError(e.toString());
						} catch (Error e) {
							list.showError(e.toString());
						}
					}
				});
	}

}
