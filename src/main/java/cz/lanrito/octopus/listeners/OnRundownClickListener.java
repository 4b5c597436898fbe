/*
 * Callback for a rundown click, also naming the calling fragment.
 */
package cz.lanrito.octopus.listeners;

import cz.lanrito.octopus.objects.Rundown;

public interface OnRundownClickListener {
    void onRundownClick(Rundown rundown, String callingFragment);
}
