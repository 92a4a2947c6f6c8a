/*
 * Wraps a ListView with a pull-down refresh header, an optional search row, a footer block holding
 * a load-more row and an empty-list hint, and an optional pull-up refresh footer. Subclasses
 * supply rows through getItemCount and getItemView and fetch data in loadItems, which every
 * trigger calls with a LOAD_ constant. When a load finishes they call refreshList,
 * refreshListSlowly or showError; these run on the UI thread and reset every progress indicator.
 * The private adapter is attached only by the first refresh call. Scroll and touch callbacks drive
 * the refresh views, the cover's go-to-top button and the onStartScroll/onStopScroll hooks.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.GifDecoder;

public abstract class CnListView extends ListView implements AbsListView.OnScrollListener {
	
	public final UpLayout upLayout;
	public final Context context;
	
	private CoverSurprise cover;
	private boolean canLoadMore;
	
	public final RefreshHeader header;	
	private final InputerLayout searchLine;
	private final Line footerLine;	
	public final LoadMore loadMore;
	public final NothingHint noHistory;
	public final RefreshHeader footer;
	
	/**
	 * Header views are added in this order: refresh header, search row, extraHeader. Footers are
	 * added as extraFooter, then the load-more block, then the pull-up footer.
	 */
	public CnListView(UpLayout upLayout, CoverSurprise cover, View extraHeader, View extraFooter, String nothingHint, boolean canSearch, boolean canPullUp, boolean canLoadMore) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		this.cover = cover;
		this.canLoadMore = canLoadMore;
		
		setBackgroundColor(Skin.BG);
		setCacheColorHint(Color.TRANSPARENT);
		setFadingEdgeLength(0);
		setDivider(new ColorDrawable(Skin.LINE));
		
		this.header = new RefreshHeader(context);
		header.measure();
		// Pulling down clears the search text first, so getQuery returns "" during that load.
		header.setRefreshListener(new Runnable() { public void run() {
			if (searchLine != null) searchLine.edit.setText("");
			loadItems(LOAD_PULLDOWN);
		}});
		header.setLastUpdateText();
		if (canPullUp) header.setText(R.string.refresh_release2, R.string.refresh_pulldown2, R.string.refresh_ongoing2);
		addHeaderView(header, null, false);
		
		if (canSearch) {
			searchLine = new InputerLayout(context, new Utils.StringRunnable() { public void run(String input) {
				searchLine.showProgress();
				loadItems(LOAD_SEARCH);
			}}, new ResourceButton.ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), context.getString(R.string.hint_query), true);
			searchLine.setPadding(UpLayout.scale(60), UpLayout.scale(15), UpLayout.scale(60), UpLayout.scale(15));
			searchLine.setBackgroundColor(Skin.BG);
			addHeaderView(searchLine, null, false);
		} else searchLine = null;
		
		if (extraHeader != null) addHeaderView(extraHeader, null, false);
		if (extraFooter != null) addFooterView(extraFooter, null, false);
		
		footerLine = new Line(context, Skin.LINE);		
		
		loadMore = new LoadMore(context, new Runnable() { public void run() {
			loadMore.showProgress();
			loadItems(LOAD_MORE);
		}});
		loadMore.setVisibility(View.GONE);
		
		noHistory = new NothingHint(context, nothingHint);
		noHistory.setVisibility(View.GONE);
		
		LinearLayout footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.setBackgroundColor(Skin.BG);
		footerView.addView(footerLine);
		footerView.addView(loadMore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footerView.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footerView, null, false);

		if (canPullUp) {
			// Starts closed; onScroll makes it refreshable only near the end of the list.
			footer = new RefreshHeader(context, true);
			footer.measure();
			footer.setRefreshListener(new Runnable() { public void run() {				
				loadItems(LOAD_PULLUP);
			}});
			footer.setLastUpdateText();
			footer.close();
			addFooterView(footer, null, false);
		} else footer = null;
		
		this.setOnScrollListener(this);
		
		// Built here but attached only by refreshList or refreshData; getItem and getItemId just
		// echo the position.
		adapter = new BaseAdapter() {
			public int getCount() { return getItemCount(); }
			public Object getItem(int position) { return position; }
			public long getItemId(int position) { return position; }
			public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
				View result = null;
				// A row that throws is drawn as an empty View, so one failing row does not break
				// the list.
				try { result = getItemView(position, convertView, parent); } catch (Exception e) { result = new View(context); } 
				return result;
			}
		};
		
		// Runs last because the setDividerHeight override touches footerLine, which must already
		// exist.
		setDividerHeight(1);
		
	}
	public CnListView(UpLayout upLayout, CoverSurprise cover, View extraHeader, View extraFooter, int nothingHintId, boolean canSearch, boolean canPullUp, boolean canLoadMore) {
		this(upLayout, cover, extraHeader, extraFooter, upLayout.context.getString(nothingHintId), canSearch, canPullUp, canLoadMore);
	}
	
	public final String getQuery() {
		// Subclasses read this inside loadItems; it is trimmed, and "" when the search row is
		// disabled.
		return (searchLine == null) ? "" : searchLine.edit.getText().toString().trim();
	}
	
	public static final int LOAD_REFRESH = 0, LOAD_PULLDOWN = 1, LOAD_PULLUP = 2, LOAD_MORE = 3, LOAD_SEARCH = 4;
	protected abstract void loadItems(int method);
	/**
	 * True for REFRESH, PULLDOWN and SEARCH; false for PULLUP and MORE.
	 */
	public final boolean shouldGetLatest(int method) {
		return method == LOAD_REFRESH || method == LOAD_PULLDOWN || method == LOAD_SEARCH;
	}
	
	private final BaseAdapter adapter;
	protected abstract View getItemView(int position, android.view.View convertView, android.view.ViewGroup parent);
	protected void onStartScroll() {}
	protected void onStopScroll() {}
	public abstract int getItemCount();
	
	/**
	 * Posts to the UI thread, so loadItems may call it from any thread. The Activity cast sits
	 * outside the try, so a non-Activity context throws.
	 */
	public final void refreshList() {
		((Activity)context).runOnUiThread(new Runnable() { public void run() {
			try {
				if (getAdapter() == null) {
					header.setLastUpdateText();
					setAdapter(adapter);
				} else adapter.notifyDataSetChanged();
				hideAllProgress();
			} catch (Error e) {} catch (Exception e) {}
		}});
	}
	/**
	 * Scrolls 150 ms after updating. A selection of -1 jumps to the last row: 2 header views and
	 * 10 items give position 11. Other negative values leave the position unchanged.
	 */
	public final void refreshList(final int selection) {
		((Activity)context).runOnUiThread(new Runnable() { public void run() {
			try {
				if (getAdapter() == null) {
					header.setLastUpdateText();
					setAdapter(adapter);
				} else adapter.notifyDataSetChanged();
				hideAllProgress();
			} catch (Error e) {} catch (Exception e) {}
			handler.postDelayed(new Runnable() { public void run() {
				try {
					if (selection == -1) setSelection(getHeaderViewsCount() + getItemCount() - 1);
					else if (selection >= 0) setSelection(selection);
					setVisibility(View.VISIBLE);
				} catch (Error e) {} catch (Exception e) {}
			}}, 150);
		}});
	}
	/**
	 * Same as refreshList(int), but waits 500 ms before scrolling.
	 */
	public final void refreshListSlowly(final int selection) {
		((Activity)context).runOnUiThread(new Runnable() { public void run() {
			try {
				if (getAdapter() == null) {
					header.setLastUpdateText();
					setAdapter(adapter);
				} else adapter.notifyDataSetChanged();
				hideAllProgress();
			} catch (Error e) {} catch (Exception e) {}
			handler.postDelayed(new Runnable() { public void run() {
				try {
					if (selection == -1) setSelection(getHeaderViewsCount() + getItemCount() - 1);
					else if (selection >= 0) setSelection(selection);
					setVisibility(View.VISIBLE);
				} catch (Error e) {} catch (Exception e) {}
			}}, 500);
		}});
	}
	
	public final static int REFRESH_SECONDS = 7200;
	/**
	 * Reloads after 400 ms when the list is empty or the last update is more than 7200 seconds
	 * (two hours) old; otherwise it only closes the refresh views.
	 */
	public final void refreshDataInNecessary() {
		try {
			if (getItemCount() == 0 || header.getSecondSinceLastUpdate() > REFRESH_SECONDS) refreshData(400);
			else {
				header.close();
				if (footer != null) footer.close();
			}
		} catch (Error e) {} catch (Exception e) {}
	}
	/**
	 * On an empty list the load-more row shows its spinner while LOAD_REFRESH runs, either at once
	 * or after delayMillis.
	 */
	public final void refreshData(final int delayMillis) {
		((Activity)context).runOnUiThread(new Runnable() { public void run() {
			try {
				if (getAdapter() == null) {
					header.setLastUpdateText();
					setAdapter(adapter);
				}
				if (searchLine != null) searchLine.edit.setText("");
				if (getItemCount() == 0) {
					loadMore.showProgress();
					loadMore.setVisibility(View.VISIBLE);
				}
				if (delayMillis <= 0) loadItems(LOAD_REFRESH);
				else handler.postDelayed(new Runnable() { public void run() {
					try { loadItems(LOAD_REFRESH); } catch (Error e) {} catch (Exception e) {}
				}}, delayMillis);
			} catch (Error e) {} catch (Exception e) {}
		}});
	}
	
	/**
	 * The error goes into the load-more row when that row is allowed or the list is empty;
	 * otherwise it is shown as a toast.
	 */
	public final void showError(final String error) {
		((Activity)context).runOnUiThread(new Runnable() { public void run() {
			try {
				hideAllProgress();
				if (canLoadMore || getItemCount() == 0) {
					loadMore.showError(error);
					loadMore.setVisibility(View.VISIBLE);
				} else Alert.toast(context, error);
				setVisibility(View.VISIBLE);
			} catch (Error e) {} catch (Exception e) {}
		}});
	}
	
	public final void setHeaderLastUpdate() {
		try { header.setLastUpdate(); } catch (Error e) {} catch (Exception e) {}
	}
	public final void setFooterLastUpdate() {
		try { if (footer != null) footer.setLastUpdate(); } catch (Error e) {} catch (Exception e) {}
	}
	/**
	 * currentLastVisibleItem counts header positions, so 10 items with last visible position 7
	 * gives a gap of 3, and this returns true.
	 */
	public final boolean isInBottom() {return (Math.abs((getItemCount() - currentLastVisibleItem)) < 5);}
	
	/**
	 * Only one view gets the text; with setHeader false it goes to the footer, and nothing happens
	 * when pull-up is off.
	 */
	public void setRefreshText(int release, int pulldown, int ongoing, boolean setHeader) {
		if (setHeader && header != null) header.setText(release, pulldown, ongoing);
		else if (footer != null) footer.setText(release, pulldown, ongoing);
	}
	/**
	 * The load-more row ends up visible only if canLoadMore is set and items exist; the hint is
	 * visible only on an empty list.
	 */
	private void hideAllProgress() {
		try {
			Progress.hide(context);
			header.hide();
			if (footer != null) footer.hide();
			loadMore.hideProgress();
			if (searchLine != null) searchLine.hideProgress();
			loadMore.setVisibility((canLoadMore && getItemCount() > 0) ? View.VISIBLE : View.GONE);
			noHistory.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
		} catch (Error e) {} catch (Exception e) {}
	}
	public void setCover(CoverSurprise cover) { this.cover = cover; }
	
	protected int currentFirstVisibleItem = -1;
	protected int currentLastVisibleItem = -1;
	
	public final Handler handler = new Handler();
	
	public final HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	public final HashMap<String, SoftReference<GifDecoder>> gifCache = new HashMap<String, SoftReference<GifDecoder>>();
	/**
	 * Destroys each GifDecoder and recycles each Bitmap still reachable, so no view may show them
	 * afterwards. Entries already cleared by the garbage collector are skipped, and both maps end
	 * empty.
	 */
	public final void destroy() {
		try {
			if (gifCache.size() > 0) {
				SoftReference<GifDecoder> gif;
				Iterator<String> i = gifCache.keySet().iterator();
				while (i.hasNext()) {
					gif = gifCache.get(i.next());
					if (gif != null && gif.get() != null) gif.get().destroy();
				}
				gifCache.clear();
			}
			if (bitmapCache.size() > 0) {
				SoftReference<Bitmap> bmp;
				Iterator<String> i = bitmapCache.keySet().iterator();
				while (i.hasNext()) {
					bmp = bitmapCache.get(i.next());
					if (bmp != null && bmp.get() != null) bmp.get().recycle();
				}
				bitmapCache.clear();
			}
		} catch (Error e) {} catch (Exception e) {}
	}
	
	//Overrides
	@Override
	public final void setDividerHeight(int height) {
		super.setDividerHeight(height);
		// The line above the footer block follows the row dividers: it is hidden when they have
		// zero height.
		if (height == 0) footerLine.setVisibility(View.GONE);
		else footerLine.setVisibility(View.VISIBLE);
	}
	
	private int preStat = 0;
	private int stat = 0;
	/**
	 * True only during a fling, not during a finger drag.
	 */
	public final boolean isScrolling() { return stat == OnScrollListener.SCROLL_STATE_FLING; }
	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {		
		try {
			preStat = stat;
			stat = scrollState;
			// Only direct transitions count. FLING followed by IDLE ends a fling and re-binds the
			// visible rows. IDLE followed by FLING starts one. A drag that turns into a fling
			// passes through TOUCH_SCROLL, so onStartScroll does not fire for it.
			if (stat == OnScrollListener.SCROLL_STATE_IDLE && preStat == OnScrollListener.SCROLL_STATE_FLING) {
				onStopScroll();
				adapter.notifyDataSetChanged();
			} else if (stat == OnScrollListener.SCROLL_STATE_FLING && preStat == OnScrollListener.SCROLL_STATE_IDLE) {
				onStartScroll();
			}
		} catch (Error e) {} catch (Exception e) {}
	}
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		currentFirstVisibleItem = firstVisibleItem;
		// For example, first 3 with 5 visible gives 7; header positions are included.
		currentLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		try {
			if (cover != null) {
				// The go-to-top button shows once positions 0 and 1 have scrolled past.
				if (firstVisibleItem > 1) {
					cover.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() { public void run() {
						setSelection(0);
					}});
				} else cover.hideGoTop();
			}			
			header.setRefreshable(firstVisibleItem == 0);		
			// True within three positions of the end. For example, with 20 total, first 12 and 5
			// visible, 17 >= 17.
			if (footer != null) footer.setRefreshable(firstVisibleItem + visibleItemCount >= totalItemCount - 3);
		} catch (Error e) {} catch (Exception e) {}
	}
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		try {
			// Header and footer see each event before ListView scrolls; their runnables jump to
			// the first or last adapter position.
			header.processTouchEvent(ev, new Runnable() { public void run() {
				setSelection(0);
			}});
			if (footer != null) footer.processTouchEvent(ev, new Runnable() { public void run() {
				setSelection(getAdapter().getCount() - 1);
			}});
		} catch (Error e) {} catch (Exception e) {}
		return super.onTouchEvent(ev);
	}
	
}
