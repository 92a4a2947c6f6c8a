/*
 * Shows a single-button message dialog and short toasts, each posted to the UI thread of an
 * Activity; calls with any other Context do nothing. Every alert overload funnels into the
 * String/Runnable form. That form builds an Alert whose constructor lays out the message, a
 * divider and an OK button, then shows itself at once. The static screen fields are shared by all
 * instances: each construction refreshes them from the display metrics, and scale() reads them to
 * size padding and width.
 */
package torsalor.up.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import torsalor.up.util.Skin;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.TextButton;

public class Alert extends Dialog {
    /**
     * Density that the pixel sizes passed to scale() are written for; scale() divides the real
     * density by it.
     */
    private static final float DEFAULT_SCREENDENSITY = 1.5f;
    /**
     * These defaults serve until the first Alert constructor reads the real display metrics; if
     * that read throws, the last stored values stay.
     */
    private static float SCREEN_DENSITY = DEFAULT_SCREENDENSITY;
    private static int SCREEN_WIDTH = 640;
    private static int SCREEN_HEIGHT = 960;

    /**
     * message is a string resource id, resolved through context.getString by the overload below.
     */
    public static void alert(final Context context, final int message) {
        alert(context, message, null);
    }

    public static void alert(final Context context, final String message) {
        alert(context, message, null);
    }

    public static void alert(final Context context, final int message, final Runnable onYes) {
        alert(context, context.getString(message), onYes);
    }

    /**
     * The dialog is built inside runOnUiThread because the constructor creates views and calls
     * show(). The new instance is not kept, so the OK button's dismiss() (or the back key when
     * allowed) is the only way to close it.
     */
    public static void alert(final Context context, final String message, final Runnable onYes) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    new Alert(context, message, onYes);
                }
            });
        }
    }

    /**
     * Converts a size written for density 1.5 into pixels, truncating toward zero; with density
     * 3.0, scale(30) = (int)(3.0 / 1.5 * 30) = 60.
     */
    private static int scale(final float number) {
        return (int) (SCREEN_DENSITY / DEFAULT_SCREENDENSITY * number);
    }

    private Alert(final Context context, String message, final Runnable onYes) {
        super(context, android.R.style.Theme_Panel);
        try {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            SCREEN_DENSITY = displayMetrics.density;
            // Width takes the shorter side and height the longer, so sizes come out the same in
            // portrait and landscape; on a 1920x1080 display width is 1080 and height 1920.
            SCREEN_WIDTH = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            SCREEN_HEIGHT = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Error e) {
        } catch (Exception e) {
        }

        final LinearLayout mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(Color.WHITE);

        final CnTextView messageView = new CnTextView(context);
        messageView.setPadding(scale(30f), scale(30f), scale(30f), scale(25f));
        messageView.setGravity(Gravity.LEFT | Gravity.TOP);
        messageView.setTextColor(Skin.COLOR);
        messageView.setTextSize(16);
        messageView.setLineSpacing(0f, 1.25f);
        messageView.setMinimumWidth(scale(240f));
        // Caps the message at three quarters of the longer screen side, e.g. 1440 px when that
        // side is 1920.
        messageView.setMaxHeight(SCREEN_HEIGHT * 3 / 4);
        // The message is parsed as HTML, so tags in it format the text and a literal "<" or "&"
        // has to be escaped.
        messageView.setText(Html.fromHtml(message));

        final TextButton button = new TextButton(context, context.getString(android.R.string.ok), 16, Skin.COLOR, Color.WHITE, Skin.BG_PRESSED, new Runnable() {
            public void run() {
                // Dismisses before running onYes, so the callback runs with the dialog already
                // closing; a null onYes just closes it.
                dismiss();
                if (onYes != null) onYes.run();
            }
        });
        button.setPadding(0, scale(20f), 0, scale(20f));

        mLinearLayout.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLinearLayout.addView(new Line(context));
        mLinearLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLinearLayout.setFocusable(false);

        final Window window = getWindow();
        // requestFeature has to come before setContentView, which Android otherwise rejects.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // With an onYes callback the back key cannot close the dialog, so the way out is the OK
        // button, which runs the callback; without one, back also dismisses.
        setCancelable(onYes == null);
        setContentView(mLinearLayout);
        // Window attributes are read and applied after show() so they act on the live window.
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.gravity = Gravity.CENTER;
        // Leaves scale(120) of total side margin; with density 3.0 and a 1080 px short side the
        // dialog is 1080 - 240 = 840 px wide.
        attr.width = SCREEN_WIDTH - scale(120f);
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.dimAmount = 0.5f;
        window.setAttributes(attr);
    }

    public static void toast(final Context context, final String message) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * res is a string resource id handed to the Toast overload that resolves it.
     */
    public static void toast(final Context context, final int res) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
