package cz.lanrito.octopus.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.SplashScreenActivity;

/**
 * Logout confirmation shown from the landing page. OK does what LogoutDialogPreference does: it
 * wipes the default shared preferences and the database and restarts the app at the splash
 * screen. Cancel only closes the dialog.
 */
public class LogoutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_title_logout);
        builder.setMessage(R.string.pref_logout_message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Context context = getActivity();
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
            ((OctopusApplication) context.getApplicationContext()).getDatabaseHandler().dropDatabase();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
