package cz.lanrito.octopus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.modules.ScreenReceiver;
import cz.lanrito.octopus.utils.Constants;

/**
 * Launcher. After a short delay it opens the login screen on a first run (also after a logout or
 * an invalid token), otherwise the landing page, and closes itself.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Handler().postDelayed(() -> {
            Intent intent;
            // A missing key counts as a first run.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_first_run), true)) {
                intent = new Intent(this, FirstRunActivity.class);
            } else {
                // A cold start is treated like a wake from the lock screen, so the landing page
                // asks for the PIN when PIN use is on.
                ScreenReceiver.wakeFromLock = true;
                intent = new Intent(this, LandingPageActivity.class);
            }
            startActivity(intent);
            finish();
        }, Constants.SPLASH_SCREEN_DELAY);
    }
}
