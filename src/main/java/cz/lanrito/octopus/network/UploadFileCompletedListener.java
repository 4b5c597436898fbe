package cz.lanrito.octopus.network;

/**
 * Reports the result of a file content upload. On success it gets the raw response body. It is
 * called on the upload thread.
 */
public interface UploadFileCompletedListener {
    void onUploadCompleted(String output);
    void onUploadFailed(Exception error);
}
