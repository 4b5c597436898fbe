/*
 * Checks the assignment detail screen against data synced from the StandIn server. openFloods logs
 * anna in and syncs. It then taps the first row of her assignment list and builds the detail
 * screen from the intent that tap started. Finally it waits until the attachment's thumbnail has a
 * drawable. One test reads the shown text and follows the wire, story and attachment rows to the
 * intents they start. The other edits the name and description, removes the attachment, and checks
 * both the local database and what the server returns.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONObject;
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
import cz.lanrito.octopus.objects.Assignment;

@RunWith(RobolectricTestRunner.class)
public class AssignmentDetailsActivityTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /** Anna's floods assignment, opened from her list once its attachment's thumbnail shows. */
    private AssignmentDetailsActivity openFloods() {
        // The storage permission is granted before login, so every screen opened here runs with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        MyAssignmentsActivity list = Robolectric.buildActivity(MyAssignmentsActivity.class).setup().get();
        // The first row must be the floods assignment; the detail screen is built from the intent
        // this tap started, so it gets the same extras the app passes.
        list.getListView().getChildAt(0).performClick();
        AssignmentDetailsActivity detail = Robolectric.buildActivity(AssignmentDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Polled until the attachment list exists, holds exactly one row and that row's image has
        // been set.
        StandIn.waitFor(() -> {
            RecyclerView attachments = detail.findViewById(R.id.attRv);
            // Picasso batches its results 200 ms apart on its own looper, whose clock moves with the main one's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return attachments != null && attachments.getChildCount() == 1
                    && ((ImageView) attachments.getChildAt(0).findViewById(R.id.attimage)).getDrawable() != null;
        });
        return detail;
    }

    @Test
    public void showsTheAssignmentWithItsAttachmentAndOpensItsStoryAndWire() {
        AssignmentDetailsActivity detail = openFloods();

        // Title, description and camera line all come from the synced assignment and are read as
        // one block of text.
        String top = StandIn.text(detail.findViewById(R.id.container));
        assertTrue(top, top.contains("Floods: report from the river bank"));
        assertTrue(top, top.contains("Interview the mayor and film the dam."));
        assertTrue(top, top.contains("Camera: J. Maly"));

        RecyclerView wires = detail.findViewById(R.id.linWires);
        // The wire list fills asynchronously, so its count is only checked after it has items.
        StandIn.waitFor(() -> wires.getAdapter().getItemCount() > 0);
        assertEquals(1, wires.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.linLinks)).getAdapter().getItemCount());
        // Each row starts a screen keyed by global id: the wire row passes "wire_globalId" w-1001,
        // and the story row passes "story_globalId" s-floods.
        wires.getChildAt(0).performClick();
        assertEquals("w-1001", shadowOf(detail).getNextStartedActivity().getStringExtra("wire_globalId"));
        ((RecyclerView) detail.findViewById(R.id.linStories)).getChildAt(0).performClick();
        assertEquals("s-floods", shadowOf(detail).getNextStartedActivity().getStringExtra("story_globalId"));
        ((RecyclerView) detail.findViewById(R.id.attRv)).getChildAt(0).performClick();
        // Tapping the attachment opens it with ACTION_VIEW and its text/plain type rather than
        // with an app screen.
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void editsAndARemovedAttachmentReachTheDatabaseAndTheStandIn() throws Exception {
        AssignmentDetailsActivity detail = openFloods();

        // The first click on the edit item enters edit mode; idling the main looper lets the
        // screen switch to its edit fields before they are typed into.
        shadowOf(detail).clickMenuItem(R.id.my_assignments_edit);
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.type(detail, R.id.txtAssignmentNameEt, "Floods: live from the dam");
        StandIn.type(detail, R.id.txtDescriptionEt, "Film the dam at dusk.");
        ((RecyclerView) detail.findViewById(R.id.attRv)).getChildAt(0).performClick();
        // The attachment row was tapped while editing, which removes it; this second click on the
        // edit item ends editing and saves, and the screen title shows the new name at once.
        shadowOf(detail).clickMenuItem(R.id.my_assignments_edit);

        assertEquals("Floods: live from the dam", detail.getTitle().toString());
        // The saved row is found by its global id a-7001 among all stored assignments.
        Assignment stored = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler()
                .getAssignments().stream().filter(a -> a.getGlobalId().equals("a-7001")).findFirst().get();
        assertEquals("Floods: live from the dam", stored.getName());
        assertEquals("Film the dam at dusk.", stored.getNote());
        // The upload is asynchronous, so the server is polled until it returns the new name; any
        // exception from the request or parsing is rethrown as an AssertionError.
        StandIn.waitFor(() -> {
            try {
                return "Floods: live from the dam".equals(((JSONObject) standIn.get("anna", "anna123", "Assignment/a-7001")).getString("name"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Fetched once more after the name arrived, to check the note and that the removed
        // attachment f-brief is gone from the links.
        JSONObject served = (JSONObject) standIn.get("anna", "anna123", "Assignment/a-7001");
        assertEquals("Film the dam at dusk.", served.getString("note"));
        assertFalse(served.getJSONArray("links").toString().contains("f-brief"));
    }
}
