/*
 * Same lifecycle behaviour as BaseActivity, for activities built on FragmentActivity. It registers
 * a ScreenReceiver from create to destroy and reports foreground state to the application on pause
 * and resume. After a wake from lock it shows a PIN dialog when the preference is on. It keeps a
 * per-activity ErrorLogger that receives the options menu. There is no static channel field here.
 */
package cz.lanrito.octopus.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.fragment.app.FragmentActivity;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.PinDialog;
import cz.lanrito.octopus.modules.ScreenReceiver;
import cz.lanrito.octopus.utils.Utility;

public class BaseFragmentActivity extends FragmentActivity {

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

        // Paired with unregisterReceiver in onDestroy. Registering more than once would need more
        // than one unregister.
        registerReceiver(mReceiver, mIntentFilter);

        mErrorLogger = new ErrorLogger(this);
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {
                // Choosing the negative action clears the logger's stored exceptions. The positive
                // action is empty.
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

        // Shared static flag. Whichever activity resumes first after a wake handles it and resets
        // it, even when no PIN is required.
        if (ScreenReceiver.wakeFromLock) {

            boolean usePin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_use_pin), false);

            if (usePin) {

                // Any PIN dialog this activity showed earlier is dismissed before a new one is
                // created.
                if (mPinDialog != null) {
                    mPinDialog.dismiss();
                }

                mPinDialog = new PinDialog();

                // Shown with the framework fragment manager from getFragmentManager, the same call
                // BaseActivity uses.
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
        // The null check covers a menu being created before onCreate has made the logger.
        if (mErrorLogger != null) {
            mErrorLogger.setMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

}
