package cz.lanrito.octopus.network;

/**
 * Notified when a synchronization ends or is refused. It is called on a background thread.
 */
public interface SynchronizationFinishListener {
    void onFinished();
}
