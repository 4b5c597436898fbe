package cz.lanrito.octopus.activity;

import android.os.Bundle;
import android.view.MenuItem;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.RundownTabbedFragment;

/**
 * Phone screen of one rundown: the rundown, presenter and media tabs. The rundown ids from the
 * intent are handed to the tabs as they are.
 */
public class RundownDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rundown_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            RundownTabbedFragment fragment = new RundownTabbedFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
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
