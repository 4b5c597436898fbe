/*
 * Robolectric tests for MyAssignmentsActivity, each opened from the landing page's drawer after
 * logging in as anna and waiting for the first sync with the StandIn server. The first test grants
 * calendar and storage access and registers a calendar provider whose only event matches the
 * floods assignment. It also renames one stored assignment locally, then checks the rows, the
 * linked calendar event id and that a refresh brings back the server's name. The second test
 * grants nothing, accepts the explanation dialog and answers the request with one denial. setUp
 * makes a fresh StandIn and takes the app's database handler, which both tests read and write;
 * tearDown stops the server.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.utils.Utility;

@RunWith(RobolectricTestRunner.class)
public class MyAssignmentsActivityTest {

    private StandIn standIn;
    private DatabaseHandler db;

    /** The device's calendar, holding one event with the floods assignment's title and times. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Static, because the registered provider instance is made by Robolectric;
         * openFromTheDrawer's hook sets both from the floods assignment after the sync, before the
         * activity queries the calendar, and they are not reset between tests.
         */
        static long start, end;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order: every query gets the same one-row
         * cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "dtstart", "dtend"});
            // The _id 42 is what the first test expects stored on the floods assignment once the
            // activity matches this event.
            cursor.addRow(new Object[]{42, "Floods: report from the river bank", start, end});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        db = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /**
     * findFirst().get() throws when no stored assignment has the global id, so a missing
     * assignment fails the test right here.
     */
    private Assignment stored(String globalId) {
        return db.getAssignments().stream().filter(a -> a.getGlobalId().equals(globalId)).findFirst().get();
    }

    /**
     * The hook runs after the sync and before the activity is built, so anything it writes to the
     * database is already there when the list first loads.
     */
    private MyAssignmentsActivity openFromTheDrawer(Runnable afterSync) {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        afterSync.run();
        return Robolectric.buildActivity(MyAssignmentsActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_my_assigments)).setup().get();
    }

    @Test
    public void listsTheAssignmentsLinksTheCalendarAndRefreshesFromTheServer() {
        // With both permissions granted no explanation dialog appears, unlike in the denial test
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        MyAssignmentsActivity list = openFromTheDrawer(() -> {
            // The stored times are strings; the provider's dtstart and dtend need the Unix form
            // Utility converts them to.
            CalendarProvider.start = Utility.convertStringTimestampToUnixTimestamp(stored("a-7001").getFrom());
            CalendarProvider.end = Utility.convertStringTimestampToUnixTimestamp(stored("a-7001").getTo());
            Assignment budget = stored("a-7003");
            // A local rename that the list must show, and that the refresh at the end must replace
            // with the server's name.
            budget.setName("Budget (old copy)");
            db.updateAssignment(budget);
        });
        Assignment floods = stored("a-7001");

        // Each row's text is joined with newlines: title, start, a dash line, end, then the users
        // label and the names.
        String rows = StandIn.text(list.getListView());
        assertTrue(rows, rows.contains("Floods: report from the river bank\n"
                + Utility.convertTimestampToLocaleString(list, floods.getFrom()) + "\n–\n"
                + Utility.convertTimestampToLocaleString(list, floods.getTo()) + "\n"
                + StandIn.string(R.string.users) + " Anna Novak, Petr Svoboda"));
        assertTrue(rows, rows.contains("Budget (old copy)"));
        assertFalse(rows, rows.contains("Hockey final"));
        // Only the first child row is checked; its folder colour view must carry exactly the
        // parsed colour.
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) list.getListView().getChildAt(0)
                .findViewById(R.id.folder_background_color).getBackground()).getColor());
        // Read again from the database, so this proves the activity stored the matched event's id.
        assertEquals(42, stored("a-7001").getCalendarEventId());

        // The refresh menu item fetches from the server; waitFor polls until the row shows the
        // server's name instead of the local copy.
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        StandIn.waitFor(() -> StandIn.text(list.getListView()).contains("Budget debate: reactions"));
        assertEquals("Budget debate: reactions", stored("a-7003").getName());
    }

    @Test
    public void deniedCalendarAndStorageCloseTheList() {
        // No permissions are granted here, so the activity shows its explanation dialog first.
        MyAssignmentsActivity list = openFromTheDrawer(() -> { });

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, so the permission request
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyAssignmentsActivity.REQUEST_PERMISSIONS_READ_CALENDAR_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestCode);
        // The permission names are taken from the request itself, so the results line up with
        // them; one denial out of two is enough for the list to finish.
        list.onRequestPermissionsResult(MyAssignmentsActivity.REQUEST_PERMISSIONS_READ_CALENDAR_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(list.isFinishing());
    }
}
