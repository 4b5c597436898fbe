/*
 * Steps through a launch as a device would. It shows the splash screen and idles the main looper
 * for the splash delay. It then builds the login screen from the activity the splash started,
 * fills it from system properties (or their defaults) and taps login. The landing page is built
 * from the intent the login starts, after sync over mobile data is turned on. The landing page's
 * first sync is awaited before the screen's texts are printed.
 */
package cz.lanrito.octopus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cz.lanrito.octopus.activity.FirstRunActivity;
import cz.lanrito.octopus.activity.LandingPageActivity;
import cz.lanrito.octopus.activity.SplashScreenActivity;
import cz.lanrito.octopus.utils.Constants;

/**
 * Starts the app from its launcher under Robolectric against a running newsroom server, logs in
 * and syncs, printing the texts of each screen it reaches. Not one of the tests; run it with
 * mvn -B test -Dtest=AppLauncher -Dserver=http://127.0.0.1:8080 -Duser=anna -Dpassword=anna123
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "cz.lanrito.octopus.firebaseinitprovider");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idling the virtual clock runs the splash's delayed posts, so it has started its next
        // activity by the time that activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_SCREEN_DELAY));

        FirstRunActivity login = Robolectric.buildActivity(FirstRunActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        print(login);
        StandIn.type(login, R.id.first_run_server, System.getProperty("server", "http://127.0.0.1:8080"));
        StandIn.type(login, R.id.first_run_username, System.getProperty("user", "anna"));
        StandIn.type(login, R.id.first_run_password, System.getProperty("password", "anna123"));
        login.findViewById(R.id.first_run_login_btn).performClick();
        // waitFor idles the main looper between checks, so the login's network answer gets
        // delivered; it fails after 30 seconds.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // As a user would in Settings: Robolectric's network is a mobile one.
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putBoolean(login.getString(R.string.pref_key_sync_on_mobile), true).apply();
        // Unlike the peek in the wait above, this call consumes the started intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, next).setup().get();
        // Waits until the update started by the landing page is no longer running.
        StandIn.waitFor(() -> !((OctopusApplication) landing.getApplication()).getNetworkHandler().isUpdateRunning());
        // Advances the main looper's clock by a minute so that delayed UI work posted after the
        // sync runs before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        print(landing);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view group skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        // Depth first, in child index order, so the texts come out in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
