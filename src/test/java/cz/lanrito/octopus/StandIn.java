package cz.lanrito.octopus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.lanrito.octopus.activity.FirstRunActivity;
import cz.lanrito.octopus.activity.LandingPageActivity;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.stub.NewsroomServer;

/**
 * The newsroom stand-in for a test, and the waits that the app's network work needs under
 * Robolectric: Volley delivers its answers on the main looper, so a test idles it while it waits.
 */
public final class StandIn {

    public final NewsroomServer server;

    public StandIn() throws IOException {
        server = NewsroomServer.start(0, Paths.get("stubs/newsroom.json"));
        // Android starts the manifest's providers with the process; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "cz.lanrito.octopus.firebaseinitprovider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "cz.lanrito.octopus.com.squareup.picasso");
        // A process starts with FileProvider's cache of folders empty; Robolectric keeps it from
        // the test before, with that test's storage folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** While a test holds this, the stand-in answers no request: it can hold an answer back. */
    public Object answers() throws ReflectiveOperationException {
        Field lock = NewsroomServer.class.getDeclaredField("mLock");
        lock.setAccessible(true);
        return lock.get(server);
    }

    /** True while a request waits for an answer that the test holds back. */
    public static boolean requestHeld() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                t.getName().equals("newsroom-stub") && t.getState() == Thread.State.BLOCKED);
    }

    /** Waits until a request waits for an answer that the test holds back. */
    public static void waitForHeldRequest() {
        waitFor(StandIn::requestHeld);
    }

    /** Starts the screen; the user leaves and comes back while the stand-in holds its answer back. */
    public <T extends Activity> ActivityController<T> leaveAndComeBackWhileAnswerWaits(Class<T> screen, Intent intent)
            throws ReflectiveOperationException {
        ActivityController<T> controller;
        synchronized (answers()) {
            controller = Robolectric.buildActivity(screen, intent).setup();
            waitForHeldRequest();
            controller.pause().stop().restart().resume();
        }
        return controller;
    }

    /** Fills the login screen as a user would and taps the login button. */
    public FirstRunActivity logIn(String user, String password, String pin, String pinConfirm) {
        FirstRunActivity login = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        type(login, R.id.first_run_server, server.baseUrl());
        type(login, R.id.first_run_username, user);
        type(login, R.id.first_run_password, password);
        type(login, R.id.first_run_pin, pin);
        type(login, R.id.first_run_pin_confirm, pinConfirm);
        login.findViewById(R.id.first_run_login_btn).performClick();
        return login;
    }

    public static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Logs in as the user, turns sync over mobile data on as in Settings, and opens the landing page. */
    public LandingPageActivity logInAndLand(String user, String password) {
        return landingPage(user, password).get();
    }

    /** As logInAndLand, with the controller that stops and starts the landing page as other screens cover it. */
    public ActivityController<LandingPageActivity> landingPage(String user, String password) {
        FirstRunActivity login = logIn(user, password, "", "");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        prefs().edit().putBoolean(string(R.string.pref_key_sync_on_mobile), true).apply();
        return Robolectric.buildActivity(LandingPageActivity.class, next).setup();
    }

    /** Taps the landing page's drawer row with the title and returns the screen it starts. */
    public static Intent openFromDrawer(LandingPageActivity landing, int title) {
        ListView drawer = (ListView) landing.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < LandingPageActivity.mMenuList.size(); i++)
            if (LandingPageActivity.mMenuList.get(i).getTitle().equals(string(title)))
                drawer.performItemClick(null, i, i);
        return shadowOf(landing).getNextStartedActivity();
    }

    /** Waits until the first sync has ended. */
    public void waitForSync() {
        NetworkHandler network = ((OctopusApplication) RuntimeEnvironment.getApplication()).getNetworkHandler();
        waitFor(() -> !network.isUpdateRunning()
                && prefs().getLong(string(R.string.pref_key_last_update_timestamp), 0) != 0);
    }

    /** The texts of all text views under the view, one per line. */
    public static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** The first text field of the view, depth first. */
    public static EditText firstEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** What the stand-in holds now, read as a user of it would: GET /api/v1/path, answer's result. */
    public Object get(String user, String password, String path) throws Exception {
        String token = new JSONObject(request("Token", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)), null))
                .getJSONObject("result").getString("token");
        return new JSONObject(request(path, null, token)).get("result");
    }

    private String request(String path, String authorization, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/" + path).openConnection();
        if (authorization != null)
            c.setRequestProperty("Authorization", authorization);
        if (token != null)
            c.setRequestProperty("Octopus-Token", token);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
