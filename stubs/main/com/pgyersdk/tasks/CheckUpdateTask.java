/*
 * Stand-in for the Pgyer SDK's CheckUpdateTask (not served by any registry): downloads the installer at the
 * URL it is given, its progress in a notification, and hands it to the system's package installer.
 */
package com.pgyersdk.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gokuai.library.HttpEngine;

import java.io.File;

public class CheckUpdateTask {
    private static final int NOTIFICATION_ID = 0x9e7;

    public static void startDownloadTask(final Context context, String url) {
        final File apk = new File(context.getExternalCacheDir(), "update.apk");
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("pgyer", "更新", NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder note = new NotificationCompat.Builder(context, "pgyer")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("正在下载新版本").setOngoing(true);
        HttpEngine.getInstance().downloadFileAsync(url, apk.getPath(), new HttpEngine.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                manager.notify(NOTIFICATION_ID, note.setProgress(100, progress, false).build());
            }

            @Override
            public void onFileDownload(boolean success, int errorType) {
                manager.cancel(NOTIFICATION_ID);
                if (success) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }, 0);
    }
}
