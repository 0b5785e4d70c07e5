package com.ixnezo.shoushua.activity;

import android.app.Activity;
import android.widget.ListView;

import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The card-reader screens, reached from the app's start as a user would: log in, the More tab, a row. */
public abstract class ReaderScreenTest extends SignedInScreenTest {
    protected static final String ADDRESS = "00:11:22:33:44:55";

    /** Nobody signed in yet: each test starts on the login screen. */
    @Before
    @Override
    public void signIn() {
        HandBrushHttpEngine.URL_API_SERVER = server.url();
    }

    /** Logs in on the launcher screen, opens the More tab and taps the row; the screen it opens. */
    protected static <T extends Activity> T fromTheStart(String phone, String password, String row, Class<T> screen) {
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        logIn(login, phone, password);
        waitFor(login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        main.findViewById(R.id.rb_more).performClick();
        ShadowLooper.idleMainLooper();
        ListView more = main.findViewById(R.id.more_list);
        int i = 0;
        while (!row.equals(more.getAdapter().getItem(i))) {
            i++;
        }
        more.performItemClick(null, i, i);
        return next(main, screen);
    }

    /** A new merchant referred by the seed account, registered with the code the server texted. */
    protected static void register(String phone) {
        HandBrushHttpEngine engine = HandBrushHttpEngine.getInstance();
        send(l -> engine.obtainAuthCode(l, phone, "0", "53"));
        send(l -> engine.regist(l, phone, "abc123", PHONE, server.lastSmsCode(phone), "53"));
    }

    /** Runs the main looper, moving its clock on 20 ms a step, until the condition holds. */
    protected static void until(BooleanSupplier condition) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
