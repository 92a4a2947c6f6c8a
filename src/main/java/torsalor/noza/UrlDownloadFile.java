package torsalor.noza;

import torsalor.up.service.DownloadService;
import torsalor.up.util.UpLayout;

class UrlDownloadFile implements Runnable {
    
    private final String path;
    private final UpLayout upLayout;
    
    UrlDownloadFile(String path, UpLayout upLayout) {
        this.path = path;
        this.upLayout = upLayout;
    }
    
    @Override public void run() {
        // Title is the text after the last slash: "a/b/c.mp4" gives "c.mp4". With no slash,
        // lastIndexOf is -1 and the whole path is used. A trailing slash gives an empty title.
        String title = path.substring(path.lastIndexOf("/") + 1);
        DownloadService.download(upLayout.context, path, title, null, true, null);
    }
    
}
