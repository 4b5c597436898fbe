package cz.lanrito.octopus.objects;

/**
 * Mutable boolean variable.
 * Benefits are usage inside anonymous classes.
 */
public class MutableBoolean {

    /**
     * Plain non-volatile field, with no visibility guarantee between threads.
     */
    private boolean mValue;

    public MutableBoolean(final boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(final boolean value) {
        mValue = value;
    }
}
