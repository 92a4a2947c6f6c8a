/*
 * Callbacks for scrolling a PLA_AbsListView, with the scroll-state codes that onScrollStateChanged
 * receives.
 */
package torsalor.up.standard.layout;

public interface PLA_OnScrollListener {

	/**
	 * These fields are public and not final, so any code can reassign them.
	 */
	public static int SCROLL_STATE_IDLE = 0x000;
	public static int SCROLL_STATE_TOUCH_SCROLL = 0x001 ;
	public static int SCROLL_STATE_FLING = 0x002;

	public void onScroll(PLA_AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount);

	public void onScrollStateChanged(PLA_AbsListView view, int scrollState);

}
