/*
 * Lets the user pick one of the columns they follow, listed from the user's in-memory column cache
 * without a network request. Tapping a row closes the dialog and hands the column to onSelected if
 * one was given. A subclass can supply a list header through getHeaderView, which the constructor
 * adds before the first refreshData.
 */
package torsalor.noza.column;

import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;

public class ColumnSelectorFollowed extends UpListDialog {
	
	private final ArrayList<Column> columns = new ArrayList<Column>();
	protected final Column.OnColumnReady onSelected;
	
	public ColumnSelectorFollowed(final UpLayout upLayout, final String title,
			final Column.OnColumnReady onSelected) {
		super(upLayout, R.string.nocolumn, false, false, false);
		frame.title.setText(title);
		
		this.onSelected = onSelected;
		
		final View header = getHeaderView();
		if (header != null) {
			list.addHeaderView(header);
		}
		list.refreshData(150);
		
		MobclickAgent.onEvent(getContext(), "dialog_column_selector_followed");
	}
	
	/**
	 * Returns null, so no header is added unless a subclass overrides this. The constructor calls
	 * it, and at that point a subclass's field initializers have not run yet.
	 */
	public View getHeaderView() {
		return null;
	}
	
	@Override
	protected int getItemCount() {
		return columns.size();
	}
	
	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ColumnItemView(upLayout);
		}
		final Column item = columns.get(position);
		((ColumnItemView) convertView).setColumn(item, null, Column.INFO_NONE, new Runnable() {
			@Override
			public void run() {
				// Dismisses first, so onSelected runs after the dialog has begun closing.
				dismiss();
				if (onSelected != null) {
					onSelected.run(item);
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
	
	@Override
	protected final void loadItems(final int loadMode) {
		// Each load rebuilds the list from scratch, keeping only columns whose isFollowOk is true.
		// loadMode is not used.
		columns.clear();
		for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
			final Column column = upLayout.user.columnCache.get(i);
			if (column.isFollowOk()) {
				columns.add(column);
			}
		}
		list.refreshList();
	}
}
