/*
 * Shows the wires of one folder, or the favourites when the id argument is "fav_folder", in a
 * paged list read from the local database, and keeps that database in step with the server. Pages
 * arrive through loadMoreWires, driven by the endless scroll listener, while constructView
 * rebuilds the whole list on the UI thread. Refreshes start from the menu item, the swipe layout
 * or the new-content banner and all go through processUpdate, which pushes local favourite changes
 * on a background thread and then refetches the favourites, or the folder via updateFolder. These
 * paths share the mWireRefresh flag, which blocks a second refresh until one of them clears it.
 * While the fragment is resumed, a self-reposting Runnable polls the database and shows the banner
 * when the folder changes.
 */
package cz.lanrito.octopus.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.WireArrayAdapter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.listeners.EndlessScrollListener;
import cz.lanrito.octopus.listeners.SwipeRefreshInterface;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.objects.WireWrapper;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WireDetailFragment extends Fragment implements SwipeRefreshInterface {

    private static final String TAG = "WireDetailFragment";

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Argument key for a search word; when present and non-empty, only wires whose title or
     * description contain it are listed.
     */
    public static final String ARG_SEARCH = "search";

    /**
     * Global folder id from the arguments; the literal "fav_folder" selects the favourites list
     * instead of a stored folder.
     */
    private String mFolderID = null;
    /**
     * Folder read from the database or parsed from a server response; stays null for favourites
     * unless the search path loads it.
     */
    private WireFolder mFolder = null;

    private WireArrayAdapter mAdapter;
    private DatabaseHandler mDatabaseHandler;
    private NetworkHandler mNetworkHandler;

    private ErrorLogger mErrorLogger;

    /**
     * True while a refresh is in flight; processUpdate returns early while it is set, and every
     * finishing path plus onStop resets it.
     */
    private boolean mWireRefresh;
    private Menu optionsMenu;
    private AnimationDrawable mUpdateDrawable;
    private SwipeRefreshLayout mRefreshLayout;

    private LinearLayout mNewContentLayout;

    /**
     * Item count seen by the previous update check, the baseline checkForUpdates compares against.
     */
    private int mPrevItemCount;

    /**
     * Created when the fragment is constructed, so the periodic check runs on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * Empty means no filter; onCreate replaces it only when the search argument is present.
     */
    private String searchWord = "";

    /**
     * Most recent background sync thread, kept so onStop can interrupt it.
     */
    private Thread mSynchroThread;

    /**
     * Reposts itself after every check, so one post keeps checking every WIREFOLDER_REFRESH_RATE
     * until removeCallbacks stops the chain.
     */
    private final Runnable mCheckForUpdates = new Runnable() {
        @Override
        public void run() {
            checkForUpdates();

            mHandler.postDelayed(this, Constants.WIREFOLDER_REFRESH_RATE);
        }
    };


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public WireDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both handlers come from the application object, so the fragment must already be attached
        // to an activity here.
        mNetworkHandler =
                ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();

        mDatabaseHandler =
                ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();

        // getArguments is read without a null check, so the fragment has to be created with an
        // arguments bundle.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mFolderID = getArguments().getString(ARG_ITEM_ID);
        }

        if (getArguments().containsKey(ARG_SEARCH)) {
            searchWord = getArguments().getString(ARG_SEARCH);
        }

        mErrorLogger = new ErrorLogger(getActivity());
        // The negative dialog button discards collected exceptions; the positive button does
        // nothing.
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {
                mErrorLogger.clearExceptions();
            }
        });

    }

    /**
     * Shows the banner when the folder has pending deletes or its stored count changed; it only
     * ever shows it, and clicking the banner hides it. Example: baseline 20, count now 23, so the
     * banner appears and the baseline becomes 23, and a later tick still at 23 changes nothing.
     */
    private void checkForUpdates() {

        int count = mDatabaseHandler.wireFolderItemCount(mFolderID);

        // Converts the global id to the local folder id that hasFolderDeletes expects.
        int folderId = mDatabaseHandler.getWireFolderId(mFolderID);

        if (mDatabaseHandler.hasFolderDeletes(folderId)) {
            if (mNewContentLayout != null)
                mNewContentLayout.setVisibility(View.VISIBLE);
        } else if (count != mPrevItemCount) {
            if (mNewContentLayout != null)
                mNewContentLayout.setVisibility(View.VISIBLE);
        }

        // Updated on every tick, so each change in count triggers the banner only once.
        mPrevItemCount = count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wire_detail, container, false);

        // One animated icon shared by the refresh menu item and the SwipeRefreshInterface getters;
        // processUpdate starts it and the finishing paths stop it.
        mUpdateDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.loading_image_animated, view.getContext().getTheme());

        ListView l = view.findViewById(android.R.id.list);
        l.setEmptyView(view.findViewById(android.R.id.empty));

        mNewContentLayout = view.findViewById(R.id.fragment_wire_detail_new_content);

        // Clicking the banner hides it and starts a refresh, which processUpdate ignores if one is
        // already running.
        mNewContentLayout.setOnClickListener(v -> {
            mNewContentLayout.setVisibility(View.GONE);
            processUpdate();
        });


        mRefreshLayout = view.findViewById(R.id.fragment_wire_swipe_refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);

        // The listener's page number is reduced by one before use; constructView loads page 0
        // itself, and scrolling appends the pages after it.
        l.setOnScrollListener(new EndlessScrollListener(10) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadMoreWires(page - 1);
            }
        });


        // The adapter starts empty; constructView and loadMoreWires fill it.
        mAdapter = new WireArrayAdapter(getActivity(),
                R.layout.layout_wire, new ArrayList<>(), mDatabaseHandler, mNetworkHandler);

        l.setAdapter(mAdapter);

        // Removing first keeps a recreated view from starting a second, parallel chain of checks.
        mHandler.removeCallbacks(mCheckForUpdates);
        mHandler.postDelayed(mCheckForUpdates, Constants.WIREFOLDER_REFRESH_RATE);

        // Baseline taken now so the first periodic check does not report wires that are already
        // shown.
        mPrevItemCount = mDatabaseHandler.wireFolderItemCount(mFolderID);

        return view;
    }

    /**
     * Load more wires, for rolling list.
     *
     * @param page - number of page
     */
    private synchronized void loadMoreWires(final int page) {

        // Favourites are paged from their own query; other folders page by mFolder's local id, so
        // mFolder must be loaded before this runs for a folder.
        ArrayList<Wire> wires = new ArrayList<>();

        if ("fav_folder".equals(mFolderID)) {

            wires = mDatabaseHandler.loadFavoriteWires(page);

        } else {

            wires = mDatabaseHandler.loadMoreWiresFromFolder(mFolder.getId(), page);

        }

        ArrayList<WireWrapper> wrappers = new ArrayList<WireWrapper>();
        for (Wire w : wires) {
            WireWrapper wrapper = new WireWrapper();
            wrapper.setWire(w);

            // Case-insensitive substring match on description or title; the filter applies per
            // page, so a page without matches appends nothing.
            if (!searchWord.isEmpty()) {
                if (w.getDescription().toLowerCase()
                        .contains(searchWord.toLowerCase()) ||
                        w.getTitle().toLowerCase()
                                .contains(searchWord.toLowerCase())) {
                    wrappers.add(wrapper);
                }
            } else {
                wrappers.add(wrapper);
            }
        }

        // Appends to what is already listed, so pages accumulate; constructView clears the adapter
        // before loading page 0.
        mAdapter.addAll(wrappers);

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Favourites can be built at once; a folder is read from the database first.
        if ("fav_folder".equals(mFolderID)) {
            mAdapter.setFolderName(getResources().getString(R.string.favorite_folder_name));
            constructView();
        } else {

            mFolder =  mDatabaseHandler.getWireFolder(mFolderID, 0);

            // A folder missing locally or holding no wires is fetched from the server, and the
            // title is set to its name or left blank until the response arrives.
            if (mFolder == null || mFolder.getWires().size() <= 0) {

                // Asynchronous: the response handler saves the folder and calls constructView
                // itself.
                updateFolder();

                if (mFolder != null && getActivity().getActionBar() != null)
                    getActivity().getActionBar().setTitle(mFolder.getName());
                else {
                    if (getActivity().getActionBar() != null)
                        getActivity().getActionBar().setTitle("");
                }

            } else {

                // A stored folder with wires is shown straight from the database without a network
                // call.
                mAdapter.setFolderName(mFolder.getName());

                constructView();

            }
        }
    }

    /**
     * Does nothing when the fragment is detached; otherwise the rebuild is posted to the UI
     * thread.
     */
    private void constructView() {

        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {

                // Cleared first so the rebuild replaces the list instead of appending to it.
                mAdapter.clear();

                if (!searchWord.isEmpty()) {

                    // Search needs the folder's local id, so the folder is loaded here if still
                    // missing.
                    if (mFolder == null)
                        mFolder = mDatabaseHandler.getWireFolder(
                                mFolderID, 0);

                    ArrayList<Wire> wires = new ArrayList<>();

                    // Reads pages 0, 1, 2 and so on until a page is shorter than WIRES_PER_PAGE,
                    // stopping after 1000 pages at most. If WIRES_PER_PAGE were 20 and the folder
                    // held 45 wires, pages 0 and 1 are full, page 2 returns 5 and the loop stops.
                    for (int i = 0; i < 1000; i++) {

                        wires.addAll(mDatabaseHandler
                                .loadMoreWiresFromFolder(mFolder.getId(), i));

                        if (mDatabaseHandler.loadMoreWiresFromFolder(
                                mFolder.getId(), i).size() < Constants.WIRES_PER_PAGE) {
                            break;
                        }
                    }

                    // The same case-insensitive title or description match as loadMoreWires,
                    // applied to every wire gathered above.
                    ArrayList<WireWrapper> wrappers = new ArrayList<WireWrapper>();
                    for (Wire w : wires) {
                        WireWrapper wrapper = new WireWrapper();
                        wrapper.setWire(w);

                        if (!searchWord.isEmpty()) {
                            if (w.getDescription().toLowerCase()
                                    .contains(searchWord.toLowerCase()) ||
                                    w.getTitle().toLowerCase()
                                            .contains(searchWord.toLowerCase())) {
                                wrappers.add(wrapper);
                            }
                        } else {
                            wrappers.add(wrapper);
                        }
                    }

                    mAdapter.addAll(wrappers);

                    mAdapter.notifyDataSetChanged();

                } else {

                    // Without a search only the first page is loaded; further pages come from the
                    // scroll listener.
                    if ("fav_folder".equals(mFolderID)) {

                        if (getActivity().getActionBar() != null)
                            getActivity().getActionBar()
                                    .setTitle(getResources().getString(
                                            R.string.favorite_folder_name));

                        loadMoreWires(0);

                    } else if (mFolderID != null) {

                        // While the folder is not loaded the list stays empty; updateFolder calls
                        // constructView again once it has saved the folder.
                        if (mFolder != null) {

                            if (getActivity().getActionBar() != null)
                                getActivity().getActionBar().setTitle(
                                        mFolder.getName());

                            loadMoreWires(0);
                        }
                    }
                }
            });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The error logger is handed the menu, and the same menu is kept for getOptionsMenu.
        if (mErrorLogger != null)
            mErrorLogger.setMenu(menu);
        this.optionsMenu = menu;
        inflater.inflate(R.menu.wire_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the banner and swaps the icon for the animation before starting an update; the
        // click is consumed even when an update is already running.
        if (item.getItemId() == R.id.action_refresh) {

            if (mNewContentLayout != null)
                mNewContentLayout.setVisibility(View.GONE);

            if (!mWireRefresh) {
                item.setIcon(mUpdateDrawable);
                processUpdate();
            } else {
                Log.d(TAG, "Update running");
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void processUpdate() {

        // Returns when detached or when a refresh is running; the flag is set before the thread
        // starts, so a second request made meanwhile is ignored.
        if (!isAdded() || mWireRefresh) {
            return;
        }

        mWireRefresh = true;

        mUpdateDrawable.start();

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Uses the wire-specific timestamp when positive, otherwise the general last-update
        // timestamp, giving 0 when neither is stored.
        long tmp = sharedPreferences.getLong(getActivity().getResources().getString(
                R.string.pref_key_last_wire_update_timestamp), 0);

        if (tmp <= 0) {
            tmp = sharedPreferences.getLong(getActivity().getResources().getString(
                    R.string.pref_key_last_update_timestamp), 0);
        } else if (tmp > 0) {
            tmp = sharedPreferences.getLong(getActivity().getResources().getString(
                    R.string.pref_key_last_wire_update_timestamp), 0);
        } else {
            tmp = System.currentTimeMillis();
        }

        final long lastUpdateTimestamp = tmp;

        // Wires changed since that time are read on the calling thread, before the background
        // thread starts.
        final ArrayList<Wire> modifiedWires = mDatabaseHandler.getWiresModifiedSince(
                Utility.convertUnixTimestampToStringTimestamp(lastUpdateTimestamp));

        // The background thread pushes each changed wire's favourite state, then refetches from
        // the server.
        mSynchroThread = new Thread(() -> {
            if (!isAdded()) {
                return;
            }

            if (modifiedWires != null) {
                for (Wire w : modifiedWires) {

                    try {
                        // Synchronous call; after each success the wire timestamp moves to now, so
                        // the next refresh only pushes wires changed later.
                        mNetworkHandler.setWireFavoriteSynchro(w, TAG);

                        long currentTimestamp = System.currentTimeMillis();
                        if (getActivity() != null) {

                            sharedPreferences.edit().putLong(getResources()
                                    .getString(R.string.pref_key_last_wire_update_timestamp),
                                    currentTimestamp).apply();
                        }

                    } catch (JSONException e) {
                        // A JSON failure is logged and the loop goes on with the next wire.
                        mErrorLogger.addException(e);
                        mErrorLogger.checkExceptions();
                    } catch (ExecutionException e) {
                        mErrorLogger.addException(e);
                        mErrorLogger.checkExceptions();
                        // A server error stops the whole refresh after one of two steps: a 404
                        // deletes the wire locally, and a 500 is only logged.
                        if (e.getCause() instanceof ServerError) {
                            NetworkResponse networkResponse = ((ServerError) e.getCause()).networkResponse;

                            // Reads networkResponse without a null check.
                            switch (networkResponse.statusCode) {
                                // wire deleted
                                case 404:

                                    mDatabaseHandler.deleteWire(w.getId());

                                    mErrorLogger.addException(e, "Error 404 wire removed");


                                    break;
                                case 500:
                                    mErrorLogger.addException(e, "Error 500 wire cannot be updated");
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The animation stops and returns to its first frame, and the swipe
                        // spinner stops, on the UI thread.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                mUpdateDrawable.stop();
                                mUpdateDrawable.selectDrawable(0);
                                if (mRefreshLayout != null)
                                    mRefreshLayout.setRefreshing(false);
                            });

                        // Cleared from the background thread, ending this refresh without fetching
                        // anything.
                        mWireRefresh = false;
                        return;
                    }
                }
            }

            // After pushing changes, favourites are refetched directly; any other folder goes
            // through updateFolder.
            if ("fav_folder".equals(mFolderID)) {

                try {
                    mNetworkHandler.getFavouriteWires(new JSONObjectResponse() {
                        @Override
                        public void onResponse(long requestId, JSONObject response) {

                            // When detached, the flag is cleared and nothing is saved.
                            if (getActivity() == null) {
                                mWireRefresh = false;
                                return;
                            }

                            try {
                                ArrayList<Wire> wires =
                                        JSONHelper.createWireArrayFromJSON(response);

                                // Each wire is saved with the current time as its timestamp
                                // string.
                                for (Wire w : wires) {
                                    mDatabaseHandler.saveWire(w,
                                            Utility.convertUnixTimestampToStringTimestamp(
                                                    System.currentTimeMillis()));
                                }


                            } catch (JSONException e) {

                                mErrorLogger.addException(e);
                                mErrorLogger.checkExceptions();
                                stopLoading();
                                mWireRefresh = false;
                            }
                            // Reached after a parse error as well, so the list is rebuilt from
                            // whatever the database holds.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(() -> {
                                    constructView();
                                    stopLoading();
                                });

                            mWireRefresh = false;
                            mErrorLogger.checkExceptions();
                        }

                        @Override
                        public void onError(long requestId, VolleyError error) {

                            // A network failure is logged, the animation stops and the flag is
                            // cleared so refreshes can run again.
                            mErrorLogger.addException(error);
                            mErrorLogger.checkExceptions();
                            stopLoading();
                            mWireRefresh = false;
                            mErrorLogger.checkExceptions();

                        }
                    }, TAG);

                } catch (JSONException e) {
                    // Building the request failed, so no callback will arrive; cleanup happens
                    // here instead.
                    stopLoading();
                    mWireRefresh = false;
                    mErrorLogger.addException(e);
                    mErrorLogger.checkExceptions();
                }


            } else {
                // updateFolder clears the flag when its request finishes or fails.
                updateFolder();
            }




        });

        mSynchroThread.start();

    }

    /**
     * Fetches changes since the folder's last sync and saves them. A folder not stored locally
     * (mFolder null) is fetched by mFolderID; without an id it only clears the refresh state.
     */
    private void updateFolder() {

        // Without a stored folder, a placeholder carrying only the global id is enough to request
        // it.
        WireFolder folder = mFolder;
        if (folder == null && mFolderID != null) {
            folder = new WireFolder();
            folder.setGlobalId(mFolderID);
        }

        if (folder != null) {

            try {

                // Read before the request and passed along with it.
                final String lastSync = mDatabaseHandler.getWireFolderLastSync(
                        folder.getGlobalId());

                mNetworkHandler.getWireFolder(folder, new JSONObjectResponse() {

                            @Override
                            public void onResponse(long requestId, JSONObject response) {

                                try {
                                    // The parsed folder replaces mFolder before the save, so
                                    // constructView afterwards pages by its id.
                                    mFolder = JSONHelper.createWireFolderFromJSON(response);

                                    // Saving runs on a new thread; the rebuild, stopping the
                                    // animation and clearing the flag are then posted to the main
                                    // looper.
                                    new Thread(() -> {

                                        if (getActivity() != null) {

                                            mDatabaseHandler.saveWireFolder(
                                                    mFolder, true, Utility
                                                            .convertUnixTimestampToStringTimestamp(
                                                                    System.currentTimeMillis()));
                                            // The folder name is set from the background thread,
                                            // before the rebuild is posted.
                                            mAdapter.setFolderName(mFolder.getName());

                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(() -> {
                                                constructView();
                                                stopLoading();
                                                mWireRefresh = false;
                                            });
                                        }
                                    }).start();
                                } catch (JSONException e) {
                                    stopLoading();
                                    mWireRefresh = false;
                                    mErrorLogger.addException(e);
                                    mErrorLogger.checkExceptions();
                                }
                            }

                            @Override
                            public void onError(long requestId, VolleyError error) {
                                stopLoading();
                                mWireRefresh = false;
                                mErrorLogger.addException(error);
                                mErrorLogger.checkExceptions();
                            }
                        }, TAG
                        , lastSync);
            } catch (JSONException e) {
                stopLoading();
                mWireRefresh = false;
                mErrorLogger.addException(e);
                mErrorLogger.checkExceptions();
            }
        } else {
            // With neither folder nor id there is nothing to fetch, so the refresh state is
            // cleared and the animation stopped.
            mWireRefresh = false;
            if (getActivity() != null)
                getActivity().runOnUiThread(this::stopLoading);
        }

    }


    /**
     * This getter and the two after it expose the refresh views and menu through
     * SwipeRefreshInterface.
     */
    @Override
    public AnimationDrawable getRefreshDrawable() {
        return mUpdateDrawable;
    }

    @Override
    public SwipeRefreshLayout getSwipeContainer() {
        return mRefreshLayout;
    }

    @Override
    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * Called by the swipe layout, registered in onCreateView, and takes the same guarded path as
     * the menu item.
     */
    @Override
    public void refresh() {
        processUpdate();
    }


    @Override
    public void onStop() {
        // Interrupts the sync thread and cancels requests tagged with TAG, then clears the flag so
        // a refresh can start after the fragment returns.
        if (mSynchroThread != null && mSynchroThread.isAlive()) {
            mSynchroThread.interrupt();
        }
        if (mNetworkHandler != null)
            mNetworkHandler.cancelTask(TAG, false);
        mWireRefresh = false;
        stopLoading();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The periodic check stops while the fragment is not visible.
        mHandler.removeCallbacks(mCheckForUpdates);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps repeated resumes to one chain; the first check runs a full
        // interval after resuming.
        mHandler.removeCallbacks(mCheckForUpdates);
        mHandler.postDelayed(mCheckForUpdates, Constants.WIREFOLDER_REFRESH_RATE);
    }



}
