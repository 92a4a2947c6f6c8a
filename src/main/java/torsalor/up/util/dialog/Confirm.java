/*
 * Shows a two-button confirm dialog: the message on top and a DialogYesNo row below holding a
 * cancel and an OK button. The overloads fill in the platform OK and Cancel labels and
 * forceCancelable=false. The full form then builds the dialog on the Activity's UI thread and
 * turns any construction failure into a toast of its message. Each button wrapper dismisses the
 * dialog before running the caller's Runnable, so a null Runnable just closes it. Sizes come from
 * UpLayout.scale and UpLayout's screen fields.
 */
package torsalor.up.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.LineVertical;
import torsalor.up.util.layout.TextButton;

public class Confirm extends Dialog {

    public static void confirm(final Context context, final int message, final Runnable yes, final Runnable no) {
        confirm(context, context.getString(message), yes, no);
    }

    public static void confirm(final Context context, final String message, final Runnable yes, final Runnable no) {
        confirm(context, message, context.getString(android.R.string.ok), yes, context.getString(android.R.string.cancel), no);
    }

    public static void confirm(final Context context, final String message,
            final String yesStr, final Runnable yes, final String noStr, final Runnable no) {
        confirm(context, message, yesStr, yes, noStr, no, false);
    }

    /**
     * context must be an Activity, since it is cast without a check; the Confirm instance is not
     * kept and closes itself through its buttons or by cancellation.
     */
    public static void confirm(final Context context, final String message,
            final String yesStr, final Runnable yes, final String noStr, final Runnable no, final boolean forceCancelable) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new Confirm(context, message, yesStr, yes, noStr, no, forceCancelable);
                } catch (Error e) {
                    // Both Error and Exception are caught, so a failure while building the dialog
                    // shows as a short toast instead of propagating out of the UI-thread runnable.
                    Alert.toast(context, e.getLocalizedMessage());
                } catch (Exception e) {
                    Alert.toast(context, e.getLocalizedMessage());
                }
            }
        });
    }

    private Confirm(final Context context, String message,
            final String yesStr, final Runnable yes, final String noStr, final Runnable no, final boolean forceCancelable) {
        super(context, android.R.style.Theme_Panel);

        final LinearLayout mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(Color.WHITE);

        final CnTextView messageView = new CnTextView(context);
        messageView.setPadding(UpLayout.scale(30f), UpLayout.scale(30f), UpLayout.scale(30f), UpLayout.scale(25f));
        messageView.setGravity(Gravity.LEFT | Gravity.TOP);
        messageView.setTextColor(Skin.COLOR);
        messageView.setTextSize(16);
        messageView.setLineSpacing(0f, 1.25f);
        messageView.setMinimumWidth(UpLayout.scale(240f));
        // Caps the message at three quarters of UpLayout.SCREEN_HEIGHT, e.g. 1440 px when that
        // height is 1920.
        messageView.setMaxHeight(UpLayout.SCREEN_HEIGHT * 3 / 4);
        messageView.setText(Html.fromHtml(message));

        mLinearLayout.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // isDialog=true puts the cancel button in the row; the wrappers passed here add the
        // dismiss() that DialogYesNo's own buttons do not do.
        mLinearLayout.addView(new DialogYesNo(context, yesStr, new Runnable() {
            public void run() {
                dismiss();
                if (yes != null) yes.run();
            }
        }, noStr, new Runnable() {
            public void run() {
                dismiss();
                if (no != null) no.run();
            }
        }, true));

        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // forceCancelable lets the back key and outside touches close the dialog even when a no
        // callback exists; cancelling this way runs neither callback.
        if (forceCancelable) {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        } else {
            // Without forceCancelable the dialog can be cancelled only when no is null, so a
            // caller that passes a no callback gets its answer through one of the two buttons.
            setCancelable(no == null);
            setCanceledOnTouchOutside(no == null);
        }

        setContentView(mLinearLayout);
        // show() comes before the attribute changes so they apply to the live window, centered at
        // UpLayout.DIALOG_WIDTH with the background dimmed by half.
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

    /**
     * Horizontal button row, also usable outside a dialog. With isDialog it holds cancel, a
     * vertical divider and confirm, each button weighted 1 so the two split the width evenly.
     * Without isDialog only confirm is added and cancel stays null.
     */
    public static class DialogYesNo extends LinearLayout {

        public final TextButton confirm;
        public final TextButton cancel;
        /**
         * Stroke paint for the 1 px top border drawn in onDraw.
         */
        public final Paint paint = new Paint();

        public DialogYesNo(final Context context, final Runnable yes, final Runnable no, final boolean isDialog) {
            this(context, context.getString(android.R.string.ok), yes, context.getString(android.R.string.cancel), no, isDialog);
        }

        public DialogYesNo(final Context context,
                final String yesStr, final Runnable yes,
                final String noStr, final Runnable no, final boolean isDialog) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Skin.LINE);
            paint.setStrokeWidth(1);
            setBackgroundColor(Color.WHITE);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER);
            // The 1 px top padding keeps the buttons off the row where onDraw draws the border.
            setPadding(0, 1, 0, 0);

            final int padding = UpLayout.scale(20f);

            if (isDialog) {
                cancel = new TextButton(context, noStr, 16, Skin.COLOR, Color.WHITE, Skin.BG_PRESSED, new Runnable() {
                    public void run() {
                        // Runs only the caller's callback; closing any surrounding dialog is left
                        // to the caller, as Confirm's wrappers do.
                        if (no != null) no.run();
                    }
                });
                cancel.setPadding(0, padding, 0, padding);
                addView(cancel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
                addView(new LineVertical(context));
            } else {
                cancel = null;
            }

            confirm = new TextButton(context, yesStr, 16, Skin.COLOR, Color.WHITE, Skin.BG_PRESSED, new Runnable() {
                public void run() {
                    if (yes != null) yes.run();
                }
            });
            confirm.setPadding(0, padding, 0, padding);
            addView(confirm, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            // Draws the border along y=0 across the full canvas width.
            canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
        }
    }
}
