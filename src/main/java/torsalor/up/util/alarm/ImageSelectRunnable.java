/*
 * Menu action that closes the current menu and opens an image picker. The picker's result goes to
 * ImageFilesSelected, which then asks where the username and date should be drawn on the picked
 * image.
 */
package torsalor.up.util.alarm;

import android.content.Context;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.file.ImageSelector;

class ImageSelectRunnable implements Runnable {

    private final Context context;
    private final UpLayout upLayout;
    final ModeChooser modeChooser;

    ImageSelectRunnable(final ModeChooser modeChooser, final Context context, final UpLayout upLayout) {
        this.modeChooser = modeChooser;
        this.context = context;
        this.upLayout = upLayout;
    }

    @Override
    public void run() {
        Menu.hide(context);
        // The picker result is wrapped with this runnable, so the later position actions can reach
        // modeChooser and, through it, the option row.
        new ImageSelector(upLayout, new ImageFilesSelected(this, context, upLayout), upLayout.context.getString(R.string.chooseimage), 1, 1, true);
    }
}
