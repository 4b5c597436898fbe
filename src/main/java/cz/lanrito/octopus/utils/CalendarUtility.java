/*
 * Links app assignments to events in the device calendar provider. Adding an event goes through an
 * insert intent handled by a calendar app, so no event id comes back. findAssignmentsInCalender
 * later recovers ids by matching the title and the exact start and end times, and clears ids whose
 * events are gone. Each id change is written both to the Assignment and through the
 * DatabaseHandler. Deleting removes a linked event and clears the stored id.
 */
package cz.lanrito.octopus.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.Assignment;

import java.util.ArrayList;

/**
 * Utility class which provides access to calendar
 */

public class CalendarUtility {


    public static void addEventToCalendarByIntent(Context context, Assignment assignment) {
        long startTime = Utility.convertStringTimestampToUnixTimestamp(assignment.getFrom());
        long endTime = Utility.convertStringTimestampToUnixTimestamp(assignment.getTo());

        // Concatenating with "" turns a null assignment name into the text "null".
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                .putExtra(CalendarContract.Events.TITLE, "" + assignment.getName())
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        context.startActivity(intent);

    }

    /**
     * Mutates and returns the same list. A single query over all events, with a null projection
     * that fetches every column, is rewound with moveToFirst and reused for each unlinked
     * assignment; EVENT_PROJECTION only supplies column names.
     */
    public static ArrayList<Assignment> findAssignmentsInCalender(ContentResolver cr, DatabaseHandler dbHandler, ArrayList<Assignment> assignments) {

        final String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND
        };

        Uri uri = CalendarUtility.getCalendarUriBase();
        String selection = null;
        String[] selectionArgs = null;

        Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);

        for (Assignment assignment : assignments) {
            // A calendar event id above 0 means linked, and -1 means unlinked.
            if (assignment.getCalendarEventId() > 0) {
                //assignment already has calendarId, check if it still exists
                uri = ContentUris.withAppendedId(CalendarUtility.getCalendarUriBase(), assignment.getCalendarEventId());
                Cursor checkCursor = cr.query(uri, null, null, null, null);
                // A count of zero means no event with that id remains in the provider.
                if (checkCursor.getCount() < 1) {
                    //event is not in calendar anymore
                    dbHandler.updateAssignmentCalendarId(-1, assignment.getGlobalId());
                    assignment.setCalendarEventId(-1);
                }
                checkCursor.close();

            } else {
                //assignment does not have calendarId
                // check events in calendar to search for the same attributes
                if (cursor.moveToFirst()) {

                    String calName;
                    String calId;
                    long dtStart;
                    long dtEnd;

                    int nameCol = cursor.getColumnIndex(EVENT_PROJECTION[1]);
                    int idCol = cursor.getColumnIndex(EVENT_PROJECTION[0]);
                    int startCol = cursor.getColumnIndex(EVENT_PROJECTION[2]);
                    int endCol = cursor.getColumnIndex(EVENT_PROJECTION[3]);

                    do {
                        calName = cursor.getString(nameCol);
                        calId = cursor.getString(idCol);
                        dtStart = cursor.getLong(startCol);
                        dtEnd = cursor.getLong(endCol);

                        // Both times are converted again for every event row; a match needs exact
                        // equality with the provider's DTSTART and DTEND values.
                        long start = Utility.convertStringTimestampToUnixTimestamp(assignment.getFrom());
                        long end = Utility.convertStringTimestampToUnixTimestamp(assignment.getTo());

                        // The loop keeps scanning after a match, so when several events match, the
                        // last one wins. For example, ids 12 and then 15 end with 15, after two
                        // database writes.
                        if (calName != null && calName.equals(assignment.getName()) && start == dtStart && end == dtEnd) {
                            // _ID is read as a string and parsed into an int.
                            int calendarId = Integer.parseInt(calId);
                            if (calendarId != assignment.getCalendarEventId()) {
                                assignment.setCalendarEventId(calendarId);
                                dbHandler.updateAssignmentCalendarId(calendarId, assignment.getGlobalId());
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        cursor.close();
        return assignments;
    }

    /**
     * Returns the number of rows deleted, or 0 without querying when the assignment is unlinked.
     * Only the database id is cleared, and only if something was deleted; the Assignment object
     * keeps its old id.
     */
    public static int deleteCalendarEventById(ContentResolver cr, DatabaseHandler dbHandler, Assignment assignment) {
        if (assignment.getCalendarEventId() <= 0) {
            return 0;
        }
        Uri uri = ContentUris.withAppendedId(CalendarUtility.getCalendarUriBase(), assignment.getCalendarEventId());
        int result = cr.delete(uri, null, null);
        if (result > 0) {
            dbHandler.updateAssignmentCalendarId(-1, assignment.getGlobalId());
        }
        return result;
    }


    /**
     * SDK 7 and below use the older "calendar" authority; later versions use
     * "com.android.calendar". Both point at the events table.
     */
    public static Uri getCalendarUriBase() {

        Uri calendarURI = null;

        if (Build.VERSION.SDK_INT <= 7) {  // Android 2.1
            calendarURI = Uri.parse("content://calendar/events");
        } else {
            calendarURI = Uri.parse("content://com.android.calendar/events");
        }

        return calendarURI;
    }
}
