/*
 * Builds three NumberPicker wheels side by side for hour, minute and second, each starting at 0
 * and shown with two digits. setTime writes all three wheels at once and the three getters read
 * them back one by one, so a caller such as MyTimePickerDialog sets the start time once and reads
 * the picked values when the user confirms.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Time of day picker with seconds: three wheels for hours (0-23), minutes and seconds (0-59).
 */
public class TimePicker extends LinearLayout {

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mSecondPicker;

    public TimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // addView appends, so the order of these calls is the left-to-right order of the wheels.
        mHourPicker = addPicker(context, 23);
        mMinutePicker = addPicker(context, 59);
        mSecondPicker = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int maxValue) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        // Only the label is padded: 5 is shown as "05", while getValue still returns the int 5.
        picker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        addView(picker);
        return picker;
    }

    public void setTime(int hourOfDay, int minute, int second) {
        mHourPicker.setValue(hourOfDay);
        mMinutePicker.setValue(minute);
        mSecondPicker.setValue(second);
    }

    public int getHour() {
        return mHourPicker.getValue();
    }

    public int getMinute() {
        return mMinutePicker.getValue();
    }

    public int getSecond() {
        return mSecondPicker.getValue();
    }
}
