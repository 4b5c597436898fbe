/*
 * Drives the wire detail screen under Robolectric against the server that StandIn starts for each
 * test and stops in tearDown. The first test reaches the screen the way a user does, through the
 * folder list that WireListActivityTest.openWireFolders opens. It then checks that expanding a
 * wire marks it read, that a favourite reaches the server on refresh, and that an attachment
 * download ends in a view intent whose URI OctopusFileProvider answers. The second test starts the
 * activity directly with a folder id the sync never stored, so its wires can only come from the
 * server.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.fragment.WireDetailFragment;
import cz.lanrito.octopus.utils.OctopusFileProvider;

@RunWith(RobolectricTestRunner.class)
public class WireDetailActivityTest {

    /**
     * Created fresh in setUp and its server stopped in tearDown, so each test starts from a new
     * server and a new login.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // Granted before any activity starts, since the attachment download in the first test
        // relies on storage write access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /**
     * Scans only the row views that are laid out, through getChildCount and getChildAt, so the
     * wanted row must be on screen. It matches the start of the row's text, which lets a short
     * title such as "Floods" find the full row. A missing title fails the test at once instead of
     * returning null.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (StandIn.text(list.getChildAt(i)).startsWith(title))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    @Test
    public void showsAFoldersWiresMarksReadPushesStarsAndOpensAnAttachment() throws Exception {
        WireListActivity folders = WireListActivityTest.openWireFolders(standIn);
        ListView folderList = folders.findViewById(android.R.id.list);
        StandIn.waitFor(() -> WireListActivityTest.rows(folderList).contains("Domestic"));
        // Position 1 is the second folder row; with the list Favourites;Domestic;Europe that is
        // Domestic.
        folderList.performItemClick(null, 1, 1);
        // The click only records the started intent; building WireDetailActivity from it runs the
        // screen, and visible() lays the rows out so row() can find them.
        WireDetailActivity detail = Robolectric.buildActivity(WireDetailActivity.class,
                shadowOf(folders).getNextStartedActivity()).setup().visible().get();
        ListView wires = detail.findViewById(android.R.id.list);
        // The wires load asynchronously, and Domestic is expected to hold four of them.
        StandIn.waitFor(() -> wires.getCount() == 4);
        DatabaseHandler db = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler();

        // Expanding marks the wire read; a star reaches the stand-in on refresh.
        View floods = row(wires, "Floods: state of emergency in three districts");
        floods.findViewById(R.id.wire_expand_button).performClick();
        // Read state is checked straight after the click with no wait, so expanding a wire must
        // mark it read in the database right away.
        assertTrue(db.getWire("w-1001").isRead());
        ((ToggleButton) floods.findViewById(R.id.wire_favourite_button)).setChecked(true);
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        // The favourite is polled for in StandIn's Wire/Favorite data; checked exceptions from the
        // query cannot leave the lambda, so they are rethrown as assertion errors.
        StandIn.waitFor(() -> {
            try {
                return standIn.get("anna", "anna123", "Wire/Favorite").toString().contains("w-1001");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A tap on an attachment downloads it with a notification and opens it in a viewer.
        ViewGroup attachments = row(wires, "Floods").findViewById(R.id.wire_attachments_list_linear_view);
        // Each attachment renders as its name and size on one line, so press-release.txt sits at
        // child index 1.
        assertEquals("flood-map.png, size 115 B\npress-release.txt, size 73 B\n", StandIn.text(attachments));
        attachments.getChildAt(1).findViewById(R.id.view_attachment_main_layout).performClick();
        // The download finishes off the main thread, so the test waits until the view intent has
        // been started.
        StandIn.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // Exactly the read-grant flag is set, so the viewer gets read access to the URI and no
        // other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 is the one the finished download leaves behind.
        assertEquals(StandIn.string(R.string.notification_download_complete),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        // The viewer reads the file through the app's provider, which a process start would create.
        ProviderInfo provider = new ProviderInfo();
        // The authority must match the one in the view URI, or the resolver would not route the
        // query to this provider.
        provider.authority = "cz.lanrito.octopus.fileprovider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(OctopusFileProvider.class).create(provider);
        try (Cursor file = detail.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The stored file name carries a 502_ prefix before the attachment name, while the
            // size is the same 73 bytes the list shows.
            assertEquals("502_press-release.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(73, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void aFolderNotStoredOnTheDeviceIsFetched() {
        // Logging in and waiting for the sync stores only the folders anna subscribes to.
        standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        // anna does not subscribe to Sport, so the sync stored none of it.
        WireDetailActivity detail = Robolectric.buildActivity(WireDetailActivity.class,
                new Intent().putExtra(WireDetailFragment.ARG_ITEM_ID, "wf-sport")).setup().visible().get();
        ListView wires = detail.findViewById(android.R.id.list);
        StandIn.waitFor(() -> wires.getCount() == 2);
        assertTrue(StandIn.text(row(wires, "Hockey")).contains("Hockey: home side reaches the final"));
    }
}
