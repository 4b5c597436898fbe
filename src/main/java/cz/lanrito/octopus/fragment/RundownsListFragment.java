/*
 * Shows the rundowns of one channel, read from the application's database handler, as a
 * RecyclerView of groups, plus a parallel list of menu items in RundownListMenuContent. Each group
 * is a run of consecutive rundowns whose scheduled start shares its first ten characters, or a run
 * of rundowns with shorter starts labelled "UNSCHEDULED". The channel is picked either through a
 * Spinner or through action bar list navigation, both wired up by setSpinner; they lead to
 * refreshView or processSelection, which reload mRundowns and mChannelNames and rebuild
 * newRundowns for the adapter. The spinner index is written to shared preferences in
 * onSaveInstanceState and read back when refreshView is called with -1. A pending channel name in
 * mSelectedChannel, set by setChannelNameForSelect, onCreate or the add-rundown action, is
 * resolved to an index on the next selection or dialog change and then cleared.
 */
package cz.lanrito.octopus.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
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
import android.widget.Spinner;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.RundownDetailActivity;
import cz.lanrito.octopus.adapters.RundownsRecyclerAdapter;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.listeners.OnRundownClickListener;
import cz.lanrito.octopus.listeners.RundownChangeListener;
import cz.lanrito.octopus.listeners.SwipeRefreshInterface;
import cz.lanrito.octopus.modules.AddRundownDialog;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.RundownListMenuContent;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.RundownsListObject;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A fragment representing a list of rundowns, grouped by day, with a
 * channel selector.
 */
public class RundownsListFragment extends Fragment implements AdapterView.OnItemSelectedListener, ActionBar.OnNavigationListener, SwipeRefreshInterface {

    /**
     * Used as the log tag and also passed to syncRundowns as the caller's identifier.
     */
    public static final String TAG = "RundownsListFragment";

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * The Key for default spinner channel save
     */
    private static final String SPINNER_ACTIVE_INDEX = "spinner_aktive_position";
    /**
     * The fragment's current callback object.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;

    /**
     * Default shared preferences; holds the saved spinner index under SPINNER_ACTIVE_INDEX and is
     * read for "selected_channel_pref_key" in onCreate.
     */
    private SharedPreferences mPrefs;

    /**
     * The spinner that offers the choice of which stations are shown.
     */
    private Spinner mChannelSpinner;

    /**
     * Rundowns of the current channel: named rundowns first, then the rest. Their order decides
     * the grouping, and it also decides the indexes scanned by setItemSelected.
     */
    private ArrayList<Rundown> mRundowns;

    /**
     * Channel names from the database handler, reloaded in onCreate, refreshView and after the add
     * dialog; spinner positions are indexes into this list.
     */
    private ArrayList<String> mChannelNames;

    /**
     * The channel name that should be preselected upon selection
     */
    private String mSelectedChannel;

    /**
     * The currently selected category in the spinner.
     */
    private int mSpinnerActiveIndex = 0;

    /**
     * The spinner adapter.
     */
    private ArrayAdapter<String> mSpinnerAdapter;

    /**
     * The list adapter.
     */
    private ArrayAdapter<RundownListMenuContent.RundownListMenuItem> mAdapter;

    /**
     * Loaded in onCreateView and handed out through getRefreshDrawable.
     */
    AnimationDrawable refreshDrawable;

    private ErrorLogger mErrorLogger;
    private RecyclerView rundownsRv;
    /**
     * Created in onViewCreated, so it is still null while refreshView runs from onCreate;
     * refreshView checks for that.
     */
    RundownsRecyclerAdapter adapter;

    /**
     * Rundown id passed in by setChannelNameForSelect, forwarded by onItemSelected, and cleared
     * when setItemSelected is called with byChannel true.
     */
    private String mRundownId = "";

    private boolean ignoreDefaultSelect;

    /**
     * Set in onCreateView with this fragment as its refresh listener.
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * Grouped list for the recycler adapter; its initial empty list is the one passed to the
     * adapter's constructor. Each reload assigns a fresh list and hands it over through
     * addRundowns.
     */
    ArrayList<RundownsListObject> newRundowns = new ArrayList<>();


    /**
     * A callback interface for notifying activities of item selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };

    /**
     * Kept from onCreateOptionsMenu so that getOptionsMenu can return it.
     */
    private Menu optionsMenu;

