/*
 * Frame that stacks an anonymous CnListView, a CoverSurprise overlay and a fading cover, and
 * forwards the list's data, loading and scroll callbacks to its own abstract and overridable
 * methods. Subclasses can supply header and footer views, which are built before the list and
 * passed into it. setPercentage drives a transition by tinting the cover and shrinking the drawing
 * scale.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public abstract class CnListFrame extends FrameLayout implements Utils.Transformable {
	public final UpLayout upLayout;
	public final Context context;
	
	protected final CoverSurprise surprise;
	public final View header;
	public final View footer;
	public final CnListView list;
	private final FrameLayout fadingCover;
	
	public CnListFrame(UpLayout layout, int noHistory, final boolean canSearch, boolean canPullUp, boolean canLoadMore) {
		super(layout.context);
		this.upLayout = layout;
		this.context = this.upLayout.context;
		
		this.surprise = new CoverSurprise(layout.context);
		
		// getHeaderView and getFooterView run from this constructor, before subclass field
		// initializers, so overrides must not depend on those fields; the null defaults mean none.
		this.header = this.getHeaderView();
		this.footer = this.getFooterView();
		this.list = new CnListView(layout, surprise, header, footer, noHistory, canSearch, canPullUp, canLoadMore) {
			@Override
			public int getItemCount() {
				return CnListFrame.this.getItemCount();
			}
			@Override
			public View getItemView(int index, View view, ViewGroup parent) {
				return CnListFrame.this.getItemView(index, view, parent);
			}
			@Override
			protected final void loadItems(int mode) {
				CnListFrame.this.loadItems(mode);
			}
			@Override
			protected void onStartScroll() {
				CnListFrame.this.onStartScroll();
			}
			@Override
			protected void onStopScroll() {
				CnListFrame.this.onStopScroll();
			}
		};
		
		this.setBackgroundColor(Skin.BG);
		
		this.addView(this.list, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		// Views are added in order, so surprise draws over the list and fadingCover over both.
		this.addView(this.surprise, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		this.fadingCover = new FrameLayout(layout.context);
		this.fadingCover.setVisibility(View.GONE);
		this.addView(this.fadingCover, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}
	
	private float scale = 1f;
	@Override
	protected void onDraw(Canvas canvas) {
		// Scaling applies only below 1, around the point Utils.getTransformCenter picks for this
		// canvas.
		if (this.scale<1f) {
			PointF center = Utils.getTransformCenter(canvas,-1);
			canvas.scale(this.scale, this.scale, center.x, center.y);
		}
		super.onDraw(canvas);
	}
	
	public void refreshData(int millis) {
		this.list.refreshData(millis);
	}
	
	public void refreshDataInNecessary() {
		this.list.refreshDataInNecessary();
	}
	
	protected abstract void loadItems(int mode);
	protected abstract int getItemCount();
	protected abstract View getItemView(int index, View view, ViewGroup parent);
	
	public void refreshList() {
		this.list.refreshList();
	}
	
	protected View getHeaderView() {
		return null;
	}
	protected View getFooterView() {
		return null;
	}
	/**
	 * These empty hooks are called from the list's own onStartScroll and onStopScroll; override
	 * them to react to scrolling.
	 */
	protected void onStartScroll() {
		
	}
	protected void onStopScroll() {
		
	}
	
	public void setPercentage(float percentage, int orientation) {
		// Values of 0 or less restore full size and hide the cover, and values of 1 or more show a
		// solid background cover with scale 0.
		if (percentage<=0) {
			this.fadingCover.setVisibility(View.GONE);
			this.scale = 1f;
		}
		else if (percentage>=1f) {
			this.fadingCover.setBackgroundColor(Skin.BG);
			this.fadingCover.setVisibility(View.VISIBLE);
			this.scale = 0;
		}
		else {
			// In between, alpha grows linearly while scale is the fourth root of what remains,
			// e.g. 0.75 gives alpha 191 and scale sqrt(sqrt(0.25)), about 0.707.
			int alpha = (int)(255*percentage);
			this.fadingCover.setBackgroundColor(Color.argb(alpha, 240, 240, 240));
			this.fadingCover.setVisibility(View.VISIBLE);
			this.scale = (float)Math.sqrt(Math.sqrt(1f-percentage));
		}
		this.invalidate();
	}
}
