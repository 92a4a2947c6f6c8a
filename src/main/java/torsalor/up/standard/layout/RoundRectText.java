/*
 * A text label drawn over a filled rounded rectangle in its own paint colour. The fill dims to
 * half opacity while pressed, and clickRunnable runs when a touch lifts inside the view. The touch
 * listener only changes the paint alpha and requests a redraw. onDraw paints the rectangle first
 * and the text on top, so the text stays readable over the fill.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.Skin;

public class RoundRectText extends CnTextView {
	
	/**
	 * Corner radius, passed through Noza.scale at each draw.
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
        setPadding(Noza.scale(4), Noza.scale(2), Noza.scale(4), Noza.scale(4));
		setClickable(true);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					// Alpha 127 of 255 draws the fill at about half opacity to show the press.
					paint.setAlpha(127);
				} else if (action == MotionEvent.ACTION_UP) {
					paint.setAlpha(255);
					// There is no selected flag, so a drag out and back in still clicks when
					// lifted inside.
					if (
						x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()
					) {
						if (clickRunnable != null) {
							playSoundEffect(SoundEffectConstants.CLICK);
							clickRunnable.run();
						}
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (
						x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()
					) {
						paint.setAlpha(255);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					paint.setAlpha(255);
				}
				// Every touch event requests a redraw so the alpha change shows.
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
    	int r = Noza.scale(radius);
		// The rectangle spans the whole view, padding included, and goes down before the
		// superclass draws the text over it.
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
		super.onDraw(canvas);
    }
    
}
