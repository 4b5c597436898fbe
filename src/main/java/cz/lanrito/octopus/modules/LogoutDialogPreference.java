/*
 * A settings entry whose confirm dialog logs the user out. Confirming wipes all default shared
 * preferences and drops the local database. It then restarts at the splash screen in a fresh task,
 * so no earlier screen is left to return to. Cancelling does nothing.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.activity.SplashScreenActivity;

public class LogoutDialogPreference extends DialogPreference {

    private Context mContext;

    public LogoutDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public LogoutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        super.onClick(dialogInterface, i);
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                // commit writes synchronously, so the preferences are empty before the database is
                // dropped and the splash screen starts.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
                ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().dropDatabase();
                Intent intent = new Intent(mContext, SplashScreenActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair discards the
                // existing back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

}
