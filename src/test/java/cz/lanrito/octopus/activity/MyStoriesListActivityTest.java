/*
 * A single Robolectric test of the My stories list as anna, without waiting for a sync: the list
 * starts empty, a text story is written and saved in EditorActivity, and it shows in the list
 * after a pause and resume. Tapping that row reopens it with its name and script. The photo, video
 * and audio menu items each open the editor, which starts image capture, video capture or, on the
 * record action, adds one attachment. Because Robolectric does not start activities on its own,
 * each started intent is taken from the shadow and built by hand.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.stories.EditorActivity;

@RunWith(RobolectricTestRunner.class)
public class MyStoriesListActivityTest {

    private StandIn standIn;

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    @Test
    public void listsMyStoriesAndStartsNewOnesInTheEditor() throws Exception {
        // Made inside the test rather than in a Before method; tearDown relies on it to stop the
        // server.
        standIn = new StandIn();
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        ActivityController<MyStoriesListActivity> list = Robolectric.buildActivity(MyStoriesListActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_my_stories)).setup();
        // Anna has no stories of her own before this test writes one.
        assertEquals(0, list.get().getListAdapter().getCount());

        shadowOf(list.get()).clickMenuItem(R.id.action_new_story);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        StandIn.firstEditText(editor.findViewById(R.id.script_content)).setText("The bridge is closed.");
        shadowOf(editor).clickMenuItem(R.id.action_save_my_story);
        // Saving the story is expected to close the editor.
        assertTrue(editor.isFinishing());
        // The pause and resume make the list load its rows again, and idling runs the posted work,
        // so the saved story is seen.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandIn.text(list.get().getListView()).contains("Bridge closed"));

        // Position 0 is the only row, the story just saved.
        shadowOf(list.get().getListView()).performItemClick(0);
        EditorActivity reopened = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertEquals("Bridge closed", ((TextView) reopened.findViewById(R.id.new_story_name)).getText().toString());
        assertTrue(StandIn.text(reopened.findViewById(R.id.script_content)).contains("The bridge is closed."));

        // A new photo, video or audio story starts the editor with the camera or the recorder at
        // once. As on a device, the Pictures folder lies under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Granted so the editor can start the camera and the recorder without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(newMediaStory(list.get(), R.id.action_new_photo_story)));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started(newMediaStory(list.get(), R.id.action_new_video_story)));
        EditorActivity audio = newMediaStory(list.get(), R.id.action_new_audio_story);
        shadowOf(audio).clickMenuItem(R.id.action_record);
        // One recording adds exactly one child to the attachments list.
        assertEquals(1, ((ViewGroup) audio.findViewById(R.id.new_story_attachments_list_linear_view)).getChildCount());
    }

    /** Picks the menu item and returns the editor it opens. */
    private static EditorActivity newMediaStory(MyStoriesListActivity list, int item) {
        shadowOf(list).clickMenuItem(item);
        // getNextStartedActivity hands over and removes the recorded intent, so each call sees
        // only the activity the latest click started.
        return Robolectric.buildActivity(EditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * The editor starts capture for a result; its action tells the photo item from the video item.
     */
    private static String started(EditorActivity editor) {
        return shadowOf(editor).getNextStartedActivityForResult().intent.getAction();
    }
}
