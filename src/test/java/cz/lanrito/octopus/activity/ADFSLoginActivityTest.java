/*
 * Drives the ADFS login end to end under Robolectric. The first-run screen, with its ADFS box
 * ticked, starts ADFSLoginActivity with the server URL. signIn then does the web view's part of
 * the sign-in, and the activity stores the ADFS cookie in the default preferences. Later the
 * stored cookie is swapped for an expired one, so the next sync opens the ADFS screen again, and a
 * second sign-in lets that sync finish. Each test builds a new StandIn in setUp, and tearDown
 * stops its server.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ADFSLoginActivityTest {

    /**
     * Built again before each test; tearDown stops its server after each test.
     */
    private StandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // The same default preferences the activities read and write, so the test can check the
        // stored cookie and plant an expired one.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /** Does what the web view does, which loads nothing under Robolectric: opens the page, keeps its cookie, reports the page finished. */
    private static void signIn(Intent intent, String typedUrl) throws Exception {
        // setup() runs the activity through create, start and resume, so its web view already has
        // a client set and may already have loaded the URL from the intent.
        ADFSLoginActivity screen = Robolectric.buildActivity(ADFSLoginActivity.class, intent).setup().get();
        // A null typedUrl means the page to load came in the intent; otherwise the URL field is
        // filled and Go is pressed, as a user would type it.
        if (typedUrl != null) {
            EditText url = screen.findViewById(R.id.adfs_login_url);
            url.setText(typedUrl);
            url.onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        WebView web = screen.findViewById(R.id.adfs_login_webview);
        // The URL the activity asked the web view to load; the test fetches it itself, since
        // nothing is loaded here.
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // Putting the page's Set-Cookie into CookieManager for that URL is what a real web view
        // would do, and it must happen before onPageFinished so the activity finds the cookie
        // there.
        CookieManager.getInstance().setCookie(url, page.getHeaderField("Set-Cookie"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Once the page reports finished, the activity must close itself with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void logsInThroughAdfsAndSignsInAgainWhenTheLoginExpires() throws Exception {
        FirstRunActivity login = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        StandIn.type(login, R.id.first_run_server, standIn.server.baseUrl());
        StandIn.type(login, R.id.first_run_username, "anna");
        StandIn.type(login, R.id.first_run_password, "anna123");
        // The ADFS box must be visible on the first-run screen before it can be ticked.
        CheckBox adfs = login.findViewById(R.id.first_run_adfs_login);
        assertEquals(View.VISIBLE, adfs.getVisibility());
        adfs.performClick();
        login.findViewById(R.id.first_run_login_btn).performClick();

        // With ADFS ticked, the login button starts the ADFS screen and passes the server base URL
        // as the "URL" extra.
        Intent adfsLogin = shadowOf(login).getNextStartedActivity();
        assertEquals(standIn.server.baseUrl(), adfsLogin.getStringExtra("URL"));
        signIn(adfsLogin, null);
        assertTrue(prefs.getString(StandIn.string(R.string.pref_key_adsf_key), "").startsWith("EdgeAccessCookie="));
        // Robolectric does not return activity results on its own, so the ADFS screen's RESULT_OK
        // is handed back by hand; the login then goes on and starts the next screen
        // asynchronously.
        shadowOf(login).receiveResult(adfsLogin, Activity.RESULT_OK, null);
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Set before the landing page is built, since the sync that follows is awaited on it.
        prefs.edit().putBoolean(StandIn.string(R.string.pref_key_sync_on_mobile), true).apply();
        ActivityController<LandingPageActivity> landing =
                Robolectric.buildActivity(LandingPageActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        standIn.waitForSync();

        // The ADFS login expires: the server no longer knows the cookie and answers 307.
        prefs.edit().putString(StandIn.string(R.string.pref_key_adsf_key), "EdgeAccessCookie=expired").apply();
        // Kept so the test can show that the failed sync leaves the timestamp alone and the later
        // sync moves it.
        long lastSync = prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0);
        // Tapping the status starts a sync; the server answers 307 to the expired cookie, and the
        // landing page starts ADFSLoginActivity again.
        landing.get().findViewById(R.id.updateStatus).performClick();
        StandIn.waitFor(() -> shadowOf(landing.get()).peekNextStartedActivity() != null);
        Intent again = shadowOf(landing.get()).getNextStartedActivity();
        assertEquals(ADFSLoginActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(lastSync, prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0));

        // The landing page is paused and stopped while the ADFS screen covers it. It is then
        // restarted, given the result and resumed, in the order Android uses when a covering
        // activity returns.
        landing.pause().stop();
        // This time the URL is typed into the field, so the typed-URL branch of signIn runs.
        signIn(again, standIn.server.baseUrl());
        landing.restart();
        shadowOf(landing.get()).receiveResult(again, Activity.RESULT_OK, null);
        landing.resume();
        OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();
        // The sync is over only when it is no longer running and the timestamp has moved away from
        // lastSync, which needs the renewed cookie to be accepted.
        StandIn.waitFor(() -> !app.getNetworkHandler().isUpdateRunning()
                && prefs.getLong(StandIn.string(R.string.pref_key_last_update_timestamp), 0) != lastSync);
        // No further ADFS screen may have been started once the renewed cookie worked.
        assertNull(shadowOf(landing.get()).getNextStartedActivity());
    }
}
