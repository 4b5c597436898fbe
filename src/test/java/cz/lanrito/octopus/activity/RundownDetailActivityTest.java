/*
 * Robolectric tests for RundownDetailActivity, each reached through openTodaysRundown, which logs
 * in as anna, syncs, picks channel One and taps today's rundown. They check the story table with
 * its planned and current durations, that story edits reach the server on refresh and in live
 * mode, and that the columns dialog hides and reorders columns and stores them in preferences.
 * Others cover a story row opening the story, the presenter tab's scripts with autoscroll and
 * fullscreen, and the media tab's thumbnail and MOS link. The helpers all read the detail field,
 * so openTodaysRundown must run first in every test.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.objects.RundownStyle;
import cz.lanrito.octopus.objects.RundownStyleSolver;

@RunWith(RobolectricTestRunner.class)
public class RundownDetailActivityTest {

    private StandIn standIn;
    /**
     * Set by openTodaysRundown and read by table, tapRow, showTab and the tests.
     */
    private RundownDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /** Logs in as anna, syncs, opens Rundowns from the drawer, chooses channel One and taps today's rundown. */
    private void openTodaysRundown() {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        RundownListActivity list = Robolectric.buildActivity(RundownListActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_rundowns)).setup().get();
        // Index 1 is channel One in the action bar's navigation list.
        list.getActionBar().setSelectedNavigationItem(1);
        // Idling lets the chosen channel's rundowns load before the group rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Today's day group is the second; its one rundown is the first row of the group.
        RecyclerView rundowns = list.findViewById(R.id.rundowns_rv);
        ((ViewGroup) rundowns.getChildAt(1).findViewById(R.id.container)).getChildAt(0).performClick();
        // The started intent carries today's rundown into the detail screen.
        detail = Robolectric.buildActivity(RundownDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private View table() {
        return detail.findViewById(R.id.rundown_detail_mainlayout);
    }

    /** Taps the table row of the story, as a user would, and returns what it started. */
    private Intent tapRow(String storyId) {
        // The rows are the direct children of the table layout; a row's tag holds its story's
        // global id.
        ViewGroup rows = (ViewGroup) table();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (storyId.equals(rows.getChildAt(i).getTag()))
                rows.getChildAt(i).performClick();
        // Null when the tap started nothing, which the text-break check relies on.
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Robolectric's TabHost keeps no tab views to tap; this is what a tap on the tab does. */
    private View showTab(String tag) {
        ((TabHost) detail.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling attaches the chosen tab's content before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return detail.findViewById(R.id.realtabcontent);
    }

    /**
     * Pause, stop and destroy take the story through leaving it; the tests then expect the
     * appended text on the server, so the edit must be kept on the way out.
     */
    private void editStory(Intent storyIntent, String text) {
        ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class, storyIntent).setup();
        StandIn.firstEditText(story.get().findViewById(R.id.story_script_layout)).append(text);
        story.pause().stop().destroy();
    }

    @Test
    public void showsTheStoryTableWithDurationsAndUploadsEditsOnRefreshAndInLiveMode() throws Exception {
        // Sets the live sync delay to 5000 ms, stored as a string preference, before the detail
        // screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StandIn.string(R.string.pref_key_live_sync_delay), "5000").apply();
        openTodaysRundown();
        String table = StandIn.text(table());
        assertTrue(table, table.contains("01\nHeadlines\n01:00\nACC\nApproved\nREADY\nEva Dvorak"));
        assertTrue(table, table.contains("02\nFloods in the north\n02:00\nACC/VO/SOT\nReady"));
        View durations = detail.getActionBar().getCustomView();
        // Planned 30 minutes; the stories on air before the end of programme last 5:45.
        assertEquals("00:30:00", ((TextView) durations.findViewById(R.id.rundown_ab_planned_duration)).getText().toString());
        // Current duration is on-air time minus planned: 5:45 is 345 s, 345 − 1800 = −1455 s,
        // shown as -00:24:15.
        assertEquals("-00:24:15", ((TextView) durations.findViewById(R.id.rundown_ab_current_duration)).getText().toString());

        Intent floods = tapRow("s-floods");
        editStory(floods, " The dam holds.");
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        // storyOnStandIn reads the story with petr's login, so the text must have reached the
        // server, not just the device.
        StandIn.waitFor(() -> storyOnStandIn().contains("The dam holds."));

        // The database tells an edit from the server's copy to the second.
        Thread.sleep(1000);
        // A second edit, this time without tapping refresh, so only live mode can upload it.
        editStory(floods, " Roads reopen.");
        // Live mode refreshes every 5 s of the app's clock.
        StandIn.waitFor(() -> {
            // Each poll moves the looper's clock by one live sync interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return storyOnStandIn().contains("Roads reopen.");
        });
    }

    /**
     * Turns the checked exception into an AssertionError so this can be called inside waitFor's
     * lambda.
     */
    private String storyOnStandIn() {
        try {
            return standIn.get("petr", "petr123", "Story/s-floods").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void columnsDialogHidesAndReordersTheColumnsAndKeepsThem() throws Exception {
        openTodaysRundown();
        // Copies, not references, so the finally block can restore the order and visibility after
        // the dialog changes the singleton's items.
        List<RundownStyle> before = new ArrayList<>();
        for (RundownStyle style : RundownStyleSolver.getInstance().getArrSortedItems())
            before.add(new RundownStyle(style));
        try {
            shadowOf(detail).clickMenuItem(R.id.action_show_columns);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment columns = (DialogFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container)
                    .getChildFragmentManager().findFragmentByTag("Rundows_columns_dialog");
            ListView list = columns.getDialog().findViewById(R.id.rundown_columns_list_view);
            assertTrue(StandIn.text(list).startsWith("Page\nName\nDuration\nFormat\nStatus\n"));
            // Untick Format, then hold Status and drag it up over Format, Duration, Name and Page.
            list.performItemClick(list.getChildAt(3), 3, 3);
            // A long click on Status, row 4, starts the drag.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(4), 4, 4);
            // Moves over rows 3, 2, 1 and 0 in turn, so Status passes each column above it.
            for (int row = 3; row >= 0; row--)
                drag(list, MotionEvent.ACTION_MOVE, list.getChildAt(row));
            drag(list, MotionEvent.ACTION_UP, list.getChildAt(0));
            ((AlertDialog) columns.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            String table = StandIn.text(table());
            // Status now leads, Format is gone from the header, and MOS follows Duration.
            assertTrue(table, table.startsWith("Status\nPage\nName\nDuration\nMOS\n"));
            assertTrue(table, table.contains("Approved\n01\nHeadlines\n01:00\nREADY\n"));
            assertFalse(table, table.contains("ACC/VO/SOT"));
            JSONArray stored = new JSONArray(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getString(StandIn.string(R.string.pref_key_rundown_config_columns), ""));
            assertEquals("Status", stored.getJSONObject(0).getString("mCaption"));
            // The hidden Format column is still stored, at index 4 after Status moved up, with its
            // visible flag off.
            assertEquals("Format", stored.getJSONObject(4).getString("mCaption"));
            assertFalse(stored.getJSONObject(4).getBoolean("mVisible"));
        } finally {
            // The column settings live on in the app's singleton; later tests see the defaults.
            RundownStyleSolver.getInstance().updateColumnsVisibilityAndOrder(before);
        }
    }

    private static void drag(View list, int action, View overRow) {
        // The centre of the row in the list's own coordinates: a row at top 100 with height 40
        // gives y = 120.
        float y = overRow.getTop() + overRow.getHeight() / 2f;
        // A fixed x of 10 and down time 0 are enough for the list's drag handling, which follows
        // y.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void aStoryRowOpensTheStoryAndClipIdsAreShown() {
        openTodaysRundown();
        String table = StandIn.text(table());
        // A story's clip time range and clip id show in the table.
        assertTrue(table, table.contains("00:00:00-00:00:45\nFLOOD-01\n"));
        assertTrue(table, table.contains("WX-0412"));

        // A text break is not a story: its row opens nothing.
        assertNull(tapRow("s-text-break"));
        Intent floods = tapRow("s-floods");
        assertEquals("s-floods", floods.getStringExtra("story_globalId"));
        StoryActivity story = Robolectric.buildActivity(StoryActivity.class, floods).setup().get();
        // The story screen's title is the story's name from the rundown.
        assertEquals("Floods in the north", story.getActionBar().getTitle());
        assertTrue(StandIn.text(story.findViewById(R.id.story_script_layout)).contains("Mayor: We are ready for the peak tonight."));
    }

    @Test
    public void presenterShowsTheScriptsAutoscrollMovesThemAndFullscreenGoesOn() {
        openTodaysRundown();
        View presenter = showTab("presentermode");
        String scripts = StandIn.text(presenter);
        // Each script is headed with its page number and name, then its bracketed format.
        assertTrue(scripts, scripts.contains("02: Floods in the north\n[ ACC ]\nThree districts in the north are under a state of emergency tonight."));
        assertTrue(scripts, scripts.contains("03: Weather\n[ LIVE ]\nMore rain is coming tonight"));

        ScrollView scroll = presenter.findViewById(R.id.viewScroll);
        assertEquals(0, scroll.getScrollY());
        // Autoscroll starts from the top, which the zero scroll above confirms.
        shadowOf(detail).clickMenuItem(R.id.action_autoscroll);
        // The autoscroll timer runs on real time: wait for it to move the text.
        StandIn.waitFor(() -> scroll.getScrollY() > 10);

        shadowOf(detail).clickMenuItem(R.id.action_fullscreen);
        Intent fullscreen = shadowOf(detail).getNextStartedActivity();
        // The fullscreen presenter is told that autoscroll is running.
        assertTrue(fullscreen.getBooleanExtra("autoScrolling", false));
        FullScreenPresenter full = Robolectric.buildActivity(FullScreenPresenter.class, fullscreen).setup().get();
        assertTrue(StandIn.text(full.findViewById(R.id.container)).contains("04: Hockey final preview"));
        ScrollView fullScroll = full.findViewById(R.id.viewScroll);
        // Measured from where the fullscreen view starts, so only further movement counts.
        int start = fullScroll.getScrollY();
        StandIn.waitFor(() -> fullScroll.getScrollY() > start + 10);
    }

    @Test
    public void mediaTabShowsTheClipWithItsThumbnailAndATapOpensItsMosUrl() {
        openTodaysRundown();
        View media = showTab("mediamode");
        assertTrue(StandIn.text(media).contains("Weather map north\n00:20\ngfx.mos\nWX-0412"));
        // The weather clip's thumbnail is the one that can be tapped; the downloaded image is 64 x 36.
        List<ImageView> thumbnails = new ArrayList<>();
        findThumbnails(media, thumbnails);
        // Only the weather clip's thumbnail has a click listener, so the first such one is it.
        ImageView weather = thumbnails.stream().filter(View::hasOnClickListeners).findFirst().get();
        // Polls until the downloaded image, 64 pixels wide, replaces whatever the view showed
        // first.
        StandIn.waitFor(() -> ((BitmapDrawable) weather.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(36, ((BitmapDrawable) weather.getDrawable()).getBitmap().getHeight());

        weather.performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link is the clip's uploaded file content under the server's base URL.
        assertEquals(standIn.server.baseUrl() + "/api/v1/UploadedFile/f-thumb-weather/Content", open.getDataString());
    }

    /**
     * Walks the view tree depth first and collects every view with the thumbnail id.
     */
    private static void findThumbnails(View view, List<ImageView> found) {
        if (view.getId() == R.id.thumbnail)
            found.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findThumbnails(((ViewGroup) view).getChildAt(i), found);
    }
}
