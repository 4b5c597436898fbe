/*
 * Callbacks for when an attachment is deleted or asked to play.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.objects.Attachment;

public interface AttachmentDeletedListener {
    void onDeletedAttachment(Attachment attachment);
    void onPlayAttachment(final Attachment attachment);
}
