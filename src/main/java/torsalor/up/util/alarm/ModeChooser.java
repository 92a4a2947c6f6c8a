/*
 * Builds a new MenuList on each press of the setup button and shows it. Every line's action is
 * given this chooser. All actions except the template-image one also get the option; the
 * template-image action gets upLayout instead.
 */
package torsalor.up.util.alarm;

import android.content.Context;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.layout.MenuList;

/**
 * Setup button action of an OptionInputer. It offers the option's modes (normal, text input, image
 * input, stamped template image) and the limit setting.
 */
class ModeChooser implements Runnable {

    final Option.OptionInputer inputer;
    private final Context context;
    private final Option option;
    private final UpLayout upLayout;

    ModeChooser(final Option.OptionInputer inputer, final Context context, final Option option, final UpLayout upLayout) {
        this.inputer = inputer;
        this.context = context;
        this.option = option;
        this.upLayout = upLayout;
    }

    @Override
    public void run() {
        // Because the menu is rebuilt on every press, no lines carry over from an earlier press.
        final MenuList menu = new MenuList(context);
        menu.addLine(R.string.option_mode_normal, new ResetModeRunnable(this, context, option));
        menu.addLine(R.string.option_mode_text_cfm, new TextModeRunnable(this, context, option));
        menu.addLine(R.string.option_mode_image_cfm, new ImageModeRunnable(this, context, option));
        // Only this action gets upLayout rather than the option.
        menu.addLine(R.string.option_mode_getimage_cfm, new ImageSelectRunnable(this, context, upLayout));
        menu.addLine(R.string.option_limit, new ScoreSetter(this, context, option));
        Menu.show(menu);
    }
}