    /**
     * Runs when the action bar list navigation picks a channel. It records the index, loads that
     * channel's rundowns, groups them into newRundowns, pushes them to the adapter and refills the
     * menu content. Unlike refreshView it does not check for a null adapter, so it relies on
     * onViewCreated having run.
     */
    private void processSelection(int itemPosition) {
        mSpinnerActiveIndex = itemPosition;

        mRundowns.clear();
        // Named rundowns are loaded first and the channel's other rundowns are appended, so named
        // ones lead the list and the grouping.
        mRundowns = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getNamedRundowns(mChannelNames.get(itemPosition));
        mRundowns.addAll(((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundowns(mChannelNames.get(itemPosition)));

        // Grouping only merges neighbours. For example, the sequence day A, day A, unscheduled,
        // day B gives three groups: [A, A], [UNSCHEDULED], [B]. A later rundown of day A would
        // open a new group.
        if (mRundowns.size() > 0) {
            newRundowns = new ArrayList<>();
            Rundown previousRundown = null;
            RundownsListObject groupedArray = new RundownsListObject();

            for (int i = 0; i < mRundowns.size(); i++) {
                Rundown rundown = mRundowns.get(i);

                if (previousRundown != null) {
                    if (rundown.getScheduledStart().length() > 10) {// not Unscheduled
                        // A dated rundown joins the open group only if the previous rundown is
                        // also dated and both have the same ten-character day prefix. Otherwise
                        // the open group is closed.
                        if (previousRundown.getScheduledStart().length() > 10 && rundown.getScheduledStart().substring(0, 10).equals(previousRundown.getScheduledStart().substring(0, 10))) {//same day
                            groupedArray.rundowns.add(rundown);
                            // The channelName field of a group stores the group label (day prefix
                            // or "UNSCHEDULED"), not a channel.
                            groupedArray.channelName = rundown.getScheduledStart().substring(0, 10);
                        } else { // different day
                            // A group reaches newRundowns when the day changes here, when an
                            // unscheduled rundown follows it, or when the last rundown is reached
                            // below.
                            newRundowns.add(groupedArray);    //zapise predchozi skupinu
                            groupedArray = new RundownsListObject(); //vytvori novou
                            groupedArray.channelName = rundown.getScheduledStart().substring(0, 10);
                            groupedArray.rundowns.add(rundown);
                        }
                    } else {// Unscheduled
                        // Consecutive unscheduled rundowns share one group; an unscheduled rundown
                        // after a dated group closes that group.
                        if ("UNSCHEDULED".equals(groupedArray.channelName)) {
                            groupedArray.rundowns.add(rundown);
                            groupedArray.channelName = "UNSCHEDULED";
                        } else {
                            newRundowns.add(groupedArray);    //zapise predchozi skupinu
                            groupedArray = new RundownsListObject(); //vytvori novou
                            groupedArray.channelName = "UNSCHEDULED";
                            groupedArray.rundowns.add(rundown);
                        }
                    }
                } else {
                    // The first rundown opens the first group, labelled by its day prefix or as
                    // unscheduled.
                    groupedArray.rundowns.add(rundown);
                    if (rundown.getScheduledStart().length() > 10) {
                        groupedArray.channelName = rundown.getScheduledStart().substring(0, 10);
                    } else {// Unscheduled
                        groupedArray.channelName = "UNSCHEDULED";
                    }
                }
                // The open group is only added to the list here, at the last rundown, so the final
                // group is never lost.
                if (i == mRundowns.size() - 1) {    // posledni v celem seznamu
                    newRundowns.add(groupedArray);    //zapise posledni skupinu
                }
                previousRundown = rundown;
            }

            adapter.addRundowns(newRundowns);
            // Asks the RecyclerView to redraw after the adapter has received the new groups.
            rundownsRv.invalidate();

            // Keeps the menu-item list in step with the same rundowns.
            processRundownList(mRundowns);
        } else {
            // A channel without rundowns still replaces the adapter data with an empty list, so
            // the groups of the previous channel disappear.
            newRundowns = new ArrayList<>();
            adapter.addRundowns(newRundowns);
            processRundownList(mRundowns);
        }
    }

    /**
     * Set the spinner and the actionbar navigation variables. This actually sets
     * up the navigation for the enclosing Activity.
     */
    public void setSpinner(Spinner stationSpinner, ActionBar ab) {
        // The spinner and the action bar each get an adapter over mChannelNames; if both are
        // given, mSpinnerAdapter ends up holding the action bar's adapter. mChannelNames should be
        // loaded first, as onCreate does.
        mChannelSpinner = stationSpinner;
        if (mChannelSpinner != null) {
            // Create the list navigation adapter.
            mSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_story_spinner,
                    mChannelNames);
            mChannelSpinner.setAdapter(mSpinnerAdapter);
            // Spinner picks go to onItemSelected, while action bar picks go to
            // onNavigationItemSelected.
            mChannelSpinner.setOnItemSelectedListener(this);
        }
        if (ab != null) {
            // Create the list navigation adapter.
            mSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    mChannelNames);

            ab.setListNavigationCallbacks(mSpinnerAdapter, this);
        }
    }

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public RundownsListFragment() {
    }

