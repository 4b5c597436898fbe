/*
 * Shows an untitled dialog for entering the text of a timecode log. onCreateView reads the edit
 * mode, timestamp and existing text from the arguments, so arguments must be set before the dialog
 * is shown. ok() builds a TimecodeLog, passes it to the callback and closes the dialog.
 */
package cz.lanrito.octopus.modules;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.TimecodeLog;

public class AddTimeLogDialog extends DialogFragment {
    /**
     * While null, ok() does nothing and the dialog stays open.
     */
    private ITimelogEdited callback;
    private long timestamp;
    private boolean isEditing;
    TextView txtTitle;
    EditText etText;

    public interface ITimelogEdited{
        public void onEdited(TimecodeLog log);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.dialog_add_timelog, container, false);
        ButterKnife.bind(this, view);

        // Defaults apply if a key is absent: not editing, timestamp 0.
        isEditing = getArguments().getBoolean("edit_mode",false);
        timestamp = getArguments().getLong("timestamp", 0);

        // Edit mode pre-fills the field with the existing text.
        if (isEditing) etText.setText(getArguments().getString("text"));
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be turned off before the window gets its content, so it is done
        // here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void cancel(){
      this.dismiss();
    }

    public void ok(){
        if (callback!=null) {
            // A new log carries the timestamp argument. An edited log carries only the text, with
            // its timestamp left unset.
            if (!isEditing) {
                TimecodeLog log = new TimecodeLog();
                log.setText(etText.getText().toString());
                log.setTimestamp(timestamp);
                callback.onEdited(log);
            }else {
                TimecodeLog log = new TimecodeLog();
                log.setText(etText.getText().toString());
                callback.onEdited(log);
            }
            this.dismiss();
        }
    }

    public void setCallback(ITimelogEdited callback)
    {
        this.callback = callback;
    }


}
