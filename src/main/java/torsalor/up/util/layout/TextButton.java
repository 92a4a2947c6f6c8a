/*
 * Centred text view used as a button, whose taps and optional long presses go through a
 * TouchListener that also swaps between normal and pressed background colours. The click action is
 * read from a field when the tap happens, so it can be replaced later.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;

import torsalor.up.util.TouchListener;
import torsalor.up.util.Utils;

public class TextButton extends CnTextView {
	
	/**
	 * setClickRunnable takes effect without a new touch listener, because the wrapper below reads
	 * this field at click time.
	 */
	private Runnable clickRunnable = null;
	public void setClickRunnable(Runnable onClick) { clickRunnable = onClick; }
	
	public TextButton(Context context, String text, int textSize, int textColor, int bgColor, int pressedBgColor, Runnable onClick, final Runnable onLongPress) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextSize(textSize);
		setTextColor(textColor);
		setBackgroundColor(bgColor);
		setText(text);
		this.clickRunnable = onClick;
		setOnTouchListener(new TouchListener(this, new Runnable() {
			@Override
			public void run() {
				if (clickRunnable!=null) clickRunnable.run();
			}
		}, onLongPress==null? null : new Utils.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) { onLongPress.run(); }
		}).setBg(bgColor, pressedBgColor));
	}
	
	public TextButton(Context context, String text, int textSize, int textColor, int bgColor, int pressedBgColor, Runnable onClick) {
		this(context, text, textSize, textColor, bgColor, pressedBgColor, onClick, null);
	}
}
