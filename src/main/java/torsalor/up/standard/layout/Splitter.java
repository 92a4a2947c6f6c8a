/*
 * A horizontal divider in which two SplitterLine views of repeated characters take equal shares of
 * the width on either side of an optional label. Each SplitterLine draws its character, a tilde by
 * default, side by side across its full width and centred vertically.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;

public class Splitter extends LinearLayout {
	
	public final CnTextView textView;
	public final SplitterLine lineLeft;
	public final SplitterLine lineRight;
	
	public Splitter(Context context, int text, int color) {
		// Resolves a string resource id to text.
		this(context, context.getString(text), color);
	}
	
	public Splitter(Context context, String text, int color) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new CnTextView(context);
        textView.setTextColor(color);
        textView.setTextSize(13);
        textView.setText(text);
        int padding = Noza.scale(5);
    	textView.setPadding(padding * 2, padding, padding * 2, padding);
    	lineLeft = new SplitterLine(context, color);
    	lineRight = new SplitterLine(context, color);
    	addView(lineLeft, new LayoutParams(LayoutParams.MATCH_PARENT, Noza.scale(14), 1));
    	// With a null string no label is added and the two lines meet in the middle.
    	if (text != null) addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(lineRight, new LayoutParams(LayoutParams.MATCH_PARENT, Noza.scale(14), 1));
	}
	
	public static class SplitterLine extends View {
		private final String splitChar;
		private final int charSize;
		private final Paint paint;
		public SplitterLine(Context context, int color) {
			this(context, "~", color, Noza.scale(12));
		}
		public SplitterLine(Context context, String splitChar, int color, int charSize) {
			super(context);
			this.splitChar = splitChar;
			this.charSize = charSize;
			paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(charSize);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// The baseline sits half a character below the centre so the glyphs appear roughly
			// centred.
			int y = getHeight() / 2 + charSize / 2;
			// One extra copy covers the remainder, e.g. width 100 and size 12 draws 9 copies, the
			// last one cut off.
			int number = getWidth() / charSize + 1;
			for (int i = 0; i < number; i++) {
				// Copies are spaced by the text size.
				canvas.drawText(splitChar, charSize * i, y, paint);
			}
		}
	}
	
}
