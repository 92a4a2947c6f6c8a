/*
 * A horizontal row pairing a fixed-width, colored title label with a text view that draws its own
 * bracket: a bottom line plus short vertical ticks at both ends. The text view is not an editor;
 * touching it runs onClick through TouchListener with a pressed background color. The int
 * constructor resolves both string resources and delegates.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;

public class InputerWithTitle extends LinearLayout {

	private final CnTextView title;
	public final CnTextView edit;
	
	/**
	 * Height of the vertical end ticks drawn by edit, scaled from 10.
	 */
	final int edgeLength = UpLayout.scale(10);
	/**
	 * Shared stroke paint, 2 pixels wide, read on every onDraw; it is public, so recoloring it
	 * changes the bracket on the next redraw.
	 */
	public final Paint paint = new Paint();
	public InputerWithTitle(Context context, String titleText, String hintText, final Runnable onClick) {
		super(context);
		
		paint.setStyle(Style.STROKE);
		paint.setColor(Skin.COLOR_DARK);
		paint.setStrokeWidth(2);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM);
		int margin = UpLayout.scale(5);
		this.setPadding(margin, margin, margin, margin);
		
		title = new CnTextView(context);
		title.setTextSize(13);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Skin.COLORFUL);
		title.setPadding(margin, UpLayout.scale(7), margin, UpLayout.scale(7));
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        
        edit = new CnTextView(context) {
        	@Override
	        protected void onDraw(Canvas canvas) {
        		super.onDraw(canvas);
        		// Every coordinate adds the scroll offset, so the bracket stays at the visible
        		// bottom edge when the text scrolls.
        		int width = getWidth();
        		int height = getHeight();
        		int scrollX = getScrollX();
        		int scrollY = getScrollY();
        		canvas.drawLine(scrollX, height - edgeLength + scrollY, scrollX, height + scrollY, paint);
        		// width - 1 and height - 1 keep the right tick and the bottom line inside the
        		// view's bounds instead of on the first pixel past them.
        		canvas.drawLine(width - 1 + scrollX, height - edgeLength + scrollY, width - 1 + scrollX, height + scrollY, paint);
        		canvas.drawLine(scrollX, height - 1 + scrollY, width + scrollX, height - 1 + scrollY, paint); 
        	}
        };
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setTextSize(15);
        edit.setTextColor(Skin.COLOR);
        edit.setSingleLine(false);
        edit.setHintTextColor(Skin.COLOR_DARK);
        edit.setHint(hintText);
        edit.setPadding(margin, margin, margin, margin);
        edit.setOnTouchListener(new TouchListener(edit, onClick, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
        
        // The title is fixed at 120 scaled pixels wide, and edit takes all remaining width through
        // weight 1.
        this.addView(title, new LinearLayout.LayoutParams(UpLayout.scale(120), LayoutParams.WRAP_CONTENT));
        this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
		this.addView(edit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	public InputerWithTitle(Context context, int titleText, int hintText, final Runnable onClick) {
		this(context, context.getString(titleText), context.getString(hintText), onClick);
	}
	
}
