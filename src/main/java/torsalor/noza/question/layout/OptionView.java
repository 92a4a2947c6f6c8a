/*
 * Shows one answer option as a letter icon followed by its text. set switches the row between a
 * votable state and a read-only state. In the votable state the text is coloured and underlined,
 * and touching the row runs the given callback. In the read-only state the text uses the plain
 * colour, has no underline and does not react to touch. UnderLineTextView draws that underline
 * itself in onDraw whenever its flag is on.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.Skin;
import torsalor.up.standard.clazz.TouchListener;

public class OptionView extends LinearLayout {
	public final ImageView icon;
	public final UnderLineTextView text;
	
	public OptionView(Context context, int index) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(Noza.scale(3), Noza.scale(3), Noza.scale(3), Noza.scale(3));
		
		icon = new ImageView(context);
		icon.setImageResource(OptionInputer.getIndexDrawable(index));
		
		text = new UnderLineTextView(context, Skin.COLORFUL_TEXT);
		text.setTextColor(Skin.COLOR);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setPadding(Noza.scale(6), Noza.scale(3), Noza.scale(6), Noza.scale(3));
		text.setTextSize(15);
		
		this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(32), Noza.scale(32)));
		this.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void set(String optionText, final Runnable optionRunnable, final boolean canVote) {
		text.setText(optionText);
		if (canVote) {
			text.setTextColor(Skin.COLORFUL_TEXT);
			text.addLine();
		} else {
			text.setTextColor(Skin.COLOR);
			text.removeLine();
		}
		
		if (canVote) {
			// TouchListener runs optionRunnable and switches the background between transparent
			// and light grey. Clearing the listener in the other branch stops touches on read-only
			// rows.
			this.setOnTouchListener(new TouchListener(this, optionRunnable, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
		} else {
			this.setOnTouchListener(null);
		}
	}
	
	/**
	 * TextView that can draw a 2-pixel line along its bottom in the colour given to its
	 * constructor.
	 */
	public static class UnderLineTextView extends TextView {
		public final Paint paint = new Paint();
		public boolean addLine = false;
		public UnderLineTextView(Context context, int color) {
			super(context);
			paint.setColor(color);
			paint.setStrokeWidth(2);
			paint.setStyle(Style.STROKE);
		}
		/**
		 * postInvalidate schedules a redraw so onDraw picks up the new flag, and it can be called
		 * off the UI thread.
		 */
		public void addLine() {
			addLine = true;
			this.postInvalidate();
		}
		public void removeLine() {
			addLine = false;
			this.postInvalidate();
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The line is drawn at height minus 2, so the 2-pixel stroke centred on it stays
			// inside the bottom edge of the view.
			if (addLine) canvas.drawLine(0, this.getHeight() - 2, this.getWidth(), this.getHeight() - 2, paint);
		}
	}
}
