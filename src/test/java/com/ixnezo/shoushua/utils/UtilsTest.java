/*
 * Checks the one-second debounce in Utils.isNotFastClick: the first tap passes, a tap 500 ms later
 * is refused, and a later tap passes again.
 */
package com.ixnezo.shoushua.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void aSecondTapWithinASecondIsDropped() {
        assertTrue(Utils.isNotFastClick());
        SystemClock.sleep(500);
        assertFalse(Utils.isNotFastClick());
        // This tap is 600 ms after the refused one but 1100 ms after the accepted one. It passes,
        // which shows a refused tap does not restart the one-second window.
        SystemClock.sleep(600);
        assertTrue(Utils.isNotFastClick());
    }
}
