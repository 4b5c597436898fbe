package cz.lanrito.octopus.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.modules.ErrorLogger;

/**
 * Runs the background synchronization periodically. The first run comes after the delay given in
 * the "delayed_service_start" extra (ms); without it, the sync delay preference of the current
 * connection (Wi-Fi, mobile, roaming) is used. Each run schedules the next one after the same
 * delay. Nothing is synced before the first login.
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mDelay;
    private ErrorLogger mErrorLogger;

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // updateDatabase waits for its own worker threads, so it must not run on the main
            // thread.
            new Thread(() -> synchronize()).start();
            mHandler.postDelayed(this, mDelay);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here on the main thread: its error dialog cannot be built on a worker thread.
        mErrorLogger = new ErrorLogger(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long delay = intent != null ? intent.getLongExtra("delayed_service_start", -1) : -1;
        if (delay < 0) {
            delay = getSyncDelay();
        }
        mDelay = delay;

        // A new start replaces the pending run, so only one chain is ever scheduled.
        mHandler.removeCallbacks(mUpdateRunnable);
        mHandler.postDelayed(mUpdateRunnable, mDelay);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mUpdateRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sync delay preference of the active connection, as OctopusApplication.restartUpdateService
     * chooses it. Without a connection the Wi-Fi delay is used.
     */
    private long getSyncDelay() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        int key = R.string.pref_key_wifi_sync_delay;
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                key = R.string.pref_key_mobile_sync_delay;
            if (networkInfo.isRoaming())
                key = R.string.pref_key_roaming_sync_delay;
        }
        return Long.parseLong(pref.getString(getString(key), Constants.DEFAULT_SYNC_DELAY));
    }

    /**
     * Same update as the landing page runs: local changes of my wires since the last update are
     * sent, then everything is downloaded. Errors are only collected, no dialog is shown.
     */
    private void synchronize() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean(getString(R.string.pref_first_run), true)) {
            return;
        }

        long lastUpdate = pref.getLong(getString(R.string.pref_key_last_update_timestamp), 0);
        String userId = pref.getString(getString(R.string.pref_key_username), "");

        OctopusApplication application = (OctopusApplication) getApplication();
        Log.i(TAG, "Background synchronization");
        application.getNetworkHandler().updateDatabase(
                application.getDatabaseHandler().getMyModifiedWires(lastUpdate), userId, false, mErrorLogger);
    }
}
