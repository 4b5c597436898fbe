/*
 * Callback invoked with the story the user clicked.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.objects.Story;

public interface OnStoryClickListener {
    void onStoryClick(Story story);
}
