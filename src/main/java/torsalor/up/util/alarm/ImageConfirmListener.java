/*
 * Shows a progress dialog on the calling thread, then starts a background thread that uploads the
 * file at src for upLayout's user and reports progress text to the same dialog. On failure it
 * hides the dialog, shows a toast and leaves the option unchanged. On success the option fields
 * and the button are written on the UI thread.
 */
package torsalor.up.util.alarm;

import android.app.Activity;
import android.content.Context;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.ResourceButton;

/**
 * Runs when the stamped preview is confirmed. It uploads the original image off the UI thread,
 * then makes the option a MODE_GETIMAGE option with the uploaded url and the chosen position, and
 * shows the icon_good icon on the row's setup button.
 */
class ImageConfirmListener implements Runnable {

    final Option.OptionInputer inputer;
    private final Context context;
    private final UpLayout upLayout;
    private final String src;
    private final int position;

    ImageConfirmListener(final Option.OptionInputer inputer, final Context context, final UpLayout upLayout, final String src, final int position) {
        this.inputer = inputer;
        this.context = context;
        this.upLayout = upLayout;
        this.src = src;
        this.position = position;
    }

    @Override
    public void run() {
        Progress.show(context, context.getString(R.string.uploading));
        new Thread() {
            @Override
            public void run() {
                // uploadFile returns the url directly, so the upload has finished before the next
                // line runs; a null url is taken as failure.
                final String url = Url.uploadFile(upLayout.user, src, "option", new Utils.StringRunnable() {
                    @Override
                    public void run(final String progress) {
                        Progress.show(context, progress);
                    }
                });
                // The dialog is hidden before the null check, so it closes after a failed upload
                // as well as a successful one.
                Progress.hide(context);
                // On failure the option keeps its previous mode, url and position.
                if (url == null) {
                    Alert.toast(context, R.string.error_send);
                    return;
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The three fields and the button change together inside one UI-thread
                        // runnable, and this relies on context being an Activity for the cast that
                        // posts it.
                        inputer.option.mode = Option.MODE_GETIMAGE;
                        inputer.option.url = url;
                        inputer.option.usernamePosition = position;
                        inputer.setup.setButtonResource(new ResourceButton.ButtonResource(R.drawable.icon_good, R.drawable.button_edit_pressed));
                    }
                });
            }
        }.start();
    }
}
