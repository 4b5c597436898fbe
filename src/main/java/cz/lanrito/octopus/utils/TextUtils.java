package cz.lanrito.octopus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text formatting helpers of the app (not android.text.TextUtils).
 */
public class TextUtils {

    /**
     * Formats a wall-clock timestamp as the local time of day, for example 10:05:30.
     */
    public static String millisToHHmmss(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
