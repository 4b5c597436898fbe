package cz.lanrito.octopus.objects.events;

/**
 * Event triggered when the auto scroll should stop.
 */
public class AutoScrollStopEvent {
}
