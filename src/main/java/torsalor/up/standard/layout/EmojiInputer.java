/*
 * Chat input row: a multi-line text field takes the spare width, followed by a fixed spacer and a
 * square smiley button, all bottom-aligned. The text watcher and touch-up callback are attached
 * only when non-null, and the smiley callback goes to the button. onDraw adds a bracket-shaped
 * underline in the dark skin color.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;

public class EmojiInputer extends LinearLayout {
	
	public final ImageButton smiley;
	public final CnEditText input;
	public final Paint paint;
	
	/**
	 * Height of the underline's end ticks, kept as a field so onDraw does not rescale on every
	 * frame.
	 */
	final int s = Noza.scale(10);
	
	public EmojiInputer(Context context, TextWatcher textWatcher, final Runnable onTouchUp, Runnable onSmileyClick) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		// Bottom gravity keeps the smiley button level with the text's last line as the field
		// grows to its five-line limit.
		this.setGravity(Gravity.BOTTOM);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(Noza.scale(8), Noza.scale(2), Noza.scale(20), Noza.scale(7));
		
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Skin.COLOR_DARK);
		paint.setStrokeWidth(2);
		
		input = new CnEditText(context);
		input.setPadding(0, 0, 0, 0);
		input.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setHintTextColor(Skin.COLOR_DARK);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setTextSize(15);
		input.setTextColor(Skin.COLOR);
		input.setSingleLine(false);
		input.setSelectAllOnFocus(true);
		input.setMaxLines(5);
		if (textWatcher != null) input.addTextChangedListener(textWatcher);
		if (onTouchUp != null) {
			input.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch unconsumed, so the field still moves its
					// cursor and takes focus as usual.
					if (event.getAction() == MotionEvent.ACTION_UP) onTouchUp.run();
					return false;
				}
			});
		}
		smiley = new ImageButton(context, R.drawable.chat_smiley_close, onSmileyClick);
		// Weight 1 lets the field fill whatever width the spacer and 36-unit button leave.
		this.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		this.addView(new Blank(context, Noza.scale(20), 10, 0));
		this.addView(smiley, Noza.scale(36), Noza.scale(36));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = this.getWidth();
		final int h = this.getHeight();
		// Scroll offsets are added so the underline stays fixed to the visible bounds if the
		// layout is scrolled.
		final int l = this.getScrollX();
		final int t = this.getScrollY();
		// Bracket-shaped underline: short left and right ticks joined along the bottom
		canvas.drawLine(l, h - s + t, l, h + t, paint);
		// w - 1 and h - 1 keep the right tick and bottom line inside the drawable area rather than
		// on its excluded edge.
		canvas.drawLine(w - 1 + l, h - s + t, w - 1 + l, h + t, paint);
		canvas.drawLine(l, h - 1 + t, w + l, h - 1 + t, paint);
	}
}
