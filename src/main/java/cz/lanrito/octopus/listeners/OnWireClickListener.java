/*
 * Callback invoked with the wire the user clicked.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.objects.Wire;

public interface OnWireClickListener {
    void onWireClick(Wire wire);
}
