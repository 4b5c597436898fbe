/*
 * Tests the landing page against a sync from the StandIn server. It covers which data the sync
 * kept and that local edits reach the server on pull-to-refresh. It also covers where recent rows
 * and drawer entries lead, that collapsed sections stay collapsed in a new instance, and how a
 * failed refresh reports its errors. setUp takes the application's preferences, database handler
 * and network handler, so tests can read the timestamp, write rows and poll isUpdateRunning
 * directly. Waits for a sync pair !isUpdateRunning with a change of the last-update timestamp, so
 * a wait cannot end before the sync has run.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.utils.UpdateService;
import cz.lanrito.octopus.utils.Utility;

@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest {

    private StandIn standIn;
    private SharedPreferences prefs;
    private DatabaseHandler db;
    private NetworkHandler network;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // The database and network handlers are the application's own, the same objects the
        // activities use.
        OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        db = app.getDatabaseHandler();
        network = app.getNetworkHandler();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    @Test
    public void syncsAfterLoginAndShowsTheData() {
        LandingPageActivity landing = standIn.logInAndLand("petr", "petr123");
        standIn.waitForSync();
        // The main looper's clock is moved on a minute, so delayed work posted after the sync runs
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        // Petr subscribes to World and Sport, not Europe, has assignments today, and rundowns lie two days back to three ahead.
        assertTrue(db.isRundownInDB("r-evening-today"));
        assertTrue(db.isRundownInDB("r-morning-tomorrow"));
        // The next-week evening rundown falls outside the three days ahead the sync keeps.
        assertFalse(db.isRundownInDB("r-evening-next-week"));
        assertTrue(StandIn.text(landing.findViewById(R.id.landing_page_recent_wires)).contains("Volcano eruption disrupts flights"));
        // A wire from Europe, which Petr does not subscribe to, must not appear.
        assertFalse(StandIn.text(landing.findViewById(R.id.landing_page_recent_wires)).contains("EU ministers meet on energy prices"));
        assertTrue(StandIn.text(landing.findViewById(R.id.landing_page_assigment_container)).contains("Floods: report from the river bank"));
        // After a successful sync the status shows the last-update prefix, with neither the never
        // text nor the in-progress text.
        String status = ((TextView) landing.findViewById(R.id.updateStatus)).getText().toString();
        assertTrue(status, status.startsWith(StandIn.string(R.string.last_update)));
        assertFalse(status, status.contains(StandIn.string(R.string.last_update_never)));
        assertFalse(status, status.contains(StandIn.string(R.string.in_progress)));
    }

    @Test
    public void editsMadeInTheAppReachTheStandInOnPullToRefresh() throws Exception {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        // The timestamp of the login sync; the refresh below counts as done only once it changes.
        long firstSync = prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0);

        // The wire screen is opened by global id and the favourite toggle is set once the button
        // exists.
        ActivityController<SingleWire> wire = Robolectric.buildActivity(SingleWire.class,
                new Intent().putExtra("wire_globalId", "w-1001")).setup();
        StandIn.waitFor(() -> wire.get().findViewById(R.id.wire_favourite_button) != null);
        ((ToggleButton) wire.get().findViewById(R.id.wire_favourite_button)).setChecked(true);
        // Pausing, stopping and destroying runs the screen's leaving callbacks, as when a user
        // leaves it.
        wire.pause().stop().destroy();

        ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class,
                new Intent().putExtra("story_globalId", "s-floods")).setup();
        // Text is appended to the first editable field of the story's script.
        StandIn.firstEditText(story.get().findViewById(R.id.story_script_layout)).append(" The dam holds.");
        story.pause().stop().destroy();

        // An own wire is written straight to the database, ready and modified now, so the refresh
        // has a new wire to upload.
        MyWire myWire = new MyWire();
        myWire.setTitle("Road closed at the bridge");
        myWire.setText("The road to the north is closed.");
        myWire.setReady(true);
        myWire.setModified(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
        // The local row id returned here is used later to read the global id the upload gives it.
        long myWireId = db.saveMyWire(myWire);

        // Called directly, as a pull-to-refresh gesture would call it.
        landing.onRefresh();
        StandIn.waitFor(() -> !network.isUpdateRunning()
                && prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0) != firstSync);

        // All three edits must be readable back from the server as anna.
        assertTrue(standIn.get("anna", "anna123", "Wire/Favorite").toString().contains("w-1001"));
        assertTrue(standIn.get("anna", "anna123", "Story/s-floods").toString().contains("The dam holds."));
        // After upload the local wire holds the server's global id, which addresses it on the
        // server.
        String uploaded = db.getMyWireById(myWireId).getGlobalId();
        assertEquals("Road closed at the bridge",
                ((JSONObject) standIn.get("anna", "anna123", "Wire/" + uploaded)).getString("title"));
    }

    @Test
    public void rowsOpenTheAssignmentTheWireAndTheRundownAndCollapsedSectionsStaySo() {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        // Opening a rundown marks it as recent.
        Utility.markRundownAsRecent(landing, "r-evening-today");
        // The minute of main-looper time lets the recent rundown list pick up the marked rundown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        ((ViewGroup) landing.findViewById(R.id.landing_page_recent_wires)).getChildAt(0).performClick();
        Intent wire = shadowOf(landing).getNextStartedActivity();
        assertEquals(SingleWire.class.getName(), wire.getComponent().getClassName());
        // The first recent wire row is w-1003.
        assertEquals("w-1003", wire.getStringExtra("wire_globalId"));
        ((ViewGroup) landing.findViewById(R.id.landing_page_recent_rundowns)).getChildAt(0).performClick();
        Intent rundown = shadowOf(landing).getNextStartedActivity();
        assertEquals(RundownListActivity.class.getName(), rundown.getComponent().getClassName());
        assertEquals("r-evening-today", rundown.getStringExtra("rundown_globalId"));
        // A rundown opened from the recent list carries rundown_recent set.
        assertTrue(rundown.getBooleanExtra("rundown_recent", false));
        ((ViewGroup) landing.findViewById(R.id.landing_page_recent_assignments)).getChildAt(0).performClick();
        // The assignment row starts its screen asynchronously and sets it as the application's
        // current assignment.
        StandIn.waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
        Intent assignment = shadowOf(landing).getNextStartedActivity();
        assertEquals(MyAssignmentsActivity.class.getName(), assignment.getComponent().getClassName());
        assertTrue(assignment.getBooleanExtra("landingPage", false));
        assertEquals("Floods: report from the river bank", OctopusApplication.get().currentAssignment.getName());

        // Both sections are collapsed on this instance; a new landing page must show them
        // collapsed too.
        landing.findViewById(R.id.landing_page_toogle_wires).performClick();
        landing.findViewById(R.id.landing_page_toogle_assignments).performClick();
        LandingPageActivity again = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.landing_page_recent_wires).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.landing_page_recent_assignments).getVisibility());
        // The rundown section was not toggled, so it stays expanded.
        assertEquals(View.VISIBLE, again.findViewById(R.id.landing_page_recent_rundowns).getVisibility());
        // The toggle on the new instance expands the section again.
        again.findViewById(R.id.landing_page_toogle_wires).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.landing_page_recent_wires).getVisibility());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndTheUnreadCountFollowsTheDatabase() {
        // landingPage returns the controller rather than the activity, so the test can pause and
        // resume it.
        ActivityController<LandingPageActivity> landing = standIn.landingPage("anna", "anna123");
        standIn.waitForSync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ListView drawer = landing.get().findViewById(R.id.navigation_drawer);

        // Listed in the drawer's row order; the count check makes an added or dropped row fail.
        Class<?>[] screens = {WireListActivity.class, RundownListActivity.class, StoryFoldersActivity.class,
                MyAssignmentsActivity.class, MyWiresListActivity.class, MyStoriesListActivity.class,
                TimeCodeLogActivity.class, NotificationsActivity.class, SettingsActivity.class};
        assertEquals(screens.length, drawer.getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each row is clicked with position i and id i, and must start the screen at the same
            // index.
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            assertEquals(screens[i].getName(), shadowOf(landing.get()).getNextStartedActivity().getComponent().getClassName());
        }

        int unread = db.getUnreadedWiresCount();
        // More than one unread wire, so a count is still left to compare after one is marked read.
        assertTrue(unread > 1);
        assertEquals(String.valueOf(unread), ((TextView) drawer.getChildAt(0).findViewById(R.id.count)).getText().toString());
        db.setWireRead("w-1003", true);
        // Pausing and resuming makes the drawer read the count again; the second of idling lets
        // that update reach the view.
        landing.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(String.valueOf(unread - 1), ((TextView) drawer.getChildAt(0).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void aRefreshThatFailsAfterSettingsAndABackgroundSyncShowsItsErrors() {
        ActivityController<LandingPageActivity> landing = standIn.landingPage("anna", "anna123");
        standIn.waitForSync();
        // Settings covers the landing page while the background sync runs.
        landing.pause().stop();
        // The service is told to wait 1000 ms before syncing; startCommand only schedules it.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                new Intent().putExtra("delayed_service_start", 1000L)).create().startCommand(0, 1);
        // Read before the looper moves, so it is still the login sync's timestamp.
        long firstSync = prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0);
        // One second of main-looper time passes the service's start delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.waitFor(() -> !network.isUpdateRunning()
                && prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0) != firstSync);
        service.destroy();
        // The timestamp the failed refresh must leave unchanged.
        long backgroundSync = prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0);
        landing.restart().resume();

        // With the server stopped, the manual refresh can only fail.
        standIn.server.stop();
        TextView status = landing.get().findViewById(R.id.updateStatus);
        status.performClick();
        // The refresh has ended once the status no longer shows in_progress.
        StandIn.waitFor(() -> !status.getText().toString().contains(StandIn.string(R.string.in_progress)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(backgroundSync, prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0));
        // The error warning is a view with id 999 on the window's decor view; tapping it opens the
        // error dialog.
        View warning = landing.get().getWindow().getDecorView().findViewById(999);
        assertNotNull(warning);
        warning.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String messages = ((TextView) dialog.findViewById(R.id.dialog_error_webview)).getText().toString();
        assertTrue(messages, messages.contains(StandIn.string(R.string.error_no_connection)));
        // The copy button puts the dialog's messages on the clipboard; they are compared with
        // surrounding whitespace trimmed.
        dialog.findViewById(R.id.dialog_error_copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) landing.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(messages.trim(), clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        // Closing the dialog must also remove the warning view from the window.
        dialog.findViewById(R.id.dialog_error_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(landing.get().getWindow().getDecorView().findViewById(999));
        // The errors are gone: the next check finds none.
        assertFalse(landing.get().getErrorLogger().checkExceptions());
    }
}
