/*
 * Stand-in for the Pgyer SDK's CheckUpdateTask (not served by any registry): downloads the installer at the
 * URL it is given and hands it to the system's package installer.
 */
package com.pgyersdk.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gokuai.library.HttpEngine;

import java.io.File;

public class CheckUpdateTask {

    public static void startDownloadTask(final Context context, String url) {
        final File apk = new File(context.getExternalCacheDir(), "update.apk");
        HttpEngine.getInstance().downloadFileAsync(url, apk.getPath(), new HttpEngine.DownloadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFileDownload(boolean success, int errorType) {
                if (success) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }, 0);
    }
}
