/*
 * Callback with no arguments signalling that the text size has changed.
 */
package cz.lanrito.octopus.listeners;

public interface TextSizeChangeListener {
    void onTextSizeChange();
}
