/*
 * Base class for card-reader screen tests that start with nobody signed in and reach each screen
 * through the real login screen and the More tab. Before each test only the engine's server
 * address is set, and subclasses call fromTheStart to log in and navigate.
 */
package com.ixnezo.shoushua.activity;

import android.app.Activity;
import android.widget.ListView;

import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;


/** The card-reader screens, reached from the app's start as a user would: log in, the More tab, a row. */
public abstract class ReaderScreenTest extends SignedInScreenTest {
    protected static final String ADDRESS = "00:11:22:33:44:55";

    /** Nobody signed in yet: each test starts on the login screen. */
    @Before
    @Override
    public void signIn() {
        // Replaces the inherited sign-in, so only the engine's address is set and logging in is
        // left to fromTheStart.
        HandBrushHttpEngine.URL_API_SERVER = server.url();
    }

    /** Logs in on the launcher screen; the main screen it opens. */
    protected static MainActivity fromTheStart(String phone, String password) {
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        logIn(login, phone, password);
        // The login screen finishes once login succeeds, and only then is the started main screen
        // taken.
        waitFor(login::isFinishing);
        return next(login, MainActivity.class);
    }

    /** Logs in on the launcher screen, opens the More tab and taps the row; the screen it opens. */
    protected static <T extends Activity> T fromTheStart(String phone, String password, String row, Class<T> screen) {
        MainActivity main = fromTheStart(phone, password);
        main.findViewById(R.id.rb_more).performClick();
        // Idling the main looper lets the tab switch finish so the More list and its adapter exist
        // before they are read.
        ShadowLooper.idleMainLooper();
        ListView more = main.findViewById(R.id.more_list);
        int i = 0;
        // The row is found by its label rather than a fixed index.
        while (!row.equals(more.getAdapter().getItem(i))) {
            i++;
        }
        more.performItemClick(null, i, i);
        return next(main, screen);
    }
}
