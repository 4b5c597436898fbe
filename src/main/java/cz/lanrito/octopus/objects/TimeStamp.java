/*
 * Holds two long values and two flags in private fields only.
 */
package cz.lanrito.octopus.objects;

public class TimeStamp {
    private long mTimeValue;
    private long mTimestampValue;
    private boolean mScheduled;
    private boolean mCounted;
}
