package cz.lanrito.octopus.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cz.lanrito.octopus.OctopusApplication;

/**
 * Short toasts and simple alerts. The toasts use the application context, so they can be shown
 * from code that has no Context of its own, but only from the main thread.
 */
public class AlertUtils {

    public static void shortToast(int resId) {
        Toast.makeText(OctopusApplication.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(String text) {
        Toast.makeText(OctopusApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an alert with a single OK button.
     */
    public static void showOkAlert(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    /**
     * Shows an alert with OK and a second (cancel) button, each with its own listener.
     */
    public static void showOkAlert(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }
}
