/*
 * Robolectric test that a my wire stored on the device shows in the My wires list and is uploaded,
 * with its file, by the next sync. After logging in as anna and waiting for the first sync, it
 * saves a ready wire and a small text file attachment straight into the database, opens the list
 * from the drawer and checks the single row and its attachment icon. It then asks the landing page
 * to refresh, waits for a new last-update timestamp, and reads the wire back from the StandIn
 * server by its global id. setUp makes a fresh StandIn and tearDown stops its server.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.utils.Utility;

@RunWith(RobolectricTestRunner.class)
public class MyWiresListActivityTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    @Test
    public void listsTheWiresWrittenOnTheDeviceAndTheSyncUploadsThemWithTheirFiles() throws Exception {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();
        DatabaseHandler db = app.getDatabaseHandler();

        // The app has no wire editor: a my wire and its file are written to the database as one would.
        MyWire myWire = new MyWire();
        myWire.setTitle("Water on the bridge");
        myWire.setText("The river reached the bridge at noon.");
        myWire.setReady(true);
        // The modified time is stored in the app's string timestamp form, converted from the
        // current milliseconds.
        myWire.setModified(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
        // The returned id ties the attachment to this wire and later finds its global id.
        long id = db.saveMyWire(myWire);
        File photo = new File(Environment.getExternalStorageDirectory(), "bridge.txt");
        // The text is 17 ASCII bytes, so photo.length() is 17, the size that must come back in the
        // uploaded link.
        Files.write(photo.toPath(), "water level 4.2 m".getBytes(StandardCharsets.UTF_8));
        Attachment file = new Attachment();
        file.setRealPath(photo.getPath());
        file.setSize(photo.length());
        // Links the file to the wire by the id saveMyWire returned.
        db.saveAttachment(file, id, 0, "text/plain");

        MyWiresListActivity list = Robolectric.buildActivity(MyWiresListActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_my_wires)).setup().get();
        // Advancing one second of the main looper's clock lets the list finish loading before its
        // rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView rows = list.getListView();
        assertEquals(1, rows.getCount());
        // The row is made by asking the adapter for position 0, so the checks do not depend on the
        // list having laid out its children.
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(StandIn.text(row).startsWith("Water on the bridge\n"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.wire_attachment_icon).getVisibility());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Taken before the refresh; 0 if the key is absent.
        long firstSync = prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0);
        landing.onRefresh();
        // Both conditions are needed: an idle handler alone could be read before the new sync
        // starts, and a changed timestamp shows this sync is the one that finished.
        StandIn.waitFor(() -> !app.getNetworkHandler().isUpdateRunning()
                && prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0) != firstSync);
        // The wire's global id is read from the database only after the sync, and fetched from the
        // server with anna's login.
        JSONObject uploaded = (JSONObject) standIn.get("anna", "anna123", "Wire/" + db.getMyWireById(id).getGlobalId());
        assertEquals("Water on the bridge", uploaded.getString("title"));
        JSONObject link = uploaded.getJSONArray("links").getJSONObject(0);
        assertEquals("bridge.txt", link.getString("name"));
        // The link carries the file's name without its folder, and its length in bytes.
        assertEquals(photo.length(), link.getLong("size"));
    }
}
