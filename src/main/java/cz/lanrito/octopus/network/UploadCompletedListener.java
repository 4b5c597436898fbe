package cz.lanrito.octopus.network;

import cz.lanrito.octopus.objects.UploadedFile;

/**
 * Reports the result of a request on an UploadedFile record (create or delete).
 */
public interface UploadCompletedListener {
    void onUploadCompleted(UploadedFile file);
    void onUploadFailed(Exception error);
}
