/*
 * Runs NumberBeat's two count-up animations on the main looper and checks the final text.
 * showNumberWithAnimation formats a float to two decimals, and showNumberWithAnimation1 shows a
 * whole number.
 */
package com.ixnezo.shoushua.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberBeatTest {

    @Test
    public void theCountEndsOnTheAmountWithTwoDecimalsOrOnTheWholeNumber() {
        NumberBeat amount = new NumberBeat(RuntimeEnvironment.getApplication(), null);
        amount.showNumberWithAnimation(1234.5f);
        NumberBeat count = new NumberBeat(RuntimeEnvironment.getApplication(), null);
        count.showNumberWithAnimation1(42);
        // Idling the main looper for twice DURATION lets both animations run past their end. The
        // text read next is therefore the last frame, not an intermediate value: 1234.5f ends as
        // "1234.50" and 42 as "42".
        ShadowLooper.idleMainLooper(NumberBeat.DURATION * 2, TimeUnit.MILLISECONDS);
        assertEquals("1234.50", amount.getText().toString());
        assertEquals("42", count.getText().toString());
    }
}
