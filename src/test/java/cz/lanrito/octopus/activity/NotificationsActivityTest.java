/*
 * Robolectric tests for NotificationsActivity as anna after the first sync, opened from the
 * landing page's drawer. The first waits for three rows in the recycler view, checks the newest
 * row's text and which rows show the urgent mark, and taps each row to see the intent it starts:
 * the story, the single wire and the assignment details, whose screen must load the assignment's
 * name. The second opens the list through StandIn's leaveAndComeBackWhileAnswerWaits and expects
 * the same three rows to appear. setUp makes a fresh StandIn and tearDown stops its server.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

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
    public void listsTheLatestNotificationsAndOpensWhatTheyLinkTo() {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_my_notifications)).setup().get();
        RecyclerView rows = notifications.findViewById(R.id.notifications_rv);
        // Polls because the rows come from the server after the activity opens.
        StandIn.waitFor(() -> rows.getChildCount() == 3);

        // Newest first: the story (40 minutes), the assignment (1 hour), the urgent wire (3 hours).
        assertEquals("The floods story is updated, please read it again.\n40 minutes ago from petr\n", StandIn.text(rows.getChildAt(0)));
        // Only the third row, the urgent wire, shows the urgent view.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.viewUrgent).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.viewUrgent).getVisibility());

        // Each click's intent is taken right after it, so each assertion reads the activity that
        // click started.
        rows.getChildAt(0).performClick();
        assertEquals("s-floods", shadowOf(notifications).getNextStartedActivity().getStringExtra("story_globalId"));
        rows.getChildAt(2).performClick();
        assertEquals("w-1001", shadowOf(notifications).getNextStartedActivity().getStringExtra("navigate_to_single_wire"));
        rows.getChildAt(1).performClick();
        Intent open = shadowOf(notifications).getNextStartedActivity();
        assertEquals(AssignmentDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The details screen is built from the intent to prove it can show the linked assignment.
        AssignmentDetailsActivity detail = Robolectric.buildActivity(AssignmentDetailsActivity.class, open).setup().get();
        StandIn.waitFor(() -> StandIn.text(detail.findViewById(R.id.container)).contains("Budget debate: reactions"));
    }

    @Test
    public void theListAskedForBeforeTheUserLeftShowsWhenTheUserComesBack() throws Exception {
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        Intent open = StandIn.openFromDrawer(landing, R.string.navigation_drawer_my_notifications);
        // After the helper's leave and return, the list must still fill with the three rows.
        ActivityController<NotificationsActivity> notifications = standIn.leaveAndComeBackWhileAnswerWaits(NotificationsActivity.class, open);
        RecyclerView rows = notifications.get().findViewById(R.id.notifications_rv);
        StandIn.waitFor(() -> rows.getChildCount() == 3);
    }
}
