/*
 * Shows the subscribed wire folders in a list, with a favourites entry first, and reports taps to
 * the host activity through Callbacks. Folders come from the local database or, when a network
 * connection is present, from the server. The server answer is saved and shown, then each
 * subfolder is fetched and saved, and its entry is appended as it arrives. mFolderStructure backs
 * the adapter and is read by the refresh, filter and click code, so a list position indexes it
 * directly. Network and JSON failures all go to one ErrorLogger, and requests tagged with TAG are
 * cancelled in onStop.
 */
package cz.lanrito.octopus.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.WireListActivity;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.modules.AddCategoryDialog;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.WireListMenuContent;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WireListFragment extends ListFragment {
    private static final String TAG = "WireListFragment";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at the same fragment, so it
     * can be null before creation or after destruction.
     */
    public static WireListFragment instance;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private ArrayAdapter<WireListMenuContent.WireListMenuItem> mAdapter;
    /**
     * Backing list of the adapter, rebuilt in place by processWireFolders and sortView and
     * appended to by the subfolder callbacks. Each of these calls notifyDataSetChanged after
     * changing it so the view follows.
     */
    private List<WireListMenuContent.WireListMenuItem> mFolderStructure;
    private NetworkHandler mNetworkHandler;
    private DatabaseHandler mDatabaseHandler;
    private ErrorLogger mErrorLogger;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */

        void onItemSelected(String itemId);
    }
    /**
     * Returns null when no fragment is currently alive.
     */
    public static WireListFragment getInstance(){
        return instance;
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static final Callbacks sDummyCallbacks = s -> {
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WireListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference points at the most recently created instance and is cleared when
        // that instance is destroyed.
        instance = this;
        // Requires the fragment to be attached already, since the application object is reached
        // through getActivity().
        mDatabaseHandler = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();
        mErrorLogger = new ErrorLogger(getActivity());
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {

            }

            @Override
            public void onNegativeButton() {
                // Declining the error dialog discards the collected exceptions. Accepting it does
                // nothing here.
                mErrorLogger.clearExceptions();
            }
        });
        setHasOptionsMenu(true);
        mNetworkHandler = ((OctopusApplication) getActivity().getApplication()).getNetworkHandler();
        mFolderStructure = new ArrayList<>();
        // The adapter is built on mFolderStructure before refreshView runs, because refreshView
        // and its helpers fill that same list and then only notify the adapter.
        mAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_wire_list_item, android.R.id.text1, mFolderStructure);
        // Called before setListAdapter, so any entries cached folders add here are already present
        // when the list first binds.
        refreshView();
        setListAdapter(mAdapter);
    }

    /**
     * Reloads the folder list and does nothing if the fragment is detached. With a connection it
     * always goes to the server and ignores the cache, while offline the cached folders, with the
     * favourites entry prepended, are shown at once.
     */
    public void refreshView() {
        if (getActivity() != null) {
            ArrayList<WireFolder> wireFolders = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getWireFolders();
            WireFolder favoriteFolder = new WireFolder();
            favoriteFolder.setGlobalId("fav_folder");
            favoriteFolder.setName(getResources().getString(R.string.favorite_folder_name));
            favoriteFolder.setSubscribed(true);
            // The favourites entry is built locally on every load and put at index 0, which is why
            // a click at position 0 maps to "fav_folder".
            wireFolders.add(0, favoriteFolder);

            if (Utility.isNetworkConnected(getActivity())) {
                getWireFoldersNetwork();
            } else if (wireFolders.size() > 0) {
                processWireFolders(wireFolders);
            } else {
                getWireFoldersNetwork();
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only subscribed folders that have at least one stored wire whose title or description
     * contains filter, ignoring case. Any favourites entry comes only from the database here,
     * because none is added in this method.
     */
    public void sortView(String filter) {
        if (getActivity() != null) {
            boolean isContain;
            ArrayList<WireFolder> wireFolders = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getWireFolders();
            mFolderStructure.clear();
            for (WireFolder wireFolder : wireFolders) {
                if (wireFolder.isSubscribed()) {
                    mFolderStructure.add(new WireListMenuContent.WireListMenuItem(wireFolder.getGlobalId(), wireFolder.getName()));
                }
            }
            List<WireListMenuContent.WireListMenuItem> sortedList = new ArrayList<>();
            for (int i = 0; i < mFolderStructure.size(); i++) {
                WireListMenuContent.WireListMenuItem item = mFolderStructure.get(i);
                int folderId = mDatabaseHandler.getWireFolderId(item.id);
                // Only the first page is checked here, as a quick test that the folder holds any
                // wires before the full scan in loadFolderWires.
                if (mDatabaseHandler.loadMoreWiresFromFolder(folderId, 0).size() > 0) {
                    isContain = loadFolderWires(item.id, filter);
                    if (isContain) {
                        sortedList.add(item);
                    }
                }
            }
            mFolderStructure.clear();
            mFolderStructure.addAll(sortedList);
            // The adapter's own list is mFolderStructure, so this clear empties it again and the
            // following addAll leaves exactly one copy of each matching entry.
            mAdapter.clear();
            mAdapter.addAll(sortedList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Top-level folders are saved and shown first, then one request is sent per subfolder. Their
     * answers arrive in any order and are appended after the top-level entries.
     */
    private void getWireFoldersNetwork() {
        try {
            mNetworkHandler.getWireFolders(new JSONObjectResponse() {
                @Override
                public void onResponse(long requestID, JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        // A parse failure here is caught below and logged without the response
                        // text, unlike the subfolder handler.
                        ArrayList<WireFolder> wireFolders = JSONHelper.createWireFoldersFromJSON(response);
                        WireFolder favoriteFolder = new WireFolder();
                        favoriteFolder.setGlobalId("fav_folder");
                        favoriteFolder.setName(getResources().getString(R.string.favorite_folder_name));
                        favoriteFolder.setSubscribed(true);
                        wireFolders.add(0, favoriteFolder);

                        if (getActivity() != null) {
                            ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().saveWireFolders(wireFolders);

                            // Replaces the visible list with the top-level subscribed folders.
                            // Each subfolder reply then adds its own entry.
                            processWireFolders(wireFolders);

                            // The favourites entry built above carries whatever subfolders a new
                            // WireFolder starts with, and the server folders carry those parsed
                            // from the JSON.
                            for (WireFolder wireFolder : wireFolders) {
                                for (WireFolder subFolder : wireFolder.getFolders()) {
                                    // The subfolder is requested whole, with no last-sync date:
                                    // the links of its wires missing from the answer are deleted
                                    // below, so a date-limited answer would drop the attachments
                                    // of its older wires.
                                    mNetworkHandler.getWireFolder(subFolder, new JSONObjectResponse() {
                                        @Override
                                        public void onResponse(long requestID, JSONObject response) {
                                            try {
                                                if (getActivity() != null) {
                                                    WireFolder updatedWireFolder = JSONHelper.createWireFolderFromJSON(response);
                                                    // lastSync is stamped when the answer is handled,
                                                    // not taken from the server.
                                                    updatedWireFolder.setLastSync(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));

                                                    ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().invalidateWireFolderAttachments(updatedWireFolder.getId());
                                                    ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().saveWireFolder(updatedWireFolder, false, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                                    ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().deleteInvalidatedWireAttachments();

                                                    // Subscription is read from the parent folder
                                                    // captured in the loop, not from the subfolder, and
                                                    // the entry uses the subfolder's full name.
                                                    if (wireFolder.isSubscribed()) {
                                                        mFolderStructure.add(new WireListMenuContent.WireListMenuItem(updatedWireFolder.getGlobalId(), updatedWireFolder.getFullName()));
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // The raw response is logged alongside the parse
                                                // error to help diagnose it.
                                                mErrorLogger.addException(e, response.toString());
                                                mErrorLogger.checkExceptions();
                                            }
                                        }

                                        @Override
                                        public void onError(long requestID, VolleyError error) {
                                            mErrorLogger.addException(error);
                                            mErrorLogger.checkExceptions();
                                        }
                                    }, TAG, null);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        mErrorLogger.addException(e);
                        mErrorLogger.checkExceptions();
                    }
                }

                @Override
                public void onError(long requestID, VolleyError error) {
                    mErrorLogger.addException(error);
                    mErrorLogger.checkExceptions();
                }
            }, TAG);
        } catch (JSONException e) {
            mErrorLogger.addException(e);
            mErrorLogger.checkExceptions();
        }
    }

    /**
     * Finds the first entry whose id or display text equals wireFolderId and simulates a tap on
     * it. Nothing happens if there is no match or the argument is null.
     */
    public void setItemSelected(String wireFolderId) {
        int index = -1;
        if (mFolderStructure != null && wireFolderId != null) {
            for (int i = 0; i < mFolderStructure.size(); i++) {
                WireListMenuContent.WireListMenuItem item = mFolderStructure.get(i);
                if (wireFolderId.equals(item.id) || wireFolderId.equals(item.content)) {
                    index = i;
                    break;
                }
            }
        }

        if (index != -1) {
            getListView().requestFocusFromTouch();
            getListView().setSelection(index);
            // performItemClick routes through onListItemClick, so the host activity receives
            // onItemSelected as for a real tap.
            getListView().performItemClick(getListView().getAdapter().getView(index, null, null), index, index);
        }
    }

    /**
     * Rebuilds mFolderStructure in place rather than assigning a new list, so the adapter keeps
     * displaying the same object.
     */
    private void processWireFolders(ArrayList<WireFolder> wireFolders) {
        mFolderStructure.clear();
        for (WireFolder wireFolder : wireFolders) {
            if (wireFolder.isSubscribed()) {
                mFolderStructure.add(new WireListMenuContent.WireListMenuItem(wireFolder.getGlobalId(), wireFolder.getName()));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundResource(R.drawable.bg);
        // Sets a 16 dp padding on all four sides, converted to pixels for the current screen.
        int padding = (int) Utility.convertDpToPixel(16, getActivity());
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Requires the view to exist, otherwise getView() returns null and this throws.
     */
    public void setTransparentBackground() {
        getView().setBackgroundResource(android.R.color.transparent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast on attach so that mCallbacks never needs a cast or type check on each click.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Casts the host to WireListActivity, so any other host activity makes this throw
        // ClassCastException.
        EditText etSearch = ((WireListActivity) getActivity()).etSearch;
        if (etSearch != null && !etSearch.getText().toString().isEmpty()) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mCallbacks.onItemSelected(mFolderStructure.get(position).id);
        } else {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            if (position == 0) {
                // Without a search filter, position 0 is the locally added favourites entry, so
                // its fixed id is sent directly.
                mCallbacks.onItemSelected("fav_folder");
            } else {
                mCallbacks.onItemSelected(mFolderStructure.get(position).id);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is stored only when one is activated, so onViewCreated restores it only if
        // the key was written.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * With CHOICE_MODE_NONE, setActivatedPosition still records positions but the list shows no
     * highlight.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // highlight the selected item.
        getListView().setChoiceMode(activateOnItemClick
                ? AbsListView.CHOICE_MODE_SINGLE
                : AbsListView.CHOICE_MODE_NONE);
    }

    /**
     * Passing INVALID_POSITION unchecks the previously stored position before overwriting it.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The logger receives the menu before the wire list items are inflated into it.
        mErrorLogger.setMenu(menu);
        inflater.inflate(R.menu.wire_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_category) {
            AddCategoryDialog addCategoryDialog = new AddCategoryDialog();
            addCategoryDialog.setErrorLogger(mErrorLogger);
            // After a category is added, the list reloads through refreshView.
            addCategoryDialog.setDelegate(this::refreshView);
            addCategoryDialog.show(getFragmentManager(), "AddCategory");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer fragment has replaced the reference, for example when a
        // recreated fragment ran onCreate before this one was destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Cancels pending folder requests so their callbacks do not run after the fragment stops.
        // The callbacks also check getActivity() for the case where a response arrives regardless.
        if (mNetworkHandler != null) {
            mNetworkHandler.cancelTask(TAG, false);
        }
        super.onStop();
    }

    /**
     * Pages through the folder's stored wires from page 0 upward and returns true on the first
     * title or description containing filter, ignoring case. An empty filter matches any wire, so
     * it returns true whenever the folder has one.
     */
    private synchronized boolean loadFolderWires(String mFolderID, String filter) {
        ArrayList<Wire> wires = new ArrayList<>();
        int index = mDatabaseHandler.getWireFolderId(mFolderID);
        // Stops after the first page holding fewer than Constants.WIRES_PER_PAGE wires, and never
        // reads more than 1000 pages.
        for (int i = 0; i < 1000; i++) {
            wires.addAll(mDatabaseHandler.loadMoreWiresFromFolder(index, i));
            if (mDatabaseHandler.loadMoreWiresFromFolder(index, i).size() < Constants.WIRES_PER_PAGE) {
                break;
            }
        }
        // Favourite wires (first page only) are searched only for the favourites folder, so a
        // match among them does not count for other folders.
        if ("fav_folder".equals(mFolderID) && mDatabaseHandler.loadFavoriteWires(0) != null) {
            wires.addAll(mDatabaseHandler.loadFavoriteWires(0));
        }
        boolean status = false;
        for (Wire wire : wires) {
            // For example, the filter "Rain" matches the title "Heavy rain" because both sides are
            // lower-cased before contains is called.
            if (wire.getTitle().toLowerCase().contains(filter.toLowerCase()) || wire.getDescription().toLowerCase().contains(filter.toLowerCase())) {
                status = true;
                break;
            }
        }
        return status;
    }
}
