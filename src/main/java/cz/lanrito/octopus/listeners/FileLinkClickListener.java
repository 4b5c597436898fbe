/*
 * Callback invoked with the file link the user clicked on.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.objects.FileLink;

public interface FileLinkClickListener {
    void onClick(FileLink fileLink);
}
