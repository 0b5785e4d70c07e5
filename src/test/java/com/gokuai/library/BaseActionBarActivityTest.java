/*
 * Checks BaseActionBarActivity's action bar. It is hidden after setup. Once shown, it displays the
 * activity's title in the custom view's gk_title and offers a back button that finishes the
 * activity.
 */
package com.gokuai.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActionBarActivityTest {

    @Test
    public void theActionBarStaysHiddenUntilAScreenShowsItWithItsTitleAndBackButton() {
        BaseActionBarActivity activity = Robolectric.buildActivity(BaseActionBarActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());

        activity.getSupportActionBar().show();
        // The title is looked up in the custom view's gk_title rather than the bar's own title, so
        // setTitle has to write there.
        activity.setTitle("重置密码");
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("重置密码", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.gk_title))
                .getText().toString());

        activity.getHomeBackBtn().performClick();
        // Clicking getHomeBackBtn must finish the activity.
        assertTrue(activity.isFinishing());
    }
}
