/*
 * Shows a modal help panel built from a Help value: title, content and hint are each rendered as
 * HTML and skipped when null or empty, followed by a footer with an OK button. When a callback is
 * given, the footer also gets a checkbox icon and a label, and tapping either one flips the single
 * isHiddenChecked flag. The constructor builds and shows the dialog itself, so callers only
 * construct it. The flag's final value reaches the callback only through the OK button, never
 * through back or an outside tap.
 */
package torsalor.up.sns.user;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ResourceButton;

public class HelpDialog extends Dialog {

    /**
     * Starts from help.isHiddenChecked, is flipped by the icon and label handlers, and is read
     * once when OK is tapped.
     */
    private boolean isHiddenChecked = false;
    /**
     * Assigned in the constructor but read inside its own click Runnable; that works because the
     * Runnable reads the field only when it runs, after assignment.
     */
    private final ImageButton hideIcon;

    /**
     * Plain value holder; its defaults are placeholder strings, and setting a field to null or ""
     * removes that section from the dialog.
     */
    public static class Help {
        public String title = "Help Title";
        public String content = "Help Content";
        public String hint = "Help Hint";
        public boolean isHiddenChecked = false;
    }

    /**
     * onChecked may be null: then no checkbox or label is added and OK only dismisses. The dialog
     * is already showing when this returns.
     */
    public HelpDialog(final NozaLayout upLayout, final Help help, final Storage.BooleanRunnable onChecked) {
        super(upLayout.context, android.R.style.Theme_Panel);
        isHiddenChecked = help.isHiddenChecked;

        final Context context = upLayout.context;
        final LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setBackgroundColor(Skin.BG);
        inner.setGravity(Gravity.RIGHT);
        inner.setPadding(BorderText.itemPadding * 2, BorderText.itemPadding, BorderText.itemPadding * 2, BorderText.itemPadding);

        if (help.title != null && help.title.length() > 0) {
            final TextView title = new TextView(context);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setPadding(0, BorderText.itemPadding, 0, BorderText.itemPadding);
            title.setTextColor(Skin.COLORFUL);
            title.setTextSize(18f);
            title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            // Html.fromHtml means markup in these strings is interpreted, so literal "<" or "&" in
            // help text must be escaped.
            title.setText(Html.fromHtml(help.title));
            inner.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (help.content != null && help.content.length() > 0) {
            final TextView content = new TextView(context);
            content.setBackgroundColor(Color.TRANSPARENT);
            content.setPadding(0, BorderText.itemPadding, 0, BorderText.itemPadding);
            content.setTextColor(Skin.COLOR);
            content.setTextSize(15);
            content.setLineSpacing(Noza.scale(6), 1);
            content.setText(Html.fromHtml(help.content));
            inner.addView(content, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (help.hint != null && help.hint.length() > 0) {
            final TextView hint = new TextView(context);
            hint.setBackgroundColor(Color.TRANSPARENT);
            hint.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
            hint.setTextColor(Skin.COLOR_DARK);
            hint.setTextSize(11f);
            hint.setLineSpacing(Noza.scale(4), 1);
            hint.setText(Html.fromHtml(help.hint));
            inner.addView(hint, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        final LinearLayout footer = new LinearLayout(context);
        footer.setBackgroundColor(Color.TRANSPARENT);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        footer.setPadding(0, BorderText.itemPadding, 0, BorderText.itemPadding);

        // Created even when onChecked is null, but attached to the footer only inside the branch
        // below. Its first drawable mirrors the starting flag.
        hideIcon = new ImageButton(context, isHiddenChecked ? R.drawable.check_on : R.drawable.check_off, new Runnable() {
            public void run() {
                isHiddenChecked = !isHiddenChecked;
                hideIcon.setImageResource(isHiddenChecked ? R.drawable.check_on : R.drawable.check_off);
            }
        });

        if (onChecked != null) {
            final TextView hideOnNext = new TextView(context);
            hideOnNext.setBackgroundColor(Color.TRANSPARENT);
            hideOnNext.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
            hideOnNext.setTextColor(Skin.COLOR);
            hideOnNext.setTextSize(13);
            hideOnNext.setSingleLine();
            hideOnNext.setText(R.string.hide_on_next);
            // Does the same toggle as the icon; both Runnables must stay identical or the icon and
            // the reported flag drift apart.
            hideOnNext.setOnTouchListener(new TouchListener(hideOnNext, new Runnable() {
                public void run() {
                    isHiddenChecked = !isHiddenChecked;
                    hideIcon.setImageResource(isHiddenChecked ? R.drawable.check_on : R.drawable.check_off);
                }
            }, null).setBg(Color.TRANSPARENT, Color.LTGRAY));

            footer.addView(hideIcon, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(36)));

            // Weight 1 lets the label absorb the free width, which pushes the OK button to the
            // right end of the footer.
            footer.addView(hideOnNext, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }

        // Dismisses first, then reports the flag. Since setCancelable(true) lets back or an
        // outside tap close the dialog without this Runnable, those exits never report a choice.
        final ResourceButton ok = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_know, R.drawable.button_know_pressed), new Runnable() {
            public void run() {
                HelpDialog.this.dismiss();
                if (onChecked != null) onChecked.run(isHiddenChecked);
            }
        });

        footer.addView(ok, new LinearLayout.LayoutParams(Noza.scale(120), Noza.scale(50)));

        inner.addView(footer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The padded white FrameLayout around the inner panel forms a white border of itemPadding
        // on every side.
        final FrameLayout layout = new FrameLayout(context);
        layout.setPadding(BorderText.itemPadding, BorderText.itemPadding, BorderText.itemPadding, BorderText.itemPadding);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(inner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));

        final Window window = getWindow();
        // requestFeature has to run before setContentView, or Android throws; keep this order.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(layout);

        // Window attributes are set after show(). The width leaves Noza.scale(80) in total,
        // Noza.scale(40) each side once centred.
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        // Takes effect because FLAG_DIM_BEHIND was set above; 0.8 darkens most of the screen
        // behind the panel.
        attr.dimAmount = 0.8f;
        attr.alpha = 1.0f;
        attr.gravity = Gravity.CENTER;
        attr.width = Noza.screenWidth - Noza.scale(80);
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);
    }

}
