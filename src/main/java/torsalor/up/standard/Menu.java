/*
 * Shows a caller-built view as a centred, dimmed popup, with at most one menu held in a static
 * slot. show and hide both hop onto the UI thread of the view's or context's Activity, so that
 * context must be an Activity. show dismisses any menu in the slot before the private constructor
 * builds, registers and shows the new one. hide dismisses the menu and clears the slot.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;

public class Menu extends Dialog {
    
    /**
     * Slot for the menu on screen; it is only touched on the UI thread, through show, hide and the
     * dismiss listener.
     */
    private static Menu dialog = null;
    
    public static void show(final View view) {
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                new Menu(view);
            }
        });
    }
    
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
    
    private Menu(final View view) {
        super(view.getContext(), android.R.style.Theme_Panel);
        
        LinearLayout layout = new LinearLayout(view.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        
        // The view becomes the menu's content, so it must not already have a parent; Android
        // throws when adding a child that has one.
        layout.addView(view);
        
        dialog = this;
        // Clears the slot on every dismissal, including back and outside-touch cancels, if it still holds this menu.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog == Menu.this) {
                    dialog = null;
                }
            }
        });
        
        Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setContentView(layout);
        this.show();
        
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.gravity = Gravity.CENTER;
        // Width is the screen width minus the margin shared with Confirm; height follows the view.
        attr.width = Noza.screenWidth - Confirm.DIALOG_WIDTH_MINUS;
        attr.height = LayoutParams.WRAP_CONTENT;
        attr.dimAmount = 0.5f;
        window.setAttributes(attr);
    }
    
}
