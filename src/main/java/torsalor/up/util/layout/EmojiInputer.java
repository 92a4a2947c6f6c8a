/*
 * Lays out a multi-line text field beside a smiley button and draws a bracket along the row's
 * bottom edge. The field passes text changes to the given watcher. It runs onTouchUp on each
 * finger lift while still handling the touch itself, and the button runs onSmileyClick. onDraw
 * adds short vertical ticks at both ends, joined by a bottom line, in the dark skin colour.
 */
package torsalor.up.util.layout;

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

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class EmojiInputer extends LinearLayout {

	public final CnEditText input;
	public final ImageButton smiley;
	/**
	 * Stroke paint used by onDraw for the bracket.
	 */
	public final Paint paint;

	public EmojiInputer(Context context, TextWatcher onTextChange, final Runnable onTouchUp, Runnable onSmileyClick) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(UpLayout.scale(8), UpLayout.scale(2), UpLayout.scale(20), UpLayout.scale(7));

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
		// Focusing the field selects all its text; it grows up to five lines.
		input.setSelectAllOnFocus(true);
		input.setMaxLines(5);
		if (onTextChange != null) {
			input.addTextChangedListener(onTextChange);
		}
		if (onTouchUp != null) {
			input.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						onTouchUp.run();
					}
					// Returning false leaves the event unconsumed, so the field still handles the
					// touch as usual.
					return false;
				}
			});
		}

		smiley = new ImageButton(context, R.drawable.chat_smiley_close, onSmileyClick);

		this.addView(input, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		this.addView(new Blank(context, UpLayout.scale(20), 10, 0));
		this.addView(smiley, UpLayout.scale(36), UpLayout.scale(36));
	}

	/**
	 * Height of each end tick, measured up from the bottom edge.
	 */
	final int tickLength = UpLayout.scale(10);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Coordinates are offset by the scroll position so the bracket stays on the visible bottom
		// edge. Using w - 1 and h - 1 keeps the right tick and the baseline inside the last pixel
		// column and row.
		final int w = this.getWidth();
		final int h = this.getHeight();
		final int l = this.getScrollX();
		final int t = this.getScrollY();
		canvas.drawLine(l, h - tickLength + t, l, h + t, paint);
		canvas.drawLine(w - 1 + l, h - tickLength + t, w - 1 + l, h + t, paint);
		canvas.drawLine(l, h - 1 + t, w + l, h - 1 + t, paint);
	}
}