    /**
     * Returns true to report the navigation event as handled.
     */
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        processSelection(itemPosition);

        return true;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * With a pending channel name, the user's position is replaced by that name's index (0 if the
     * name is not found), the pending name is cleared, and the stored rundown id is passed on.
     * Without one, the picked position is refreshed and the stored rundown id is reset through
     * byChannel true.
     */
    public void onItemSelected(AdapterView<?> stationSpinner, View spinnerView, int itemPosition, long id) {
        if (!Utility.isEmptyString(mSelectedChannel)) {
            int position = 0;
            for (int i = 0; i < mChannelNames.size(); i++) {
                if (mChannelNames.get(i).equals(mSelectedChannel)) {
                    position = i;
                    break;
                }
            }

            if (mChannelSpinner != null) {
                mChannelSpinner.setVisibility(View.VISIBLE);
                mChannelSpinner.setSelection(position);
            }

            refreshView(position);
            mSelectedChannel = null;
            setItemSelected(mRundownId, false);

        } else {
            refreshView(itemPosition);
            setItemSelected(mRundownId, true);
        }
    }

    /**
     * These three getters expose the views and menu owned by this fragment to
     * SwipeRefreshInterface.
     */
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

    @Override
    public void refresh() {
        // Nothing is synced once the fragment is detached from its activity.
        Activity activity = getActivity();

        if (activity != null) {

            try {
                final NetworkHandler networkHandler = ((OctopusApplication) activity.getApplication()).getNetworkHandler();
                // Starts a rundown sync and marks the request with this fragment's TAG.
                networkHandler.syncRundowns(true, TAG);

                // The finish callback is registered after the sync starts. It moves to the UI
                // thread, and it only stops the loading indicator and reloads the saved channel
                // index when the handler reports that no update is still running.
                networkHandler.setSynchronizationFinishListener(() -> activity.runOnUiThread(() -> {

                    if (networkHandler.isUpdateRunning() == false) {
                        stopLoading();
                        refreshView(mSpinnerActiveIndex);
                    }
                }));
            } catch (JSONException e) {
                // A JSON failure while starting the sync is only logged, and the loading indicator
                // is left as it is.
                Log.d(TAG, e.getMessage());
            }

        }

    }

