package torsalor.noza;

import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.VideoPlayer;

/**
 * Receives the URI produced by Network.saveCacheAndRun and starts the video player with it.
 */
class UrlPlayVideoCallback extends Utils.StringRunnable {
    
    private final UpLayout upLayout;
    
    UrlPlayVideoCallback(final UpLayout upLayout) {
        super();
        this.upLayout = upLayout;
    }
    
    @Override public void run(String uri) {
        VideoPlayer.start(upLayout.context, uri);
    }
    
}
