/*
 * Posts and removes the app-update download notification through the system NotificationManager.
 * Every post uses the same id, so each progress call replaces the last one and the failure note
 * replaces the progress bar. Each builder first makes sure the low-importance channel exists on
 * API 26 and later, where notifications need a channel. Instance and static methods alike go
 * through the application context from CustomApplication, so none of them needs an activity.
 */
package com.ixnezo.shoushua.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gokuai.library.CustomApplication;
import com.kaxiaozhu.four.R;

/**
 * The notification of the new version's download: its progress, then a note if it failed.
 */
public class NotifyManager {

    /**
     * One id shared by progress, failure and cancel, so cancelling also removes a failure note
     * that is showing.
     */
    private static final int DOWNLOAD_ID = 1;
    private static final String CHANNEL_ID = "download";
    private static NotifyManager instance;

    /**
     * Lazily created; synchronized so concurrent first calls share one instance.
     */
    public static synchronized NotifyManager getInstance() {
        if (instance == null) {
            instance = new NotifyManager();
        }
        return instance;
    }

    /**
     * progress is a percentage against a maximum of 100; for example, 42 shows "42%" and a bar 42%
     * full. Ongoing stops the user from swiping it away.
     */
    public void setNewAppDownloadNotification(String name, int progress) {
        notify(builder().setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(name)
                .setContentText(progress + "%").setProgress(100, progress, false).setOngoing(true));
    }

    public static void clearNewAppDownloadNotification() {
        manager().cancel(DOWNLOAD_ID);
    }

    public void setDownloadFailedNotification() {
        notify(builder().setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(CustomApplication.getInstance().getString(R.string.notify_download_failed))
                .setAutoCancel(true));
    }

    private static NotificationManager manager() {
        return (NotificationManager) CustomApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static NotificationCompat.Builder builder() {
        Context context = CustomApplication.getInstance();
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists makes no new channel, so repeating this
            // for every notification still leaves one channel.
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notify_channel_download), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    private static void notify(NotificationCompat.Builder builder) {
        manager().notify(DOWNLOAD_ID, builder.build());
    }
}
