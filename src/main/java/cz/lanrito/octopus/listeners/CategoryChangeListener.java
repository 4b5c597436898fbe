/*
 * Callback with no arguments signalling that a category has changed.
 */
package cz.lanrito.octopus.listeners;

public interface CategoryChangeListener {
    void onCategoryChange();
}
