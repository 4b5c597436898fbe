/*
 * Carries no data, so receivers act only on the event's type arriving.
 */
package cz.lanrito.octopus.objects.events;

public class TextChangedEvent {
    public TextChangedEvent() {}
}
