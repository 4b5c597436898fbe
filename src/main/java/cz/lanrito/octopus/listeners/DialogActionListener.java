/*
 * Callbacks for a dialog's positive and negative button presses.
 */
package cz.lanrito.octopus.listeners;

public interface DialogActionListener {
    void onPositiveButton();
    void onNegativeButton();
}
