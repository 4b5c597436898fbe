/*
 * Checks the single wire screen opened from the landing page's recent wires. The first test covers
 * its text and two folders, the favourite toggle and choosing which folder to open. The second
 * test starts an attachment download, cancels it through its notification and retries it. To keep
 * the download pending while it is cancelled, the test holds the NewsroomServer's private lock so
 * the server's thread cannot answer.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.stub.NewsroomServer;

@RunWith(RobolectricTestRunner.class)
public class SingleWireTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /** Logs in as anna, syncs and taps the landing page's recent wire with this title. */
    private SingleWire openRecentWire(String title) {
        // Syncs first, so the recent wires on the landing page are filled before they are
        // searched.
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        ViewGroup recent = landing.findViewById(R.id.landing_page_recent_wires);
        // Every row whose text contains the title is clicked; the first activity the landing page
        // started then builds SingleWire.
        for (int i = 0; i < recent.getChildCount(); i++)
            if (StandIn.text(recent.getChildAt(i)).contains(title))
                recent.getChildAt(i).performClick();
        return Robolectric.buildActivity(SingleWire.class, shadowOf(landing).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsAWireInTwoFoldersStarsItAndLetsTheUserPickTheFolderToShow() {
        SingleWire wire = openRecentWire("Border crossings reopen after the floods");
        String text = StandIn.text(wire.findViewById(R.id.single_wire_scroll));
        assertTrue(text, text.contains("The three border crossings closed by the floods reopened on Wednesday"));
        // The wire is in two folders, each shown as a path with its parts joined by " ~ ".
        assertTrue(text, text.contains("Agencies ~ Domestic") && text.contains("Agencies ~ World ~ Europe"));
        ((ToggleButton) wire.findViewById(R.id.wire_favourite_button)).setChecked(true);
        // The toggle writes the favourite flag to the database at once, with no save step.
        assertTrue(((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler().getWire("w-1008").isFavourite());

        shadowOf(wire).clickMenuItem(R.id.action_show_folder);
        shadowOf(Looper.getMainLooper()).idle();
        // The folder picker is the DialogFragment tagged "Dialog".
        AlertDialog pick = (AlertDialog) ((DialogFragment) wire.getFragmentManager().findFragmentByTag("Dialog")).getDialog();
        assertEquals(2, pick.getListView().getCount());
        // The order of the two folders is not fixed, so the Europe entry's index is found from its
        // text: 0 when the first entry ends with Europe, else 1.
        int europe = pick.getListView().getItemAtPosition(0).toString().endsWith("Europe") ? 0 : 1;
        pick.getListView().performItemClick(null, europe, europe);
        // Picking a folder opens the wire list for it, with the wire's id so the list can go to
        // that wire.
        Intent folder = shadowOf(wire).getNextStartedActivity();
        assertEquals(WireListActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("wf-europe", folder.getStringExtra("wirefolder_globalId"));
        assertEquals("w-1008", folder.getStringExtra("navigate_to_single_wire"));
    }

    @Test
    public void cancelAbortsARunningDownloadAndTheNextTapDownloadsAndOpensTheFile() throws Exception {
        // Storage permission is granted so the download can write into the Download folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleWire wire = openRecentWire("Floods: state of emergency in three districts");
        // The first attachment's main layout, whose click starts the download.
        View floodMap = ((ViewGroup) wire.findViewById(R.id.wire_attachments_list_linear_view)).getChildAt(0)
                .findViewById(R.id.view_attachment_main_layout);
        // Download progress shows as a system notification, read back through the shadow.
        NotificationManager notifications = (NotificationManager) wire.getSystemService(Context.NOTIFICATION_SERVICE);

        // The stand-in holds its answer back while the test holds its lock.
        Field lock = NewsroomServer.class.getDeclaredField("mLock");
        // mLock is private, so reflection opens it; synchronizing on the same object keeps the
        // server's thread from going on.
        lock.setAccessible(true);
        synchronized (lock.get(standIn.server)) {
            floodMap.performClick();
            // The thread named newsroom-stub being BLOCKED shows the request reached the server
            // and waits on the lock held here.
            StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                    t.getName().equals("newsroom-stub") && t.getState() == Thread.State.BLOCKED));
            // Notification id 1 carries the progress text, and its first action is the cancel
            // button.
            Notification progress = shadowOf(notifications).getNotification(1);
            assertEquals(StandIn.string(R.string.notification_download_progress), shadowOf(progress).getContentText());
            assertEquals(StandIn.string(R.string.cancel), progress.actions[0].title);
            // Start of the time limit checked after the abort.
            long cancelled = System.currentTimeMillis();
            // Sending the cancel action's PendingIntent asks the app to stop the download.
            progress.actions[0].actionIntent.send();
            // The download's worker thread is named after the file; it ends when the request is
            // aborted, well before the app's 15 s read timeout would end it.
            StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                    t.getName().equals("f-map") && t.getState() == Thread.State.WAITING));
            // Under 10 s from the cancel, short of the 15 s timeout, so the abort and not the
            // timeout ended the request.
            assertTrue(System.currentTimeMillis() - cancelled < 10000);
        }
        // The lock is free again; posted callbacks run, and the cancelled download must start no
        // viewer.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wire).peekNextStartedActivity());

        // With the server free, a second click downloads the file and opens it.
        floodMap.performClick();
        StandIn.waitFor(() -> shadowOf(wire).peekNextStartedActivity() != null);
        Intent view = shadowOf(wire).getNextStartedActivity();
        // The viewer gets the saved file's location and the png MIME type.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertTrue(view.getData().toString().endsWith("/Download/501_flood-map.png"));
        // Exactly one viewer start for the one completed download.
        assertNull(shadowOf(wire).getNextStartedActivity());
    }
}
