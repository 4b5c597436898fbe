package cz.lanrito.octopus.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog for picking a time of day with seconds. OK reports the picked time to the listener,
 * Cancel only closes the dialog. The wheels always show 24-hour values.
 */
public class MyTimePickerDialog extends AlertDialog {

    /**
     * Receives the time picked in the dialog.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    public MyTimePickerDialog(Context context, final OnTimeSetListener callback, int hourOfDay, int minute, int seconds,
                              boolean is24HourView) {
        super(context);

        final TimePicker timePicker = new TimePicker(context);
        timePicker.setTime(hourOfDay, minute, seconds);
        setView(timePicker);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute(), timePicker.getSecond());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
