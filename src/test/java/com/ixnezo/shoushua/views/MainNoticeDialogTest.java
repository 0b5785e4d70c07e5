/*
 * Builds MainNoticeDialog and MainRedbagDialog through their Builders. It checks how the text set
 * on the builder, the views in the inflated layout and the open-button listener connect. A shared
 * OnClickListener records the dialog and button code it receives, so each test can tell whether
 * the open path ran.
 */
package com.ixnezo.shoushua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainNoticeDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit creates a new test instance for each method, so this starts as null in every test. The
     * red-bag test relies on it staying null when only the close cross is tapped.
     */
    private DialogInterface opened;
    private int which;

    private final DialogInterface.OnClickListener open = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            opened = dialog;
            MainNoticeDialogTest.this.which = which;
        }
    };

    @Test
    public void theNoticeShowsItsTextAndItsButtonCallsTheListenerWithTheDialog() {
        MainNoticeDialog.Builder builder = new MainNoticeDialog.Builder(activity, 0);
        builder.setMoney("系统维护通知");
        builder.setOpenButton(open);
        Dialog dialog = builder.create();
        dialog.show();
        assertEquals("系统维护通知", ((TextView) dialog.findViewById(R.id.main_dialog_money)).getText().toString());
        // Clicking the open view must hand the listener the dialog itself, together with
        // BUTTON_POSITIVE as the button code.
        dialog.findViewById(R.id.main_dialog_open).performClick();
        assertSame(dialog, opened);
        assertEquals(DialogInterface.BUTTON_POSITIVE, which);
    }

    @Test
    public void theRedBagClosesWithItsCrossWithoutOpening() {
        MainRedbagDialog.Builder builder = new MainRedbagDialog.Builder(activity, 0);
        builder.setMoney("8.88");
        builder.setOpenButton(open);
        Dialog dialog = builder.create();
        dialog.show();
        // The close cross dismisses the dialog without going through the open listener, so opened
        // stays null.
        dialog.findViewById(R.id.main_dialog_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, opened);
    }
}
