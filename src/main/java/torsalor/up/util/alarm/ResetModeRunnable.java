/*
 * Menu action that returns an option to MODE_NORMAL. It closes the menu, resets the mode on the
 * shared Option, and restores the plain edit icon on the row's setup button, which is the same
 * icon OptionInputer uses for that mode.
 */
package torsalor.up.util.alarm;

import android.content.Context;

import torsalor.noza.R;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.layout.ResourceButton;

class ResetModeRunnable implements Runnable {

    private final Context context;
    private final Option option;
    final ModeChooser modeChooser;

    ResetModeRunnable(final ModeChooser modeChooser, final Context context, final Option option) {
        this.modeChooser = modeChooser;
        this.context = context;
        this.option = option;
    }

    @Override
    public void run() {
        Menu.hide(context);
        option.mode = Option.MODE_NORMAL;
        modeChooser.inputer.setup.setButtonResource(new ResourceButton.ButtonResource(R.drawable.button_edit, R.drawable.button_edit_pressed));
    }
}
