/*
 * Pops up a list of commands as a small dialog near a screen edge, each row built by CommandLine
 * from a Command's icon, text, action and sign options. The constructor stacks a separator and a
 * row per command, and wraps the list in a half-screen ScrollView when it has more than 12
 * entries. It then shows the dialog and positions it by gravity, a fixed scaled x offset and the
 * caller's y. Touching a row with an action dismisses the dialog and runs that action; rows
 * without an action do not react.
 */
package torsalor.up.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CartoonView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.SignTextView;

public class Dropdown extends Dialog {

    /**
     * Kept so the inner CommandLine rows can build their views with the same context.
     */
    private final Context context;

    /**
     * One menu entry; icon is a drawable resource id, and a value of 0 or less means the row has
     * no icon.
     */
    public static class Command {
        public final int icon;
        public final String text;
        public final Runnable runnable;
        public final boolean drawSign;
        public final CartoonView.BitmapGetter bitmapGetter;

        /**
         * The shorter constructors leave drawSign false and bitmapGetter null.
         */
        public Command(final int icon, final String text, final Runnable runnable) {
            this(icon, text, runnable, false);
        }

        public Command(final int icon, final String text, final Runnable runnable, final boolean drawSign) {
            this.icon = icon;
            this.text = text;
            this.runnable = runnable;
            this.drawSign = drawSign;
            this.bitmapGetter = null;
        }

        public Command(final int icon, final String text, final Runnable runnable, final boolean drawSign, final CartoonView.BitmapGetter bitmapGetter) {
            this.icon = icon;
            this.text = text;
            this.runnable = runnable;
            this.drawSign = drawSign;
            this.bitmapGetter = bitmapGetter;
        }
    }

    /**
     * Default placement is the top-right corner, y pixels down from the top.
     */
    public Dropdown(final UpLayout upLayout, final ArrayList<Command> commands, final int y) {
        this(upLayout, commands, y, Gravity.TOP | Gravity.RIGHT);
    }

    public Dropdown(final UpLayout upLayout, final ArrayList<Command> commands, final int y, final int gravity) {
        super(upLayout.context, android.R.style.Theme_Panel);
        context = upLayout.context;

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout mLinearLayout = new LinearLayout(context);
        mLinearLayout.setBackgroundColor(Skin.TITLE_BG);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setLayoutParams(params);
        // A separator precedes every row, so n commands give n separators, the first one above the
        // top row.
        for (int i = 0; i < commands.size(); i++) {
            mLinearLayout.addView(new Line(context, Skin.TITLE_BG_PRESSED));
            mLinearLayout.addView(new CommandLine(commands.get(i)), params);
        }
        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Long lists scroll within half the screen height
        if (commands.size() > 12) {
            final FrameLayout container = new FrameLayout(context);
            final ScrollView scroller = new ScrollView(context);
            scroller.setFadingEdgeLength(0);
            scroller.addView(mLinearLayout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The container's height is fixed at UpLayout.SCREEN_HEIGHT / 2, e.g. 960 px on a 1920
            // px screen, and the ScrollView inside scrolls the rest.
            container.addView(scroller, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, UpLayout.SCREEN_HEIGHT / 2));
            setContentView(container);
        } else {
            setContentView(mLinearLayout);
        }

        // Window attributes are set after show() so they act on the live window.
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0f;
        attr.gravity = gravity;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // x and y are offsets from the edges named by gravity; with the default TOP|RIGHT the list
        // sits scale(5) in from the right edge and y pixels below the top.
        attr.x = UpLayout.scale(5f);
        attr.y = y;
        window.setAttributes(attr);
    }

    /**
     * Non-static, so each row reaches the enclosing Dropdown's context and dismiss(); the private
     * constructor means rows are made only by Dropdown.
     */
    public class CommandLine extends LinearLayout {

        private final ImageButton iconView;
        private final SignTextView valueView;

        private CommandLine(final Command command) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setBackgroundColor(Skin.TITLE_BG);
            setGravity(Gravity.CENTER_VERTICAL);

            // With an icon, a 28x28 scaled image leads the row; without one, the left padding
            // grows from 25 to 40 scaled units instead.
            if (command.icon > 0) {
                setPadding(UpLayout.scale(25f), UpLayout.scale(15f), UpLayout.scale(25f), UpLayout.scale(15f));
                iconView = new ImageButton(context, new ColorDrawable(Color.TRANSPARENT), null);
                iconView.setBackgroundColor(Color.TRANSPARENT);
                iconView.setImageResource(command.icon);
                addView(iconView, UpLayout.scale(28f), UpLayout.scale(28f));
            } else {
                setPadding(UpLayout.scale(40f), UpLayout.scale(15f), UpLayout.scale(25f), UpLayout.scale(15f));
                iconView = null;
            }

            valueView = new SignTextView(context);
            valueView.setBackgroundColor(Color.TRANSPARENT);
            valueView.setGravity(Gravity.LEFT);
            valueView.setTextSize(16);
            valueView.setTextColor(Skin.TITLE_COLOR);
            valueView.setText(command.text);
            // Multi-line text lets long labels wrap instead of being cut off.
            valueView.setSingleLine(false);
            addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

            if (command.runnable != null) {
                // TouchListener is given the normal and pressed colors through setBg; the action
                // dismisses the dropdown first, then runs the command.
                setOnTouchListener(new TouchListener(this, new Runnable() {
                    public void run() {
                        dismiss();
                        command.runnable.run();
                    }
                }, null).setBg(Skin.TITLE_BG, Skin.TITLE_BG_PRESSED));
            }

            // A sign gets 40 scaled units of right padding so it has room beside the text; a
            // bitmapGetter, when given, selects the setSign overload that uses it.
            if (command.drawSign) {
                if (valueView != null) {
                    valueView.setPadding(UpLayout.scale(15f), 0, UpLayout.scale(40f), 0);
                    if (command.bitmapGetter == null) {
                        valueView.setSign();
                    } else {
                        valueView.setSign(command.bitmapGetter);
                    }
                } else if (iconView != null) {
                    iconView.setSign();
                }
            } else {
                // Without a sign, the text is padded 15 scaled units on both sides.
                valueView.setPadding(UpLayout.scale(15f), 0, UpLayout.scale(15f), 0);
            }
        }
    }
}
