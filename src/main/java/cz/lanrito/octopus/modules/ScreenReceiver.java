package cz.lanrito.octopus.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at runtime by the base activities for screen on/off. Turning the screen off sets
 * wakeFromLock, so the next activity to resume asks for the PIN; the activity clears the flag.
 */
public class ScreenReceiver extends BroadcastReceiver {

    public static boolean wakeFromLock = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            wakeFromLock = true;
        }
    }
}
