package cz.lanrito.octopus.network;

import cz.lanrito.octopus.utils.Utility;

/**
 * Holds a logged exception together with the time it was logged and optional extra data (a stack
 * trace, a response body or a message for the user).
 */
public class ErrorWrapper {

    private final Exception mException;
    private final String mTimestamp;
    private final String mExtraData;

    private ErrorWrapper(Exception exception, String timestamp, String extraData) {
        mException = exception;
        mTimestamp = timestamp;
        mExtraData = extraData;
    }

    public static ErrorWrapper createErrorWrapper(Exception e, String timestamp) {
        return new ErrorWrapper(e, timestamp, null);
    }

    public static ErrorWrapper createErrorWrapper(Exception e, String timestamp, String extraData) {
        return new ErrorWrapper(e, timestamp, extraData);
    }

    public Exception getException() {
        return mException;
    }

    /**
     * One readable entry: the time, the exception with its message and, on the next line, the
     * extra data when there is any.
     */
    @Override
    public String toString() {
        String out = mTimestamp + " " + mException;
        if (!Utility.isEmptyString(mExtraData)) {
            out += "\n" + mExtraData;
        }
        return out;
    }
}
