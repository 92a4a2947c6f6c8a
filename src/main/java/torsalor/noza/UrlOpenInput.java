package torsalor.noza;

import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

/**
 * Opens whatever URL string it is handed through Url.open.
 */
class UrlOpenInput extends Utils.StringRunnable {
    
    private final UpLayout upLayout;
    
    UrlOpenInput(UpLayout upLayout) {
        super();
        this.upLayout = upLayout;
    }
    
    @Override
    public void run(String url) {
        Url.open(upLayout, url);
    }
    
}
