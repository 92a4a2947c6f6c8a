package torsalor.noza;

import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;

/**
 * Caches the video under the current user's id first, then plays the cached URI.
 */
class UrlPlayVideo implements Runnable {
    
    private final UpLayout upLayout;
    private final String path;
    
    UrlPlayVideo(UpLayout upLayout, String path) {
        this.upLayout = upLayout;
        this.path = path;
    }
    
    @Override public void run() {
        Network.saveCacheAndRun(upLayout.context, path, new UrlPlayVideoCallback(upLayout), upLayout.user.id);
    }
    
}
