/*
 * Gives a view a press highlight, a click callback and an optional long-press callback built from
 * raw touch events. A down event sets pressed and schedules the highlight after 60 ms and the long
 * press after 500 ms. Leaving the bounds, cancel, release or a fired long press all clear pressed
 * and restore the normal background. A click runs only on a release inside the view while still
 * pressed.
 */
package torsalor.up.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

public class TouchListener implements View.OnTouchListener {
	
	public int pressedBg = Skin.BG_PRESSED;
	public int normalBg = Color.TRANSPARENT;
	
	private final Context context;
	private final View view;
	private final Runnable onClick;
	private final Utils.OnMotionEvent onLongPress;
	private boolean pressed = false;
	private final Handler handler = new Handler();
	
	public TouchListener(View view, Runnable click, Utils.OnMotionEvent longPress) {
		context = view.getContext();
		this.view = view;
		onClick = click;
		onLongPress = longPress;
		// Because onTouch returns false, the view's own handling must consume the down event; a
		// non-clickable view would not receive the later move and up events.
		view.setClickable(true);
	}
	
	public TouchListener setBg(int normal, int pressed) {
		normalBg = normal;
		pressedBg = pressed;
		return this;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, final MotionEvent event) {   
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			this.start(event);
		} else if (action == MotionEvent.ACTION_UP) {
			if (onClick != null) {
				if (pressed && inView(x,y)) {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					onClick.run();
				}
			}
			this.finish();
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (!inView(x, y)) this.finish();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			this.finish();
		}
		return false;
	}
	
	/**
	 * The bounds are strict, so a touch exactly on the left or top edge counts as outside.
	 */
	private boolean inView(float x, float y) {
		return ((x > 0) && (x < view.getWidth()) && (y > 0) && (y < view.getHeight()));
	}
	
	private void start(final MotionEvent event) {
		pressed = true;
		// Drops tasks left from an earlier press, so a stale highlight or long press cannot fire
		// during this one.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (pressed) {
					view.setBackgroundColor(pressedBg);
				}
			}
		}, 60);
		if (onLongPress != null) {
			// The framework may reuse the original event after dispatch, so the delayed task keeps
			// its own copy.
			final MotionEvent copy = MotionEvent.obtain(event);
			handler.postDelayed(new Runnable() {
				public void run() {
					if (pressed) {
						((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
						onLongPress.run(copy);
						// Clearing pressed here makes the later up event skip onClick, so a long
						// press never also clicks.
						TouchListener.this.finish();
					}
				}
			}, 500);
		}
	}
	
	private void finish() {
		pressed = false;
		view.setBackgroundColor(normalBg);
	}
	
}
