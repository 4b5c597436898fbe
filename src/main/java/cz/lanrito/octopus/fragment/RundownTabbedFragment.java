/*
 * Hosts three tab fragments for one rundown, plus controls for auto-scroll speed and delay.
 * onCreate builds the tab manager, and onCreateView inflates the layout, binds the views, adds the
 * tabs with this fragment's arguments, and restores the stored speed and delay. The seek bar and
 * the delay labels post speed, delay and stop events on the shared Otto bus. Subscribers
 * registered from onResume to onPause show or hide the delay picker and the speed panel.
 * delayUiVisible is the state that tracks whether the picker is shown.
 */
package cz.lanrito.octopus.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.RundownFragmentManager;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.events.AutoScrollSpeedEvent;
import cz.lanrito.octopus.objects.events.AutoScrollStartEvent;
import cz.lanrito.octopus.objects.events.AutoScrollStopEvent;
import cz.lanrito.octopus.objects.events.DelayTimerClickEvent;
import cz.lanrito.octopus.objects.events.DelayTimerSetEvent;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.SharedPreferencesHelper;

public class RundownTabbedFragment extends Fragment {


    /**
     * Built in onCreate and used by onCreateView and the state callbacks; it is still null before
     * onCreate, which handleArguments checks for.
     */
    private RundownFragmentManager mFragmentManager;

    /**
     * Read in onCreateView to look up the rundown for the title; the whole arguments bundle is
     * passed on to each tab.
     */
    public static final String ARG_ITEM_ID = "tabbed_item_id";
    public static final String ARG_ITEM_CHANNEL = "tabbed_item_channel";

    @Bind(R.id.extended_rundown_title)
    LinearLayout mExtendedTitleLayout;

    @Bind(R.id.mLinTimerIcons)
    RelativeLayout mLinTimerIcons;

    @Bind(R.id.extended_rundown_title_textview)
    TextView mExtendedTitleLayoutTextview;

    @Bind(R.id.seekBarSpeed)
    SeekBar seekBarSpeed;

    @Bind(R.id.relAutoscrollSpeed)
    RelativeLayout relAutoscrollSpeed;

    @Bind(R.id.txtOff)
    TextView txtOff;

    @Bind(R.id.txtSeconds5)
    TextView txtSeconds5;

    @Bind(R.id.txtSeconds10)
    TextView txtSeconds10;

    /**
     * Bounds used to clamp seek-bar progress before it is posted, so a speed event never carries
     * 0.
     */
    public static final int MAX_SPEED_SEEK_BAR = 99;
    public static final int MIN_SPEED_SEEK_BAR = 1;

    private DatabaseHandler mDatabaseHandler;

    private Bus bus;

    /**
     * True while the mLinTimerIcons picker is shown; delayEventClicked flips it and every delay
     * choice resets it to false.
     */
    private boolean delayUiVisible = false;
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the child fragment manager, so the tabs live inside this fragment in the
        // realtabcontent container.
        mFragmentManager = new RundownFragmentManager(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mDatabaseHandler = ((OctopusApplication) getActivity().getApplication()).getDatabaseHandler();

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tabbed_layout, container, false);

        ButterKnife.bind(this, view);

        // A boolean resource decides whether the title strip is shown; when it is, the arguments
        // must hold ARG_ITEM_ID.
        if (!(getResources().getBoolean(R.bool.use_extended_rundown_title)))
            mExtendedTitleLayout.setVisibility(View.GONE);
        else {
            setExtenedTitle(getArguments().getString(ARG_ITEM_ID));
        }

        // The manager receives the inflated view before the tabs are added; each tab gets the same
        // arguments bundle.
        mFragmentManager.handleCreateView(view);


        mFragmentManager.addTab(getString(R.string.rundown_tabbed_indicator_rundown), "rundownmode", RundownDetailFragment.class, getArguments());
        mFragmentManager.addTab(getString(R.string.rundown_tabbed_indicator_presneter), "presentermode", StoryPresenterFragment.class, getArguments());
        mFragmentManager.addTab(getString(R.string.rundown_tabbed_indicator_media), "mediamode", StoryMediaFragment.class, getArguments());


        // onProgressChanged also fires on setProgress calls in code, so restoring a stored value
        // posts a speed event too.
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // clamp the speed into the allowed range
                progress = progress < MIN_SPEED_SEEK_BAR ? MIN_SPEED_SEEK_BAR : progress;
                // Example: progress 0 is posted as 1, 150 as 99, and 40 unchanged.
                progress = progress > MAX_SPEED_SEEK_BAR ? MAX_SPEED_SEEK_BAR : progress;

