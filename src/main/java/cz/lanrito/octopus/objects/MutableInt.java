package cz.lanrito.octopus.objects;

/**
 * Mutable int variable.
 * Benefits are usage inside anonymous classes.
 */
public class MutableInt {

    /**
     * Plain non-volatile field, with no visibility guarantee between threads.
     */
    private int mValue;

    public MutableInt(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(final int value) {
        mValue = value;
    }
}
