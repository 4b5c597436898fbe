/*
 * A settings-screen preference that picks the presenter text size with a seek bar in a dialog and
 * persists the seek position as an int. When the dialog view is built, the bar starts at the
 * persisted position. A preview text resizes to MIN_VALUE plus STEP times the position as the bar
 * moves. A positive close persists the current position. The default value comes from the XML
 * attribute, or from the presenter_default_text_size resource when none is given.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.lanrito.octopus.R;

public class NumberPickerPreference extends DialogPreference {
	private int mValue;
	
	private int MIN_VALUE;
	private int MAX_VALUE;
	private int STEP;
	private int DEFAULT_VALUE;
	
	private SeekBar mSeekBar;
	private TextView sizeTxtView;
	private ScrollView scrollView;
	
	private int CURRENT_VALUE;
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DEFAULT_VALUE = context.getResources().getInteger(R.integer.presenter_default_text_size);
		MIN_VALUE = context.getResources().getInteger(R.integer.presenter_min_text_size);
		MAX_VALUE = context.getResources().getInteger(R.integer.presenter_max_text_size);
        // Integer division: a minimum of 10 and a maximum of 310 give 3, while a range under 100
        // gives 0.
        STEP = (MAX_VALUE - MIN_VALUE) / 100;
        
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        CURRENT_VALUE = sharedPrefs.getInt(context.getString(R.string.pref_key_presenter_text_size), DEFAULT_VALUE);
		
		setDialogLayoutResource(R.layout.preference_nmber_picker);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		
		setDialogIcon(null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// mSeekBar is assigned in onCreateDialogView, which runs before the dialog can be closed.
		if (positiveResult)
			persistInt(mSeekBar.getProgress());
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On restore the stored value is read; otherwise the XML default is persisted and also
		// kept in mValue.
		if (restore)
			mValue = getPersistedInt(DEFAULT_VALUE);
		else
			persistInt(mValue = (Integer) defaultValue);
			
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, DEFAULT_VALUE);
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater =(LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.preference_nmber_picker, null);
        mSeekBar = (SeekBar) view.findViewById(R.id.number_picker);
        sizeTxtView  = (TextView)view.findViewById(android.R.id.text1);
        
        scrollView = (ScrollView)view.findViewById(R.id.num_pick_scroll);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Scrolls to a quarter of the content's overflow: content 800 high in a 400
				// viewport gives 100. The division is integer division before the float
				// conversion, and it runs on every layout change.
				float heightDiference = (scrollView.getChildAt(0).getHeight() - scrollView.getHeight()) / 4;
				scrollView.scrollTo(0, (int)heightDiference);
				
			}
		});
        
        // Starts from the persisted position, falling back to DEFAULT_VALUE when nothing is
        // stored.
        mSeekBar.setProgress(getPersistedInt(DEFAULT_VALUE));
        int textSize = MIN_VALUE + (STEP * getPersistedInt(DEFAULT_VALUE));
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
        
        return view;
	}
	 
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so only the parent state is
		// saved.
		if (isPersistent())
			return superState;
		
		final SavedState myState = new SavedState(superState);
		myState.value = mValue;
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any other state class holds only parent state and is passed back unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		mSeekBar.setProgress(myState.value);
		sizeTxtView.setTextSize(myState.value);
	}
	
	/**
	 * Carries the value across instance saves by appending one int after the parent's parcel data.
	 * The Parcel constructor must read fields in the same order that writeToParcel writes them.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int value;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		public SavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}
		
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<NumberPickerPreference.SavedState>() {
			
					@Override
					public SavedState createFromParcel(Parcel source) {
						return new SavedState(source);
					}
			
					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
			
		};
	}

}
