package torsalor.up.util.layout;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Multi-column list. The given adapter's items are laid out left to right in rows of the given
 * number of columns, so item i sits in row i / columns.
 */
public class FlowView extends PLA_AbsListView {
	
	private final int columns;
	
	public FlowView(Context context, int columns) {
		super(context);
		this.columns = columns < 1 ? 1 : columns;
		setDivider(null);
		setDividerHeight(0);
	}
	
	public int getColumnCount() {
		return columns;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}
	
	@Override
	protected int toItemPosition(int listPosition) {
		final int headers = getHeaderViewsCount();
		if (listPosition <= headers) return listPosition;
		return headers + (listPosition - headers) * columns;
	}
	
	/**
	 * Wraps the item adapter. Each row is a horizontal layout of equally wide cells, and a
	 * recycled row hands each cell's old item view back to the item adapter.
	 */
	private class RowAdapter extends BaseAdapter {
		
		private final ListAdapter items;
		
		private final DataSetObserver itemObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};
		
		private int observerCount;
		
		RowAdapter(ListAdapter items) {
			this.items = items;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			if (observerCount++ == 0) items.registerDataSetObserver(itemObserver);
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			if (--observerCount == 0) items.unregisterDataSetObserver(itemObserver);
		}
		
		@Override
		public int getCount() {
			return (items.getCount() + columns - 1) / columns;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LinearLayout row;
			if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == columns) {
				row = (LinearLayout) convertView;
			} else {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundColor(Color.TRANSPARENT);
				for (int i = 0; i < columns; i++) {
					row.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
			}
			final int count = items.getCount();
			for (int i = 0; i < columns; i++) {
				final FrameLayout cell = (FrameLayout) row.getChildAt(i);
				final int index = position * columns + i;
				if (index >= count) {
					// The last row may be short. Its empty cells keep their width.
					cell.removeAllViews();
					cell.setVisibility(View.INVISIBLE);
					continue;
				}
				final View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				final View item = items.getView(index, old, cell);
				if (item != old) {
					cell.removeAllViews();
					if (item.getParent() instanceof ViewGroup) ((ViewGroup) item.getParent()).removeView(item);
					cell.addView(item);
				}
				cell.setVisibility(View.VISIBLE);
			}
			return row;
		}
	}
}
