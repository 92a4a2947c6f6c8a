/*
 * Makes a single-line, centred text view that acts as a button. A TouchListener swaps between the
 * normal and pressed background colours and calls the click action. The action is read from the
 * clickRunnable field when a tap happens, so setClickRunnable can replace it after construction. A
 * long-press handler is made only when one is supplied.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;

import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.TouchListener;

public class TextButton extends CnTextView {

    private Runnable clickRunnable = null;

    public TextButton(final Context context, final String text, final int fontSize, final int color, final int background, final int pressedBackground, final Runnable onClick, final Runnable onLongPress) {
        super(context);
        this.setGravity(Gravity.CENTER);
        this.setTextSize(fontSize);
        this.setSingleLine(true);
        this.setTextColor(color);
        this.setBackgroundColor(background);
        this.setText(text);
        this.clickRunnable = onClick;
        // The wrapper reads the field at tap time instead of capturing onClick, so later
        // setClickRunnable calls take effect; a null field makes a tap do nothing.
        this.setOnTouchListener(new TouchListener(this, new Runnable() {
            public void run() {
                if (clickRunnable != null) {
                    clickRunnable.run();
                }
            }
        }, onLongPress != null ? new Storage.OnMotionEvent() {
            public void run(MotionEvent event) {
                onLongPress.run();
            }
        } : null).setBg(background, pressedBackground));
    }

    public TextButton(final Context context, final String text, final int fontSize, final int color, final int background, final int pressedBackground, final Runnable onClick) {
        // Same as the full constructor with no long-press action.
        this(context, text, fontSize, color, background, pressedBackground, onClick, null);
    }

    public void setClickRunnable(final Runnable onClick) {
        this.clickRunnable = onClick;
    }

}
