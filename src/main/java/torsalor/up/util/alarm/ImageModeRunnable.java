/*
 * Menu action that switches an option to MODE_IMAGE. It closes the menu, sets the mode on the
 * shared Option, and gives the row's setup button the add-image icon, which is the same icon
 * OptionInputer picks for that mode when it builds the row.
 */
package torsalor.up.util.alarm;

import android.content.Context;

import torsalor.noza.R;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.layout.ResourceButton;

class ImageModeRunnable implements Runnable {

    private final Context context;
    private final Option option;
    final ModeChooser modeChooser;

    ImageModeRunnable(final ModeChooser modeChooser, final Context context, final Option option) {
        this.modeChooser = modeChooser;
        this.context = context;
        this.option = option;
    }

    @Override
    public void run() {
        Menu.hide(context);
        option.mode = Option.MODE_IMAGE;
        modeChooser.inputer.setup.setButtonResource(new ResourceButton.ButtonResource(R.drawable.icon_add_image, R.drawable.button_edit_pressed));
    }
}
