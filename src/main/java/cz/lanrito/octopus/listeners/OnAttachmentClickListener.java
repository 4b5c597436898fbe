/*
 * Callback for an attachment click, flagging teleprompter images.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.objects.FileLink;

public interface OnAttachmentClickListener {
    void onAttachmentClick(FileLink fileLink, boolean isTeleprompterImage);
}
