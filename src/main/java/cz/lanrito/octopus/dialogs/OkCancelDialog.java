package cz.lanrito.octopus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation with OK and Cancel. The arguments "title" and "message" hold string resource ids.
 * OK calls the listener given by setClickListener; Cancel only closes the dialog.
 */
public class OkCancelDialog extends DialogFragment {

    private DialogInterface.OnClickListener mClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getInt("title"));
        builder.setMessage(getArguments().getInt("message"));
        builder.setPositiveButton(android.R.string.ok, mClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        mClickListener = listener;
    }
}
