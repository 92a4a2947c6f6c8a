package torsalor.up.util.layout;

/**
 * Callback contract for PLA_AbsListView: scroll-state changes report one of the three constants,
 * and each scroll reports the visible range.
 */
public interface PLA_OnScrollListener {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	public static final int SCROLL_STATE_FLING = 2;

	public void onScrollStateChanged(PLA_AbsListView view, int scrollState);

	public void onScroll(PLA_AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
