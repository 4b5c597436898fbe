package cz.lanrito.octopus.network;

import java.io.File;

/**
 * Reports the end of a file download, with the stored file or an error. It is called on the
 * download thread.
 */
public interface DownloadFileCompletedListener {
    void onComplete(File file);
    void onError();
}
