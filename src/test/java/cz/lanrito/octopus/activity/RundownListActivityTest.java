/*
 * Drives the rundown list end to end under Robolectric. It logs in through StandIn, opens the list
 * from the landing page's drawer and refreshes it. It then switches channels through the action
 * bar's navigation and subscribes one more rundown through the add dialog, checking both the shown
 * text and the database. The test makes a fresh StandIn first and stops its server afterwards, so
 * no server state carries over from another test.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.time.LocalDate;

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
import cz.lanrito.octopus.fragment.RundownsListFragment;

@RunWith(RobolectricTestRunner.class)
public class RundownListActivityTest {

    /**
     * Created before the test and its server stopped after it; logIn and the other StandIn helpers
     * work against it.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        // Stops the server of this test's StandIn, even when the test failed.
        standIn.server.stop();
    }

    @Test
    public void refreshListsTheChosenChannelsRundownsByDayAndAddRundownSubscribesMore() {
        // Taken before login so the test can see which rundowns reach the database during the
        // test.
        DatabaseHandler db = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler();
        // Logged in on mobile data, where sync is off: the rundowns come only from the list's refresh.
        FirstRunActivity login = standIn.logIn("anna", "anna123", "", "");
        // Login ends asynchronously, so the intent is only peeked while waiting and taken on the
        // next line, where it builds the landing page.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        RundownListActivity list = Robolectric.buildActivity(RundownListActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_rundowns)).setup().get();
        RecyclerView rundowns = list.findViewById(R.id.rundowns_rv);
        // Before the first refresh this rundown is not stored, which backs the claim that nothing
        // synced at login.
        assertFalse(db.isRundownInDB("r-morning-tomorrow"));

        // The first channel, News 24, has a single rundown: its day group is shown with the time.
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        // The refresh asks the server off the main thread, so the test waits for the rendered text
        // instead of asserting at once.
        StandIn.waitFor(() -> StandIn.text(rundowns).contains("Morning News 06:00 (06:00 local)"));

        // Index 1 picks the second channel; idling the main looper lets the list rebind before its
        // text is read.
        list.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        String one = StandIn.text(rundowns);
        assertTrue(one, one.contains("Today\nEvening News 19:00 (19:00 local)"));
        // split gives one more piece than there are matches, so length - 1 counts them: "a X b X
        // c" splits into 3 pieces, meaning 2 matches.
        assertEquals(one, 2, one.split("Evening News 19:00").length - 1);
        assertFalse(one, one.contains("Morning"));

        shadowOf(list).clickMenuItem(R.id.action_add_rundown);
        shadowOf(Looper.getMainLooper()).idle();
        // The add dialog lives in a framework DialogFragment tagged "AddCategory"; its AlertDialog
        // holds the choice list.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getFragmentManager().findFragmentByTag("AddCategory")).getDialog();
        ListView choices = dialog.findViewById(android.R.id.list);
        // The choices load asynchronously, so the count is awaited before any row is checked or
        // clicked.
        StandIn.waitFor(() -> choices.getCount() == 6);
        // All of the stand-in's rundowns in its order; the fifth, next week's, is not subscribed yet.
        assertFalse(choices.isItemChecked(4));
        // Clicking position 4 checks the fifth choice; the positive button then submits the
        // checked set.
        choices.performItemClick(choices.getChildAt(4), 4, 4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> rundowns.getAdapter().getItemCount() == 3);
        // Next week's day comes last, below the screen's end.
        rundowns.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the date header the list shows for a week ahead in the default locale's short
        // format, so the check holds whatever day it runs; java.sql.Date.valueOf turns the
        // LocalDate into a Date that DateFormat can format.
        String nextWeek = DateFormat.getDateInstance(DateFormat.SHORT).format(java.sql.Date.valueOf(LocalDate.now().plusDays(7)));
        assertTrue(StandIn.text(rundowns).contains(nextWeek + "\n\nEvening News 19:00 (19:00 local)"));
        assertTrue(db.isRundownInDB("r-evening-next-week"));

        // Back to News 24, then a refresh that stays on it: its one rundown is listed both times.
        list.getActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // News 24 shows a single item again once the other channel's rundowns are swapped out.
        assertEquals(1, rundowns.getAdapter().getItemCount());
        RundownsListFragment fragment = (RundownsListFragment) list.getSupportFragmentManager().findFragmentById(R.id.rundowns_list);
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        // Read right after the click with no idle in between, so the animation is seen while the
        // request is still running.
        assertTrue(fragment.getRefreshDrawable().isRunning());
        StandIn.waitFor(() -> !fragment.getRefreshDrawable().isRunning());
        // Still one item after the refresh: refreshing the same channel does not add a second copy
        // of its rundown.
        assertEquals(1, rundowns.getAdapter().getItemCount());
        assertTrue(StandIn.text(rundowns).contains("Morning News 06:00 (06:00 local)"));
    }
}
