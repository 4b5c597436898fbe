package cz.lanrito.octopus.objects.events;

/**
 * Event triggered when the auto scroll start delay is set, in seconds.
 */
public class DelayTimerSetEvent {
    private int value;

    public DelayTimerSetEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
