/*
 * Menu action that passes the picked image path to the option row's uploadGetImageAndSet with
 * position 2. The placeholder username and date are then drawn centred two thirds of the way down
 * the image, before confirmation.
 */
package torsalor.up.util.alarm;

import torsalor.up.util.UpLayout;

class GetImagePosition2Runnable implements Runnable {

    private final String path;
    final ImageFilesSelected filesSelected;
    private final UpLayout upLayout;

    GetImagePosition2Runnable(final ImageFilesSelected filesSelected, final UpLayout upLayout, final String path) {
        this.filesSelected = filesSelected;
        this.upLayout = upLayout;
        this.path = path;
    }

    @Override
    public void run() {
        filesSelected.selector.modeChooser.inputer.uploadGetImageAndSet(upLayout, path, 2);
    }
}
