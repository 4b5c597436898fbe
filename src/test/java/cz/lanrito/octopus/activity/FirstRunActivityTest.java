/*
 * Exercises the first-run login screen through StandIn.logIn. The tests cover a successful login
 * with a PIN, the validation errors shown as toasts, and a rejected token that sends the user back
 * to a password-only login. Each test reads the default preferences the screen writes, which are
 * the first-run flag, token, PIN and PIN switch. That shows what a login stored or left unchanged.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    private StandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /**
     * Resolves a string resource against the Robolectric application, so toasts and preference
     * keys compare with the app's own text.
     */
    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void logsInWithPinAndOpensTheLandingPageToSync() {
        // The landing page starts only after the server answers, so the test waits with
        // peekNextStartedActivity; peeking leaves the intent in place for getNextStartedActivity.
        FirstRunActivity login = standIn.logIn("anna", "anna123", "1234", "1234");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
        // The start_sync extra tells the landing page to sync as soon as it opens.
        assertTrue(next.getBooleanExtra("start_sync", false));
        assertEquals(string(R.string.login_success), ShadowToast.getTextOfLatestToast());
        // Read with default true, so a missing key fails just as a true value would.
        assertFalse(prefs.getBoolean(string(R.string.pref_first_run), true));
        assertFalse(prefs.getString(string(R.string.pref_key_token), "").isEmpty());
        assertTrue(prefs.getBoolean(string(R.string.pref_key_use_pin), false));
        assertEquals("1234", prefs.getString(string(R.string.pref_key_pin), ""));
    }

    @Test
    public void showsTheErrorsTheLoginChecksFor() {
        // A two-digit PIN is refused locally: the toast is there at once, with no wait for the
        // server.
        FirstRunActivity login = standIn.logIn("anna", "anna123", "12", "12");
        assertEquals(string(R.string.pin_not_long_enought), ShadowToast.getTextOfLatestToast());

        StandIn.type(login, R.id.first_run_pin, "1234");
        StandIn.type(login, R.id.first_run_pin_confirm, "4321");
        login.findViewById(R.id.first_run_login_btn).performClick();
        // The server and PIN length are now valid, so only the mismatch of 1234 and 4321 is
        // reported.
        assertEquals(string(R.string.pins_do_not_match), ShadowToast.getTextOfLatestToast());

        // The PINs still differ here, yet the toast names the empty server, so the server check
        // runs before the PIN comparison.
        StandIn.type(login, R.id.first_run_server, "");
        login.findViewById(R.id.first_run_login_btn).performClick();
        assertEquals(string(R.string.error_empty_server), ShadowToast.getTextOfLatestToast());

        StandIn.type(login, R.id.first_run_server, standIn.server.baseUrl());
        StandIn.type(login, R.id.first_run_password, "wrong");
        // With the confirmation back to 1234, only the wrong password is left, and only the server
        // can reject it.
        StandIn.type(login, R.id.first_run_pin_confirm, "1234");
        // Clearing the last toast lets the wait end only when the server's answer produces a new
        // one.
        ShadowToast.reset();
        login.findViewById(R.id.first_run_login_btn).performClick();
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // A failed login starts no screen and leaves the first-run flag true; the default of true
        // means an unset flag also passes.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(prefs.getBoolean(string(R.string.pref_first_run), true));
    }

    @Test
    public void aRejectedTokenAsksForThePasswordAgainAndTheLoginGoesOn() {
        FirstRunActivity login = standIn.logIn("anna", "anna123", "1234", "1234");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent landing = shadowOf(login).getNextStartedActivity();
        // An invalid token is planted after the first login, and sync on mobile is allowed, so the
        // landing page's sync gets rejected.
        prefs.edit().putBoolean(string(R.string.pref_key_sync_on_mobile), true)
                .putString(string(R.string.pref_key_token), "expired").apply();

        ActivityController<LandingPageActivity> landingPage = Robolectric.buildActivity(LandingPageActivity.class, landing).setup();
        OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();
        // The relogin screens are started from the application context, so they are read from the
        // application's shadow; the wait also needs the update to have ended.
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && !app.getNetworkHandler().isUpdateRunning());
        // The login screen clears the task it starts in.
        landingPage.pause().stop().destroy();
        // Both the network layer and the landing page open the login screen, each for the password only.
        Intent relogin = shadowOf(app).getNextStartedActivity();
        // Every intent started on the application is drained here; each must open FirstRunActivity
        // with only_login set. The first one is kept to build the screen.
        for (Intent next = relogin; next != null; next = shadowOf(app).getNextStartedActivity()) {
            assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("only_login", false));
        }
        // Read with default false, so only an explicit reset of the first-run flag passes.
        assertTrue(prefs.getBoolean(string(R.string.pref_first_run), false));

        FirstRunActivity again = Robolectric.buildActivity(FirstRunActivity.class, relogin).setup().get();
        // With only_login the server field and the whole PIN section are hidden, leaving just the
        // password to enter.
        assertEquals(View.GONE, again.findViewById(R.id.first_run_server).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.first_run_pin_layout).getVisibility());
        StandIn.type(again, R.id.first_run_password, "anna123");
        again.findViewById(R.id.first_run_login_btn).performClick();
        StandIn.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);

        assertEquals(LandingPageActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The default of "expired" makes a deleted token fail as well as an unchanged one.
        assertFalse(prefs.getString(string(R.string.pref_key_token), "expired").equals("expired"));
        // The PIN setting from the first login survives the relogin.
        assertTrue(prefs.getBoolean(string(R.string.pref_key_use_pin), false));
    }
}
