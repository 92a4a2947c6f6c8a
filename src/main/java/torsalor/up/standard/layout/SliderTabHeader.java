/*
 * A tab bar of equal-width text tabs with a triangle marker at the bottom under the current tab.
 * addTab adds tabs, setCurrent highlights one tab's text, and onScroll feeds the page position and
 * fractional offset so the marker slides between tabs while a pager scrolls. onDraw places the
 * marker from the current page plus the offset.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class SliderTabHeader extends LinearLayout {
	
	/**
	 * Half the triangle's base and also its height; static, so it is fixed once when the class
	 * loads.
	 */
	private static int triagleSize = Noza.scale(8);
	private float mPositionOffset = 0;
	private int mCurrentPage = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public SliderTabHeader(Context context, int signColor) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(signColor);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Skin.TITLE_BG);
	}
	public void addTab(int res, final Runnable runnable) {
		// The resource-id overload uses text size 16.
		addTab(getContext().getString(res), 16, runnable);
	}
    public void addTab(String text, int textSize, final Runnable runnable) {
		int padding = Noza.scale(6);
		CnTextView rtn = new CnTextView(getContext());
		rtn.setBackgroundColor(Color.TRANSPARENT);
		rtn.setGravity(Gravity.CENTER);
		rtn.setTextColor(Skin.TITLE_COLOR_DARK);
		rtn.setPadding(0, padding, 0, padding);
		rtn.setTextSize(textSize);
		rtn.setText(text);
		rtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (runnable != null) runnable.run();
			}
		});
        // Weight 1 with match_parent width splits the width equally across the tabs.
        addView(rtn, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int total = getChildCount();
		if (total == 0) return;
		// A page index past the tab count is clamped to the last tab; setCurrent calls invalidate,
		// so the marker is drawn on the next pass.
		if (mCurrentPage >= total) {
			setCurrent(total - 1);
			return;
		}
		int paddingLeft = this.getPaddingLeft();
		float pageWidth = 1.0f * (this.getWidth() - paddingLeft - this.getPaddingRight()) / total ;
		// The offset moves the marker into the next tab's slot; e.g. 3 tabs in 300 pixels, page 1
		// and offset 0.5 put left at 150 and the centre at 200.
		float left = paddingLeft + (mCurrentPage + mPositionOffset) * pageWidth;
		final float rightBound = left + pageWidth ;
		final float topBound = this.getHeight();
		float centerX = (left + rightBound) / 2;
		Path path = new Path();
		// The apex points up from the bottom edge, with the base along the bottom.
		path.moveTo(centerX, topBound - triagleSize);
		path.lineTo(centerX + triagleSize, topBound);
		path.lineTo(centerX - triagleSize, topBound);
		path.close();
		canvas.drawPath(path, mPaint);
	}
    
    public void setCurrent(int index) {
    	mCurrentPage = index;
    	invalidate();
    	for (int i = 0; i < getChildCount(); i++) {
			// Every child is cast to CnTextView, so only addTab should add children.
			CnTextView view = (CnTextView)getChildAt(i);
			view.setTextColor(i == index ? Skin.TITLE_COLOR : Skin.TITLE_COLOR_DARK);
		}
    }
	
	public void onScroll(int position, float positionOffset, int positionOffsetPixels) {
		// Tab text colours stay as they are; only setCurrent changes them.
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		invalidate();
	}
    
}
