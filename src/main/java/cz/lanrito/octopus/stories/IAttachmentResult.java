/*
 * Receives each Attachment built from a picked or captured file.
 */
package cz.lanrito.octopus.stories;

import cz.lanrito.octopus.objects.Attachment;

public interface IAttachmentResult {
    void attachmentCreated(Attachment attachment);
}
