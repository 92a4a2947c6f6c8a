/*
 * Text view that paints a rounded rectangle in its paint color behind the text and runs
 * clickRunnable when a touch is released inside it. Pressing dims the fill to half alpha; release,
 * cancel or moving out of bounds restores it.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class RoundRectText extends CnTextView {
	
	/**
	 * Corner radius before UpLayout.scale, which is applied on each draw.
	 */
	public int radius = 5;
	public Runnable clickRunnable = null;
	public final Paint paint = new Paint();
	
	public RoundRectText(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Skin.COLORFUL);
		
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.TRANSPARENT);
		setTextSize(10);
		setPadding(UpLayout.scale(4), UpLayout.scale(2), UpLayout.scale(4), UpLayout.scale(4));
		setClickable(true);
		
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					paint.setAlpha(127);
				} else if (action == MotionEvent.ACTION_UP) {
					paint.setAlpha(255);
					// There is no press tracking here: a release inside the bounds clicks even
					// after the finger left and came back, and the enabled state is not checked.
					if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
						if (clickRunnable != null) {
							playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
						paint.setAlpha(255);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					paint.setAlpha(255);
				}
				// Redraws so the alpha change shows; returning false keeps the normal touch
				// handling.
				postInvalidate();
				return false;
			}
		});
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void setClickRunnable(Runnable runnable) {
		clickRunnable = runnable;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int r = UpLayout.scale(radius);
		// The fill is drawn first so that super.onDraw puts the text on top.
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
		super.onDraw(canvas);
	}
	
}
