/*
 * Builds the app's home screen, which shows the last sync time and expandable lists of recent
 * assignments, wires and rundowns read from the local database, plus a navigation drawer whose
 * entries open other screens. A sync runs when the user swipes, taps the status text, comes back
 * from ADFS sign-in or launches with the start_sync extra. processUpdate runs the sync on a worker
 * thread, then stops the loading animation and calls refreshView on the UI thread. While the
 * screen is resumed, a handler also calls refreshView repeatedly, and the drawer menu is rebuilt
 * on each refresh. The activity also uploads the push token and the last known location, and on
 * ADFS or token failure it sends the user to the matching login screen.
 */
package cz.lanrito.octopus.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.fragment.NavigationDrawerFragment;
import cz.lanrito.octopus.listeners.SwipeRefreshInterface;
import cz.lanrito.octopus.modules.EmptyViewWhite;
import cz.lanrito.octopus.modules.LogoutDialog;
import cz.lanrito.octopus.modules.NavigationDrawerMenuItem;
import cz.lanrito.octopus.network.ADFSLoginFailedListener;
import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.network.InvalidTokenListener;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.SharedPreferencesHelper;
import cz.lanrito.octopus.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's selection callback, as the error logger's ADFS-failure and invalid-token
 * listener while resumed, and as the swipe-refresh host that supplies the shared animation
 * drawable and container.
 */
public class LandingPageActivity
        extends BaseActivity
        implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, ADFSLoginFailedListener, InvalidTokenListener, SwipeRefreshInterface
{

    /**
     * Used both as the log tag and as the tag passed with every network request this screen makes.
     */
    private static final String TAG = "LandingPageActivity";

    /**
     * Drawer category IDs, compared with NavigationDrawerMenuItem.getCategoryId rather than with
     * list positions. Being final ints with constant initializers, they are compile-time
     * constants, which is what lets them serve as case labels in onNavigationDrawerItemSelected.
     */
    private final int mSettingItemID = -1;
    private final int mLogoutItemID = -2;
    private final int mWiresItemID = 0;
    private final int mRundownsItemID = 2;
    private final int mMyAssignments = 3;
    private final int mMyWires = 4;
    private final int mMyStories = 5;
    private final int mTimecodesLog = 7;
    private final int mMyNotifications = 8;
    private final int mStoriesFolder = 9;

    /**
     * These keys serve twice: as Bundle keys in onSaveInstanceState and as default
     * SharedPreferences keys for the expanded or collapsed state of each section.
     */
    private static final String BUNDLE_WIRES_VISIBLE = "bundle_wire_collapsed_key";
    private static final String BUNDLE_RUNDOWN_VISIBLE = "bundle_rundown_collapsed_key";
    private static final String BUNDLE_ASSIGNMENTS_VISIBLE = "bundle_assignments_collapsed_key";

    private SharedPreferences mPrefs;

    /**
     * Identifies the ADFS login launched from onFail when its result returns to onActivityResult.
     */
    private final static int LP_ADFS_LOGIN_REQUEST_CODE = 2;

    private NetworkHandler networkHandler;
    private DatabaseHandler databaseHandler;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Static and public, so every instance of this activity shares one list. initMenuList clears
     * it before refilling it, so list index i always matches drawer position i.
     */
    public static ArrayList<NavigationDrawerMenuItem> mMenuList = new ArrayList<NavigationDrawerMenuItem>();

    private TextView mUpdateStatus;
    /**
     * One AnimationDrawable instance is shown on the status text, started by startLoading and
     * exposed through getRefreshDrawable.
     */
    private AnimationDrawable mUpdateDrawable;

    private SwipeRefreshLayout swipeContainer;

    private LinearLayout mRecentRundowns;
    private LinearLayout mRecentWires;
    private LinearLayout mRecentAssignments;

