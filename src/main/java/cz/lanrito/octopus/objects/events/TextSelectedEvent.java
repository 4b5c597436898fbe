/*
 * Carries one Script.FormatSelectedListener, set at construction, so whoever receives the event
 * can call back into the sender through it.
 */
package cz.lanrito.octopus.objects.events;

import cz.lanrito.octopus.objects.Script;

public class TextSelectedEvent {

    private Script.FormatSelectedListener formatSelectedListener;

    public TextSelectedEvent(Script.FormatSelectedListener listener) {
        this.formatSelectedListener = listener;
    }

    public Script.FormatSelectedListener getFormatSelectedListener() {
        return formatSelectedListener;
    }
}
