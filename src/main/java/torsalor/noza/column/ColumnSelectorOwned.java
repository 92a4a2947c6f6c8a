/*
 * Lists the current user's cached columns that pass isCoach() and passes the tapped one to a
 * callback. loadItems rebuilds the private list from user.columnCache, and getItemCount and
 * getItemView both read that list, so the dialog shows whatever the last load kept. Tapping the
 * column given as current raises an alert instead of selecting it.
 */
package torsalor.noza.column;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpListDialog;

public class ColumnSelectorOwned extends UpListDialog {

	private final ArrayList<Column> columns = new ArrayList<Column>();
	
	final private Column current;
	final protected Column.OnColumnReady onSelected;

	/**
	 * Hook for a list header; returning null means the constructor adds none.
	 */
	public View getHeaderView() {
		return null;
	}
	
	@Override
	protected final void loadItems(int loadMode) {
		columns.clear();
		for (int i=0; i<upLayout.user.columnCache.size(); i++) {
			Column column = upLayout.user.columnCache.get(i);
			if (column.isCoach()) columns.add(column);
		}
		list.refreshList();
	}
	
	@Override
	protected int getItemCount() {
		return columns.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new ColumnItemView(upLayout);
		final Column item = columns.get(position);
		((ColumnItemView)convertView).setColumn(item, null, Column.INFO_NONE, new Runnable() {
			@Override
			public void run() {
				// Columns match by id ignoring case, so with no current column or no current id
				// any tap selects; the dialog is dismissed before onSelected runs.
				if (current == null || current.id == null || !current.id.equalsIgnoreCase(item.id)) {
					dismiss();
					if (onSelected != null) onSelected.run(item);
				} else {
					Alert.alert(context, R.string.cant_select_current_column);
				}
			}			
		}, null, new Runnable() {
			@Override
			public void run() {
				list.refreshList();
			}
		});
		return convertView;
	}
	
	public ColumnSelectorOwned(UpLayout upLayout, String title, Column current, Column.OnColumnReady onSelected) {
		super(upLayout, R.string.nocolumn, false, false, false);
		frame.title.setText(title);
		this.current = current;
		this.onSelected = onSelected;
		View header = getHeaderView();
		if (header != null) list.addHeaderView(header);
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_column_selector_owned");
	}
	
}
