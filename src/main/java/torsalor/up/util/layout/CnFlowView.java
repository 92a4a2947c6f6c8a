/*
 * Multi-column flow list that wraps subclass data in an internal adapter, with a pull-to-refresh
 * header above and a footer below holding a load-more row and an empty hint. Loads start through
 * the abstract loadItems with a mode: 0 from refreshData, 1 from the header and 3 from the footer.
 * The subclass then calls refreshFlow or showError, which run on the UI thread and reset the
 * header and footer. destroy recycles the public bitmapCache.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;

public abstract class CnFlowView extends FlowView implements PLA_OnScrollListener {
	
	public final UpLayout upLayout;
	public final Context context;
	
	private final RefreshHeader header;
	private final LoadMore loadMore;
	private final NothingHint noHistory;
	private final boolean canLoadMore;
	
	private CoverSurprise cover = null;
	
	private final BaseAdapter adapter;
	
	// Scroll states: 0 = idle, 2 = fling
	private int preStat = 0;
	/**
	 * stat holds the latest state and preStat the one before, so onScrollStateChanged can spot a
	 * fling coming to rest.
	 */
	private int stat = 0;
	
	public CnFlowView(UpLayout layout, int column, CoverSurprise cover, int nothingHint, boolean canLoadMore) {
		super(layout.context, column);
		this.upLayout = layout;
		this.context = this.upLayout.context;
		
		this.cover = cover;
		this.canLoadMore = canLoadMore;
		
		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setFadingEdgeLength(0);
		
		this.setPadding(UpLayout.scale(5f),UpLayout.scale(5f),UpLayout.scale(5f),UpLayout.scale(5f));
		
		this.header = new RefreshHeader(context);
		this.header.measure();
		this.header.setRefreshListener(new Runnable() {
			public void run() {
				// pull-down refresh
				loadItems(1);
			}
		});
		this.addHeaderView(this.header, null, false);
		
		this.loadMore = new LoadMore(context, new Runnable() {
			public void run() {
				// The spinner is shown before loadItems(3) and stays until refreshFlow or
				// showError hides it.
				loadMore.showProgress();
				// load more
				loadItems(3);	
			}
		});
		this.loadMore.setVisibility(View.GONE);
		
		this.noHistory = new NothingHint(context, nothingHint);
		this.noHistory.setVisibility(View.GONE);
		
		LinearLayout footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.setBackgroundColor(Skin.BG);
		
		footerView.addView(this.loadMore , new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footerView.addView(this.noHistory , new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		this.addFooterView(footerView, null, false);
		
		this.adapter = new BaseAdapter() {
			public int getCount() {
				return getItemCount();
			}
			public Object getItem(int index) {
				return index;
			}
			public long getItemId(int id) {
				return id;
			}
			public View getView(int index, View view, ViewGroup parent) {
				View flowItem;
				try {
					flowItem = getItemView(index, view, parent);
				} catch (Exception e) {
					flowItem = new View(context);
				}
				return flowItem;
			}
		};
		
		this.setOnScrollListener(this);
	}
	
	public final void refreshFlow() {
		((Activity)this.context).runOnUiThread(new Runnable() { public void run() {
			// The adapter is attached lazily, so the list stays empty until the first refresh;
			// later calls only notify a data change.
			if (getAdapter() == null) {
				header.setLastUpdateText();
				CnFlowView.this.setAdapter(adapter);
			}
			else {
				adapter.notifyDataSetChanged();
			}
			hideAllProgress();
		}});
	}
	
	public final void refreshData(final int millis) {
		((Activity)CnFlowView.this.context).runOnUiThread(new Runnable() {
			public void run() {
				if (getAdapter() == null) {
					header.setLastUpdateText();
					CnFlowView.this.setAdapter(adapter);
				}
				// With no items yet, the load-more row serves as the initial loading spinner.
				if (getItemCount() == 0) {
					loadMore.showProgress();
					loadMore.setVisibility(View.VISIBLE);
				}
				// Non-positive millis loads at once; 500 posts loadItems(0) through a Handler made
				// on the UI thread, half a second later.
				if (millis<=0) {
					loadItems(0);
				}
				else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							loadItems(0);
						}
					}, millis);
				}
			}
		});
	}
	
	protected abstract void loadItems(int mode);
	
	public final boolean isScrolling() {
		return this.stat==SCROLL_STATE_FLING;
	}
	
	/**
	 * True only for modes 0, 1 and 4; the footer's mode 3 returns false.
	 */
	public final boolean shouldGetLatest(int mode) {
		return mode==0 ||
			   mode==1 || 
			   mode==4;
	}
	
	private void hideAllProgress() {
		Progress.hide(context);
		this.header.hide();
		this.loadMore.hideProgress();
		// Load-more shows only when paging is enabled and at least one item exists; the empty hint
		// shows exactly when the count is zero, so 0 items gives hint visible and load-more gone.
		this.loadMore.setVisibility(this.canLoadMore && this.getItemCount()>0 ? View.VISIBLE : View.GONE);
		this.noHistory.setVisibility(this.getItemCount()==0 ? View.VISIBLE : View.GONE);
	}
	
	public void setHeaderLastUpdate() {
		this.header.setLastUpdate();
	}
	
	public void setCover(CoverSurprise cover) {
		this.cover = cover;
	}
	
	public final void showError(final String message) {
		((Activity)this.context).runOnUiThread(new Runnable() { public void run() {
			hideAllProgress();
			// A non-paged list that already shows items reports by toast; otherwise the message
			// goes into the footer row so it stays visible.
			if (!CnFlowView.this.canLoadMore && CnFlowView.this.getItemCount()!=0) {
				Alert.toast(context, message);
			}
			else {
				loadMore.showError(message);
				loadMore.setVisibility(View.VISIBLE);
			}
			CnFlowView.this.setVisibility(View.VISIBLE);
		}});
	}
	
	public final void destroy() {
		// Recycles each bitmap still held by its soft reference and then empties the map;
		// references already cleared are skipped.
		if (bitmapCache.size() > 0) {
			Iterator<String> i = bitmapCache.keySet().iterator();
			while (i.hasNext()) {
				SoftReference<Bitmap> sr = bitmapCache.get(i.next());
				if (sr!=null && sr.get()!=null) sr.get().recycle();
			}
			bitmapCache.clear();
		}
	}
	
	public abstract int getItemCount();
	
	protected abstract View getItemView(int index, View view, ViewGroup parent);
	
	/**
	 * Bitmap cache......................
	 */
	public final HashMap<String,SoftReference<Bitmap>> bitmapCache = new HashMap<String,SoftReference<Bitmap>>();
	
	/**
	 * Gesture Events Processing...................
	 */
	@Override
	public final void onScrollStateChanged(PLA_AbsListView view, int state) {
		this.preStat = this.stat;
		this.stat = state;
		// Rebinds visible items only on fling then idle; idle after a touch scroll does not
		// trigger it.
		if (this.stat==SCROLL_STATE_IDLE&&this.preStat==SCROLL_STATE_FLING) {
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public final void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.header.setRefreshable(firstVisibleItem==0);
		
		if (cover != null) {
		// The go-top button appears once the first visible position passes 6, and tapping it jumps
		// to position 0.
		if (firstVisibleItem > 6) {
			cover.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() { public void run() {
				CnFlowView.this.setSelection(0);
			}});
		}
		else {
			cover.hideGoTop();
		}}
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		// Each touch is offered to the header first, with a callback that jumps to position 0,
		// then passed on for normal scrolling.
		this.header.processTouchEvent(ev, new Runnable() {
			public void run() {
				setSelection(0);
			}
		});
		return super.onTouchEvent(ev);
	}
	
}
