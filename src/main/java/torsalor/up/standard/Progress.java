/*
 * Shows one shared, full-screen busy overlay with a spinner and an HTML message. The static show
 * and hide methods run on the UI thread of the given Activity and manage the single instance in
 * mProgressDialog. show reuses that instance while it is showing for the same activity and
 * otherwise builds a new one. Either way it calls start, which sets the message, the cancel mode
 * and the window size. hide dismisses the dialog and clears the slot.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.layout.CnTextView;

public class Progress extends Dialog {
    
    /**
     * The one instance; replaced when another activity asks for it or when it is no longer
     * showing.
     */
    private static Progress mProgressDialog = null;
    
    /**
     * Kept as a field so start can update the message on a reused instance.
     */
    CnTextView progressMessage;
    
    private Progress(final Context context) {
        super(context, android.R.style.Theme_Panel);
        
        int pPadding = Noza.scale(30);
        
        LinearLayout frame = new LinearLayout(context);
        // The outer frame tints the whole screen; the boxed spinner and message sit centred inside
        // it.
        frame.setBackgroundColor(Skin.TRANSPARENT_LIGHT);
        frame.setGravity(Gravity.CENTER);
        frame.setPadding(pPadding, pPadding, pPadding, pPadding);
        
        LinearLayout progressInner = new LinearLayout(context);
        progressInner.setOrientation(LinearLayout.VERTICAL);
        progressInner.setBackgroundResource(R.drawable.bg_dialog);
        progressInner.setGravity(Gravity.CENTER);
        progressInner.setPadding(pPadding, pPadding, pPadding, pPadding);
        
        ProgressBar progress = new ProgressBar(context);
        int progressSize = Noza.scale(64);
        progressInner.addView(progress, new LinearLayout.LayoutParams(progressSize, progressSize));
        
        progressMessage = new CnTextView(context);
        progressMessage.setPadding(0, Noza.scale(15), 0, 0);
        progressMessage.setGravity(Gravity.CENTER);
        progressMessage.setTextColor(Color.WHITE);
        progressMessage.setTextSize(14);
        // Caps the message at 240 scaled units so long text wraps under the spinner.
        progressMessage.setMaxWidth(Noza.scale(240));
        progressMessage.setBackgroundColor(Color.TRANSPARENT);
        progressInner.addView(progressMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        frame.addView(progressInner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(frame);
        
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Search is consumed; back is left unhandled, so the dialog's own cancel setting
                // decides, and back cancels only when start made the dialog cancelable.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                if (keyCode == KeyEvent.KEYCODE_BACK) return false;
                return false;
            }
        });
    }
    
    /**
     * With no cancelRunnable the overlay closes only through hide; with one, back cancels it and
     * runs the runnable, but touches outside never do.
     */
    private void start(final String message, final Runnable cancelRunnable) {
        progressMessage.setText(Html.fromHtml(message));
        
        if (cancelRunnable == null) {
            this.setCancelable(false);
        } else {
            this.setCancelable(true);
            this.setCanceledOnTouchOutside(false);
            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancelRunnable.run();
                }
            });
        }
        
        this.show();
        
        Window window = this.getWindow();
        // The attributes are set after show() and make the window fill the screen.
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0f;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
        attr.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);
    }
    
    public static void show(final Context context, final String message, final Runnable cancelRunnable) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Repeated show() calls reuse the instance and only replace the message and cancel
                // mode.
                // A dialog built by another activity is replaced.
                if (mProgressDialog != null && mProgressDialog.getOwnerActivity() != context) {
                    try { mProgressDialog.dismiss(); } catch (Exception e) {}
                    mProgressDialog = null;
                }
                // A dismissed or cancelled instance is also rebuilt here, since isShowing is false
                // after dismissal.
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = new Progress(context);
                    mProgressDialog.setOwnerActivity((Activity) context);
                }
                mProgressDialog.start(message, cancelRunnable);
            }
        });
    }
    
    public static void show(final Context context, final String message) {
        show(context, message, null);
    }
    
    public static void hide(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } catch (Exception e) {
                    mProgressDialog = null;
                }
            }
        });
    }
    
}
