/*
 * Asks for the PIN and turns PIN protection off when the entry matches the stored one. The typed
 * text is checked against the pin preference through Utility.comparePINs. A match writes false to
 * the use-pin preference, while a mismatch or a cancel writes true. Each button informs the
 * optional PinDialogListener: the cancel button passes true, and the OK button passes false in
 * both of its branches.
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

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.PinDialogListener;
import cz.lanrito.octopus.utils.Utility;

public class PinCancleableDialog extends DialogFragment {
	
	private LayoutInflater mLayoutInflater;
	private AlertDialog.Builder mBuilder;
	private TextView mPin;
	private Dialog mDialog;
	private PinDialogListener mPinDialogListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mBuilder = new AlertDialog.Builder(getActivity());
        mLayoutInflater = getActivity().getLayoutInflater();
        View view = mLayoutInflater.inflate(R.layout.dialog_pin_cancleable, null);
        mPin = (TextView)  view.findViewById(R.id.pin_dialog_pin);
        

        mBuilder.setView(view)
        .setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                       String key = getActivity().getResources().getString(R.string.pref_key_pin);
                       String pin = sharedPrefs.getString(key, "");
                       if(Utility.comparePINs(mPin.getText().toString(), pin, getActivity(), false)){
                    	    SharedPreferences.Editor edit = sharedPrefs.edit();
                    	    // A match switches PIN protection off.
                    	    edit.putBoolean(getResources().getString(R.string.pref_key_use_pin), false);
                    	    edit.commit();
                    	    if(mPinDialogListener != null){
                    	    	mPinDialogListener.onDialogResult(false);
                    	    }
                    	    mDialog.dismiss();
                       }else{
                    	   SharedPreferences.Editor edit = sharedPrefs.edit();
                   	       // A mismatch keeps PIN protection on and closes the dialog without
                   	       // offering another try.
                   	       edit.putBoolean(getResources().getString(R.string.pref_key_use_pin), true);
                   	       edit.commit();
                   	    if(mPinDialogListener != null){
                   	    	mPinDialogListener.onDialogResult(false);
                   	    }
                   	    mDialog.dismiss();
                       }
                   }
               }
        )
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
  			
  			@Override
  			public void onClick(DialogInterface arg0, int arg1) {
  				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor edit = sharedPrefs.edit();
      	        // Cancelling leaves PIN protection on.
      	        edit.putBoolean(getResources().getString(R.string.pref_key_use_pin), true);
      	        edit.commit();
      	      if(mPinDialogListener != null){
      	    	mPinDialogListener.onDialogResult(true);
      	      }
  				arg0.dismiss();
  				
  			}
  		});
        mDialog = mBuilder.create();
        // With outside touches and cancel blocked, only the two buttons can close the dialog.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
				 // Consumes every back-key event, so back never closes the dialog.
				 if (keyCode == KeyEvent.KEYCODE_BACK) {
					 return true;
				 }
				 return false;
			}
		});
        
		return mDialog;
	}
	
	/**
	 * Optional; each button checks it for null before calling it.
	 */
	public void setPinDialogListener(PinDialogListener listener){
		this.mPinDialogListener = listener;
	}

}
