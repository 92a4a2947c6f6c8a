/*
 * Horizontal tab bar whose equal-width tabs are CnTextViews added by addTab, with a filled
 * triangle under the current page. setCurrent sets the page and recolours the tab labels. onScroll
 * updates the page and a fractional offset, so the triangle slides during a swipe. onDraw turns
 * the page plus offset into an x position. sign and setCurrent cast every child to CnTextView, so
 * only tabs added this way should be children.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class SliderTabHeader extends LinearLayout {
	
	/**
	 * Half the base width of the marker triangle, and also its height.
	 */
	private final int triagleSize = UpLayout.scale(8);
	private final Paint mPaint;    
	/**
	 * Fraction from 0 to 1 of the way toward the next page, added to mCurrentPage when the marker
	 * position is computed.
	 */
	private float mPositionOffset = 0;
	private int mCurrentPage = 0;
	
	public SliderTabHeader(Context context, int signColor) {
		super(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(signColor);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Skin.TITLE_BG);
	}
	
	public void addTab(int res, Runnable runnable) { addTab(getContext().getString(res), 16, runnable); }
	public void addTab(int res, int textSize, Runnable runnable) { addTab(getContext().getString(res), textSize, runnable); }
	public void addTab(String text, Runnable runnable) { addTab(text, 16, runnable); }
	/**
	 * Every tab gets weight 1, so all tabs share the bar width equally.
	 */
	public void addTab(String text, int textSize, final Runnable runnable) {
		final int padding = UpLayout.scale(6);
		final CnTextView rtn = new CnTextView(getContext());
		rtn.setBackgroundColor(Color.TRANSPARENT);
		rtn.setGravity(Gravity.CENTER);
		rtn.setTextColor(Skin.TITLE_COLOR_DARK);
		rtn.setPadding(0, padding, 0, padding);
		rtn.setTextSize(textSize);
		rtn.setText(text);
		rtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (runnable!=null) runnable.run();
			}
		});
		addView(rtn, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	public void sign(int index, boolean sign) {
		// Indexes at or past the tab count are ignored.
		if (index<this.getChildCount()) {
			final CnTextView child = (CnTextView)this.getChildAt(index);
			if (sign) child.setSign(); else child.clearSign();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int total = this.getChildCount();
		if (total==0) return;
		// An out-of-range page is clamped to the last tab; setCurrent invalidates, so the marker
		// appears on the next pass.
		if (mCurrentPage>=total) { setCurrent(total-1); return; }
		// triangle marker under the current tab, following the scroll offset
		final int paddingLeft = getPaddingLeft();
		// Example: width 300, no padding and 3 tabs give pageWidth 100; page 1 with offset 0.5
		// gives left 150, so the apex is at x=200.
		final float pageWidth = (getWidth()-paddingLeft-getPaddingRight())/(total*1F);
    	final float left = paddingLeft+(mCurrentPage+mPositionOffset)*pageWidth;
    	final float right = left+pageWidth;
    	final float bottom = getHeight();
    	final float x = (left+right)/2f;
    	final Path path = new Path();
    	// The apex points up, triagleSize above the bottom edge, and the base lies on the bottom
    	// edge.
    	path.moveTo(x, bottom-triagleSize);
    	path.lineTo(x+triagleSize, bottom);
    	path.lineTo(x-triagleSize, bottom);
    	path.close();
        canvas.drawPath(path, mPaint);
	}
	
	/**
	 * The label colours change only here; onScroll moves the marker but leaves the colours as they
	 * were.
	 */
	public void setCurrent(int index) {
		mCurrentPage = index;
		this.invalidate();
		for (int i=0;i<this.getChildCount();i++) {
			final CnTextView view = (CnTextView)this.getChildAt(i);
			view.setTextColor(i==index? Skin.TITLE_COLOR : Skin.TITLE_COLOR_DARK);
		}
	}
	
	/**
	 * Takes the same arguments as ViewPager.OnPageChangeListener.onPageScrolled.
	 */
	public void onScroll(int position, float positionOffset, int positionOffsetPixels) {
		this.mCurrentPage = position;
		this.mPositionOffset = positionOffset;
		this.invalidate();
	}
}
