package cz.lanrito.octopus.utils;

import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.MOSObject;

import java.io.File;

/**
 * Downloads data that is cached on the device.
 */
public class UpdateUtility {

    /**
     * Downloads the thumbnail of the MOS object into cacheDir under the object's file name. The
     * listener gets the file, or onError when the object has no thumbnail URL or the download
     * fails; it may be called on a worker thread.
     */
    public static void updateThumbnail(File cacheDir, NetworkHandler networkHandler, MOSObject mos, String tag,
                                       DownloadFileCompletedListener listener) {
        if (Utility.isEmptyString(mos.getThumbnailUrl())) {
            listener.onError();
            return;
        }
        networkHandler.getImage(mos.getThumbnailUrl(), mos.getThumbnailFilePath(cacheDir), listener, tag);
    }
}
