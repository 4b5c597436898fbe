/*
 * Lets the user choose the presenter text size with a seek bar and saves the seek position to the
 * default shared preferences on OK. The preview text resizes as the bar moves, mapping a position
 * to MIN_VALUE plus STEP times that position. After saving, it notifies an optional
 * TextSizeChangeListener; cancel saves nothing.
 */
package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.TextSizeChangeListener;

public class NumberPickerDialog extends DialogFragment {
	
	private LayoutInflater mLayoutInflater;
	private AlertDialog.Builder mBuilder;
	private SeekBar mSeekBar;
	private TextView sizeTxtView;
	private TextSizeChangeListener mChangeListener;
	/**
	 * The minimum, maximum and step are read from integer resources in onCreateDialog.
	 */
	private int MIN_VALUE;
	private int MAX_VALUE;
	private int STEP;
	
	public void setOnChangeListener(TextSizeChangeListener changeListener){
		this.mChangeListener = changeListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mBuilder = new AlertDialog.Builder(getActivity());
        mLayoutInflater = getActivity().getLayoutInflater();
        View view = mLayoutInflater.inflate(R.layout.preference_nmber_picker, null);
        mSeekBar = (SeekBar) view.findViewById(R.id.number_picker);
        sizeTxtView  = (TextView)view.findViewById(android.R.id.text1);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final int defaultTextValue = getActivity().getResources().getInteger(R.integer.presenter_default_text_size);
        int current = sharedPrefs.getInt(getActivity().getString(R.string.pref_key_presenter_text_size), defaultTextValue);
        MIN_VALUE = getActivity().getResources().getInteger(R.integer.presenter_min_text_size);
        MAX_VALUE = getActivity().getResources().getInteger(R.integer.presenter_max_text_size);
        // Integer division over 100 positions: a minimum of 10 and a maximum of 310 give a STEP of
        // 3. A range under 100 gives 0, so every position then maps to MIN_VALUE.
        STEP = (MAX_VALUE - MIN_VALUE) / 100;
        
        // The stored preference is a seek position rather than a text size, so it goes straight
        // into setProgress.
        mSeekBar.setProgress(current);
        // With the same example values, position 20 shows the text at 10 + 3 × 20 = 70.
        int textSize = MIN_VALUE + (STEP * current);
        sizeTxtView.setTextSize(textSize);
        
        
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				 int textSize = MIN_VALUE + (STEP * progress);
		        sizeTxtView.setTextSize(textSize);
				
			}
		});
        
        mBuilder.setView(view);
        mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				// Stores the position under the same key that onCreateDialog reads it from.
				edit.putInt(getActivity().getResources().getString(R.string.pref_key_presenter_text_size), mSeekBar.getProgress());
				edit.commit();
				
				// A dialog recreated by the system has no change listener; the stored size is then
				// read when the presenter is next built.
				if (mChangeListener != null) {
					mChangeListener.onTextSizeChange();
				}
				
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
  			
  			@Override
  			public void onClick(DialogInterface arg0, int arg1) {
  			}
  		});
		return mBuilder.create();
	}
	
	

}