    /**
     * Wraps the assignment list and its toggle; refreshView hides the whole block when no
     * assignments exist, while the toggle only shows or hides mRecentAssignments.
     */
    private LinearLayout mRecentAssignmentsContainer;

    private Button mRundownToggle;
    private Button mWireToggle;
    private Button mAssignmentsToggle;

    /**
     * Created during construction on the main thread, so mUpdateView always runs on the UI thread.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        networkHandler = ((OctopusApplication) getApplication()).getNetworkHandler();
        databaseHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The drawer has to be set up before initMenuList, because initMenuList ends with
        // updateDrawer on this fragment.
        mNavigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout)findViewById(R.id.drawer_layout));

        initMenuList();

        mUpdateStatus = (TextView)findViewById(R.id.updateStatus);
        // Loaded once and attached as the left drawable, so starting or stopping this instance
        // animates the status text.
        mUpdateDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.loading_image_animated, getTheme());
        mUpdateStatus.setCompoundDrawablesWithIntrinsicBounds(mUpdateDrawable, null, null, null);

        // Tapping the status line starts the same refresh path as the swipe gesture.
        mUpdateStatus.setOnClickListener(view -> onRefresh());

        // nastavení swipe update
        swipeContainer = findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);

        // Must run before the possible sync below, because refreshView writes into the views
        // looked up here.
        initToggleViews();

        // A launch Intent carrying start_sync=true syncs at once; when the extra is missing it
        // defaults to false.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("start_sync", false))
            onRefresh();

        // With permission already granted, the last location is uploaded; otherwise the rationale
        // dialog may be shown, at most until its flag is stored.
        if (checkLocationPermission())
            getLastKnownLocation();
        else showLocationDialog();

        initFirebase();
    }

    /**
     * Flips one section and keeps its button icon and stored state in step. Example: a GONE list
     * becomes VISIBLE, the button gets the collapse icon, and true is stored under itemKey. The
     * state is read after the flip, so all three lines agree.
     */
    private void expandCollapseView(View v, Button button, String itemKey)
    {
        setViewVisible(v, v.getVisibility() == View.GONE);
        toggleButtonState(button, v.getVisibility() == View.VISIBLE);
        // Stored in SharedPreferences so initToggleViews can restore the section on the next
        // creation.
        mPrefs.edit().putBoolean(itemKey, v.getVisibility() == View.VISIBLE).apply();
    }

    /**
     * Requests the current push token asynchronously and sends it to the server through the
     * network handler; the server's reply and errors are ignored.
     */
    private void initFirebase()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token request is dropped without logging, and nothing is sent.
            if (!task.isSuccessful())
                return;

