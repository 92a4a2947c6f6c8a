/*
 * Menu action that passes the picked image path to the option row's uploadGetImageAndSet with
 * position 0. For that position, getBitmapWithUserNameAndDate copies the image without drawing any
 * username or date, and the result is then shown for confirmation.
 */
package torsalor.up.util.alarm;

import torsalor.up.util.UpLayout;

class GetImagePosition0Runnable implements Runnable {

    private final String path;
    final ImageFilesSelected filesSelected;
    private final UpLayout upLayout;

    GetImagePosition0Runnable(final ImageFilesSelected filesSelected, final UpLayout upLayout, final String path) {
        this.filesSelected = filesSelected;
        this.upLayout = upLayout;
        this.path = path;
    }

    @Override
    public void run() {
        filesSelected.selector.modeChooser.inputer.uploadGetImageAndSet(upLayout, path, 0);
    }
}
