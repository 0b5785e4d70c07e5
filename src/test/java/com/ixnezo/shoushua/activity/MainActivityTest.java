/*
 * Checks what MainActivity shows when it opens against the test server. One test covers its notice
 * dialogs, then the daily red-bag dialog and its page. The other covers the update dialog that
 * downloads a newer build and reports progress in a notification. Both tests work through
 * Robolectric's record of shown dialogs and take the screens MainActivity starts from its shadow.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class MainActivityTest extends SignedInScreenTest {

    /**
     * Reads the main_dialog_money text, which holds the notice wording for notices and the amount
     * for the red bag.
     */
    private static String money(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.main_dialog_money)).getText().toString();
    }

    @Test
    public void theServersNoticesOpenThenTheDailyRedBagOpensItsPage() throws IOException {
        MainActivity main = open(MainActivity.class);
        // Both notices must be shown before either is handled. They are closed in reverse order,
        // and only after both does a third dialog appear.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        List<Dialog> notices = ShadowDialog.getShownDialogs();
        assertEquals("系统将于每日凌晨0:00-0:30维护，期间暂停收款", money(notices.get(0)));
        assertEquals("信用卡还款、无卡支付已全面开通", money(notices.get(1)));
        notices.get(1).findViewById(R.id.main_dialog_open).performClick();
        notices.get(0).findViewById(R.id.main_dialog_open).performClick();

        waitFor(() -> ShadowDialog.getShownDialogs().size() == 3);
        Dialog redBag = ShadowDialog.getLatestDialog();
        // The dialog's amount must reappear in the page text; an amount of 5, for instance, is
        // expected as 今日红包 5 元.
        String amount = money(redBag);
        redBag.findViewById(R.id.main_dialog_open).performClick();
        DetailsWebActivity page = Robolectric.buildActivity(DetailsWebActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("每日红包", page.getTitle().toString());
        PageScreensTest.loaded(page, "今日红包 " + amount + " 元");
    }

    @Test
    public void aNewerVersionIsDownloadedFromTheUpdateDialogWithItsProgressNotified() throws Exception {
        // Makes the server offer build 2, so the screen finds a newer version. Storage is granted
        // so the download may write its file.
        server.publishBuild(2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(MainActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(update).getTitle().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowNotificationManager notes = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls up to 1000 times, 10 ms apart (about ten seconds), running one main-looper task
        // each time until the progress notification has been posted.
        for (int i = 0; i < 1000 && notes.size() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.shadowMainLooper().runOneTask();
        }
        // The first notification must already report progress 100.
        assertEquals(100, notes.getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the downloaded file, whose bytes must equal what the
        // server published for build 2.
        assertEquals("app build 2", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
        // The progress notification must be gone once the install screen has been started.
        assertEquals(0, notes.size());
    }
}
