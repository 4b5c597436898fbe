/*
 * Checks that Utility's timestamp conversions round-trip one instant under two default time zones.
 * It also checks that SQLite's datetime() reads the written text as the same UTC time. tearDown
 * restores the default zone that the test changes.
 */
package cz.lanrito.octopus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Captured when the instance is built, before the test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** What SQLite's datetime() makes of the text, as the sync's queries compare it. */
    private static String datetime(SQLiteDatabase sqlite, String text) {
        // The text is bound as a parameter, so it reaches datetime() exactly as written.
        try (Cursor c = sqlite.rawQuery("SELECT datetime(?)", new String[]{text})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void timestampsReadBackAsWrittenWithAnOffsetAndAtUtc() {
        long instant = Instant.parse("2024-05-01T12:34:56.789Z").toEpochMilli();
        // A null path gives an in-memory database.
        SQLiteDatabase sqlite = SQLiteDatabase.create(null);
        // Prague is two hours ahead of UTC on this date, so datetime() gives 12:34:56 only if the
        // text carries its offset. The UTC zone covers the zero-offset case.
        for (String id : new String[]{"Europe/Prague", "UTC"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            String text = Utility.convertUnixTimestampToStringTimestamp(instant);

            assertEquals(text, instant, Utility.convertStringTimestampToUnixTimestamp(text));
            assertTrue(text, Utility.isValidStringTimestamp(text));
            // datetime() drops the fraction, so 12:34:56.789 reads back as 12:34:56.
            assertEquals(text, "2024-05-01 12:34:56", datetime(sqlite, text));
        }
        sqlite.close();
    }
}
