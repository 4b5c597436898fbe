/*
 * Shows the user's assignments from the local database and refreshes them from the network, either
 * at startup when the database is empty or through pull-to-refresh and the menu. refreshData
 * parses the server response, rewrites the assignment, attachment and user tables on a worker
 * thread, then reloads mAssignments from the database and refills the adapter on the UI thread.
 * onResume asks for calendar and storage permissions, and once both are granted it matches
 * assignments against the calendar and redraws the list. The getters at the end expose the refresh
 * drawable, swipe container and menu through SwipeRefreshInterface, and refresh delegates to
 * refreshData.
 */
package cz.lanrito.octopus.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.MyAssignmentArrayAdapter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.FileLinkClickListenerImpl;
import cz.lanrito.octopus.listeners.SwipeRefreshInterface;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.CalendarUtility;
import cz.lanrito.octopus.utils.Constants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity displays all of the assignments that the user has.
 */
public class MyAssignmentsActivity extends BaseListActivity implements SwipeRefreshInterface {
    /**
     * These two request codes let onRequestPermissionsResult tell the combined
     * calendar-and-storage request apart from the write-calendar request.
     */
    public static final int REQUEST_PERMISSIONS_READ_CALENDAR_STORAGE = 10001;
    public static final int REQUEST_PERMISSIONS_WRITE_CALENDAR = 10002;
    private static final String TAG = "MyAssignmentsActivity";
    private DatabaseHandler mDbHandler;
    private NetworkHandler mNetworkHandler;
    MyAssignmentArrayAdapter mAdapter;
    ArrayList<Assignment> mAssignments;
    private AnimationDrawable mUpdateDrawable;
    private Menu optionsMenu;
    private SwipeRefreshLayout swipeContainer;
    /**
     * This is read when the write-calendar permission is granted, so the calendar event for that
     * assignment can then be added.
     */
    private Assignment pendingAssignment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_assignments);

        mUpdateDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.loading_image_animated, getTheme());

        swipeContainer = findViewById(R.id.my_assignments_swipe_container);
        // The activity itself is the swipe listener through SwipeRefreshInterface, so a pull
        // gesture ends up in refresh and then refreshData.
        swipeContainer.setOnRefreshListener(this);

        // With the landingPage flag set, the details screen is opened on top right away, while
        // this list is still built underneath.
        if (getIntent().hasExtra("landingPage") && getIntent().getBooleanExtra("landingPage", false)) {
            Intent assignmentsIntent = new Intent(this, AssignmentDetailsActivity.class);
            startActivity(assignmentsIntent);
        }

        mDbHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
        mNetworkHandler = ((OctopusApplication) getApplication()).getNetworkHandler();
        mAssignments = mDbHandler.getAssignments();

        // After a file link action, the listener only redraws the adapter. The lambda reads
        // mAdapter when it runs, which is after the assignment below.
        FileLinkClickListenerImpl listener = new FileLinkClickListenerImpl(mNetworkHandler, mDbHandler, this, () -> mAdapter.notifyDataSetChanged());

        mAdapter = new MyAssignmentArrayAdapter(this, R.layout.layout_assignment, ((OctopusApplication) getApplicationContext()).getDatabaseHandler(), mAssignments, listener);

        setListAdapter(mAdapter);

        // Scroll to the assignment passed in the intent, if any
        if (getIntent().hasExtra(Constants.ASSIGNMENT_ID_EXTRA_KEY)) {

            String id = getIntent().getStringExtra(Constants.ASSIGNMENT_ID_EXTRA_KEY);
            // The first assignment whose global id equals the extra is selected and placed 50
            // pixels from the top. If no id matches, nothing scrolls.
            for (int i = 0; i < mAssignments.size(); i++) {
                if (mAssignments.get(i).getGlobalId().equals(id)) {
                    getListView().setSelectionFromTop(i, 50);
                    break;
                }
            }
        }

        // An empty local list triggers a fetch at once, so the first launch does not wait for a
        // manual refresh.
        if (mAssignments != null && mAssignments.size() == 0) {
            refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getErrorLogger().setMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_assignments, menu);
        // The menu is kept so getOptionsMenu can hand it to the refresh interface.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_refresh) {
            // The refresh item's icon becomes the shared animated drawable before the request
            // starts.
            item.setIcon(mUpdateDrawable);
            mUpdateDrawable.start();
            refreshData();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If either permission is missing, both are requested together after the rationale dialog.
        // The calendar check then waits for the permission result.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertUtils.showOkAlert(this, R.string.calendar_library_access, R.string.calendar_libray_rationale, (dialogInterface, i) -> {
                ActivityCompat.requestPermissions(MyAssignmentsActivity.this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSIONS_READ_CALENDAR_STORAGE);
            });
        } else if (this.mAssignments != null && this.mAdapter != null) {
            checkAssignmentsInCalendar();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS_READ_CALENDAR_STORAGE) {
            // Both grants are required. A denial or a short result array shows a toast and closes
            // the activity.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                checkAssignmentsInCalendar();
            } else {
                Toast.makeText(this, getString(R.string.calendar_storage_denied), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == REQUEST_PERMISSIONS_WRITE_CALENDAR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAssignment != null) {
                    CalendarUtility.addEventToCalendarByIntent(this, pendingAssignment);
                }
            } else {
                Toast.makeText(this, getString(R.string.calendar_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void checkAssignmentsInCalendar() {
        // Calendar matching runs against mAssignments, and the adapter is notified afterwards so
        // the list shows the result.
        CalendarUtility.findAssignmentsInCalender(getContentResolver(), ((OctopusApplication) getApplicationContext()).getDatabaseHandler(), mAssignments);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Requests tagged with TAG are cancelled so their callbacks do not run after the activity
        // is gone.
        if (mNetworkHandler != null)
            mNetworkHandler.cancelTask(TAG, false);
        super.onDestroy();
    }

    private void refreshData() {
        try {
            mNetworkHandler.getAssigments(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, JSONObject jsonObject) {
                    if (jsonObject != null) {
                        // The custom columns table is cleared before parsing, so it is empty even
                        // if parsing then fails.
                        mDbHandler.clearCustomColumnsTable();

                        try {
                            ArrayList<Assignment> assignments = JSONHelper.createAssignmentsFromJSON(jsonObject);
                            // An empty server list wipes the stored assignments and the adapter
                            // right in the callback, without starting a worker thread.
                            if (assignments.size() == 0) {
                                mDbHandler.invalidateAssignments();
                                mDbHandler.deleteAssignments();
                                mAdapter.clear();
                                mAdapter.notifyDataSetChanged();

                                runOnUiThread(() -> {
                                    stopLoading();
                                });
                                return;
                            }
                            // Database writes run off the calling thread. mAssignments and the
                            // adapter are only touched again inside runOnUiThread.
                            new Thread(() -> {
                                Thread.currentThread().setName("getAssignments:saveAssignments");
                                // The invalidate calls come before the saves, and the delete calls
                                // come after every assignment has been saved. The same order is
                                // used for assignments and their attachments.
                                mDbHandler.invalidateAssignments();

                                mDbHandler.saveAssignments(assignments);

                                for (Assignment assignment : assignments) {
                                    mDbHandler.invalidateAssignmentAttachments(assignment.getGlobalId());
                                    for (FileLink fileLink : assignment.getFileLinks()) {
                                        mDbHandler.saveAssignmentAttachment(assignment.getGlobalId(), fileLink);
                                    }

                                    // Each user is saved on its own and then linked to the
                                    // assignment by global id.
                                    for (User user : assignment.getUsers()) {
                                        mDbHandler.saveUser(user);
                                        mDbHandler.addUserToAssignment(assignment.getGlobalId(), user.getGlobalId());
                                    }
                                }

                                mDbHandler.deleteAssignmentAttachments();
                                mDbHandler.deleteAssignments();
                                runOnUiThread(() -> {
                                    stopLoading();
                                    // The list is reloaded from the database instead of using the
                                    // parsed objects, so it matches what was stored.
                                    mAssignments = mDbHandler.getAssignments();
                                    mAdapter.clear();
                                    mAdapter.addAll(mAssignments);
                                    mAdapter.notifyDataSetChanged();
                                });

                            }).start();
                            // This runs as soon as the worker starts, not after its writes finish.
                            getErrorLogger().checkExceptions();
                        } catch (JSONException e) {
                            // The raw response is logged together with the parse error.
                            getErrorLogger().addException(e, jsonObject.toString());
                            runOnUiThread(() -> {
                                stopLoading();
                            });
                            getErrorLogger().checkExceptions();
                        }
                    }
                }

                @Override
                public void onError(long id, VolleyError e) {
                    getErrorLogger().addException(e);
                    runOnUiThread(() -> {
                        stopLoading();
                    });
                    getErrorLogger().checkExceptions();
                }
            }, TAG);
        } catch (JSONException e) {
            // This catch covers a JSONException thrown by getAssigments itself, outside the
            // response callbacks.
            getErrorLogger().addException(e);
            runOnUiThread(this::stopLoading);
            getErrorLogger().checkExceptions();
        }
    }

    /**
     * These accessors give SwipeRefreshInterface the drawable, container and menu this activity
     * animates during a refresh.
     */
    @Override
    public AnimationDrawable getRefreshDrawable() {
        return mUpdateDrawable;
    }

    @Override
    public SwipeRefreshLayout getSwipeContainer() {
        return swipeContainer;
    }

    @Override
    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    @Override
    public void refresh() {
        refreshData();
    }
}
