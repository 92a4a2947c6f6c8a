/*
 * Shows a caller-built View as a centered, dimmed dialog and keeps at most one such menu open
 * through the static dialog field. show() and hide() post their work to the Activity's UI thread.
 * show() dismisses any current menu before creating a new one, and the constructor records itself
 * as current. The dismiss listener clears that field only for the menu that is still current.
 */
package torsalor.up.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.up.util.UpLayout;

public class Menu extends Dialog {

    /**
     * The menu currently open, or null; it is read and written on the UI thread through show(),
     * hide() and the dismiss listener.
     */
    private static Menu dialog = null;

    public static void show(final View view) {
        show(view, true);
    }

    /**
     * view's context must be an Activity, since it is cast without a check; cancelable controls
     * both the back key and outside touches.
     */
    public static void show(final View view, final boolean cancelable) {
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // The new instance registers itself in dialog from its constructor, so the return
                // value is not needed.
                new Menu(view, cancelable);
            }
        });
    }

    /**
     * Does nothing when no menu is open.
     */
    public static void hide(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    private Menu(final View view, final boolean cancelable) {
        super(view.getContext(), android.R.style.Theme_Panel);

        final LinearLayout mLinearLayout = new LinearLayout(view.getContext());
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(Color.WHITE);
        // view becomes a child here, so it must not already have a parent.
        mLinearLayout.addView(view);

        // Set before show() so the field names this menu from the moment it appears.
        dialog = this;
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface d) {
                // The listener runs later, posted: by then show() may have put a newer menu here.
                if (Menu.dialog == Menu.this) Menu.dialog = null;
            }
        });

        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        setContentView(mLinearLayout);
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.gravity = Gravity.CENTER;
        attr.width = UpLayout.DIALOG_WIDTH;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.dimAmount = 0.5f;
        window.setAttributes(attr);
    }
}
