package cz.lanrito.octopus.network;

/**
 * Notified when the server rejects the stored token (HTTP 401).
 */
public interface InvalidTokenListener {
    void onTokenFail();
}
