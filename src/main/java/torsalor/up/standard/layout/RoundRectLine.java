/*
 * A horizontal row that pairs a RoundRectText title badge with a single-line value text taking the
 * remaining width. The badge colour is kept in titleBg, so setEnabled can grey out both parts and
 * later restore it. setTitleBg updates both the paint and that stored colour.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.Noza;

public class RoundRectLine extends LinearLayout {
	
	/**
	 * Colour put back on the badge paint when the row is re-enabled.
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
        int padding = Noza.scale(5);
        setPadding(padding, padding, padding, padding);
    	titleView = new RoundRectText(context);
    	titleView.paint.setColor(titleBg);
    	titleView.setText(title);
    	valueView = new CnTextView(context);
    	valueView.setTextColor(Color.DKGRAY);
    	valueView.setBackgroundColor(Color.TRANSPARENT);
    	valueView.setTextSize(12);
    	valueView.setSingleLine(true);
    	valueView.setPadding(Noza.scale(10), 0, 0, 0);
    	addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	// Weight 1 lets the value fill the space left after the badge.
    	addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
    }
    
    public void setTitleBg(int color) {
    	titleView.paint.setColor(color);
    	// Storing the colour too means a later re-enable does not revert to the old one.
    	titleBg = color;
    }
    
    public void setTitle(String text) {
    	titleView.setText(text);
    }
    
    public void setValue(String text) {
    	valueView.setText(text);
    }
    
    @Override
    public void setEnabled(boolean enable) {
    	// Disabling greys both texts to light gray; enabling restores the stored badge colour and
    	// the dark-gray value text.
    	if (enable) {
    		titleView.paint.setColor(titleBg);
    		valueView.setTextColor(Color.DKGRAY);
    	} else {
    		titleView.paint.setColor(Color.LTGRAY);
    		valueView.setTextColor(Color.LTGRAY);
    	}
    	super.setEnabled(enable);
    }
    
}