    /**
     * Sets up the error logger, the options menu and the menu-item adapter, then loads data once
     * before any view or recycler adapter exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorLogger = new ErrorLogger(getActivity());
        mErrorLogger.setDialogActionListener(new DialogActionListener() {
            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {
                // Declining in the error dialog discards the collected exceptions.
                mErrorLogger.clearExceptions();
            }
        });

        this.setHasOptionsMenu(true);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The adapter is backed by the shared RundownListMenuContent.ITEMS list, which
        // processRundownList rebuilds.
        mAdapter = new ArrayAdapter<RundownListMenuContent.RundownListMenuItem>(getActivity(),
                R.layout.layout_rundown_list_item, android.R.id.text1,
                RundownListMenuContent.ITEMS);

        // -1 tells refreshView to restore the index saved in preferences.
        int position = -1;

        // mSelectedChannel is still null here unless setChannelNameForSelect ran before onCreate.
        if (mSelectedChannel == null) {
            mSelectedChannel = mPrefs.getString("selected_channel_pref_key", null);
            if (getActivity() != null) {
                mChannelNames = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundownsChannelNames();

                if (!Utility.isEmptyString(mSelectedChannel)) {
                    // With a stored preferred channel, index 0 skips the saved-index lookup.
                    // mSelectedChannel stays set so that the next onItemSelected can select that
                    // channel by name.
                    position = 0;
                }
            }
        }

        refreshView(position);

    }

    /**
     * Reloads channel names and rundowns for the given channel index and updates the spinner, the
     * recycler adapter and the menu items. -1 means use the saved index. When there is at most one
     * channel, every rundown is shown and the spinner is hidden. It does not change
     * mSpinnerActiveIndex.
     */
    public void refreshView(int position) {
        mRundowns = new ArrayList<>();

        if (getActivity() != null) {
            mChannelNames = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundownsChannelNames();
            // With more than one channel, the list is filtered by the channel at position.
            if (mChannelNames.size() > 1) {
                if (mSpinnerAdapter != null) {
                    mSpinnerAdapter.clear();
                    mSpinnerAdapter.addAll(mChannelNames);
                    mSpinnerAdapter.notifyDataSetChanged();
                }

                if (position == -1) {

                    // Only this -1 path reads the saved index. An index past the end of
                    // mChannelNames falls back to 0 below.
                    position = mPrefs.getInt(SPINNER_ACTIVE_INDEX, mSpinnerActiveIndex);

                    // The fallback mSpinnerActiveIndex is checked against the list size below.
                    if (position < 0 || position >= mChannelNames.size()) {
                        position = mSpinnerActiveIndex;
                    }
                }

                // An explicit index past the end falls back to the first channel; for example,
                // with 3 channels, position 5 becomes 0.
                if (position >= mChannelNames.size()) {
                    position = 0;
                }

                if (mChannelSpinner != null) {
                    mChannelSpinner.setVisibility(View.VISIBLE);
                    // Keeps the spinner's visible choice equal to the channel being loaded.
                    mChannelSpinner.setSelection(position);
                }

                if (getActivity() != null) {
                    // Same named-then-other order as processSelection.
                    mRundowns = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getNamedRundowns(mChannelNames.get(position));
                    mRundowns.addAll(((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundowns(mChannelNames.get(position)));

                    // Same neighbour-only grouping as processSelection, producing identical groups
                    // for the same list.
                    newRundowns = new ArrayList<>();
                    Rundown previousRundown = null;
                    RundownsListObject groupedArray = new RundownsListObject();

                    for (int i = 0; i < mRundowns.size(); i++) {
                        Rundown rundown = mRundowns.get(i);

                        if (previousRundown != null) {
                            if (rundown.getScheduledStart().length() > 10) {// not Unscheduled
                                if (previousRundown.getScheduledStart().length() > 10 && rundown.getScheduledStart().substring(0, 10).equals(previousRundown.getScheduledStart().substring(0, 10))) {//same day
                                    groupedArray.rundowns.add(rundown);
                                    groupedArray.channelName = rundown.getScheduledStart().substring(0, 10);
                                } else { // different day
                                    newRundowns.add(groupedArray);    //zapise predchozi skupinu
                                    groupedArray = new RundownsListObject(); //vytvori novou
                                    groupedArray.channelName = rundown.getScheduledStart().substring(0, 10);
                                    groupedArray.rundowns.add(rundown);
                                }
                            } else {// Unscheduled
                                if ("UNSCHEDULED".equals(groupedArray.channelName)) {
                                    groupedArray.rundowns.add(rundown);
                                    groupedArray.channelName = "UNSCHEDULED";
                                } else {
                                    newRundowns.add(groupedArray);    //zapise predchozi skupinu
                                    groupedArray = new RundownsListObject(); //vytvori novou
                                    groupedArray.channelName = "UNSCHEDULED";
                                    groupedArray.rundowns.add(rundown);
                                }
                            }
                        } else {
                            groupedArray.rundowns.add(rundown);
                            if (rundown.getScheduledStart().length() > 10) {
                                groupedArray.channelName = rundown.getScheduledStart().substring(0, 10);
                            } else {// Unscheduled
                                groupedArray.channelName = "UNSCHEDULED";
                            }
                        }
                        if (i == mRundowns.size() - 1) {    // posledni v celem seznamu
                            newRundowns.add(groupedArray);    //zapise posledni skupinu
                        }
                        previousRundown = rundown;
                    }

                    // The adapter is null during the call from onCreate, and the groups are then
                    // delivered when onViewCreated builds the adapter from newRundowns.
                    if(adapter!=null)
                        adapter.addRundowns(newRundowns);
                }

            } else if (getActivity() != null) {
                // No channel filter: with zero or one channel every rundown is loaded.
                mRundowns = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getNamedRundowns();
                mRundowns.addAll(((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundowns());

                // groupRundowns yields the same neighbour groups as the loop above.
                newRundowns = groupRundowns(mRundowns);
                if (adapter != null)
                    adapter.addRundowns(newRundowns);

                if (mChannelSpinner != null) {
                    // INVISIBLE hides the spinner but keeps its space in the layout.
                    mChannelSpinner.setVisibility(View.INVISIBLE);
                }
                if (mSpinnerAdapter != null) {
                    mSpinnerAdapter.clear();

                    // With exactly one channel the adapter keeps that name; with none it stays
                    // empty.
                    if (mChannelNames.size() == 1) {
                        mSpinnerAdapter.addAll(mChannelNames);
                    }
                    mSpinnerAdapter.notifyDataSetChanged();
                }

            }

            // Menu items are rebuilt only when there are rundowns; otherwise the menu adapter is
            // emptied.
            if (mRundowns.size() > 0) {
                processRundownList(mRundowns);
            } else {
                if (mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        // Reached even with no attached activity, so the loading indicator always stops after a
        // reload attempt.
        stopLoading();
    }

    /**
     * Rebuilds the shared menu-item list from scratch, one item per rundown with its global id and
     * formatted name, in list order, then notifies the menu adapter if one exists.
     */
    private void processRundownList(ArrayList<Rundown> rundowns) {
        RundownListMenuContent.clear();


        for (Rundown rundown : rundowns) {
            RundownListMenuContent.addItem(new RundownListMenuContent.RundownListMenuItem(rundown.getGlobalId(), rundown.getFormattedName(getActivity())));
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compact form of the neighbour grouping: a start longer than ten characters is keyed by its
     * first ten characters, and any other start by "UNSCHEDULED".
     */
    private ArrayList<RundownsListObject> groupRundowns(ArrayList<Rundown> rundowns) {
        ArrayList<RundownsListObject> groups = new ArrayList<>();
        RundownsListObject group = null;
        for (Rundown rundown : rundowns) {
            String start = rundown.getScheduledStart();
            String key = start.length() > 10 ? start.substring(0, 10) : "UNSCHEDULED";
            // A new group opens whenever the key differs from the current group's. For example,
            // keys A, A, U, A give groups [A, A], [U], [A].
            if (group == null || !key.equals(group.channelName)) {
                group = new RundownsListObject();
                group.channelName = key;
                groups.add(group);
            }
            group.rundowns.add(rundown);
        }
        return groups;
    }

    /**
     * Runs after onCreateView, so rundownsRv is already set. The adapter starts from whatever
     * newRundowns the earlier onCreate load produced.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new RundownsRecyclerAdapter(getActivity(), newRundowns, new OnRundownClickListener() {
            @Override
            public void onRundownClick(Rundown rundown, String mChannelName) {
                Intent intent = new Intent(getActivity(), RundownDetailActivity.class);
                // The same global id is passed under four extra keys, one for each detail screen
                // that reads it.
                intent.putExtra("tabbed_item_id", rundown.getGlobalId());
                intent.putExtra("media_fragment_item_id", rundown.getGlobalId());
                intent.putExtra("presenter_fragment_item_id", rundown.getGlobalId());
                intent.putExtra("rundown_detail_item_id", rundown.getGlobalId());
                // The channel extra is only added when the adapter supplies a non-empty name.
                if (!Utility.isEmptyString(mChannelName))
                    intent.putExtra("tabbed_item_channel", mChannelName);

                startActivity(intent);

            }
        });

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        rundownsRv.setHasFixedSize(true);
        rundownsRv.setLayoutManager(new LinearLayoutManager(getActivity()));

        rundownsRv.setAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rundowns_list, container, false);

        // 16 dp converted to pixels is applied as padding on every side.
        int padding = (int) Utility.convertDpToPixel(16, getActivity());
        view.setPadding(padding, padding, padding, padding);

        rundownsRv = (RecyclerView) view.findViewById(R.id.rundowns_rv);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.rundown_swipe_container);
        // This fragment acts as the swipe refresh listener through SwipeRefreshInterface.
        swipeContainer.setOnRefreshListener(this);

        // The cast requires the loading drawable resource to be an animation list.
        refreshDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.loading_image_animated, view.getContext().getTheme());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Clearing back to the dummy keeps any later callback call harmless once there is no activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * The activated position is stored only when it is valid. The spinner index is written to
     * preferences so that a later refreshView(-1) restores it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != AdapterView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }

        // commit writes synchronously, so the index is stored before the fragment goes further.
        mPrefs.edit().putInt(SPINNER_ACTIVE_INDEX, mSpinnerActiveIndex).commit();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.rundown_list, menu);

        // Kept for getOptionsMenu, and also given to the error logger so it can work with the
        // menu.
        optionsMenu = menu;

        mErrorLogger.setMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Before the dialog opens, the current channel name is remembered, from the spinner or
        // else from the action bar. An index outside mChannelNames leaves mSelectedChannel
        // unchanged.
        if (id == R.id.action_add_rundown) {

            if (mChannelSpinner != null && mChannelNames != null) {
                if (mChannelSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION && mChannelNames.size() > mChannelSpinner.getSelectedItemPosition()) {
                    mSelectedChannel = mChannelNames.get(mChannelSpinner.getSelectedItemPosition());
                }
            } else if (getActivity() != null && getActivity().getActionBar() != null) {
                ActionBar ab = getActivity().getActionBar();

                if (ab.getSelectedNavigationIndex() != AdapterView.INVALID_POSITION && mChannelNames.size() > ab.getSelectedNavigationIndex()) {
                    mSelectedChannel = mChannelNames.get(ab.getSelectedNavigationIndex());
                }
            }

            AddRundownDialog addRundownDialog = new AddRundownDialog();
            addRundownDialog.setErrorLogger(mErrorLogger);
            addRundownDialog.setOnChangeListener(new RundownChangeListener() {
                @Override
                public void onRundownsChange() {
                    // -1 means no remembered channel, so refreshView restores the saved index.
                    int position = -1;
                    if (getActivity() != null) {
                        mChannelNames = ((OctopusApplication) getActivity().getApplicationContext()).getDatabaseHandler().getRundownsChannelNames();
                        if (!Utility.isEmptyString(mSelectedChannel)) {
                            position = 0;
                            // Names are reloaded first because the dialog may have changed the
                            // channel list. The remembered name's new index is used, or 0 if it no
                            // longer exists.
                            for (int i = 0; i < mChannelNames.size(); i++) {
                                if (mChannelNames.get(i).equals(mSelectedChannel)) {
                                    position = i;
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
                    // Cleared after use so that a later selection is not redirected to this
                    // channel.
                    mSelectedChannel = null;
                }
            });
            addRundownDialog.show(getActivity().getFragmentManager(), "AddCategory");

            return true;
        } else if (id == R.id.action_refresh) {
            // The refresh menu action runs the same path as a swipe.
            onRefresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the channel to select and the rundown id. With a spinner, the name is resolved later
     * in onItemSelected. Without one, the name's index (0 if empty or not found) is selected at
     * once in the action bar navigation.
     */
    public void setChannelNameForSelect(String channelName, String rundownId) {
        mSelectedChannel = channelName;
        mRundownId = rundownId;

        if (mChannelSpinner == null) {
            int position = 0;
            if (!Utility.isEmptyString(channelName)) {
                for (int i = 0; i < mChannelNames.size(); i++) {
                    if (mChannelNames.get(i).equals(mSelectedChannel)) {
                        position = i;
                        break;
                    }
                }
            }

            if (getActivity() != null && getActivity().getActionBar() != null) {
                getActivity().getActionBar().setSelectedNavigationItem(position);
            }
        }
    }

    /**
     * With byChannel true, ignoreDefaultSelect is set and mRundownId is cleared. It then scans
     * mRundowns for the first rundown whose global id matches; a null or empty id, or no match,
     * leaves position at 0.
     */
    public void setItemSelected(String selItemId, boolean byChannel) {
        if (byChannel) {
            ignoreDefaultSelect = true;
            mRundownId = "";
        }
        int position = 0;
        if (mRundowns != null && selItemId != null && !"".equals(selItemId)) {
            for (int i = 0; i < mRundowns.size(); i++) {
                if (selItemId.equals(mRundowns.get(i).getGlobalId())) {
                    position = i;
                    break;
                }
            }
        }
    }

    /**
     * Reads the selected index from the spinner if there is one, otherwise from the action bar,
     * and maps it into mChannelNames.
     */
    public String getSelectedChannelName() {
        int selectedPosition = 0;
        if (mChannelNames != null) {
            if (mChannelSpinner != null) {
                selectedPosition = mChannelSpinner.getSelectedItemPosition();
            } else if (getActivity() != null && getActivity().getActionBar() != null) {
                selectedPosition = getActivity().getActionBar().getSelectedNavigationIndex();
            }
        }

        // A negative index, or no channel names, returns null. An index past the end of the list
        // returns the first name.
        return mChannelNames != null && !mChannelNames.isEmpty() && selectedPosition >= 0 ? mChannelNames.size() > selectedPosition ? mChannelNames.get(selectedPosition) : mChannelNames.get(0) : null;
    }
}
