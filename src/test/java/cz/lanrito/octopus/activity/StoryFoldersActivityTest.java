/*
 * Walks the story folder screens: the top list, a folder's stories, opening a story in
 * EditorActivity, and saving a new story that then shows in the folder and on the server. The
 * second test leaves the list and comes back while the server's answer is still pending, and
 * expects the folders to show anyway. Rows are found by their text after the list is laid out, and
 * each tap's result is read as the intent the screen started.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.stories.EditorActivity;

@RunWith(RobolectricTestRunner.class)
public class StoryFoldersActivityTest {

    /**
     * Created at the start of each test; tearDown stops its server.
     */
    private StandIn standIn;

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    @Test
    public void listsFoldersAndTheirStoriesOpensOneAndAddsANewStoryToTheFolder() throws Exception {
        standIn = new StandIn();
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        StoryFoldersActivity folders = Robolectric.buildActivity(StoryFoldersActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_stories_folder)).setup().get();
        // The folders arrive from the server asynchronously; three rows means they are in.
        StandIn.waitFor(() -> folders.getListAdapter().getCount() == 3);
        assertTrue(StandIn.text(laidOut(folders.getListView())).contains("News ~ Politics"));

        // A folder tap starts another StoryFoldersActivity for that folder; its controller is kept
        // so the screen can be paused and resumed later.
        ActivityController<StoryFoldersActivity> news = Robolectric.buildActivity(StoryFoldersActivity.class,
                tap(folders, "News")).setup();
        StandIn.waitFor(() -> news.get().getListAdapter().getCount() == 2);
        assertEquals("News", news.get().getTitle().toString());

        // The story loads asynchronously, so the test waits for its title before checking the
        // script.
        EditorActivity story = Robolectric.buildActivity(EditorActivity.class, tap(news.get(), "Floods in the north")).setup().get();
        StandIn.waitFor(() -> ((TextView) story.findViewById(R.id.new_story_name)).getText().toString().equals("Floods in the north"));
        assertTrue(StandIn.text(story.findViewById(R.id.script_content)).contains("Three districts in the north"));

        shadowOf(news.get()).clickMenuItem(R.id.action_new_story);
        // The new story menu item starts an EditorActivity, built here from that started intent.
        EditorActivity created = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(news.get()).getNextStartedActivity()).setup().get();
        StandIn.type(created, R.id.new_story_name, "River levels fall");
        StandIn.firstEditText(created.findViewById(R.id.script_content)).setText("The water is going down.");
        shadowOf(created).clickMenuItem(R.id.action_save_my_story);
        // Saving ends with the editor finishing, which the test waits for before going back to the
        // folder.
        StandIn.waitFor(created::isFinishing);

        // Pausing and resuming the folder screen makes it load its stories again, now three with
        // the new one.
        news.pause().resume();
        StandIn.waitFor(() -> news.get().getListAdapter().getCount() == 3);
        assertTrue(StandIn.text(laidOut(news.get().getListView())).contains("River levels fall"));
        // Reads the folder from the server as anna, showing the story was stored there and not
        // only shown.
        assertTrue(standIn.get("anna", "anna123", "StoryFolder/sf-news").toString().contains("River levels fall"));
    }

    @Test
    public void theFoldersAskedForBeforeTheUserLeftShowWhenTheUserComesBack() throws Exception {
        standIn = new StandIn();
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        Intent open = StandIn.openFromDrawer(landing, R.string.navigation_drawer_stories_folder);
        // The helper returns the screen's controller after the leave and return; the request made
        // before leaving must still fill the list.
        ActivityController<StoryFoldersActivity> folders = standIn.leaveAndComeBackWhileAnswerWaits(StoryFoldersActivity.class, open);
        StandIn.waitFor(() -> folders.get().getListAdapter().getCount() == 3);
    }

    private static ListView laidOut(ListView list) {
        // Idling lets the adapter create its rows as child views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps the row showing the text and returns the screen it starts. */
    private static Intent tap(StoryFoldersActivity activity, String text) {
        // Only children laid out on screen are scanned; a row matches when its text starts with
        // the given text and a newline, so "News" matches "News\n..." but not "News ~ Politics".
        ListView list = laidOut(activity.getListView());
        for (int i = 0; i < list.getChildCount(); i++)
            if (StandIn.text(list.getChildAt(i)).startsWith(text + "\n"))
                shadowOf(list).performItemClick(i);
        // Null when no row matched and nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
