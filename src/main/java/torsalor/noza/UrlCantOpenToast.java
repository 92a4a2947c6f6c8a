package torsalor.noza;

import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Alert;

/**
 * Toast with the "can't open" message and the URL on the next line.
 */
class UrlCantOpenToast implements Runnable {
    
    private final UpLayout upLayout;
    private final String url;
    
    UrlCantOpenToast(UpLayout upLayout, String url) {
        this.upLayout = upLayout;
        this.url = url;
    }
    
    @Override public void run() {
        Alert.toast(upLayout.context, upLayout.context.getString(R.string.file_cant_open) + "\n" + url);
    }
    
}
