package cz.lanrito.octopus.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.lanrito.octopus.OctopusApplication;

/**
 * Cancel action of the file download notification. The download worker is registered under the
 * file's global id ("file_id"), so that download is aborted and the notification (id 1) removed.
 */
public class NotificationDownloadCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("cancel_task", false)) {
            ((OctopusApplication) context.getApplicationContext()).getNetworkHandler()
                    .cancelDownloadFromPool(intent.getStringExtra("file_id"));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        }
    }
}
