/*
 * Opens a file link in a viewing app, and downloads it first when the local file is missing. A
 * click on an existing file starts an ACTION_VIEW intent with a provider URI. A click on a missing
 * one sets downloadInProgress and calls downloadFile, which posts a progress notification with a
 * cancel action and starts the network download. On success the new path is written to the link
 * and to the database, the notification shows completion, onComplete is posted to the handler and
 * the file is opened; on error the notification shows failure and the flag is cleared.
 */
package cz.lanrito.octopus.listeners;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.receivers.NotificationDownloadCancelReceiver;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.OctopusFileProvider;

import java.io.File;

public class FileLinkClickListenerImpl implements FileLinkClickListener {
    private final NetworkHandler networkHandler;
    private final DatabaseHandler databaseHandler;
    private final Context context;
    /**
     * There is one flag per instance, so while it is set, clicks on any missing file are ignored,
     * not queued.
     */
    private boolean downloadInProgress = false;
    private final Runnable onComplete;
    /**
     * Bound to the constructing thread's looper; the flag reset and onComplete are posted through
     * it so they run there, whatever thread the download callbacks use.
     */
    private final Handler handler = new Handler();

    public FileLinkClickListenerImpl(NetworkHandler networkHandler, DatabaseHandler databaseHandler, Context context, Runnable onComplete) {
        this.networkHandler = networkHandler;
        this.databaseHandler = databaseHandler;
        this.context = context;
        this.onComplete = onComplete;
    }

    @Override
    public void onClick(FileLink fileLink) {
        // Taking the path part of the parsed URI lets both a plain path and a file: URI resolve to
        // the same File.
        File file = new File(Uri.parse(fileLink.getPath()).getPath());
        if (!file.exists()) {
            if (downloadInProgress) {
                return; // file already downloading in background
            }
            downloadInProgress = true;
            downloadFile(fileLink);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(OctopusFileProvider.getOutputUri(context, file), fileLink.getMimeType());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
        }
    }

    private void downloadFile(FileLink fileLink) {
        // check if we have permissions to save files to external storage
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No download starts, so the flag is reset to let a later click try again.
            AlertUtils.shortToast(R.string.storage_permission_denied);
            downloadInProgress = false;
            return;
        }

        final NotificationManager mNotifyManager;
        // One fixed id, so progress, completion and failure all update the same notification.
        final int id = 1;
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "octopus_channel_id";
        String channelName = "Octopus channel";
        // Notification channels exist only from Android O; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.context, channelId);

        Intent cancelTask = new Intent(this.context, NotificationDownloadCancelReceiver.class);
        cancelTask.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle extras = new Bundle();
        extras.putBoolean("cancel_task", true);
        extras.putString("file_id", fileLink.getGlobalId());

        cancelTask.putExtras(extras);

        // The same target and request code 0 with FLAG_UPDATE_CURRENT make each new download
        // overwrite the extras of one shared pending intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, cancelTask, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentTitle(this.context.getString(R.string.notification_file_download))
                .setContentText(this.context.getString(R.string.notification_download_progress))
                .setSmallIcon(R.drawable.ic_action_actionbar_logo)
                .addAction(R.drawable.ic_action_content_remove, this.context.getString(R.string.cancel), pendingIntent);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotifyManager.notify(id, notification);
        networkHandler.downloadFileLink(fileLink, new DownloadFileCompletedListener() {
            @Override
            public void onComplete(File downloadedFile) {
                if (downloadedFile == null) {
                    return;
                }
                // save file path to database and file link
                fileLink.setPath(downloadedFile.getPath());
                databaseHandler.updateFileLinkPath(downloadedFile.getPath(), fileLink.getGlobalId());

                // notify about finished file download
                mBuilder.clearActions().setContentText(context.getString(R.string.notification_download_complete)).setProgress(0, 0, false);
                // The builder drops the cancel action, and progress (0, 0, false) hides the bar
                // before this final update.
                mNotifyManager.notify(id, mBuilder.build());

                // Posted rather than run inline, so the write to the flag and the callback happen
                // on the handler's thread.
                handler.post(() -> {
                    downloadInProgress = false;
                    if (onComplete != null) {
                        onComplete.run();
                    }
                });
                // open downloaded file
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(OctopusFileProvider.getOutputUri(context, downloadedFile), fileLink.getMimeType());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(intent);

            }

            @Override
            public void onError() {
                // The progress bar is left at its last value; only the text and the actions
                // change.
                mBuilder.clearActions().setContentText(context.getString(R.string.notification_download_failed));
                mNotifyManager.notify(id, mBuilder.build());
                handler.post(() -> downloadInProgress = false);
            }
        }, progress -> {
            // A max of 100 treats progress as a percentage, e.g. 40 fills 40% of the bar.
            mBuilder.setProgress(100, progress, false);
            mNotifyManager.notify(id, mBuilder.build());
        });

    }
}
