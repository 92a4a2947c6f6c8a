/*
 * Shows a subclass-supplied set of functions as a dialog placed next to a touch point. Subclasses
 * implement getFunctions, and the anonymous FunctionsLayout forwards its own getFunctions to it,
 * so the buttons come from the subclass. The constructor builds the Block, shows the dialog, and
 * then sizes and anchors the window from the touch point.
 */
package torsalor.up.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.up.util.Function;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.FunctionsLayout;

public abstract class FuntionsDialog extends Dialog {

    private final Block layout;
    public final FunctionsLayout buttons;

    protected abstract ArrayList<Function> getFunctions();

    public static abstract class OnShowFunctionsDialog {

        public abstract void run(Point touchPoint, int buttonWidth);
    }

    public FuntionsDialog(final Context context, final Point touchPoint) {
        super(context, android.R.style.Theme_Panel);

        layout = new Block(context);
        layout.inner.setBackgroundColor(Skin.BG);
        layout.inner.setGravity(Gravity.CENTER_HORIZONTAL);
        buttons = new FunctionsLayout(context) {
            @Override
            protected ArrayList<Function> getFunctions() {
                return FuntionsDialog.this.getFunctions();
            }
        };
        layout.inner.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(layout);
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0f;
        // The window spans from x = scale(60) to just left of the touch. With density 3.0,
        // scale(60) = 120 and scale(62) = 124, so a touch at x = 600 gives width 476 and a right
        // edge at 596.
        attr.width = touchPoint.x - UpLayout.scale(62f);
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Anchor to the top or bottom depending on which half of the screen was touched
        if (touchPoint.y < UpLayout.SCREEN_HEIGHT / 2) {
            attr.gravity = Gravity.TOP | Gravity.LEFT;
            // For an upper-half touch the dialog's top edge lines up with the touch y.
            attr.y = touchPoint.y;
        } else {
            attr.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // For a lower-half touch, y is measured up from the bottom edge, placing the dialog's
            // bottom scale(72) below the touch. With SCREEN_HEIGHT 1920, density 3.0 and a touch
            // at y = 1500, y = 1920 - 1500 - 144 = 276, so the bottom edge sits at 1644.
            attr.y = UpLayout.SCREEN_HEIGHT - touchPoint.y - UpLayout.scale(72f);
        }
        attr.x = UpLayout.scale(60f);
        window.setAttributes(attr);
    }
}
