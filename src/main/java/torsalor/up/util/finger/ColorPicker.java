/*
 * Shows a bottom-anchored dialog with a fixed palette of 48 colors (6 rows of 8) and reports the
 * color under the finger to a listener as an int. ColorCell paints one rounded swatch, and
 * ColorGrid lays the swatches out in rows of SIZE by SIZE cells. ColorGrid turns touch coordinates
 * back into row and column indices of the same colors table. The constructor wraps the grid in a
 * padded container, shows the dialog at once and then pins its window to the bottom of the screen.
 */
package torsalor.up.util.finger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class ColorPicker extends Dialog {
    
    /**
     * Indexed as colors[row][column]; both the grid layout and the touch mapping read this table,
     * so a cell's position on screen is its index times SIZE.
     */
    public static final String[][] colors = {
        {"#312F9D","#0000FF","#0066FF","#00999A","#009CD1","#7ECEFF","#00FFFF","#B4FDFF"},
        {"#003168","#006400","#439A00","#009864","#00FF00","#00CC5D","#4CFE53","#00FF9C"},
        {"#006E69","#636727","#CFCD00","#B4FF57","#FF9900","#FFCD99","#FFFF00","#FEFF94"},
        {"#752F00","#AF0132","#B13100","#960000","#C1001D","#FF0000","#FF2E00","#FF0069"},
        {"#780068","#7000D4","#B32FFF","#B4009D","#FF00FF","#FF66FF","#FF679D","#FFCDFF"},
        {"#000000","#333333","#666666","#888888","#aaaaaa","#cccccc","#e7e7e7","#ffffff"}
    };
    
    public static class ColorCell extends View {
        private final Paint mPaint = new Paint();
        public ColorCell(Context context, String colorStr) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // table entries must be valid color strings.
            this(context, Color.parseColor(colorStr));
        }
        public ColorCell(Context context, int color) {
            super(context);
            mPaint.setColor(color);
        }
        @Override protected void onDraw(Canvas canvas) {
            // The 5 pixel inset on each side leaves a gap between neighbouring swatches; the
            // corner radius is 10.
            canvas.drawRoundRect(new RectF(5, 5, getWidth() - 5, getHeight() - 5), 10, 10, mPaint);
        }
    }
    
    public static class ColorGrid extends FrameLayout {
        /**
         * Cell edge in pixels after scaling; the touch handler divides by the same value to find
         * the cell.
         */
        final int SIZE = UpLayout.scale(48);
        public ColorGrid(Context context, final Utils.IntRunnable listener) {
            super(context);
            final LinearLayout table = new LinearLayout(context);
            table.setBackgroundColor(Color.TRANSPARENT);
            table.setOrientation(LinearLayout.VERTICAL);
            table.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int i = 0; i < colors.length; i++) {
                final LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int j = 0; j < colors[i].length; j++) row.addView(new ColorCell(context, colors[i][j]), new LinearLayout.LayoutParams(SIZE, SIZE));
                table.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Makes the table take the touch stream so that move events keep arriving while the
            // finger drags.
            table.setClickable(true);
            table.setOnTouchListener(new OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down and every move both report a color, so dragging across the grid updates
                    // the listener continuously.
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (listener != null) {
                            // Map the touch position to a cell of the color table
                            int x = (int)event.getX();
                            // Clamping keeps indices non-negative, but a touch exactly on the
                            // right or bottom edge gives index 8 or 6, one past the table; the
                            // catch below then drops that event.
                            if (x < 0) x = 0;
                            if (x > v.getWidth()) x = v.getWidth();
                            int y = (int)event.getY();
                            if (y < 0) y = 0;
                            if (y > v.getHeight()) y = v.getHeight();
                            // Pixel to cell: with SIZE at 48 pixels, a touch at (130, 60) becomes
                            // column 2, row 1, which is "#439A00".
                            x = x / SIZE;
                            y = y / SIZE;
                            try {
                                listener.run(Color.parseColor(colors[y][x]));
                            } catch (Exception e) {}
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger only plays the click sound; the color was already
                        // reported on down or move.
                        table.playSoundEffect(SoundEffectConstants.CLICK);
                        break;
                    }
                    // Consuming every event keeps the later move and up events coming to this
                    // listener.
                    return true;
                }
            });
            addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public ColorPicker(final Context context, final Utils.IntRunnable listener) {
        // Theme_Panel gives a plain window; the black content layout supplies the visible
        // background.
        super(context, android.R.style.Theme_Panel);
        final LinearLayout mLinearLayout = new LinearLayout(context);
        mLinearLayout.setBackgroundColor(Color.BLACK);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        final LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setGravity(Gravity.CENTER);
        final int padding = UpLayout.scale(30);
        container.setPadding(padding, padding, padding, padding);
        // Wraps the caller's listener so that a null listener is simply ignored.
        final ColorGrid grid = new ColorGrid(context, new Utils.IntRunnable(){ @Override public void run(int color) {
            if (listener != null) listener.run(color);
        }});
        container.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLinearLayout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final Window window = getWindow();
        // The window feature must be requested before setContentView, or Android throws
        // AndroidRuntimeException.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(mLinearLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The dialog shows itself on construction, so callers only create it; the window
        // attributes below are applied after showing.
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_InputMethod;
        attr.width = LinearLayout.LayoutParams.MATCH_PARENT;
        attr.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Full width and wrap-content height at the bottom gravity, combined with the input-method
        // animation, make the picker slide in from the bottom edge.
        attr.gravity = Gravity.BOTTOM;
        window.setAttributes(attr);
    }

}