                OctopusApplication.bus.post(new AutoScrollSpeedEvent(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after the listener is attached, so restoring a stored speed that changes the
        // progress also posts an AutoScrollSpeedEvent.
        initStoredValues();

        return view;
    }

    public void setTitleLayoutVisibility(int visibility) {
        mExtendedTitleLayout.setVisibility(visibility);
    }

    private void initStoredValues() {
        // Without stored values the speed defaults to 1 and the delay to 0, which highlights the
        // Off label.
        int speed = SharedPreferencesHelper.getSharedPreferencesInt(activity, "autoscroll_speed", 1);
        int delay = SharedPreferencesHelper.getSharedPreferencesInt(activity, "autoscroll_delay", 0);

        seekBarSpeed.setProgress(speed);
        setColors(delay);
    }

    /**
     * Highlights the chosen delay in the accent color and turns the other two labels white; only 0
     * and 5 are matched exactly, so 10 or any other value, e.g. 7, highlights the 10-second label.
     */
    private void setColors(int delay) {
        if (delay == 0) {
            txtOff.setTextColor(activity.getResources().getColor(R.color.akcent_color_2));
            txtSeconds5.setTextColor(Color.WHITE);
            txtSeconds10.setTextColor(Color.WHITE);
        } else if (delay == 5) {
            txtSeconds5.setTextColor(activity.getResources().getColor(R.color.akcent_color_2));
            txtOff.setTextColor(Color.WHITE);
            txtSeconds10.setTextColor(Color.WHITE);
        } else {
            txtSeconds10.setTextColor(activity.getResources().getColor(R.color.akcent_color_2));
            txtSeconds5.setTextColor(Color.WHITE);
            txtOff.setTextColor(Color.WHITE);
        }
    }

    /**
     * One handler serves four views and dispatches on the view id. Each delay choice posts its
     * seconds, hides the picker, resets delayUiVisible so the next DelayTimerClickEvent opens it
     * again, shows a toast and recolors the labels.
     */
    @OnClick({R.id.btnStop, R.id.txtOff, R.id.txtSeconds5, R.id.txtSeconds10})
    public void autoScrollEvents(View v) {

        switch (v.getId()) {
            case R.id.btnStop:
                // When this fragment is registered, it receives its own stop event, and
                // autoScrollStopEvent hides the speed panel.
                OctopusApplication.bus.post(new AutoScrollStopEvent());
                break;

            case R.id.txtOff:
                OctopusApplication.bus.post(new DelayTimerSetEvent(0));
                mLinTimerIcons.setVisibility(View.GONE);
                delayUiVisible = false;
                AlertUtils.shortToast("Delay interval set to 0 seconds");
                setColors(0);
                break;

            case R.id.txtSeconds5:
                OctopusApplication.bus.post(new DelayTimerSetEvent(5));
                mLinTimerIcons.setVisibility(View.GONE);
                delayUiVisible = false;
                AlertUtils.shortToast("Delay interval set to 5 seconds");
                setColors(5);
                break;

            case R.id.txtSeconds10:
                OctopusApplication.bus.post(new DelayTimerSetEvent(10));
                mLinTimerIcons.setVisibility(View.GONE);
                delayUiVisible = false;
                AlertUtils.shortToast("Delay interval set to 10 seconds");
                setColors(10);
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Otto calls subscribers only while they are registered, so events posted while the
        // fragment is paused never reach it.
        bus = OctopusApplication.bus;
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guards against onPause being called before onResume has assigned bus.
        if (bus != null) {
            bus.unregister(this);
        }
    }

    @Subscribe
    public void delayEventClicked(DelayTimerClickEvent delayTimerClickEvent) {
        // Each DelayTimerClickEvent flips the picker. delayUiVisible records whether the picker is
        // shown.
        if (delayUiVisible == true) {
            mLinTimerIcons.setVisibility(View.GONE);
        } else {
            mLinTimerIcons.setVisibility(View.VISIBLE);
        }

        // Example: with the flag false, an event shows the picker and sets the flag true; the next
        // event hides it and sets the flag false.
        delayUiVisible = !delayUiVisible;
    }

    @Subscribe
    public void autoScrollStartEvent(AutoScrollStartEvent autoScrollStartEvent) {
        // The speed panel is visible only between a start event and a stop event.
        relAutoscrollSpeed.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void autoScrollStopEvent(AutoScrollStopEvent autoScrollStopEvent) {
        relAutoscrollSpeed.setVisibility(View.GONE);
    }

    public void setExtenedTitle(String id) {
        Rundown rundown = mDatabaseHandler.getRundown(id);
        // The title shows the rundown's name with its channel, formatted with the current
        // activity.
        mExtendedTitleLayoutTextview.setText(rundown.getFormattedNameWithChannelName(getActivity()));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Lets the manager restore its tab state from the saved bundle after the views exist.
        mFragmentManager.handleViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The manager releases its view-related state together with this fragment's view.
        mFragmentManager.handleDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The manager writes its tab state into the same bundle that onViewStateRestored later
        // gets back.
        mFragmentManager.handleSaveInstanceState(outState);
    }

    public void handleArguments(Bundle arguments) {
        // Arguments are dropped without notice when they are null or when onCreate has not yet
        // built the manager.
        if (arguments != null && mFragmentManager != null)
            mFragmentManager.sendArguments(arguments);
    }
}
