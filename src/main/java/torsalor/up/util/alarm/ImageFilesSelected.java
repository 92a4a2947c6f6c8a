/*
 * Receives the result of the image picker that ImageSelectRunnable opens, and shows a menu of
 * three stamp positions. Each menu line wraps a runnable that calls uploadGetImageAndSet with its
 * own position. The selector field lets those runnables reach the option row through
 * selector.modeChooser.inputer.
 */
package torsalor.up.util.alarm;

import android.content.Context;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.MenuList;

class ImageFilesSelected extends FileManager.OnFilesSelected {

    final ImageSelectRunnable selector;
    private final Context context;
    private final UpLayout upLayout;

    ImageFilesSelected(final ImageSelectRunnable selector, final Context context, final UpLayout upLayout) {
        this.selector = selector;
        this.context = context;
        this.upLayout = upLayout;
    }

    @Override
    public void run(ArrayList<String> files) {
        // Only the first selected path is used, and an empty list throws IndexOutOfBoundsException
        // here.
        final String path = files.get(0);
        final MenuList menu = new MenuList(context);
        menu.addLine(R.string.option_mode_getimage_position_0, new GetImagePosition0Runnable(this, upLayout, path));
        menu.addLine(R.string.option_mode_getimage_position_1, new GetImagePosition1Runnable(this, upLayout, path));
        menu.addLine(R.string.option_mode_getimage_position_2, new GetImagePosition2Runnable(this, upLayout, path));
        Menu.show(menu);
    }
}
