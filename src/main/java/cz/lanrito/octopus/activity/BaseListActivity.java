/*
 * Base list screen that handles screen wake, PIN prompting and error logging for its subclasses.
 * onCreate registers a ScreenReceiver for screen on/off broadcasts, and onDestroy unregisters it.
 * onPause and onResume set the application's running flag to false and true. On resume after a
 * wake, it shows a PIN dialog if the PIN preference is enabled. The ErrorLogger created in
 * onCreate is handed the options menu once it exists.
 */
package cz.lanrito.octopus.activity;

import android.app.ListActivity;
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

public class BaseListActivity extends ListActivity {

    private ErrorLogger mErrorLogger;
    private BroadcastReceiver  mReceiver = null;
    private IntentFilter mIntentFilter= null;
    private PinDialog mPinDialog;

    public BaseListActivity() {
        mPinDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.forceOverflowMenu(this);

        // The receiver is registered here and unregistered in onDestroy, so each instance holds
        // one registration for its lifetime.
        mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, mIntentFilter);

        mErrorLogger = new ErrorLogger(this);
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {
                //do nothing
            }

            @Override
            public void onNegativeButton() {
                // The negative button discards the collected exceptions, while the positive button
                // leaves them stored.
                mErrorLogger.clearExceptions();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((OctopusApplication)getApplication()).setIsAppRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((OctopusApplication)getApplication()).setIsAppRunning(true);
        // The flag is static and is cleared below whether or not a PIN is required, so the first
        // activity of this type to resume after a wake consumes it.
        if (ScreenReceiver.wakeFromLock) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_use_pin), false)) {
                // Any earlier dialog is dismissed first, so this activity keeps at most one PIN
                // dialog on screen.
                if (null != mPinDialog) {
                    mPinDialog.dismiss();
                }

                mPinDialog = new PinDialog();
                mPinDialog.show(getFragmentManager(), "PINDialog");
            }
            ScreenReceiver.wakeFromLock = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);
    }

    public ErrorLogger getErrorLogger() {
        return mErrorLogger;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The null check covers a menu callback arriving before onCreate has built the logger.
        if (null != mErrorLogger) {
            mErrorLogger.setMenu(menu);
        }

        return super.onCreateOptionsMenu(menu);
    }
}
