/*
 * Base for the app's plain activities. For the activity's lifetime it registers a ScreenReceiver
 * for screen on/off broadcasts, and it tells the application in onPause/onResume whether it is in
 * the foreground. It shows a PIN dialog after a wake from lock when the PIN preference is on. It
 * also creates an ErrorLogger that subclasses reach through getErrorLogger and that is given the
 * options menu.
 */
package cz.lanrito.octopus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.PinDialog;
import cz.lanrito.octopus.modules.ScreenReceiver;
import cz.lanrito.octopus.utils.Utility;

public class BaseActivity extends Activity {

    public static int selecteChannel;

    private BroadcastReceiver mReceiver = null;
    private IntentFilter mIntentFilter = null;

    private PinDialog mPinDialog = null;
    private ErrorLogger mErrorLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.forceOverflowMenu(this);

        mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenReceiver();

        // Registered here and unregistered in onDestroy, so each registration is paired with one
        // unregister.
        registerReceiver(mReceiver, mIntentFilter);

        mErrorLogger = new ErrorLogger(this);
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {
                // The negative button discards collected exceptions. The positive button does
                // nothing.
                mErrorLogger.clearExceptions();
            }
        });
    }

    protected void onPause() {
        super.onPause();
        ((OctopusApplication) this.getApplication()).setIsAppRunning(false);
    }

    protected void onResume() {
        super.onResume();

        ((OctopusApplication) this.getApplication()).setIsAppRunning(true);

        // wakeFromLock is a static flag shared by every activity. It is cleared here whether or
        // not a PIN is shown, so only the first activity resumed after a wake acts on it.
        if (ScreenReceiver.wakeFromLock) {

            // The PIN is off when the preference has never been set.
            boolean usePin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_use_pin), false);

            if (usePin) {

                // Dismissing the previous dialog keeps at most one PIN dialog from this activity
                // on screen.
                if (mPinDialog != null) {
                    mPinDialog.dismiss();
                }

                mPinDialog = new PinDialog();

                mPinDialog.show(getFragmentManager(), "PINDialog");
            }

            ScreenReceiver.wakeFromLock = false;
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    public ErrorLogger getErrorLogger() {
        return mErrorLogger;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mErrorLogger != null) {
            mErrorLogger.setMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
