package torsalor.noza;

import torsalor.up.sns.user.MyDownload;
import torsalor.up.util.UpLayout;

/**
 * Opens the current user's download list.
 */
class UrlShowDownloads implements Runnable {
    
    private final UpLayout upLayout;
    
    UrlShowDownloads(UpLayout upLayout) {
        this.upLayout = upLayout;
    }
    
    @Override
    public void run() {
        new MyDownload(upLayout);
    }
    
}
