/*
 * Checks binding a card reader for a freshly registered user. Typing serial 10000001, which is
 * already bound to another account, is refused and the screen stays. A reader advertised as
 * 10000002 then appears in the scan list, and tapping it fills the serial field. Binding it
 * finishes the screen and records that serial for the user at the server.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.kaxiaozhu.four.R;
import com.zaldalia.p27.reader.P27Reader;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class BanderDeviceActivityTest extends ReaderScreenTest {

    @Test
    public void aNewUserBindsTheScannedReaderButNotOneBoundToAnother() throws Exception {
        register("13900000021");
        BanderDeviceActivity bind = fromTheStart("13900000021", "abc123", "绑定刷卡器", BanderDeviceActivity.class);
        EditText sn = bind.findViewById(R.id.input_sn);
        sn.setText("10000001");
        bind.findViewById(R.id.bander_device_btn).performClick();
        waitFor(() -> "该刷卡器已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());

        new P27Reader("MPOS-10000002", ADDRESS, "10000002", "KSN0000000002").advertise(bind, (short) -60);
        ListView readers = bind.findViewById(R.id.bluebooth_sn);
        until(() -> readers.getChildCount() == 1);
        // Advancing the looper by 30 seconds of fake time lets the screen's scan run out, so
        // discovery has stopped before the row is tapped.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(readers).performItemClick(0);
        // Tapping a scanned reader copies its serial into the input field.
        assertEquals("10000002", sn.getText().toString());
        bind.findViewById(R.id.bander_device_btn).performClick();
        waitFor(bind::isFinishing);
        assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("10000002", server.user("13900000021").sn);
    }
}
