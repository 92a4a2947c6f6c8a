/*
 * Shows a modal help panel built from a Help value and reports the reader's "hide next time"
 * choice. The constructor does all the work: it stacks the optional title, body and hint texts,
 * adds a footer with a checkbox pair and an OK button, and shows the dialog itself, so callers
 * never call show(). The checkbox state lives in isHiddenChecked, which starts from the Help value
 * and is flipped by the icon or its label. That state reaches onChecked only when OK is pressed.
 * Window size and dim settings are applied after show().
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ResourceButton;

public class HelpDialog extends Dialog {
    
    /**
     * Kept as a field so both toggle runnables can swap its drawable; it is built even when no
     * listener is given but is only placed in the footer when one is.
     */
    private final ImageButton hideIcon;
    /**
     * Current checkbox state; only the OK handler reads it back, so a back-key or outside-touch
     * cancel never reports it.
     */
    private boolean isHiddenChecked;
    
    public HelpDialog(final NozaLayout upLayout, Help help, final Utils.BooleanRunnable onChecked) {
        super(upLayout.context, android.R.style.Theme_Panel);
        
        isHiddenChecked = help.isHiddenChecked;
        
        final Context context = upLayout.context;
        
        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setBackgroundColor(Skin.BG);
        inner.setGravity(Gravity.RIGHT);
        // Horizontal padding is twice the vertical, e.g. 24 scaled units at the sides against 12
        // above and below.
        inner.setPadding(2 * Noza.scale(12), Noza.scale(12), 2 * Noza.scale(12), Noza.scale(12));
        
        // Each text section is skipped when its string is null or empty; the text is parsed as
        // HTML, so tags such as bold come through as styling.
        if (help.title != null && help.title.length() > 0) {
            CnTextView title = new CnTextView(context);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setPadding(0, Noza.scale(12), 0, Noza.scale(12));
            title.setTextColor(Skin.COLORFUL);
            title.setTextSize(18);
            title.setBold(true);
            title.setText(Html.fromHtml(help.title));
            inner.addView(title, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        if (help.content != null && help.content.length() > 0) {
            CnTextView content = new CnTextView(context);
            content.setBackgroundColor(Color.TRANSPARENT);
            content.setPadding(0, Noza.scale(12), 0, Noza.scale(12));
            content.setTextColor(Skin.COLOR);
            content.setTextSize(15);
            content.setLineSpacing(Noza.scale(6), 1);
            content.setText(Html.fromHtml(help.content));
            inner.addView(content, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        if (help.hint != null && help.hint.length() > 0) {
            CnTextView hint = new CnTextView(context);
            hint.setBackgroundColor(Color.TRANSPARENT);
            hint.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
            hint.setTextColor(Skin.COLOR_DARK);
            hint.setTextSize(11);
            hint.setLineSpacing(Noza.scale(4), 1);
            hint.setText(Html.fromHtml(help.hint));
            inner.addView(hint, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        LinearLayout footer = new LinearLayout(context);
        footer.setBackgroundColor(Color.TRANSPARENT);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        footer.setPadding(0, Noza.scale(12), 0, Noza.scale(12));
        
        // The starting drawable must match the seeded state, otherwise the first tap would show
        // the opposite of what is stored.
        hideIcon = new ImageButton(context, isHiddenChecked ? R.drawable.check_on : R.drawable.check_off, new Runnable() {
            public void run() {
                isHiddenChecked = !isHiddenChecked;
                hideIcon.setImageResource(isHiddenChecked ? R.drawable.check_on : R.drawable.check_off);
            }
        });
        
        // The "hide next time" option is only offered when someone listens for it
        if (onChecked != null) {
            CnTextView hideOnNext = new CnTextView(context);
            hideOnNext.setBackgroundColor(Color.TRANSPARENT);
            hideOnNext.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
            hideOnNext.setTextColor(Skin.COLOR);
            hideOnNext.setTextSize(13);
            hideOnNext.setSingleLine();
            hideOnNext.setText(R.string.hide_on_next);
            hideOnNext.setOnTouchListener(new TouchListener(hideOnNext, new Runnable() {
                public void run() {
                    isHiddenChecked = !isHiddenChecked;
                    hideIcon.setImageResource(isHiddenChecked ? R.drawable.check_on : R.drawable.check_off);
                }
            }, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
            
            footer.addView(hideIcon, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(36)));
            // Weight 1 lets the label take all the width the icon and the OK button leave, pushing
            // OK to the right edge.
            footer.addView(hideOnNext, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        }
        
        ResourceButton ok = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_know, R.drawable.button_know_pressed), new Runnable() {
            public void run() {
                dismiss();
                // Dismisses first, then passes the final checkbox state, e.g. true if the box was
                // toggled once from an unchecked start.
                if (onChecked != null) onChecked.run(isHiddenChecked);
            }
        });
        
        footer.addView(ok, new LinearLayout.LayoutParams(Noza.scale(120), Noza.scale(50)));
        
        inner.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // The white frame with 12 scaled units of padding forms a border around the inner panel's
        // skin background.
        FrameLayout layout = new FrameLayout(context);
        layout.setPadding(Noza.scale(12), Noza.scale(12), Noza.scale(12), Noza.scale(12));
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(inner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        Window window = getWindow();
        // Android requires window features to be requested before content is set, so this call
        // must precede setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setContentView(layout);
        this.show();
        
        // The animation, dim and size settings are written onto the shown window's current
        // attributes.
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.dimAmount = 0.8f;
        attr.alpha = 1.0f;
        attr.gravity = Gravity.CENTER;
        // Width leaves 80 scaled units of margin in total, e.g. 720 - 80 = 640 when scale(80) is
        // 80 on a 720-wide screen; height follows the content.
        attr.width = Noza.screenWidth - Noza.scale(80);
        attr.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);
    }
    
    /**
     * Plain holder for what the dialog shows; the fields start with placeholder text, so a caller
     * must set a section to null or empty to drop it.
     */
    public static class Help {
        public String title = "Help Title";
        public String content = "Help Content";
        public String hint = "Help Hint";
        public boolean isHiddenChecked = false;
    }
    
}
