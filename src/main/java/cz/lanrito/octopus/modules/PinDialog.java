/*
 * Puts a PIN prompt in front of the app that only a matching PIN dismisses. The prompt's own OK
 * button runs onClick, so a wrong entry leaves the dialog open. Wrong entries are counted, and
 * once the count passes Constants.maxPINtries, each further miss opens the system details screen
 * for this app.
 */
package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.Utility;

public class PinDialog extends DialogFragment implements View.OnClickListener {
	
	private LayoutInflater mLayoutInflater;
	private AlertDialog.Builder mBuilder;
	private TextView mPin;
	/**
	 * Counts wrong entries for this instance only; a recreated fragment starts again from zero.
	 */
	private int mTries = 0;
	private Dialog mDialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mBuilder = new AlertDialog.Builder(getActivity());
        mLayoutInflater = getActivity().getLayoutInflater();
        View view = mLayoutInflater.inflate(R.layout.dialog_pin, null);
        mPin = (TextView)  view.findViewById(R.id.pin_dialog_pin);
        Button okBtn = (Button) view.findViewById(R.id.pin_dialog_ok_btn);
        // This is a view button rather than a builder button, because AlertDialog builder buttons
        // dismiss the dialog on every click.
        okBtn.setOnClickListener(this);
        
        mBuilder.setCancelable(false).setView(view);
        	mDialog = mBuilder.create();
        	// Outside touches and cancel are both blocked, so only a matching PIN closes the
        	// dialog.
        	mDialog.setCanceledOnTouchOutside(false);
        	mDialog.setCancelable(false);
        	mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
					 // Consumes the back key so it cannot close the dialog.
					 if (keyCode == KeyEvent.KEYCODE_BACK) {
						 return true;
					 }

					 return false;
				}
			});
		return mDialog;
	}
	
	@Override
	public void onClick(View arg0) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String key = getActivity().getResources().getString(R.string.pref_key_pin);
        String pin = sharedPrefs.getString(key, "");
        if(Utility.comparePINs(mPin.getText().toString(), pin, getActivity(), false)){
        	mDialog.dismiss();
        }else{
        	mTries++;
        	// True only when mTries exceeds maxPINtries: with a limit of 3, the fourth miss and
        	// each later one open the settings screen.
        	if(mTries != Constants.maxPINtries && mTries > Constants.maxPINtries){
	    		Intent intent = new Intent();
	    		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    		// A package URI naming this app, so the settings screen shows this app's details.
	    		Uri uri = Uri.fromParts("package", getActivity().getApplicationContext().getPackageName(), null);
	    		intent.setData(uri);
	    		getActivity().startActivity(intent);
        	}
        }
	}

}
