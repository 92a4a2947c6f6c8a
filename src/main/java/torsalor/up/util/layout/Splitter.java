/*
 * Horizontal divider made of two lines of a repeated character with an optional label between
 * them. Both lines take weight 1, so they share the space the label leaves. SplitterLine fills its
 * width by drawing its character at fixed steps of its character size.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;

public class Splitter extends LinearLayout {
	public final CnTextView textView;
	public final SplitterLine lineLeft;
	public final SplitterLine lineRight;

	/**
	 * The int argument is a string resource id.
	 */
	public Splitter(Context context, int text, int color) { this(context, context.getString(text), color); }	
	public Splitter(Context context, String text, int color) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		textView = new CnTextView(context);
		textView.setTextColor(color);
		textView.setTextSize(13);
		textView.setText(text);
		final int padding = UpLayout.scale(5);
		textView.setPadding(padding*2, padding, padding*2, padding);
		
		lineLeft = new SplitterLine(context, color);
		lineRight = new SplitterLine(context, color);
		
		// Each line has weight 1, so the left and right lines get equal widths.
		addView(lineLeft, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UpLayout.scale(14), 1));
		// With null text the label is not added and the two lines meet in the middle.
		if (text!=null) addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(lineRight, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UpLayout.scale(14), 1));
	}
	
	public static class SplitterLine extends View {
		private final Paint paint;
		private final String splitChar;
		private final int charSize;
		
		/**
		 * Uses "~" at a size of scale(12) by default.
		 */
		public SplitterLine(Context context, int color) { this(context, "~", color, UpLayout.scale(12)); }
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
			// repeat the split character across the whole width
			final int y = getHeight()/2+charSize/2;
			// Steps are charSize apart, not the measured glyph width; the +1 covers the last
			// partial step, e.g. width 100 and size 12 give 9 glyphs at x 0 to 96.
			final int number = getWidth()/charSize+1;
			for (int i=0;i<number;i++) {
				canvas.drawText(splitChar, charSize*i, y, paint);
			}
		}
	}
}
