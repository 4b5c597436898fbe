package cz.lanrito.octopus.objects.events;

/**
 * Event triggered when the auto scroll should start.
 */
public class AutoScrollStartEvent {
}
