/*
 * Opens the floods story in the story editor with the extras the story folders list uses, and
 * waits for its script to load. It then picks the presenter menu item and builds
 * FullScreenPresenter from the intent that click started. The presenter's text must begin with the
 * story title, followed by each marker in brackets above its paragraph.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.stories.EditorActivity;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPresenterTest {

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
    public void theEditorsPresenterShowsTheStoryFullScreen() {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        // A story opened from its folder, as the story folders list opens it.
        Intent edit = new Intent(landing, EditorActivity.class)
                .putExtra("screen_from", EditorActivity.SCREEN_FROM_STORY_FOLDERS)
                .putExtra("story_id", "s-floods")
                .putExtra("parent_activity", StoryFoldersActivity.class.getName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        // The editor loads the story asynchronously; the menu is only used once part of its script
        // is on screen.
        StandIn.waitFor(() -> StandIn.text(editor.findViewById(android.R.id.content)).contains("Three districts"));
        shadowOf(editor).clickMenuItem(R.id.action_presenter);

        Intent presenter = shadowOf(editor).getNextStartedActivity();
        // Opened from the editor, the presenter gets an empty item id rather than a missing one.
        assertEquals("", presenter.getStringExtra("presenter_fragment_item_id"));
        FullScreenPresenter full = Robolectric.buildActivity(FullScreenPresenter.class, presenter).setup().get();
        String shown = StandIn.text(full.findViewById(R.id.container));
        // Expected layout: title line, then "[ ACC ]" on its own line, then that paragraph; the
        // voice-over part follows the same pattern further on.
        assertTrue(shown, shown.startsWith("Floods in the north\n[ ACC ]\nThree districts in the north are under a state of emergency tonight."));
        assertTrue(shown, shown.contains("[ VO ]\nThe river rose by two metres in a day."));
    }
}
