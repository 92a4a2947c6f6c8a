package torsalor.up.util.layout;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * List base of FlowView. It reports scrolling to a PLA_OnScrollListener, with positions counted in
 * items rather than in list rows.
 */
public class PLA_AbsListView extends ListView {
	
	public PLA_AbsListView(Context context) {
		super(context);
	}
	
	/**
	 * The scroll states are the same 0, 1 and 2 as AbsListView's.
	 */
	public void setOnScrollListener(final PLA_OnScrollListener listener) {
		if (listener == null) {
			super.setOnScrollListener(null);
			return;
		}
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				final int first = toItemPosition(firstVisibleItem);
				final int end = toItemPosition(firstVisibleItem + visibleItemCount);
				listener.onScroll(PLA_AbsListView.this, first, end - first, toItemPosition(totalItemCount));
			}
		});
	}
	
	/**
	 * Turns a list row position into an item position. Here each row holds one item.
	 */
	protected int toItemPosition(int listPosition) {
		return listPosition;
	}
}
