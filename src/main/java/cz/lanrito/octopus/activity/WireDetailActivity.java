package cz.lanrito.octopus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.WireDetailFragment;
import cz.lanrito.octopus.utils.Constants;

/**
 * Shows the wires of one folder (single-pane mode of WireListActivity). A notification that names
 * only a wire opens that wire in SingleWire instead.
 */
public class WireDetailActivity extends BaseActivity {

    /**
     * The single wire the user came from, if any. Up returns to it.
     */
    private String mBackToWireId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackToWireId = getIntent().getStringExtra(Constants.NAVIGATE_TO_SINGLE_WIRE);

        // Without a folder there is nothing to list, so the wire is shown on its own.
        if (!getIntent().hasExtra(WireDetailFragment.ARG_ITEM_ID) && mBackToWireId != null) {
            Intent intent = new Intent(this, SingleWire.class);
            intent.putExtra(Constants.WIRE_ID_EXTRA_KEY, mBackToWireId);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_wire_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The fragment reads its arguments without a null check, so it always gets a bundle.
            Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            WireDetailFragment fragment = new WireDetailFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.wire_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The folder list is still below this screen. When the folder was opened from a single
            // wire, Up goes back to that wire.
            if (mBackToWireId != null) {
                Intent intent = new Intent(this, SingleWire.class);
                intent.putExtra(Constants.WIRE_ID_EXTRA_KEY, mBackToWireId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
