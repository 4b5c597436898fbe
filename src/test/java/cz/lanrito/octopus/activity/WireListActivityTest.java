/*
 * Checks the wire folder list of the signed-in user: the folders anna subscribes to, searching
 * wire text across folders, and changing subscriptions through the Add folder dialog.
 * openWireFolders and rows are package-level so WireDetailActivityTest can reuse them to reach the
 * same list. Each test gets a new StandIn, whose server tearDown stops.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WireListActivityTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /** Logs in as anna, syncs and opens the wire folders from the drawer. */
    static WireListActivity openWireFolders(StandIn standIn) {
        // The drawer only yields an intent; building WireListActivity from it starts the screen,
        // though without visible(), so the list is read through its adapter.
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        return Robolectric.buildActivity(WireListActivity.class,
                StandIn.openFromDrawer(landing, R.string.navigation_drawer_wires)).setup().get();
    }

    /**
     * Joins the adapter items' toString values, each followed by a semicolon, so three folders
     * give for example Favourites;Domestic;Europe; and an empty list gives an empty string. It
     * reads the adapter rather than laid-out children, so it works before layout.
     */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            sb.append(list.getItemAtPosition(i)).append(';');
        return sb.toString();
    }

    @Test
    public void listsSearchesAndChangesTheSubscribedFolders() {
        WireListActivity wires = openWireFolders(standIn);
        ListView folders = wires.findViewById(android.R.id.list);
        // The subscribed folders arrive asynchronously after the screen starts.
        StandIn.waitFor(() -> rows(folders).equals("Favourites;Domestic;Europe;"));

        // Only Europe holds a wire about energy.
        StandIn.type(wires, R.id.etSearchWires, "energy");
        wires.searchBtn.performClick();
        // Search results show each folder's full name, with its ancestors joined by " ~ ", unlike
        // the plain names of the subscribed list.
        assertEquals("Agencies ~ World ~ Europe;", rows(folders));
        // anna's favourite about the budget lies in Domestic alone.
        StandIn.type(wires, R.id.etSearchWires, "budget");
        wires.searchBtn.performClick();
        assertEquals("Agencies ~ Domestic;", rows(folders));
        StandIn.type(wires, R.id.etSearchWires, "");
        // Clearing the text brings the subscribed list back without a search press; the wait
        // allows for that to happen asynchronously.
        StandIn.waitFor(() -> rows(folders).equals("Favourites;Domestic;Europe;"));

        // "Add folder": subscribe to Sport, unsubscribe from Europe; the list is read again from the stand-in.
        shadowOf(wires).clickMenuItem(R.id.action_add_category);
        // Running the main looper commits the dialog fragment and builds its dialog before it is
        // looked up by the tag "AddCategory".
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) wires.getFragmentManager()
                .findFragmentByTag("AddCategory")).getDialog();
        ListView choices = dialog.findViewById(android.R.id.list);
        // The dialog's choices load from the server, so the loop waits until there is at least
        // one.
        StandIn.waitFor(() -> choices.getCount() > 0);
        for (int i = 0; i < choices.getCount(); i++) {
            String name = choices.getItemAtPosition(i).toString();
            // Sport is checked and any choice ending in Europe is unchecked, which also matches a
            // full name such as Agencies ~ World ~ Europe; every other choice keeps its state.
            if (name.equals("Sport") || name.endsWith("Europe"))
                choices.setItemChecked(i, name.equals("Sport"));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the list is expected to read Sport in place of Europe.
        StandIn.waitFor(() -> rows(folders).equals("Favourites;Domestic;Sport;"));
    }
}
