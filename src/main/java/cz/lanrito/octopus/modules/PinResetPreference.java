/*
 * Lets the user change the PIN kept in default shared preferences under the pin key, from a
 * settings dialog. When the dialog view is bound, it reads the stored PIN, hides the current-PIN
 * field if none exists and records that in a flag. On the positive button, the typed current PIN
 * is checked against the stored one; the check is skipped when no PIN is stored. The new PIN and
 * its confirmation are then checked by Utility.comparePINs, and on success the new PIN is
 * committed and a toast is shown. The preference persists nothing under its own key.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.Utility;

/**
 * pin reset preference
 */
public class PinResetPreference extends DialogPreference {

    private TextView mCurrentPIN;
    private TextView mNewPIN;
    private TextView mConfirmPIN;
    private Context mContext;
    /**
     * True when no PIN was stored at bind time; onClick uses it to decide whether an empty
     * current-PIN field is acceptable.
     */
    private boolean mPinEmpty;

    public PinResetPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;
        // setup
        setUp();
    }

    public PinResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
        // setup
        setUp();
    }

    private void setUp() {
        // not persisted, uses custom dialog layout
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_pin_reset);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // bind views
        mCurrentPIN = (TextView) view.findViewById(R.id.reset_pin_current_pin);
        mNewPIN = (TextView) view.findViewById(R.id.reset_pin_new_pin);
        mConfirmPIN = (TextView) view.findViewById(R.id.reset_pin_pin_confirm);
        // check for existing pin
        String pin = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                mContext.getResources().getString(R.string.pref_key_pin), "");

        // Re-evaluated every time the dialog view is bound, so a PIN set elsewhere between
        // openings is picked up.
        if (Utility.isEmptyString(pin)) {
            mCurrentPIN.setVisibility(View.GONE);
            mPinEmpty = true;
        } else {
            mCurrentPIN.setVisibility(View.VISIBLE);
            mPinEmpty = false;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // Only the positive button acts; any other button leaves the stored PIN unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // check current pin
            String pin = mCurrentPIN.getText().toString();
            // An empty current-PIN field is rejected when a PIN exists; when none exists, the
            // field is hidden and a new PIN may be set without one.
            if (pin == null || pin.isEmpty()) {
                if (!mPinEmpty) {
                    Toast.makeText(mContext, R.string.current_pin_not_valid, Toast.LENGTH_LONG).show();
                } else {
                    // check validity of new pin
                    if (Utility.comparePINs(mNewPIN.getText().toString(), mConfirmPIN.getText().toString(), mContext, false)) {
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(mContext.getResources().getString(R.string.pref_key_pin),
                                mNewPIN.getText().toString()).commit();
                        // show toast
                        Toast.makeText(mContext, R.string.pin_change_sucess, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // compare current pin with stored pin
                SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(mContext);
                String savedPin = shp.getString(mContext.getResources().getString(R.string.pref_key_pin), "");

                // Example: with "1234" stored, typing "1234" goes on to the new/confirm check,
                // while typing "1243" only shows the invalid toast.
                if (pin.equals(savedPin)) {
                    // check validity of new pin
                    if (Utility.comparePINs(mNewPIN.getText().toString(), mConfirmPIN.getText().toString(), mContext, false)) {
                        shp.edit().putString(mContext.getResources().getString(R.string.pref_key_pin),
                                mNewPIN.getText().toString()).commit();

                        // show toast
                        Toast.makeText(mContext, R.string.pin_change_sucess, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // show message
                    Toast.makeText(mContext, R.string.current_pin_not_valid, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
