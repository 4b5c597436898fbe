/*
 * Callback reporting the outcome of the pin dialog as a success flag.
 */
package cz.lanrito.octopus.listeners;

public interface PinDialogListener {
    void onDialogResult(boolean success);
}
