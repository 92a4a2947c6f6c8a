/*
 * A text view drawn turned a quarter turn, reading top to bottom when topDown is set and bottom to
 * top otherwise.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;

public class TextViewVertical extends CnTextView {
	
	final boolean topDown;
	
	public TextViewVertical(Context context,boolean topDown) {
		super(context);
        this.topDown = topDown;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		// Measures as horizontal text with the specs exchanged, then reports the result swapped.
		// For example, text that is naturally 100 by 20 is reported as 20 wide and 100 tall.
		super.onMeasure(heightMeasureSpec,widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	// Width and height are swapped so the text can be drawn rotated
	@Override
	protected boolean setFrame(int l,int t,int r,int b){
		return super.setFrame(l, t, l+(b-t), t+(r-l));
    }
	
	@Override
	public void draw(Canvas canvas){
		if(topDown){
			canvas.translate(getHeight(),0);
		    canvas.rotate(90);
		} else {
			canvas.translate(0, getWidth());
		    canvas.rotate(-90);
		}
        // REPLACE drops the inherited clip so the turned drawing is not cut to the unturned frame.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
	}
	
}
