/*
 * Checks where the splash screen goes once its delay has passed: to the login screen when nobody
 * is logged in, and to the landing page after a login through StandIn. Time is moved on by idling
 * the main looper for Constants.SPLASH_SCREEN_DELAY, so the tests wait for no real time.
 */
package cz.lanrito.octopus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void withoutStoredLoginOpensTheLoginScreen() {
        // No StandIn and no login here, so the app has no stored login when the splash starts.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_SCREEN_DELAY));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started the next screen.
        assertTrue(splash.isFinishing());

        FirstRunActivity login = Robolectric.buildActivity(FirstRunActivity.class, next).setup().get();
        // A fresh login screen shows both the server field and the PIN layout.
        assertEquals(View.VISIBLE, login.findViewById(R.id.first_run_server).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.first_run_pin_layout).getVisibility());
    }

    @Test
    public void afterALoginOpensTheLandingPage() throws Exception {
        // This class has no @After, so the server is stopped in the finally block even when an
        // assertion fails.
        StandIn standIn = new StandIn();
        try {
            FirstRunActivity login = standIn.logIn("eva", "eva123", "", "");
            StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            // Started activities are recorded in one queue for the whole app, so login's landing
            // intent is taken off first and the next read sees only what the splash starts.
            shadowOf(login).getNextStartedActivity();

            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_SCREEN_DELAY));
            assertEquals(LandingPageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            standIn.server.stop();
        }
    }
}
