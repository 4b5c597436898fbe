package cz.lanrito.octopus.objects.events;

/**
 * Event triggered when the auto scroll speed changes.
 */
public class AutoScrollSpeedEvent {
    private int speed;

    /**
     * The speed is carried as given; no range is checked here.
     */
    public AutoScrollSpeedEvent(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }
}
