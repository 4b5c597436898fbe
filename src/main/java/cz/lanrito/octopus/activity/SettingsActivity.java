package cz.lanrito.octopus.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.MenuItem;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.PinDialogListener;
import cz.lanrito.octopus.modules.PinCancleableDialog;
import cz.lanrito.octopus.modules.PinSetDialog;

/**
 * Settings: sync per network type and its intervals, live mode, presenter text size, PIN and
 * logout. The preferences persist themselves; this screen restarts the background sync when an
 * interval changes and routes the PIN switch through the PIN dialogs.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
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

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_data_sync);
            addPreferencesFromResource(R.xml.pref_system);
            addPreferencesFromResource(R.xml.pref_wifi_settings);
            addPreferencesFromResource(R.xml.pref_mobile_settings);
            addPreferencesFromResource(R.xml.pref_roaming_settings);

            setSyncDelayListener(R.string.pref_key_wifi_sync_delay);
            setSyncDelayListener(R.string.pref_key_mobile_sync_delay);
            setSyncDelayListener(R.string.pref_key_roaming_sync_delay);

            // The PIN dialogs store pref_key_use_pin themselves, so the switch never stores the
            // new value; it shows the stored one once the dialog is done.
            final TwoStatePreference usePin = (TwoStatePreference) findPreference(getString(R.string.pref_key_use_pin));
            final PinDialogListener pinDialogListener = success -> usePin.setChecked(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_key_use_pin), false));
            usePin.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    PinSetDialog dialog = new PinSetDialog();
                    dialog.setPinDialogListener(pinDialogListener);
                    dialog.show(getFragmentManager(), "PinSetDialog");
                } else {
                    PinCancleableDialog dialog = new PinCancleableDialog();
                    dialog.setPinDialogListener(pinDialogListener);
                    dialog.show(getFragmentManager(), "PinCancleableDialog");
                }
                return false;
            });
        }

        /**
         * The background sync is restarted before the new interval is stored, because
         * restartUpdateService compares it with the stored one.
         */
        private void setSyncDelayListener(final int keyResId) {
            Preference preference = findPreference(getString(keyResId));
            preference.setOnPreferenceChangeListener((pref, newValue) -> {
                ((OctopusApplication) getActivity().getApplication()).restartUpdateService(Long.parseLong((String) newValue), keyResId);
                return true;
            });
        }
    }
}
