/*
 * Shows an editable list of columns in a dialog. The constructor copies the given columns into a
 * private list. The title-bar menu appends columns picked through ColumnSelectorOwned, and a long
 * press on a row offers delete. OK dismisses the dialog and hands the edited list to
 * onColumnsReady. Each change redraws the list, which reads its rows through getItemCount and
 * getItemView.
 */
package torsalor.noza.column;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.MenuList;

public class ColumnFixedList extends UpListDialog {
	
	/**
	 * This is the working copy the dialog edits, and this same instance is what onColumnsReady
	 * receives.
	 */
	private final ArrayList<Column> items = new ArrayList<Column>();
	
	public ColumnFixedList(final UpLayout upLayout, final ArrayList<Column> columns, final Column.OnColumnsReady onColumnsReady) {
		super(upLayout, R.string.nocolumn, false, false, false);
		// A null argument starts the dialog empty. Otherwise entries are copied one by one, so
		// adds and deletes here do not change the caller's list object.
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				items.add(columns.get(i));
			}
		}
		frame.title.setText(R.string.column);
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				new ColumnSelectorOwned(upLayout, context.getString(R.string.myownedcolumn), null, new Column.OnColumnReady() {
					@Override
					public void run(Column rtn) {
						// Duplicates are not checked, so picking a column already listed adds a
						// second entry.
						items.add(rtn);
						list.refreshList();
					}
				});
			}
		});
		setOk(new Runnable() {
			@Override
			public void run() {
				dismiss();
				onColumnsReady.run(items);
			}
		});
		list.refreshData(150);
	}
	
	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a passed-in convertView is kept and only rebound through setColumn.
		if (convertView == null) convertView = new ColumnItemView(upLayout);
		final Column item = items.get(position);
		((ColumnItemView)convertView).setColumn(item, null, Column.INFO_NONE, new Runnable() {
			@Override
			public void run() {
				ColumnViewer.open(upLayout, item, new Runnable() {
					@Override
					public void run() {
						list.refreshList();
					}
				});
			}
		},
		new Utils.OnMotionEvent(){
			@Override
			public void run(MotionEvent event) {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.delete, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// ArrayList.remove(Object) drops only the first equal entry, so a column
						// added twice keeps its other copy.
						items.remove(item);
						list.refreshList();
					}
				});
				Menu.show(menu);
			}
		},
		new Runnable() {
			@Override
			public void run() {
				list.refreshList();
			}
		});
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		list.refreshList();
	}
	
}
