/*
 * Callback with no arguments signalling that the rundowns have changed.
 */
package cz.lanrito.octopus.listeners;

public interface RundownChangeListener {
    void onRundownsChange();
}
