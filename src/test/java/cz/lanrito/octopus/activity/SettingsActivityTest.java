/*
 * Exercises the settings screen and the behaviour its preferences control. This covers the PIN
 * asked after the screen turns off, switching the PIN off and on and resetting it, the sync
 * switches, the delay lists, the presenter text size, logout, and the timing of the background
 * UpdateService. Helpers find a preference row by its title string, drive the dialog it opens and
 * then idle the main looper so posted work runs before any assertion. Results are read back from
 * the default SharedPreferences, and each test stops StandIn's server after it.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.modules.PinDialog;
import cz.lanrito.octopus.utils.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private StandIn standIn;
    /**
     * The running application and its default preferences; every stored setting asserted here is
     * read from this store.
     */
    private OctopusApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        app = (OctopusApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private static void idle() {
        // Dialogs and preference changes are posted to the main looper, so this runs them all
        // before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with this title in the settings list. */
    private static void tap(SettingsActivity settings, int title) {
        // Scans the adapter, not the visible children, so a row below the screen's end is still
        // found; titles are compared with the current resource strings.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (StandIn.string(title).equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                // A null view is enough here; position and id are both the index.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test when no row carries the title, instead of passing with nothing tapped.
        throw new AssertionError("no preference " + StandIn.string(title));
    }

    /** Taps the preference with this title and picks the entry at this index of its list. */
    private static void choose(SettingsActivity settings, int title, int index) {
        tap(settings, title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Lets the list preference store the picked value and close its dialog.
        idle();
    }

    private static AlertDialog dialog(SettingsActivity settings, String tag) {
        // With no fragment under the tag, findFragmentByTag returns null and this line throws a
        // NullPointerException.
        return (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void ok(Dialog dialog, String... fields) {
        // The given strings fill the PIN field and then the confirm field in this order, so at
        // most two are taken; with none, as for the reset, text size and logout dialogs, it only
        // presses OK.
        int[] ids = {R.id.pin_dialog_pin, R.id.pin_dialog_pin_confirm};
        for (int i = 0; i < fields.length; i++)
            ((TextView) dialog.findViewById(ids[i])).setText(fields[i]);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void thePinIsAskedAfterTheScreenWakesAndSettingsSwitchesItOffOnAndResetsIt() {
        // The last two arguments are both 1234, the PIN that unlocks the dialog further down.
        FirstRunActivity login = standIn.logIn("anna", "anna123", "1234", "1234");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<LandingPageActivity> landing =
                Robolectric.buildActivity(LandingPageActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The screen-off broadcast followed by a full pause, stop, restart and resume makes the
        // landing page ask for the PIN when it returns.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        landing.pause().stop().restart().resume();
        idle();

        // The PIN prompt is a PinDialog fragment tagged "PINDialog" on the landing page.
        Dialog pin = ((PinDialog) landing.get().getFragmentManager().findFragmentByTag("PINDialog")).getDialog();
        assertTrue(pin.isShowing());
        // Four wrong PINs: before each try nothing has been started yet, and the dialog stays open
        // after every one.
        for (int tries = 1; tries <= 4; tries++) {
            assertNull(shadowOf(app).getNextStartedActivity());
            ((TextView) pin.findViewById(R.id.pin_dialog_pin)).setText("9999");
            pin.findViewById(R.id.pin_dialog_ok_btn).performClick();
            assertTrue(pin.isShowing());
        }
        // After the fourth wrong PIN the app opens the system's details screen for its own
        // package.
        Intent appSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:cz.lanrito.octopus", appSettings.getDataString());
        ((TextView) pin.findViewById(R.id.pin_dialog_pin)).setText("1234");
        // The right PIN closes the dialog.
        pin.findViewById(R.id.pin_dialog_ok_btn).performClick();
        idle();
        assertFalse(pin.isShowing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With the PIN on, the switch first asks for the current PIN in a cancelable dialog; 1234
        // turns it off, and the default of true makes the false read prove a real write.
        tap(settings, R.string.pref_title_use_pin);
        ok(dialog(settings, "PinCancleableDialog"), "1234");
        assertFalse(prefs.getBoolean(StandIn.string(R.string.pref_key_use_pin), true));
        // With the PIN off, the switch opens the set dialog, which takes the new PIN twice and
        // stores it along with the on flag.
        tap(settings, R.string.pref_title_use_pin);
        ok(dialog(settings, "PinSetDialog"), "5678", "5678");
        assertTrue(prefs.getBoolean(StandIn.string(R.string.pref_key_use_pin), false));
        assertEquals("5678", prefs.getString(StandIn.string(R.string.pref_key_pin), ""));

        // The reset dialog needs the current PIN and the new one twice; all three fields are
        // filled by hand because ok() only knows the two PIN field ids.
        tap(settings, R.string.pref_title_pin_reset);
        Dialog reset = ShadowDialog.getLatestDialog();
        ((TextView) reset.findViewById(R.id.reset_pin_current_pin)).setText("5678");
        ((TextView) reset.findViewById(R.id.reset_pin_new_pin)).setText("2468");
        ((TextView) reset.findViewById(R.id.reset_pin_pin_confirm)).setText("2468");
        ok(reset);
        assertEquals("2468", prefs.getString(StandIn.string(R.string.pref_key_pin), ""));
    }

    @Test
    public void eachPreferenceIsStoredAndInEffectAndLogoutClearsEverything() {
        // Logs in and waits for the first sync, so the rundown later removed by logout is stored
        // first.
        LandingPageActivity landing = standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Each switch tap flips its stored value; the default passed to getBoolean is always the
        // opposite of the expected value, so a pass shows the value was written.
        tap(settings, R.string.pref_title_sync_on_mobile);
        assertFalse(prefs.getBoolean(StandIn.string(R.string.pref_key_sync_on_mobile), true));
        // With mobile sync off, tapping the update status shows the mobile-sync-disabled toast, so
        // the switch takes effect at once and not only in storage.
        landing.findViewById(R.id.updateStatus).performClick();
        assertEquals(StandIn.string(R.string.mobile_sync_disabled), ShadowToast.getTextOfLatestToast());
        tap(settings, R.string.pref_title_sync_on_wifi);
        assertFalse(prefs.getBoolean(StandIn.string(R.string.pref_key_sync_on_wifi), true));
        tap(settings, R.string.pref_title_sync_on_roaming);
        assertTrue(prefs.getBoolean(StandIn.string(R.string.pref_key_sync_on_roaming), false));
        // List preferences keep their values as strings: index 1 of the live sync delay stores
        // "10000".
        choose(settings, R.string.pref_title_live_sync_delay, 1);
        assertEquals("10000", prefs.getString(StandIn.string(R.string.pref_key_live_sync_delay), ""));
        tap(settings, R.string.pref_title_presenter_text_size);
        Dialog textSize = ShadowDialog.getLatestDialog();
        ((SeekBar) textSize.findViewById(R.id.number_picker)).setProgress(60);
        // OK stores the seek bar's 60 as an int under the text size key.
        ok(textSize);
        assertEquals(60, prefs.getInt(StandIn.string(R.string.pref_key_presenter_text_size), 0));

        tap(settings, R.string.pref_title_logout);
        // Confirms logout in its dialog.
        ok(ShadowDialog.getLatestDialog());
        // Logout removes the token and the synced rundown and starts the splash screen.
        assertFalse(prefs.contains(StandIn.string(R.string.pref_key_token)));
        assertFalse(app.getDatabaseHandler().isRundownInDB("r-evening-today"));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        SplashScreenActivity start = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        // Five seconds is long enough here for the splash to move on; with the token gone it opens
        // the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(FirstRunActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBackgroundSyncRunsOnItsIntervalAndAChangedIntervalRestartsIt() {
        // The app starts the service when it starts.
        Intent started = shadowOf(app).getNextStartedService();
        // The start recorded when the application came up is kept, so the service can be started
        // by hand from it.
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        FirstRunActivity login = standIn.logIn("anna", "anna123", "", "");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Mobile sync is switched on so the service is allowed to sync.
        prefs.edit().putBoolean(StandIn.string(R.string.pref_key_sync_on_mobile), true).apply();
        // Robolectric only records started services, so the test creates the service and calls its
        // start command itself, with flags 0 and start id 1.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

        // On mobile data the default interval is 20 hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(20).minusMinutes(1));
        // One minute short of 20 hours no sync has run: 0 is the default while the timestamp key
        // is absent.
        assertEquals(0, lastUpdate());
        // The last minute reaches the 20-hour mark; the sync then runs off the main thread, so the
        // test waits for it to finish and write a timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        StandIn.waitFor(() -> !app.getNetworkHandler().isUpdateRunning() && lastUpdate() != 0);
        assertTrue(app.getDatabaseHandler().isRundownInDB("r-evening-today"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Index 0 of the mobile delay list is 900000 ms, that is 15 minutes; the change stops
        // UpdateService and starts it again.
        choose(settings, R.string.pref_title_mobile_sync_delay, 0);
        assertEquals("900000", prefs.getString(StandIn.string(R.string.pref_key_mobile_sync_delay), ""));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restarted = shadowOf(app).getNextStartedService();
        // The restart passes the new delay in the "delayed_service_start" extra; -1 would mean the
        // extra is absent.
        assertEquals(900000, restarted.getLongExtra("delayed_service_start", -1));
        // The old instance is destroyed and a new one built from the restart intent, since the
        // shadow runs neither on its own.
        service.destroy();
        Robolectric.buildService(UpdateService.class, restarted).create().startCommand(0, 1);
        // Timestamp of the first sync, so the wait below can tell a newer sync from it.
        long firstSync = lastUpdate();
        // Fifteen minutes equal the 900000 ms delay, after which a second sync must write a
        // different timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        StandIn.waitFor(() -> !app.getNetworkHandler().isUpdateRunning() && lastUpdate() != firstSync);
    }

    private long lastUpdate() {
        // Time of the last completed sync as stored by the app, or 0 while none has been stored.
        return prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0);
    }
}
