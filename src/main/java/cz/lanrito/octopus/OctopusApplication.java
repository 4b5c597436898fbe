/*
 * Application subclass that builds the app's shared objects once per process and controls the
 * background UpdateService. onCreate stores the instance and application context in statics and
 * initializes Sugar ORM, empty maps for assignment-related data, the exception log, a
 * NetworkHandler and the preference defaults. It then creates a DatabaseHandler, on external
 * storage when that is usable and otherwise with an empty path, and starts UpdateService. Other
 * code reaches all of this through get(), getAppContext() and the getters, which return null until
 * onCreate has run. restartUpdateService restarts the service with a delay taken from the active
 * network type and the per-network interval preferences.
 */
package cz.lanrito.octopus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.orm.SugarContext;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.UpdateService;

import java.util.ArrayList;
import java.util.HashMap;

public class OctopusApplication extends MultiDexApplication {
    /**
     * With ThreadEnforcer.MAIN, Otto requires registering and posting on this bus to happen on the
     * main thread.
     */
    public static Bus bus = new Bus(ThreadEnforcer.MAIN);

    /**
     * Assigned near the end of onCreate, so get() returns null before then.
     */
    private static OctopusApplication instance;
    private static Context context;
    public Assignment currentAssignment;
    /**
     * These three maps start empty in onCreate and are kept for the whole process.
     */
    public HashMap<String, ArrayList<Story>> assignedStories;
    public HashMap<String, ArrayList<Wire>> assignedWires;
    public HashMap<String, ArrayList<Assignment>> linkedAssignments;

    private DatabaseHandler mDatabaseHandler;
    private NetworkHandler mNetworkHandler;

    private boolean isAppRunning;

    public static OctopusApplication get() {
        return instance;
    }

    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        // Sugar ORM has to be initialized before any Sugar record is read or saved.
        SugarContext.init(this);
        assignedStories = new HashMap<>();
        assignedWires = new HashMap<>();
        linkedAssignments = new HashMap<>();
        instance = this;

        //check if external SD card is writable
        boolean isExternalStorageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        Log.initExceptionLog(context);
        mNetworkHandler = new NetworkHandler(context);
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_data_sync, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_system, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_wifi_settings, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_mobile_settings, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_roaming_settings, true);

        // dbPath stays empty if storage isn't mounted, write permission is missing, or
        // getExternalFilesDir returns null on R and newer; the last constructor argument then
        // passes true.
        String dbPath = "";
        if(isExternalStorageWritable) {
            String folderPath = "/Android/data/" + getPackageName() + "/files/";
            // On R and newer the path is the app's external files directory with folderPath
            // appended after it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(getExternalFilesDir(null) != null) {
                    dbPath = getExternalFilesDir(null).getAbsolutePath() + folderPath;
                }
            }
            else {
                // Below R the path is built from the external storage root, giving
                // "<root>/Android/data/<package>/files/".
                dbPath = Environment.getExternalStorageDirectory().getPath() + folderPath;
            }
        }

        mDatabaseHandler = new DatabaseHandler(this, dbPath, "octopus.sqlite", dbPath.isEmpty());

        // Any exception from startService is swallowed, so a failed start doesn't stop app
        // creation.
        try {
            startService(new Intent(this, UpdateService.class));
        }
        catch(Exception ignored) {}
    }

    public NetworkHandler getNetworkHandler() {
        return mNetworkHandler;
    }

    public DatabaseHandler getDatabaseHandler() {
        return mDatabaseHandler;
    }

    /**
     * Stops the service and starts it again with a "delayed_service_start" extra. Example: on
     * Wi-Fi, source pref_key_wifi_sync_delay, stored "72000000", new 3600000, so the extra is
     * 3600000. With no active network the service stays stopped.
     */
    public void restartUpdateService(long newUpdateInterval, int updateIntervalSource) {
        stopService(new Intent(this, UpdateService.class));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // -1 means the new interval doesn't apply to the current network.
        long delay = -1;

        if(networkInfo != null) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && updateIntervalSource == R.string.pref_key_wifi_sync_delay
                && Long.parseLong(sharedPref.getString(getResources().getString(R.string.pref_key_wifi_sync_delay), "72000000")) != newUpdateInterval) {
                delay = newUpdateInterval;
            }
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && updateIntervalSource == R.string.pref_key_mobile_sync_delay
                && Long.parseLong(sharedPref.getString(getResources().getString(R.string.pref_key_mobile_sync_delay), "72000000")) != newUpdateInterval) {
                delay = newUpdateInterval;
            }
            // Checked last, so a roaming match overrides a mobile match.
            if(networkInfo.isRoaming()
                && updateIntervalSource == R.string.pref_key_roaming_sync_delay
                && Long.parseLong(sharedPref.getString(getResources().getString(R.string.pref_key_roaming_sync_delay), "72000000")) != newUpdateInterval) {
                delay = newUpdateInterval;
            }
        }

        if(delay > -1) {
            Intent intervalIntent = new Intent(this, UpdateService.class);
            intervalIntent.putExtra("delayed_service_start", delay);
            startService(intervalIntent);
        }
        else if(networkInfo != null) {
            // Uses the stored interval of the current network, with roaming again taking
            // precedence. If the network is neither Wi-Fi nor mobile and not roaming, -1 is sent.
            long applyDelay = -1;
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                applyDelay = Long.parseLong(sharedPref.getString(getResources().getString(R.string.pref_key_wifi_sync_delay), "72000000"));
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                applyDelay = Long.parseLong(sharedPref.getString(getResources().getString(R.string.pref_key_mobile_sync_delay), "72000000"));
            if(networkInfo.isRoaming())
                applyDelay = Long.parseLong(sharedPref.getString(getResources().getString(R.string.pref_key_roaming_sync_delay), "72000000"));

            Intent intervalIntent = new Intent(this, UpdateService.class);
            intervalIntent.putExtra("delayed_service_start", applyDelay);
            startService(intervalIntent);
        }
    }

    public boolean isAppRunning() {
        return isAppRunning;
    }

    public synchronized void setIsAppRunning(boolean value) {
        isAppRunning = value;
    }

    public static Context getAppContext() {
        return context;
    }
}
