/*
 * Shows a list backed by a MyWireArrayAdapter that starts empty and redraws it every minute while
 * the activity is visible. onResume schedules the first redraw 100 ms later, and the runnable then
 * reschedules itself. onPause removes any pending run so the loop stops in the background.
 */
package cz.lanrito.octopus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.MyWireArrayAdapter;

import java.util.ArrayList;

public class MyMessagesListActivity extends BaseListActivity {
    MyWireArrayAdapter mAdapter;
    /**
     * The Handler is created with the activity, so on the main thread, and the redraw runs there.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateView = new Runnable() {
        @Override
        public void run() {
            refreshView();
            // The runnable re-posts itself after 60,000 ms (1000 × 60). The loop continues until
            // onPause removes the callback.
            mHandler.postDelayed(mUpdateView, 1000 * 60);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wires);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mAdapter = new MyWireArrayAdapter(getApplicationContext(), R.layout.layout_my_wire_list_item, new ArrayList<>());

        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means a resume without a pause in between does not start a second loop.
        mHandler.removeCallbacks(mUpdateView);
        mHandler.postDelayed(mUpdateView, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateView);
    }

    private void refreshView() {
        mAdapter.notifyDataSetChanged();
    }
}
