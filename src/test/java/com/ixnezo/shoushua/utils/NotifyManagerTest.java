/*
 * Drives the NotifyManager singleton through a download's notifications: a progress notification,
 * its removal, then a failure notice. Each step is checked through Robolectric's shadow of the
 * system NotificationManager. The steps share that shadow and must run in this order, because each
 * assertion reads what the step before left posted.
 */
package com.ixnezo.shoushua.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.gokuai.library.CustomApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApplication.class)
public class NotifyManagerTest {

    @Test
    public void theDownloadShowsItsProgressThenGoesOrTellsItFailed() {
        // The shadow records every notification that is posted, so the test can read what
        // NotifyManager posted without a real status bar.
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        NotifyManager.getInstance().setNewAppDownloadNotification("hand-brush.apk", 40);
        Notification progress = notifications.getAllNotifications().get(0);
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // This is called statically, not on the instance. The count of zero afterwards shows that
        // the progress notification is removed, not just updated.
        NotifyManager.clearNewAppDownloadNotification();
        assertEquals(0, notifications.size());

        NotifyManager.getInstance().setDownloadFailedNotification();
        assertEquals("新版本下载失败", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
