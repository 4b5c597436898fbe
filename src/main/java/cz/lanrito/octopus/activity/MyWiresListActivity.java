package cz.lanrito.octopus.activity;

import android.view.MenuItem;

import cz.lanrito.octopus.OctopusApplication;

/**
 * The user's own wires from the local database, read-only. Layout, adapter and the one-minute
 * redraw come from MyMessagesListActivity.
 */
public class MyWiresListActivity extends MyMessagesListActivity {

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.clear();
        mAdapter.addAll(((OctopusApplication) getApplication()).getDatabaseHandler().getMyWires());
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
