package cz.lanrito.octopus.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.RundownDetailFragment;
import cz.lanrito.octopus.fragment.RundownListFragment;
import cz.lanrito.octopus.fragment.RundownTabbedFragment;
import cz.lanrito.octopus.fragment.StoryMediaFragment;
import cz.lanrito.octopus.fragment.StoryPresenterFragment;
import cz.lanrito.octopus.utils.Constants;

/**
 * Tablet screen of rundowns: the list beside the rundown, presenter and media tabs of the selected
 * rundown (two-pane). The channel is chosen in the action bar's list navigation.
 */
public class RundownsTabletActivity extends BaseFragmentActivity
        implements RundownListFragment.Callbacks {

    private static final String SELECTED_CHANNEL_KEY = "selected_channel_pref_key";

    private RundownListFragment mRundownListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rundowns_tablet);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The list fragment is declared in the layout, so its view exists at this point.
        mRundownListFragment = (RundownListFragment) getFragmentManager().findFragmentById(R.id.rundown_list);
        mRundownListFragment.setActivateOnItemClick(true);
        mRundownListFragment.setSpinner(null, actionBar);

        if (getIntent().getBooleanExtra(Constants.RUNDOWN_FROM_RECENT, false)) {
            // A recent rundown from the landing page: its channel is selected and the rundown
            // shown beside the list.
            String rundownId = getIntent().getStringExtra(Constants.RUNDOWN_ID_EXTRA_KEY);
            mRundownListFragment.setChannelNameForSelect(getIntent().getStringExtra(Constants.RUNDOWN_CHANNEL_EXTRA_KEY), rundownId);
            if (savedInstanceState == null) {
                onItemSelected(rundownId);
            }
        } else {
            // The channel shown last time, if one was stored; otherwise the first one stays.
            String channelName = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_CHANNEL_KEY, null);
            if (channelName != null) {
                mRundownListFragment.setChannelNameForSelect(channelName, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers the channel for the next visit.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(SELECTED_CHANNEL_KEY, mRundownListFragment.getSelectedChannelName()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(String id) {
        // Every tab reads the rundown id under its own key.
        Bundle arguments = new Bundle();
        arguments.putString(RundownTabbedFragment.ARG_ITEM_ID, id);
        arguments.putString(StoryMediaFragment.ARG_ITEM_ID, id);
        arguments.putString(StoryPresenterFragment.ARG_ITEM_ID, id);
        arguments.putString(RundownDetailFragment.ARG_ITEM_ID, id);

        // The tabs are created once; later selections hand the new rundown to the shown tabs.
        RundownTabbedFragment fragment = (RundownTabbedFragment) getSupportFragmentManager().findFragmentById(R.id.rundown_detail_container);
        if (fragment == null) {
            fragment = new RundownTabbedFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.rundown_detail_container, fragment)
                    .commit();
        } else {
            fragment.handleArguments(arguments);
        }
    }
}
