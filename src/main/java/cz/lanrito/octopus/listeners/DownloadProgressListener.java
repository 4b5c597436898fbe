/*
 * Callback receiving a download's progress as a single integer.
 */
package cz.lanrito.octopus.listeners;

public interface DownloadProgressListener {
    void onProgress(int progress);
}