            if(task.getResult() != null){
                String token = task.getResult();

                try {
                    // Only a JSONException thrown while building the request is logged; both
                    // response callbacks do nothing.
                    networkHandler.updateToken(token, new JSONObjectResponse() {
                        @Override
                        public void onResponse(long requestId, JSONObject data) {

                        }

                        @Override
                        public void onError(long requestId, VolleyError ex) {

                        }
                    }, TAG);
                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads the fused provider's cached location and posts its latitude and longitude to the
     * server. The result arrives asynchronously through the success or failure listener.
     */
    private void getLastKnownLocation()
    {
        try
            {
                FusedLocationProviderClient fusedLocationClient =
                        LocationServices.getFusedLocationProviderClient(this);

                fusedLocationClient.getLastLocation()
                                   .addOnSuccessListener(location -> {
                                       // getLastLocation may return null when no fix is cached;
                                       // then nothing is sent.
                                       if (location != null)
                                           try {
                                               networkHandler.updateLocation(location.getLatitude(), location.getLongitude(),
                                                       new JSONObjectResponse()
                                                       {
                                                           @Override
                                                           public void onResponse(long requestId, JSONObject data) { }

                                                           @Override
                                                           public void onError(long requestId, VolleyError ex) { }
                                                       }, TAG);
                                           } catch (JSONException e) {
                                               Log.e(TAG, "Error: " + e.getMessage());
                                           }
                                   })
                                   .addOnFailureListener(e -> Log.e(TAG, "Error: " + e.getMessage()));
            }
        catch (SecurityException ignore)
        {
            Log.d(TAG, "Permission to location rejected.");
        }
    }

    /**
     * Shows the location rationale unless the shown_location_popup flag is already true. The first
     * listener asks for the fine-location permission with request code 1234; the second stores the
     * flag, which the check below then uses to suppress the dialog.
     */
    private void showLocationDialog()
    {
        if (!SharedPreferencesHelper.getSharedPreferencesBoolean(this, "shown_location_popup", false))
        {
            AlertUtils.showOkAlert(this, R.string.location_access, R.string.location_rationale,
                    (dialog, id) -> ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1234),
                    ((dialog, id) -> SharedPreferencesHelper.putSharedPreferencesBoolean(this, "shown_location_popup", true)));
        }
    }
    /**
     * True only for ACCESS_FINE_LOCATION; coarse-only access counts as not granted.
     */
    private boolean checkLocationPermission()
    {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Only one permission is requested with code 1234, so grantResults[0] is its result; the
        // array can be empty when the request is interrupted, hence the length check.
        if (requestCode == 1234 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getLastKnownLocation();
    }

    /**
     * Starts a database sync. It marks the status as in progress, gathers the user's wires changed
     * since the stored last-update timestamp, and runs updateDatabase on a new thread. Completion
     * is reported through the finish listener, or handled directly when updateDatabase returns
     * false.
     */
    private void processUpdate()
    {
        mUpdateStatus.setText(getResources().getString(R.string.last_update) + " " +
                getResources().getString(R.string.in_progress));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Falls back to 0 when no last-update timestamp has been stored.
        long timestampNow = pref.getLong(
                getResources().getString(R.string.pref_key_last_update_timestamp), 0);
        String userId = pref.getString(getResources().getString(R.string.pref_key_username), "");

        ArrayList<MyWire> list = databaseHandler.getMyModifiedWires(timestampNow);

        // nastavení progress
        networkHandler.setSynchronizationFinishListener(() -> runOnUiThread(() -> {
            stopLoading();
            refreshView();
        }));

        // updateDatabase runs on a plain worker thread so the UI thread is not blocked while it
        // works.
        new Thread(() -> {
            // spustit animaci progress
            startLoading();
            // Cleans up here only when updateDatabase returns false and no update is running;
            // while an update runs, cleanup is left to the finish listener set above.
            if (!networkHandler.updateDatabase(list, userId, true, getErrorLogger()) &&
                     !networkHandler.isUpdateRunning())
            {
                runOnUiThread(() -> {
                    stopLoading();
                    refreshView();
                });
            }
        }).start();
    }

    /**
     * Posted to the UI thread because processUpdate calls this from its worker thread, and the
     * drawable belongs to a view.
     */
    private void startLoading()
    {
        runOnUiThread(() -> {
            if (mUpdateDrawable != null)
                mUpdateDrawable.start();
        });
    }

    /**
     * Rebuilds the drawer entries in a fixed order, which fixes the positions used in
     * onNavigationDrawerItemSelected: 0 wires, 1 rundowns, 2 stories folder, 3 my assignments, 4
     * my wires, 5 my stories, 6 timecode log, 7 notifications, 8 settings.
     */
    private void initMenuList()
    {
        // Queried on each rebuild, so the count passed to the wires entry reflects the database at
        // refresh time.
        int unreadWiresCount = databaseHandler.getUnreadedWiresCount();

        mMenuList.clear();
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_wires),
                -1,
                mWiresItemID,
                R.layout.navigation_drawer_list_item,
                unreadWiresCount));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_rundowns),
                -1,
                mRundownsItemID,
                R.layout.navigation_drawer_list_item));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_stories_folder),
                -1,
                mStoriesFolder,
                R.layout.navigation_drawer_list_item));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_my_assigments),
                -1,
                mMyAssignments,
                R.layout.navigation_drawer_list_item_light_grey));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_my_wires),
                -1,
                mMyWires,
                R.layout.navigation_drawer_list_item_light_grey));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_my_stories),
                -1,
                mMyStories,
                R.layout.navigation_drawer_list_item_light_grey));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_timecode_log),
                -1,
                mTimecodesLog,
                R.layout.navigation_drawer_list_item_light_grey));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_my_notifications),
                -1,
                mMyNotifications,
                R.layout.navigation_drawer_list_item_light_grey));
        mMenuList.add(new NavigationDrawerMenuItem(
                getString(R.string.navigation_drawer_settings),
                -1,
                mSettingItemID,
                R.layout.navigation_drawer_list_item_dark_grey));

        // Makes the drawer pick up the refilled shared list.
        mNavigationDrawerFragment.updateDrawer();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // Visibility is restored from the SharedPreferences values written by expandCollapseView,
        // not from the Bundle values saved below.
        initToggleViews();
    }

    /**
     * Writes each section's current visibility into the Bundle under the same keys that serve as
     * preference keys.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_WIRES_VISIBLE, isViewVisible(mRecentWires));
        outState.putBoolean(BUNDLE_RUNDOWN_VISIBLE, isViewVisible(mRecentRundowns));
        outState.putBoolean(BUNDLE_ASSIGNMENTS_VISIBLE, isViewVisible(mRecentAssignments));
    }

    /**
     * Looks up the three sections and their buttons, wires each button to expandCollapseView with
     * its own key, then applies the stored state to both the list and its icon.
     */
    private void initToggleViews()
    {
        mRecentWires = (LinearLayout)findViewById(R.id.landing_page_recent_wires);
        mRecentRundowns = (LinearLayout)findViewById(R.id.landing_page_recent_rundowns);
        mRecentAssignments = (LinearLayout)findViewById(R.id.landing_page_recent_assignments);

        mRecentAssignmentsContainer = findViewById(R.id.landing_page_assigment_container);

        mAssignmentsToggle = (Button)findViewById(R.id.landing_page_toogle_assignments);
        mAssignmentsToggle.setOnClickListener(view -> expandCollapseView(mRecentAssignments, mAssignmentsToggle, BUNDLE_ASSIGNMENTS_VISIBLE));

        mWireToggle = (Button)findViewById(R.id.landing_page_toogle_wires);
        mWireToggle.setOnClickListener(view -> expandCollapseView(mRecentWires, mWireToggle, BUNDLE_WIRES_VISIBLE));

        mRundownToggle = (Button)findViewById(R.id.landing_page_toogle_rundowns);
        mRundownToggle.setOnClickListener(view -> expandCollapseView(mRecentRundowns, mRundownToggle, BUNDLE_RUNDOWN_VISIBLE));

        // A missing key defaults to true, so every section starts expanded until the user
        // collapses it.
        setViewVisible(mRecentWires, mPrefs.getBoolean(BUNDLE_WIRES_VISIBLE, true));
        setViewVisible(mRecentRundowns, mPrefs.getBoolean(BUNDLE_RUNDOWN_VISIBLE, true));
        setViewVisible(mRecentAssignments, mPrefs.getBoolean(BUNDLE_ASSIGNMENTS_VISIBLE, true));

        toggleButtonState(mAssignmentsToggle, mPrefs.getBoolean(BUNDLE_ASSIGNMENTS_VISIBLE, true));
        toggleButtonState(mWireToggle, mPrefs.getBoolean(BUNDLE_WIRES_VISIBLE, true));
        toggleButtonState(mRundownToggle, mPrefs.getBoolean(BUNDLE_RUNDOWN_VISIBLE, true));
    }

    /**
     * VISIBLE counts as visible; INVISIBLE and GONE both count as hidden.
     */
    private boolean isViewVisible(View v)
    {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding uses GONE, not INVISIBLE, so a collapsed section takes no layout space.
     */
    private void setViewVisible(View v, boolean isVisible)
    {
        if(isVisible){
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void toggleButtonState(Button b, boolean isExpanded)
    {
        // An expanded section shows the collapse icon and a collapsed one shows the expand icon.
        @DrawableRes int drawableIdx = isExpanded
                ? R.drawable.ic_action_navigation_collapse
                : R.drawable.ic_action_navigation_expand;

        Drawable icon = ResourcesCompat.getDrawable(getResources(), drawableIdx, getTheme());
        b.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

        // On API 17 and later the icon is also set as the relative end drawable, so it sits at the
        // end in right-to-left layouts too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
    }

    /**
     * Maps the tapped drawer position to its entry in mMenuList and starts the screen for that
     * entry's category ID. Example: position 2 is the stories folder entry, category 9, which
     * opens StoryFoldersActivity.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        Intent intent;

        switch (mMenuList.get(position).getCategoryId())
        {
            case mWiresItemID:
                intent = new Intent(this, WireListActivity.class);
                intent.putExtra("back_to_wire_list_extra", true);
                startActivity(intent);
                break;

            case mRundownsItemID:
                // The is_tablet resource picks the tablet or phone rundown screen; the same choice
                // is made for recent-rundown rows.
                Class<? extends Activity> listActivity = getResources().getBoolean(R.bool.is_tablet)
                        ? RundownsTabletActivity.class
                        : RundownListActivity.class;
                startActivity(new Intent(this, listActivity));
                break;

            case mSettingItemID:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case mMyAssignments:
                startActivity(new Intent(this, MyAssignmentsActivity.class));
                break;

            case mMyNotifications:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;

            case mMyStories:
                startActivity(new Intent(this, MyStoriesListActivity.class));
                break;

            case mMyWires:
                startActivity(new Intent(this, MyWiresListActivity.class));
                break;

            case mTimecodesLog:
                startActivity(new Intent(this, TimeCodeLogActivity.class));
                break;

            case mLogoutItemID:
                new LogoutDialog().show(getFragmentManager(), "LogoutDialog");
                break;

            case mStoriesFolder:
                startActivity(new Intent(this, StoryFoldersActivity.class));
                break;

            // Any category ID without a case above shows a not-implemented toast.
            default:
                AlertUtils.shortToast(R.string.not_implemented);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Looks the lists up again if they are still null, before the scheduled refresh draws into
        // them.
        if (mRecentRundowns == null)
            mRecentRundowns = (LinearLayout) findViewById(R.id.landing_page_recent_rundowns);

        if (mRecentWires == null)
            mRecentWires = (LinearLayout) findViewById(R.id.landing_page_recent_wires);

        // Periodic refresh starts only once pref_first_run is false; when the key is missing it
        // defaults to true, so nothing is scheduled.
        if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(getString(R.string.pref_first_run), true))
        {
            // Cancelling before posting keeps a second resume from starting a second refresh
            // chain; the first refresh comes after 100 ms.
            mHandler.removeCallbacks(mUpdateView);
            mHandler.postDelayed(mUpdateView, 100);
        }

        // The invalid-token and ADFS listeners are attached only while resumed and detached in onPause.
        getErrorLogger().setInvalidTokenListener(this);
        getErrorLogger().setADFSLoginFailedListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels the pending refresh, which ends the self-reposting chain while the screen is
        // paused.
        mHandler.removeCallbacks(mUpdateView);

        getErrorLogger().setInvalidTokenListener(null);
        getErrorLogger().setADFSLoginFailedListener(null);

    }

    /**
     * Refreshes the screen and then reposts itself every LANDING_PAGE_REFRESH_RATE ms (one minute). The chain only
     * stops through removeCallbacks in onPause or onResume.
     */
    private final Runnable mUpdateView = new Runnable()
    {
        @Override
        public void run()
        {
            LandingPageActivity.this.refreshView();
            // Reposting itself is what keeps the chain alive; removeCallbacks on this same
            // Runnable ends it.
            mHandler.postDelayed(LandingPageActivity.this.mUpdateView, Constants.LANDING_PAGE_REFRESH_RATE);
        }
    };

    /**
     * Resets the action bar to standard navigation with the activity's title shown.
     */
    public void restoreActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // While the drawer is closed, the screen's own menu is inflated and the action bar
        // restored; while it is open, the base class's menu handling is used.
        if (!mNavigationDrawerFragment.isDrawerOpen())
        {
            getMenuInflater().inflate(R.menu.landing_page, menu);
            restoreActionBar();

            // Both branches give the current menu to the error logger and have it check for stored
            // exceptions.
            getErrorLogger().setMenu(menu);
            getErrorLogger().checkExceptions();

            return true;
        }

        getErrorLogger().setMenu(menu);
        getErrorLogger().checkExceptions();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the whole screen from local data: the status text, the drawer menu, then the
     * assignments, wires and rundowns sections. Each list is cleared before it is refilled, so the
     * periodic calls from mUpdateView do not stack duplicate rows.
     */
    private void refreshView()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final long timestampLastUpdate =
                sharedPreferences.getLong(getString(R.string.pref_key_last_update_timestamp), 0);

        // While a sync runs, the status shows in progress whatever the stored timestamp is.
        if(networkHandler.isUpdateRunning()){
            if(mUpdateStatus != null)
                mUpdateStatus.setText(getResources().getString(R.string.last_update) + " " +
                    getResources().getString(R.string.in_progress));
        } else {
            // A stored value of 0, including a missing key, is shown as never updated.
            if (timestampLastUpdate == 0)
                mUpdateStatus.setText(getResources()
                        .getString(R.string.last_update) + " " + getResources().getString(R.string.last_update_never));
            else
            {
                // Otherwise the stored timestamp is put into relative wording against the current
                // time by Utility.timestampsToLanguage.
                mUpdateStatus.setText(getResources().getString(R.string.last_update) + " " +
                        Utility.timestampsToLanguage(this, timestampLastUpdate, System.currentTimeMillis()));
            }
        }

        // Rebuilding the menu here refreshes the unread wires count on each redraw.
        initMenuList();
        // The current time is converted to the string timestamp format that the assignment query
        // takes.
        ArrayList<Assignment> recentAssignments = databaseHandler.getRecentAssignments(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
        if (recentAssignments.size() > 0){
            mRecentAssignmentsContainer.setVisibility(View.VISIBLE);
            mRecentAssignments.removeAllViews();

            for (Assignment assignment : recentAssignments)
            {
                View item = View.inflate(this, R.layout.layout_landing_page_assignment, null);
                TextView title = item.findViewById(R.id.landing_page_assignment_title);
                TextView context = item.findViewById(R.id.landing_page_assignment_context);

                title.setText(assignment.getName());
                // The from time is shown as a date and time; for all-day assignments it is then
                // overwritten with the all-day format.
                context.setText(Utility.convertTimestampToLocaleString(getApplication(), assignment.getFrom()));

                if (assignment.isAllDay())
                    context.setText(Utility.convertTimestampToLocaleStringAllDay(getApplication(), assignment.getFrom()));

                // A tap fetches the assignment from the server before opening it. Any exception in
                // building the request or in handling the reply ends in the same toast; a network
                // error does nothing.
                item.setOnClickListener(v -> {
                    try {
                        networkHandler.getAssignment(assignment.getGlobalId(), new JSONObjectResponse()
                        {
                            @Override
                            public void onResponse(long requestId, JSONObject jData) {
                                try {
                                    Assignment as = new Assignment();
                                    // The reply nests the assignment under result; if that key is
                                    // missing, the JSONException is caught below and a toast is
                                    // shown.
                                    as.parseJson(jData.getJSONObject("result"));

                                    Intent intent = new Intent(getApplicationContext(), MyAssignmentsActivity.class);
                                    intent.putExtra("landingPage", true);
                                    for (int i = 0; i < as.getFileLinks().size(); i++) {
                                        // Only attachments that the fetched copy has and the local
                                        // row lacks are downloaded; contains compares with the
                                        // file-link type's equals.
                                        if (!assignment.getFileLinks().contains(as.getFileLinks().get(i))) {
                                            // A copy of i that the callback can capture, since the
                                            // loop variable itself changes.
                                            int position = i;
                                            networkHandler.downloadFileLink(as.getFileLinks().get(i), new DownloadFileCompletedListener() {
                                                @Override
                                                public void onComplete(File file) {
                                                    // When a download finishes, its local path is set on
                                                    // the fetched link and the attachment is saved under
                                                    // the fetched assignment's global ID.
                                                    as.getFileLinks().get(position).setPath(file.getPath());
                                                    databaseHandler.saveAssignmentAttachment(as.getGlobalId(), as.getFileLinks().get(position));
                                                }

                                                @Override
                                                public void onError() {

                                                }
                                            }, null);
                                        }
                                    }

                                    // The screen opens with the stored assignment whose global ID
                                    // matches, not the fetched copy. Downloads are asynchronous,
                                    // so it may open before they finish.
                                    ArrayList<Assignment> assignments = databaseHandler.getAssignments();
                                    for (int i = 0; i < assignments.size(); i++) {
                                        if (as.getGlobalId().equals(assignments.get(i).getGlobalId())) {
                                            // The matched assignment goes to the next screen
                                            // through the application object's currentAssignment
                                            // field, not through the Intent.
                                            OctopusApplication.get().currentAssignment = assignments.get(i);
                                            startActivity(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                    AlertUtils.shortToast("An error occurred, please try again");
                                }
                            }
                            @Override
                            public void onError(long l, final VolleyError volleyError) {
                            }
                        }, TAG);
                    } catch (Exception e) {
                        AlertUtils.shortToast("An error occurred, please try again");
                    }
                });

                mRecentAssignments.addView(item);
            }
        } else {
            mRecentAssignmentsContainer.setVisibility(View.GONE);
        }

        // recent wires
        ArrayList<Wire> recentWires = databaseHandler.getRecentWires();
        if (recentWires.size() > 0)
        {
            mRecentWires.removeAllViews();
            for (Wire wire : recentWires)
            {
                View item = View.inflate(this, R.layout.layout_landing_page_wire, null);
                TextView title   = item.findViewById(R.id.landing_page_wire_title);
                TextView source  = item.findViewById(R.id.landing_page_wire_source);
                TextView age     = item.findViewById(R.id.landing_page_wire_age);

                title.setText(wire.getTitle());

                // Folder names are each followed by a space. Example: folders News and Sport give
                // "News Sport ".
                ArrayList<WireFolder> list = databaseHandler.getWireFoldersByWireId(wire.getId());

                StringBuilder str = new StringBuilder();
                for (WireFolder folder : list)
                {
                    str.append(folder.getName()).append(" ");
                }
                source.setText(str.toString());

                // The received value is turned into a Date, then shown as relative age against the
                // current time.
                Date date = Utility.convertTimestampToLocaleDate(this, wire.getReceived());
                age.setText(Utility.timestampsToLanguage(this, date.getTime(), System.currentTimeMillis()));

                item.setOnClickListener(v -> {
                    Intent intent = new Intent(getApplicationContext(), SingleWire.class);
                    // Only the wire's global ID is passed to SingleWire.
                    intent.putExtra("wire_globalId", wire.getGlobalId());
                    startActivity(intent);
                });

                mRecentWires.addView(item);
            }
        } else {
            mRecentWires.removeAllViews();
            // An empty result shows a placeholder view; unlike the assignments block, the wires
            // section itself stays visible.
            mRecentWires.addView(new EmptyViewWhite(this));
        }

        // recent rundowns
        ArrayList<Rundown> recentRundowns = databaseHandler.getRecentRundowns(this);
        if (recentRundowns.size() > 0)
        {
            mRecentRundowns.removeAllViews();
            for (Rundown rundown : recentRundowns)
            {
                View item = View.inflate(this, R.layout.layout_landing_page_rundown, null);
                TextView title = item.findViewById(R.id.landing_page_rundown_title);
                TextView channel = item.findViewById(R.id.landing_page_rundown_channel);

                title.setText(rundown.getFormattedName(getApplicationContext()));
                channel.setText(rundown.getChannelName());

                item.setOnClickListener(v -> {
                    Class<? extends Activity> rdActivity = getResources().getBoolean(R.bool.is_tablet)
                            ? RundownsTabletActivity.class
                            : RundownListActivity.class;
                    Intent intent = new Intent(getApplicationContext(), rdActivity);
                    // The rundown screen gets the global ID, the channel name and a flag marking
                    // the open as coming from the recent list.
                    intent.putExtra("rundown_globalId",    rundown.getGlobalId());
                    intent.putExtra("rundown_channel", rundown.getChannelName());
                    intent.putExtra("rundown_recent", true);
                    startActivity(intent);
                });

                mRecentRundowns.addView(item);
            }
        } else {
            mRecentRundowns.removeAllViews();
            mRecentRundowns.addView(new EmptyViewWhite(this));
        }
    }

    /**
     * Called by the error logger when ADFS login fails. The stored ADFS key is set to an empty
     * string and the ADFS login screen is opened for a result.
     */
    public void onFail()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        pref.edit().putString(getResources().getString(R.string.pref_key_adsf_key), "").apply();

        startActivityForResult(new Intent(this, ADFSLoginActivity.class), LP_ADFS_LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful return from the ADFS login launched in onFail is handled; any other
        // result goes straight to the base class.
        if (requestCode == LP_ADFS_LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            // Kept, the expired login's 307 would fail the resumed sync and reopen the sign-in page.
            getErrorLogger().clearExceptions();
            // Stored errors are cleared first, then the sync is run again with the new login.
            processUpdate();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An invalid token sends the user back to the first-run screen, to enter the password again.
     */
    @Override
    public void onTokenFail() {
        startActivity(new Intent(this, FirstRunActivity.class).putExtra("only_login", true));
    }

    @Override
    protected void onStart() {
        // Stored exceptions are checked before error checking is switched back on for both the
        // network handler and this screen's logger.
        getErrorLogger().checkExceptions();
        networkHandler.setSkipErrorChecking(false);
        // The network handler may hold another screen's or the background sync's logger by now.
        getErrorLogger().setSkipErrorChecking(false);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Sets the network handler's skip flag while the screen is not visible; onStart clears it
        // again.
        networkHandler.setSkipErrorChecking(true);
        super.onStop();
    }

    @Override
    public AnimationDrawable getRefreshDrawable() {
        return mUpdateDrawable;
    }

    @Override
    public SwipeRefreshLayout getSwipeContainer() {
        return swipeContainer;
    }

    /**
     * Runs a sync only when the sync-on-mobile preference is on or Wi-Fi is connected. Example:
     * preference off and on mobile data only, so the toast is shown and the loading state is
     * stopped without syncing.
     */
    @Override
    public void refresh() {
        if (SharedPreferencesHelper.getSharedPreferencesBoolean(this, getString(R.string.pref_key_sync_on_mobile), false) ||
                Utility.checkWifiConnected(this)) {
            processUpdate();
        } else {
            AlertUtils.shortToast(R.string.mobile_sync_disabled);
            stopLoading();
        }
    }
}
