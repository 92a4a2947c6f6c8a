/*
 * Builds a character index strip. A narrow VerticalSlider on the right draws every character of
 * LETTERS and turns the touch position into one of them, while the wide left area holds a large
 * centered bubble that shows that character during a touch. On press and on each move the
 * character goes to mOnSlide; on release or cancel the bubble hides and the character goes to
 * mOnUp. Either callback may be null.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class Alpha extends LinearLayout {
	
	final public Utils.StringRunnable mOnSlide;
	final public Utils.StringRunnable mOnUp;
	
	static public String LETTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	CnTextView text;
	
	public Alpha(Context context, Utils.StringRunnable onSlide, Utils.StringRunnable onUp) {
		super(context);
		mOnSlide = onSlide;
		mOnUp = onUp;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout sign = new LinearLayout(context);
		sign.setBackgroundColor(Color.TRANSPARENT);
		sign.setGravity(Gravity.CENTER);
		text = new CnTextView(context);
		text.setBackground(Drawables.getDrawable(context, R.drawable.bg_dialog));
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Skin.COLORFUL);
		text.setTextSize(64);
		text.setBold(true);
		text.setSingleLine(true);
		text.setVisibility(View.GONE);
		int textSize = UpLayout.scale(144);
		sign.addView(text, textSize, textSize);
		this.addView(sign, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		VerticalSlider slider = new VerticalSlider(context);
		this.addView(slider, new LinearLayout.LayoutParams(UpLayout.scale(32), LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	public class VerticalSlider extends View {
		Paint paint = new Paint();
		int p = UpLayout.scale(5);
		public VerticalSlider(Context context) {
			super(context);
			this.setPadding(0, p, 0, p);
			this.paint.setAntiAlias(true);
			this.paint.setColor(Color.LTGRAY);
			this.paint.setTextSize(UpLayout.scale(16));
			this.paint.setTextAlign(Align.CENTER);
			this.setClickable(true);
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// The character is resolved and shown for every event kind, so the bubble
					// follows the finger between down and up.
					String tmp = getLetter(event.getY(), v.getHeight());
					text.setText(tmp);
					if (action == MotionEvent.ACTION_DOWN) {//Down
						if (mOnSlide != null) mOnSlide.run(tmp);
						v.setBackgroundColor(Skin.TRANSPARENT_DARK);
						text.setVisibility(View.VISIBLE);
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						v.setBackgroundColor(Color.TRANSPARENT);
						text.setVisibility(View.GONE);
						if (mOnUp != null) mOnUp.run(tmp);
					} else if (action == MotionEvent.ACTION_MOVE) {//Move
						if (mOnSlide != null) mOnSlide.run(tmp);
					}
					postInvalidate();
					// Returning false lets the View's own touch handling run; because the view is
					// clickable, that handling claims the gesture, so move and up events keep
					// arriving here.
					return false;
				}
			});
		}
		/**
		 * Maps a y offset within a strip of height h to an index of (int)(y * 36 / h), clamped to
		 * 0..35. For h = 360 and y = 100 the index is 10, giving "A"; dragging above or below the
		 * strip yields the first or last character. A zero h gives a float infinity or NaN, which
		 * the cast and clamps still turn into a valid index.
		 */
		public String getLetter(float y, int h) {
			String rtn = "?";
			try {
				int tmp = (int)((y * LETTERS.length()) / h);
				if (tmp < 0) tmp = 0;
				if (tmp > LETTERS.length() - 1) tmp = LETTERS.length() - 1;
	            char c[] = {LETTERS.charAt(tmp)};
	            rtn = String.copyValueOf(c);
			} catch (Exception e) {}
            return rtn;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Rows are height / (count + 1) tall. With a height of 370, each row is 10 and the
			// baselines run from 10 + p to 360 + p.
			int h = this.getHeight() / (LETTERS.length() + 1);
			for (int i = 0; i < LETTERS.length(); i ++) {
	            String n = LETTERS.substring(i, i + 1);
	            canvas.drawText(n, this.getWidth() / 2.0f, (i + 1) * h + p, this.paint);
	        }
		}
	}
}
