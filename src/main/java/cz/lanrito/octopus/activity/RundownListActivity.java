package cz.lanrito.octopus.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.RundownDetailFragment;
import cz.lanrito.octopus.fragment.RundownTabbedFragment;
import cz.lanrito.octopus.fragment.RundownsListFragment;
import cz.lanrito.octopus.fragment.StoryMediaFragment;
import cz.lanrito.octopus.fragment.StoryPresenterFragment;
import cz.lanrito.octopus.utils.Constants;

/**
 * Phone list of rundowns grouped by day. The channel is chosen in the action bar's list
 * navigation; a tap on a rundown opens RundownDetailActivity from the fragment.
 */
public class RundownListActivity extends BaseFragmentActivity {

    private static final String SELECTED_CHANNEL_KEY = "selected_channel_pref_key";

    private RundownsListFragment mRundownsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rundown_list);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The fragment is declared in the layout, so its onCreate has loaded the channel names.
        mRundownsListFragment = (RundownsListFragment) getSupportFragmentManager().findFragmentById(R.id.rundowns_list);
        mRundownsListFragment.setSpinner(null, actionBar);

        if (getIntent().getBooleanExtra(Constants.RUNDOWN_FROM_RECENT, false)) {
            // A recent rundown from the landing page: its channel is selected and the rundown
            // opened on top of the list.
            String rundownId = getIntent().getStringExtra(Constants.RUNDOWN_ID_EXTRA_KEY);
            mRundownsListFragment.setChannelNameForSelect(getIntent().getStringExtra(Constants.RUNDOWN_CHANNEL_EXTRA_KEY), rundownId);

            if (savedInstanceState == null) {
                Intent intent = new Intent(this, RundownDetailActivity.class);
                intent.putExtra(RundownTabbedFragment.ARG_ITEM_ID, rundownId);
                intent.putExtra(StoryMediaFragment.ARG_ITEM_ID, rundownId);
                intent.putExtra(StoryPresenterFragment.ARG_ITEM_ID, rundownId);
                intent.putExtra(RundownDetailFragment.ARG_ITEM_ID, rundownId);
                startActivity(intent);
            }
        } else {
            // The channel shown last time, if one was stored; otherwise the first one stays.
            String channelName = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_CHANNEL_KEY, null);
            if (channelName != null) {
                mRundownsListFragment.setChannelNameForSelect(channelName, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers the channel for the next visit.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(SELECTED_CHANNEL_KEY, mRundownsListFragment.getSelectedChannelName()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
