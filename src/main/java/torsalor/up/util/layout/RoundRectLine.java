/*
 * Horizontal row with a colored rounded title tag on the left and a single-line grey value filling
 * the rest. setEnabled greys both and restores the remembered title color when the row is enabled
 * again.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;

public class RoundRectLine extends LinearLayout{
	
	/**
	 * Color restored by setEnabled(true); setTitleBg keeps it in step.
	 */
	private int titleBg;
	
	public final RoundRectText titleView;
	public final CnTextView valueView;
	
	public RoundRectLine(Context context, int titleBg, String title) {
		super(context);
		this.titleBg = titleBg;
		setBackgroundColor(Color.TRANSPARENT);
	
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.TOP);
		
		final int padding = UpLayout.scale(5);
		setPadding(padding, padding, padding, padding);
		
		titleView = new RoundRectText(context);
		titleView.paint.setColor(titleBg);
		titleView.setText(title);
		
		valueView = new CnTextView(context);
		valueView.setTextColor(Color.DKGRAY);
		valueView.setBackgroundColor(Color.TRANSPARENT);
		valueView.setTextSize(12);
		valueView.setSingleLine(true);
		valueView.setPadding(UpLayout.scale(10), 0, 0, 0);
		
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Weight 1 lets the value take all the width left after the title.
		addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
	}
	
	/**
	 * Applies at once even while disabled, and a later setEnabled(true) keeps this color.
	 */
	public void setTitleBg(int color) {
		titleView.paint.setColor(color);
		titleBg = color;
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setValue(String value) {
		valueView.setText(value);
	}
	
	@Override
	public void setEnabled(boolean enable) {
		if(enable) {
			titleView.paint.setColor(titleBg);
			valueView.setTextColor(Color.DKGRAY);
		} else {
			titleView.paint.setColor(Color.LTGRAY);
			valueView.setTextColor(Color.LTGRAY);
		}
		super.setEnabled(enable);
	}
	
}
