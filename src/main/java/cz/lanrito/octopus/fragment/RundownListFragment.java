/*
 * Shows the rundowns of one channel as a list and tells the host activity which rundown was
 * picked. Channel names and rundowns come from the application's database handler, with named
 * rundowns placed before the plain ones. A Spinner or action-bar list navigation, wired by
 * setSpinner, picks the channel. refreshView then rebuilds mRundowns and the shared
 * RundownListMenuContent items that mAdapter displays. A sync finishing, an add dialog closing or
 * a pending channel set by setChannelNameForSelect can reload the list and click an item in code,
 * which reaches Callbacks.onItemSelected through onListItemClick.
 */
package cz.lanrito.octopus.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.BaseActivity;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.listeners.SwipeRefreshInterface;
import cz.lanrito.octopus.modules.AddRundownDialog;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.RundownListMenuContent;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A list fragment representing a list of Rundowns. List items can be given
 * an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class RundownListFragment extends ListFragment implements AdapterView.OnItemSelectedListener, ActionBar.OnNavigationListener, SwipeRefreshInterface {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Preference key for the channel index: onSaveInstanceState writes it and refreshView reads it
     * back when called with -1.
     */
    private static final String SPINNER_ACTIVE_INDEX = "spinner_aktive_position";
    private static final String TAG = "RundownListFragment";

    /**
     * Global id of the rundown to select after a pending channel switch. It is emptied when
     * setItemSelected is called with ignoreDefaultSelect true.
     */
    private String mRundownId = "";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Channel index last chosen through action-bar navigation. refreshView falls back to it when
     * the stored index is out of range.
     */
    private int mSpinnerActiveIndex = 0;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static final Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };
    /**
     * Channel names from the database; spinner positions and navigation indices are indexes into
     * this list. It is reloaded by onCreate, refreshView and the add-dialog listener.
     */
    private ArrayList<String> mChannelNames;
    private Spinner mChannelSpinner;
    private SpinnerAdapter mSpinnerAdapter;
    /**
     * Pending channel name. While it is non-empty, onItemSelected jumps to this channel instead of
     * the touched position, then clears it.
     */
    private String mSelectedChannel;
    private ErrorLogger mErrorLogger;
    SharedPreferences prefs;
    private Menu optionsMenu;
    private AnimationDrawable refreshDrawable;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Backed by RundownListMenuContent.ITEMS, so processRundownList fills that list and only has
     * to notify this adapter.
     */
    private ArrayAdapter<RundownListMenuContent.RundownListMenuItem> mAdapter;
    private SharedPreferences mPrefs;
    private ArrayList<Rundown> mRundowns;
    /**
     * Set by setItemSelected when its caller passes true. While it is true, the second item click
     * in setItemSelected is skipped.
     */
    private boolean ignoreDefaultSelect;


    /**
     * Call after onCreate has loaded mChannelNames, since both adapters wrap that list. When both
     * a spinner and an action bar are given, the action bar's adapter replaces the field, and
     * refreshView updates that one.
     */
    public void setSpinner(Spinner spinner, ActionBar actionBar) {
        mChannelSpinner = spinner;
        if (mChannelSpinner != null) {
            mSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_story_spinner, mChannelNames);
            mChannelSpinner.setAdapter(mSpinnerAdapter);
            mChannelSpinner.setOnItemSelectedListener(this);
        }
        if (actionBar != null) {
            mSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, mChannelNames);
            actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
        }
    }

    /**
     * A pending channel wins over the touched position. Its index is stored in
     * BaseActivity.selecteChannel and the "channel" preference, and mRundownId is then selected
     * with the default click. Otherwise the touched channel is loaded and the click is suppressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!Utility.isEmptyString(mSelectedChannel)) {
            int pos = 0;
            // Example: names [A, B, C] with pending C give pos 2. A pending X matches nothing, so
            // pos stays 0 and nothing is saved.
            for (int i = 0; i < mChannelNames.size(); i++) {
                if (mChannelNames.get(i).equals(mSelectedChannel)) {
                    pos = i;
                    BaseActivity.selecteChannel = pos;
                    mPrefs.edit().putInt("channel", pos).apply();
                    break;
                }
            }
            if (mChannelSpinner != null) {
                mChannelSpinner.setVisibility(View.VISIBLE);
                mChannelSpinner.setSelection(pos);
            }
            refreshView(pos);
            // Cleared after the reload so the next user selection uses the touched position again.
            mSelectedChannel = null;
            setItemSelected(mRundownId, false);
        } else {
            refreshView(position);
            setItemSelected(mRundownId, true);
        }
    }

    /**
     * Runs when the action-bar navigation changes channel. It loads the named rundowns first and
     * then appends the plain ones, so list positions follow that order. An empty result empties
     * the list.
     */
    private void processSelection(int position) {
        // Remembered so that refresh() and onSaveInstanceState reuse this channel.
        mSpinnerActiveIndex = position;
        mRundowns =
                 ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler()
                .getNamedRundowns(mChannelNames.get(position));
        mRundowns.addAll(((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundowns(mChannelNames.get(position)));
        processRundownList(mRundowns);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // do nothing
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        processSelection(i);
        return true;
    }

    @Override
    public AnimationDrawable getRefreshDrawable() {
        return refreshDrawable;
    }

    @Override
    public SwipeRefreshLayout getSwipeContainer() {
        return swipeContainer;
    }

    @Override
    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RundownListFragment() {
    }

    /**
     * Starts a rundown sync and registers a finish listener that is posted to the UI thread. Only
     * when no update is still running does it stop the loading indicator, reload the current
     * channel and select the first rundown.
     */
    @Override
    public void refresh() {
        final Activity activity = getActivity();
        if (activity != null) {
            try {
                final NetworkHandler networkHandler = ((OctopusApplication) activity.getApplication()).getNetworkHandler();
                networkHandler.syncRundowns(true, TAG);
                networkHandler.setSynchronizationFinishListener(() -> activity.runOnUiThread(() -> {
                    if (!networkHandler.isUpdateRunning()) {
                        stopLoading();
                        refreshView(mSpinnerActiveIndex);
                        // The list can be empty after a sync. Passing false lets setItemSelected
                        // perform its default click.
                        if (mRundowns.size() > 0) {
                            setItemSelected(mRundowns.get(0).getGlobalId(), false);
                        }
                    }
                }));
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The error dialog's negative button discards the exceptions the logger has collected.
        mErrorLogger = new ErrorLogger(getActivity());
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {
                mErrorLogger.clearExceptions();
            }
        });
        setHasOptionsMenu(true);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Wraps the static ITEMS list directly rather than a copy, so rebuilding
        // RundownListMenuContent changes what this list shows.
        mAdapter = new ArrayAdapter<RundownListMenuContent.RundownListMenuItem>(getActivity(),
                R.layout.layout_rundown_list_item, android.R.id.text1, RundownListMenuContent.ITEMS);

        // A value of -1 tells refreshView to use the stored spinner index.
        int position = -1;
        // With no pending channel, the channel saved under "selected_channel_pref_key" is looked
        // up. A saved name that is not found gives position 0.
        if (mSelectedChannel == null) {
            mSelectedChannel = mPrefs.getString(
                    "selected_channel_pref_key", null);
            if (getActivity() != null) {
                mChannelNames = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler()
                        .getRundownsChannelNames();
                if (!Utility.isEmptyString(mSelectedChannel)) {
                    position = 0;
                    for (int i = 0; i < mChannelNames.size(); i++) {
                        if (mChannelNames.get(i).equals(mSelectedChannel)) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }
        refreshView(position);

        setListAdapter(mAdapter);
    }

    /**
     * Reloads channel names and the rundowns to show. With more than one channel it syncs the
     * selector and loads the rundowns of the chosen channel. With zero or one channel it loads all
     * rundowns and hides the spinner. It calls stopLoading on every path.
     */
    public void refreshView(int position) {
        mRundowns = new ArrayList<>();
        if (getActivity() != null) {
            mChannelNames = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundownsChannelNames();
            if (mChannelNames.size() > 1) {
                if (mSpinnerAdapter != null) {
                    ((ArrayAdapter<String>) mSpinnerAdapter).clear();
                    ((ArrayAdapter<String>) mSpinnerAdapter).addAll(mChannelNames);
                    ((ArrayAdapter<String>) mSpinnerAdapter).notifyDataSetChanged();
                }
                if (position == -1) {
                    // Example: with 3 channels and a stored 5, the range check falls back to
                    // mSpinnerActiveIndex.
                    position = mPrefs.getInt(SPINNER_ACTIVE_INDEX, mSpinnerActiveIndex);
                    if (position >= mChannelNames.size() || position < 0) {
                        position = mSpinnerActiveIndex;
                    }
                }
                // An explicit position past the end, such as 4 with 3 channels, becomes 0.
                if (position >= mChannelNames.size()) {
                    position = 0;
                }
                if (mChannelSpinner != null) {
                    mChannelSpinner.setVisibility(View.VISIBLE);
                    mChannelSpinner.setSelection(position);
                }

                if (getActivity() != null) {
                    mRundowns =
                            ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler()
                                    .getNamedRundowns(mChannelNames.get(position));
                    // Named rundowns come first, so list position i matches mRundowns.get(i).
                    mRundowns.addAll(((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundowns(mChannelNames.get(position)));
                }
            } else if (getActivity() != null) {
                mRundowns =
                        ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler()
                                .getNamedRundowns();
                mRundowns.addAll(((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundowns());
                if (mChannelSpinner != null) {
                    mChannelSpinner.setVisibility(View.INVISIBLE);
                }
                // The selector keeps the single channel name, or nothing when there are no
                // channels.
                if (mSpinnerAdapter != null) {
                    ((ArrayAdapter<String>) mSpinnerAdapter).clear();
                    if (mChannelNames.size() == 1) {
                        ((ArrayAdapter<String>) mSpinnerAdapter).addAll(mChannelNames);
                    }
                    ((ArrayAdapter<String>) mSpinnerAdapter).notifyDataSetChanged();
                }
            }


            if (mRundowns.size() > 0) {
                processRundownList(mRundowns);
            } else {
                if (mAdapter != null) {
                    // ArrayAdapter.clear empties the backing list, RundownListMenuContent.ITEMS,
                    // so the list view goes blank.
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        stopLoading();
    }

    /**
     * Finds the list index of rundownId. A null or unknown id gives index 0. When rundownId is
     * non-null, one click is always performed, and a second one only when the list is non-empty
     * and the ignore flag has never been set.
     */
    public void setItemSelected(String rundownId, boolean ignoreDefaultSelect) {
        int position = 0;
        for (int i = 0; i < mRundowns.size(); i++) {
            if (mRundowns.get(i).getGlobalId().equals(rundownId)) {
                position = i;
                break;
            }
        }
        if (ignoreDefaultSelect) {
            this.ignoreDefaultSelect = true;
            mRundownId = "";
        }

        if (mRundowns != null && rundownId != null) {

            // Focus and setSelection scroll to the row. performItemClick then runs
            // onListItemClick, which passes the rundown id to the activity.
            getListView().requestFocusFromTouch();
            getListView().setSelection(position);
            getListView().performItemClick(
                    getListView().getChildAt(position),
                    position,
                    getListView().getAdapter().getItemId(0));

            if (mRundowns.size() > 0 && !this.ignoreDefaultSelect) {
                getListView().requestFocusFromTouch();
                getListView().setSelection(position);
                getListView().performItemClick(
                        getListView().getChildAt(position),
                        position,
                        getListView().getAdapter().getItemId(position));
            }
        }
    }

    /**
     * Rebuilds the static menu content in the same order as the given rundowns, labelled with each
     * rundown's formatted name, so adapter positions line up with mRundowns.
     */
    private void processRundownList(ArrayList<Rundown> rundowns) {
        RundownListMenuContent.clear();
        for (Rundown rundown : rundowns) {
            RundownListMenuContent.RundownListMenuItem item =
                    new RundownListMenuContent.RundownListMenuItem(rundown.getGlobalId(), rundown.getFormattedName(getActivity()));
            RundownListMenuContent.addItem(item);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_rundown_list_tablet, container);
        // 16 dp of padding, converted to pixels for the current display.
        int padding = (int) Utility.convertDpToPixel(
                16.0F, getActivity());
        v.setPadding(padding, padding, padding, padding);

        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.rundown_list_swipe_container);
        // A swipe gesture reaches this fragment through SwipeRefreshInterface.
        swipeContainer.setOnRefreshListener(this);

        // Exposed through getRefreshDrawable for the shared loading-animation code.
        refreshDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.loading_image_animated, v.getContext().getTheme());


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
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

        // The position indexes ITEMS because mAdapter wraps that list. An empty list sends nothing
        // to the activity.
        if(RundownListMenuContent.ITEMS.size() > 0){
			mCallbacks.onItemSelected(RundownListMenuContent.ITEMS.get(position).id);
		}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        // Stored in preferences as well as the bundle, so a later refreshView(-1) can restore the
        // channel.
        mPrefs.edit().putInt(SPINNER_ACTIVE_INDEX, mSpinnerActiveIndex).apply();
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // An invalid position unchecks the previously activated row instead of checking a new one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rundown_list, menu);
        // Kept for getOptionsMenu and handed to the error logger so that it can update the menu.
        optionsMenu = menu;
        mErrorLogger.setMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current channel name is recorded as pending before the dialog opens, so that the
        // list returns to that channel after a rundown is added.
        if (item.getItemId() == R.id.action_add_rundown) {

            if (mChannelSpinner != null && mChannelNames != null) {
                if (mChannelSpinner.getSelectedItemPosition() != -1 &&
                        mChannelNames.size() >  mChannelSpinner.getSelectedItemPosition()) {
                    mSelectedChannel = mChannelNames.get(mChannelSpinner.getSelectedItemPosition());
                }
            } else {
                if (getActivity() != null && getActivity().getActionBar() != null){
                    ActionBar actionBar = getActivity().getActionBar();
                    if (actionBar.getSelectedNavigationIndex() != -1 &&
                            mChannelNames.size() > actionBar.getSelectedNavigationIndex()) {
                        mSelectedChannel = mChannelNames.get(actionBar.getSelectedNavigationIndex());
                    }
                }
            }

            AddRundownDialog addCategoryDialog = new AddRundownDialog();
            addCategoryDialog.setErrorLogger(mErrorLogger);
            // Reloads channel names because the dialog may have added a channel. It moves the
            // selector to the pending channel and reloads. With no pending channel, position stays
            // -1 and the stored index is used.
            addCategoryDialog.setOnChangeListener(() -> {
                int position = -1;
                if (getActivity() != null) {
                    mChannelNames =
                            ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler()
                                    .getRundownsChannelNames();
                    if (!Utility.isEmptyString(mSelectedChannel)){
                        position = 0;
                        for (int j = 0; j < mChannelNames.size(); j++) {
                            if (mChannelNames.get(j).equals(mSelectedChannel)) {
                                position = j;
                                break;
                            }
                        }
                        if (mChannelSpinner != null) {
                            mChannelSpinner.setVisibility(View.VISIBLE);
                            mChannelSpinner.setSelection(position);
                        } else if (getActivity() != null && getActivity().getActionBar() != null) {
                            getActivity().getActionBar().setSelectedNavigationItem(position);
                        }
                    }
                }

                refreshView(position);
                mSelectedChannel = null;
            });
            addCategoryDialog.show(getFragmentManager(), "AddCategory");
            return true;
        } else if (item.getItemId() == R.id.action_refresh) {
            // Goes through the same onRefresh entry as a swipe gesture.
            onRefresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the channel and rundown to show. With a spinner, onItemSelected consumes them.
     * Without one, the action-bar navigation is moved to the channel's index, which is 0 when the
     * name is empty or unknown.
     */
    public void setChannelNameForSelect(String channelName, String rundownId) {
        mSelectedChannel = channelName;
        mRundownId = rundownId;
        if (mChannelSpinner == null) {
            int pos = 0;
            if (!Utility.isEmptyString(channelName)) {
                for (int i = 0; i < mChannelNames.size(); i++) {
                    if (mChannelNames.get(i).equals(mSelectedChannel)) {
                        pos = i;
                        break;
                    }
                }
            }
            if (getActivity() != null && getActivity().getActionBar() != null) {
                getActivity().getActionBar().setSelectedNavigationItem(pos);
            }
        }
    }

    /**
     * Reads the position from the spinner, or from the action bar when there is no spinner. A
     * negative position, or no channel names, gives null. A position past the end gives the first
     * name, so [A, B] with position 5 returns A.
     */
    public String getSelectedChannelName() {
        int position = 0;
        if (mChannelNames != null) {
            if (mChannelSpinner != null) {
                position = mChannelSpinner.getSelectedItemPosition();
            } else if (getActivity() != null && getActivity().getActionBar() != null) {
                position = getActivity().getActionBar().getSelectedNavigationIndex();
            }
        }
        String channelName = null;
        if (mChannelNames != null && !mChannelNames.isEmpty() && position >= 0) {
            if (mChannelNames.size() > position) {
                channelName = mChannelNames.get(position);
            } else {
                channelName = mChannelNames.get(0);
            }
        }

        return channelName;
    }
}
