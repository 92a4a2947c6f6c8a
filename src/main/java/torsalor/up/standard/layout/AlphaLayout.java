/*
 * Lays out a horizontal strip that pairs a large hidden letter display with a narrow vertical
 * index bar of the characters in LETTERS. Touching the bar maps the finger's height to one
 * character. That character shows in the big centered box while the finger is down. It goes to
 * mOnSlide on down and move and to mOnUp on release or cancel. The inner VerticalSlider uses the
 * outer text view and callbacks directly, so it only works inside an AlphaLayout.
 */
package torsalor.up.standard.layout;

import static torsalor.noza.Noza.scale;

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
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;

public class AlphaLayout extends LinearLayout {
    
    public static String LETTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Large preview bubble, updated on every touch event and visible only between down and up or
     * cancel.
     */
    CnTextView text;
    
    /**
     * Either callback may be null; the touch handler checks before each call.
     */
    public final Storage.StringRunnable mOnSlide;
    public final Storage.StringRunnable mOnUp;
    
    public class VerticalSlider extends View {
        
        Paint paint = new Paint();
        int padding = scale(5);
        
        public VerticalSlider(Context context) {
            super(context);
            setPadding(0, padding, 0, padding);
            paint.setAntiAlias(true);
            paint.setColor(Color.LTGRAY);
            paint.setTextSize(scale(16));
            paint.setTextAlign(Align.CENTER);
            this.setClickable(true);
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // The letter is recomputed for every event, so the preview follows the finger
                    // even when no callback runs.
                    String letter = getLetter(event.getY(), v.getHeight());
                    text.setText(letter);
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (mOnSlide != null) mOnSlide.run(letter);
                        v.setBackgroundColor(Skin.TRANSPARENT_DARK);
                        text.setVisibility(View.VISIBLE);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        text.setVisibility(View.GONE);
                        if (mOnUp != null) mOnUp.run(letter);
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (mOnSlide != null) mOnSlide.run(letter);
                    }
                    VerticalSlider.this.postInvalidate();
                    // Returning false lets the view's own touch handling continue after this
                    // listener.
                    return false;
                }
            });
        }
        
        public String getLetter(float y, int h) {
            String s = "?";
            try {
                // Maps the height fraction onto LETTERS; with the 36 default characters, y = 100
                // in a 360-pixel bar gives 36 * 100 / 360 = 10, which is 'A'.
                int tmp = (int) (LETTERS.length() * y / h);
                // Clamping covers touches dragged above or below the bar, which report y outside
                // 0..h.
                if (tmp < 0) tmp = 0;
                if (tmp > LETTERS.length() - 1) tmp = LETTERS.length() - 1;
                s = String.copyValueOf(new char[] { LETTERS.charAt(tmp) });
            } catch (Exception e) {}
            return s;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The height is split into LETTERS.length() + 1 bands, and character i is drawn on the
            // baseline of band i + 1, shifted down by the top padding.
            int height = this.getHeight() / (LETTERS.length() + 1);
            for (int i = 0; i < LETTERS.length(); i++) {
                canvas.drawText(LETTERS.substring(i, i + 1), this.getWidth() / 2f, height * (i + 1) + padding, paint);
            }
        }

    }
    
    public AlphaLayout(Context context, Storage.StringRunnable onSlide, Storage.StringRunnable onUp) {
        super(context);
        this.mOnSlide = onSlide;
        this.mOnUp = onUp;
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOrientation(HORIZONTAL);
        
        LinearLayout sign = new LinearLayout(context);
        sign.setBackgroundColor(Color.TRANSPARENT);
        sign.setGravity(Gravity.CENTER);
        text = new CnTextView(context);
        text.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_dialog));
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Skin.COLORFUL);
        text.setTextSize(64f);
        text.setBold(true);
        text.setSingleLine(true);
        text.setVisibility(View.GONE);
        sign.addView(text, scale(144), scale(144));
        // Weight 1 gives the sign area all the width left after the fixed scaled-32 slider.
        this.addView(sign, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        
        VerticalSlider slider = new VerticalSlider(context);
        addView(slider, new LayoutParams(scale(32), LayoutParams.FILL_PARENT));
    }
    
}
