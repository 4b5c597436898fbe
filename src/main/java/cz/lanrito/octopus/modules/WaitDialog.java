package cz.lanrito.octopus.modules;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Spinner shown while work is in progress. Title, text and modality are set before show() and
 * applied when the dialog is created; without them only the spinner is shown.
 */
public class WaitDialog extends DialogFragment {

    private String mTitle;
    private String mDialogText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setTitle(mTitle);
        dialog.setMessage(mDialogText);
        return dialog;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDialogText(String text) {
        mDialogText = text;
    }

    /**
     * Back and touches outside no longer close the dialog; only the code dismisses it.
     */
    public void setModal() {
        setCancelable(false);
    }
}
