/*
 * Shows a dialog that cannot be dismissed, asking the user to enter and confirm a PIN, then
 * records the PIN and the use-PIN flag in default shared preferences. The OK handler passes both
 * fields to Utility.comparePINs; a mismatch switches PIN use off, and a match stores the PIN and
 * switches it on. Cancel also switches PIN use off. Every path reports its outcome to the optional
 * PinDialogListener and then dismisses the dialog.
 */
package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.PinDialogListener;
import cz.lanrito.octopus.utils.Utility;

public class PinSetDialog extends DialogFragment {

    private AlertDialog.Builder mBuilder;
    private LayoutInflater mLayoutInflater;
    private TextView mPin;
    private TextView mPinConfirm;
    private Dialog mDialog;
    /**
     * May be null; every callback checks it before calling. It is held only in this field, not in
     * saved instance state.
     */
    private PinDialogListener mPinDialogListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create dialog builder
        mBuilder = new AlertDialog.Builder(getActivity());
        // create inflater
        mLayoutInflater = getActivity().getLayoutInflater();
        // inflate view
        View view = mLayoutInflater.inflate(R.layout.dialog_pin_set, null);
        // find views
        mPin = (TextView) view.findViewById(R.id.pin_dialog_pin);
        mPinConfirm = (TextView) view.findViewById(R.id.pin_dialog_pin_confirm);
        // set view
        mBuilder.setView(view);
        // set ok button listener
        mBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // check pin is ok
                        if (!Utility.comparePINs(mPin.getText().toString(), mPinConfirm.getText().toString(),
                                getActivity(), false)) {
                            // On a failed comparison the previously stored PIN is left as it was;
                            // only the use flag is cleared.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                                    getResources().getString(R.string.pref_key_use_pin), false).commit();

                            if (mPinDialogListener != null)
                                mPinDialogListener.onDialogResult(false);
                            // cancel dialog
                            dialog.dismiss();
                        } else {
                            // save pin and set as used
                            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // Two separate edits, each committed synchronously; the PIN is written
                            // first, so the use flag turns true only after a PIN is stored.
                            shp.edit().putString(getActivity().getResources().getString(R.string.pref_key_pin),
                                    mPin.getText().toString()).commit();

                            shp.edit().putBoolean(
                                    getResources().getString(R.string.pref_key_use_pin), true).commit();
                            // show toast
                            Toast.makeText(getActivity(), R.string.pin_change_sucess, Toast.LENGTH_SHORT).show();
                            // call listener
                            if (mPinDialogListener != null)
                                mPinDialogListener.onDialogResult(true);
                            // cancel dialog
                            dialog.dismiss();
                        }
                    }
                });

        // set cancel button
        mBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set as not used
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                        getResources().getString(R.string.pref_key_use_pin), false).commit();
                // call listener
                if (mPinDialogListener != null)
                    mPinDialogListener.onDialogResult(false);
                // cancel dialog
                dialog.dismiss();
            }
        });

        // create dialog
        mDialog = mBuilder.create();

        // prevent canceling dialog by touching outside
        mDialog.setCanceledOnTouchOutside(false);
        // Outside touches and cancel are blocked here, and the key listener below also swallows
        // back presses, so only the two buttons close the dialog.
        mDialog.setCancelable(false);

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes back-key events so the dialog stays open; every other
                // key returns false and gets normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        });

        return mDialog;
    }

    /**
     * set pin dialog result listener
     *
     * @param listener pin listener
     */
    public void setPinDialogListener(PinDialogListener listener) {
        // Needs to be set before the user presses a button, or that result is not reported.
        this.mPinDialogListener = listener;
    }
}
