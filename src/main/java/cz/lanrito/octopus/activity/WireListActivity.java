/*
 * Runs the wire list screen, either next to a wire detail pane or on its own, picking the mode by
 * whether the layout holds wire_detail_container. The search box drives the list through the
 * shared WireListFragment instance: the button calls sortView with the typed text, or refreshView
 * when the box is empty, and every deletion in the box calls refreshView. In two-pane mode a
 * GestureDetector on the pane divider hides or shows the list fragment and tracks that in
 * mPanelOpened. onItemSelected either fills the detail pane or starts WireDetailActivity, reading
 * mTwoPane, which onCreate must set first. Intent extras choose the starting folder and a wire id
 * that is passed on to the detail screen.
 */
package cz.lanrito.octopus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.WireDetailFragment;
import cz.lanrito.octopus.fragment.WireListFragment;
import cz.lanrito.octopus.modules.PanelSwipeGestureDetector;
import cz.lanrito.octopus.utils.Utility;

public class WireListActivity extends BaseActivity
        implements WireListFragment.Callbacks {

    /**
     * Taken from the "navigate_to_single_wire" extra and passed on to WireDetailActivity in
     * single-pane mode; stays null when the extra is absent.
     */
    private String mBackToWireId = null;
    /**
     * Starts true because the list fragment is visible when the screen opens; the divider's tap
     * handler reads it to decide whether to hide or show the list.
     */
    private boolean mPanelOpened = true;
    /**
     * Set only in onCreate, before any selection can arrive, and read by onItemSelected to choose
     * between the detail pane and a new activity.
     */
    private boolean mTwoPane;
    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    public EditText etSearch;
    public ImageView searchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wire_list);
        Utility.setCloseKeyboardBehavior(findViewById(R.id.parent_layout));
        etSearch = (EditText) findViewById(R.id.etSearchWires);
        searchBtn = (ImageView) findViewById(R.id.searchBtn);

        if (etSearch != null) {
            searchBtn.setOnClickListener(v -> {
                if (etSearch.getText().toString().length() > 0) {
                    WireListFragment.getInstance().sortView(etSearch.getText().toString());
                } else {
                    WireListFragment.getInstance().refreshView();
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The last argument is the number of characters just inserted, so 0 means
                    // characters were only removed. For example, deleting the "c" from "abc" gives
                    // start 2, before 1, count 0, and the whole list is refreshed even though "ab"
                    // is still in the box.
                    if (i2 == 0) {
                        WireListFragment.getInstance().refreshView();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        }
        // Defaults to "fav_folder" when the intent names no folder; the value is used both to mark
        // the selected list item and as the id opened in single-pane mode.
        final String folderId;
        if (getIntent().hasExtra("wirefolder_globalId")) {
            folderId = getIntent().getStringExtra("wirefolder_globalId");
        } else {
            folderId = "fav_folder";
        }

        if (getIntent().hasExtra("navigate_to_single_wire")) {
            mBackToWireId = getIntent().getStringExtra("navigate_to_single_wire");
        }

        // Only the two-pane layout has a detail container, so its presence is the single test for
        // tablet mode.
        if (findViewById(R.id.wire_detail_container) != null) {

            mTwoPane = true;

            ((WireListFragment) getFragmentManager()
                    .findFragmentById(R.id.wire_list))
                    .setActivateOnItemClick(true);

            ((WireListFragment) getFragmentManager()
                    .findFragmentById(R.id.wire_list))
                    .setItemSelected(folderId);

            ((WireListFragment) getFragmentManager()
                    .findFragmentById(R.id.wire_list))
                    .setTransparentBackground();

            // The divider strip between the panes is the only view that receives the swipe and tap
            // gestures.
            LinearLayout panelDivider = (LinearLayout) findViewById(R.id.wire_detail_pane_divider);

            // Instantiate a new gesture detector
            mGestureDetector = new GestureDetector(this, new PanelSwipeGestureDetector() {

                @Override
                public void onClick() {
                    // A tap on the divider flips the list pane: it hides the list when the list is
                    // open and shows it when it is hidden.
                    if (mPanelOpened) {
                        panelClosed();
                    } else {
                        panelOpened();
                    }
                }

                @Override
                public void panelClosed() {
                    /**
                     * Handling panel closed swipe action
                     */
                    WireListFragment wireListFragment = (WireListFragment) getFragmentManager().findFragmentById(R.id.wire_list);

                    // commit() runs asynchronously, so the fragment hides a moment later, while
                    // mPanelOpened is updated right away.
                    getFragmentManager().beginTransaction().hide(wireListFragment).commit();

                    mPanelOpened = false;

                }

                @Override
                public void panelOpened() {
                    /**
                     * Handling panel opened swipe action
                     */
                    WireListFragment wireListFragment = (WireListFragment) getFragmentManager().findFragmentById(R.id.wire_list);

                    getFragmentManager().beginTransaction().show(wireListFragment).commit();

                    mPanelOpened = true;
                }
            });

            //Set ontouch listener to the wire_detail_pane_divider to
            // listen for touch events and their respective gestures
            mGestureListener = (v, event) -> {
                // Returning the detector's result tells the divider whether the touch was
                // consumed, so that the down event is kept and later move events keep arriving.
                return mGestureDetector.onTouchEvent(event);
            };

            panelDivider.setOnTouchListener(mGestureListener);
        } else {
            // In single-pane mode the activity opens the folder's details at once, unless it was
            // reached by going back to the list, which the "back_to_wire_list_extra" flag marks.
            if (!getIntent().hasExtra("back_to_wire_list_extra")) {
                onItemSelected(folderId);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up in the action bar finishes this activity, so the user returns to whatever
                // screen lies under it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(String id) {
        if (mTwoPane) {
            //If two pane mode is on this activity is showing wire list
            //and wire details at the same time
            Bundle arguments = new Bundle();
            // The detail fragment reads "item_id" and "search", so the search text typed in the
            // list is carried into the detail view; it is an empty string when the layout has no
            // search box.
            arguments.putString("item_id", id);
            if (etSearch != null) {
                arguments.putString("search", etSearch.getText().toString());
            } else {
                arguments.putString("search", "");
            }
            WireDetailFragment fragment = new WireDetailFragment();
            fragment.setArguments(arguments);
            // replace() removes any earlier detail fragment, so the pane only ever holds the
            // latest selection.
            getFragmentManager().beginTransaction()
                    .replace(R.id.wire_detail_container, fragment)
                    .commit();
        } else {
            //If we are in single pane mode and item was selected we need
            //to fire details activity
            Intent detailIntent = new Intent(this, WireDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            detailIntent.putExtra("search", etSearch.getText().toString());
            // NEW_TASK is set on an intent that starts from an activity context, so the detail
            // screen is started under the rules of that flag and not the default ones.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (mBackToWireId != null) {
                //Pass along the id of the single wire we were navigated to
                detailIntent.putExtra("navigate_to_single_wire", mBackToWireId);
            }
            startActivity(detailIntent);
        }
    }
}
