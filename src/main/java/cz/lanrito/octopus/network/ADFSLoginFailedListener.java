package cz.lanrito.octopus.network;

/**
 * Notified when the ADFS login is no longer valid.
 */
public interface ADFSLoginFailedListener {
    void onFail();
}
