/*
 * Base class for Robolectric screen tests. A class-wide AppServer is started before any test runs
 * and stopped after all of them. Before each test, the engine's server URL is pointed at that
 * server and a sign-in is sent, so every subclass test begins with the engine singleton holding a
 * signed-in user. The static helpers turn the engine's callback replies and the main looper into
 * blocking steps: send and waitFor poll with 10 ms sleeps and looper idling, open and next build
 * screens through their full lifecycle, and logIn, signOn and register act the way a user would.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gokuai.library.HttpEngine;
import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.server.AppServer;
import com.kaxiaozhu.four.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Screens run against the server stand-in on loopback, signed in as its seed merchant 13800000000. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInScreenTest {
    protected static final String PHONE = "13800000000";
    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class; tests reach it only through url(), so they depend on
        // nothing but the address it reports.
        server = AppServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        // Must be set before the request below, because requests follow this static address;
        // HandBrushHttpEngineTest shows that pointing it at a stopped server makes requests fail.
        HandBrushHttpEngine.URL_API_SERVER = server.url();
        // send blocks until the request ends, so the first line of each test already sees the
        // engine's user data in place.
        send(l -> HandBrushHttpEngine.getInstance().SignIn(l, PHONE, "123456", "53"));
    }

    /** Sends a request and waits for its reply. */
    protected static Object send(Consumer<HttpEngine.DataListener> request) {
        // Slot 0 takes the received object and slot 1 is set only on request end; an array lets
        // the anonymous listener write results that the lambda-captured local could not hold.
        Object[] reply = new Object[2];
        request.accept(new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object object, int errorId) {
                // The error id is dropped here; callers that need it, like
                // HandBrushHttpEngineTest's Reply, pass their own listener instead.
                reply[0] = object;
            }

            @Override
            public void onRequestStart(int apiId) {
            }

            @Override
            public void onRequestEnd(int apiId) {
                // Completion is marked by the end callback, not the data one, so a request that
                // ends with no data still releases the wait and send returns null.
                reply[1] = true;
            }
        });
        // If no end arrives within waitFor's roughly 10 s, the assertion inside waitFor fails the
        // test.
        waitFor(() -> reply[1] != null);
        return reply[0];
    }

    static String saru() {
        // Reads from the user data that the last successful sign-in left on the engine singleton,
        // so it is only meaningful after signIn has run.
        return HandBrushHttpEngine.getInstance().getUserData().getSaruNum();
    }

    /** Opens a screen with its caller's extras (name, value, ...). */
    protected static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent();
        // Reads extras two at a time, and i + 1 < length drops a trailing unpaired name:
        // ("a","1","b") puts only a=1.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create, start, post-create, resume and visible, so the screen comes back
        // already laid out and resumed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static String text(Activity screen, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The cardholder draws a stroke on the signature pad and submits it. */
    protected static void signOn(SignActivity sign) {
        View pad = sign.findViewById(R.id.sign_pad);
        // Both events share down time t, and the up comes 1 ms later at another point, so the pad
        // receives a single stroke from (20,20) to (120,60) with no move events in between.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 120, 60, 0));
        sign.findViewById(R.id.sign_submit).performClick();
    }

    /** Types the phone and password on the login screen and taps the login button. */
    protected static void logIn(AuthenticatorActivity screen, String phone, String password) {
        ((EditText) screen.findViewById(R.id.account_edit)).setText(phone);
        ((EditText) screen.findViewById(R.id.password_edit)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        // One idle runs only the work the click has already posted; it does not wait for server
        // replies, so callers follow with waitFor when the login goes to the network.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen the last one started, after checking it is that screen. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Waits rather than checking at once, because the start may happen only after a server
        // reply has been posted to the main looper.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second call to next on the same screen
        // sees the following start, not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If a different screen was started, the test fails here instead of building the wrong
        // activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the server's replies have made the condition true. */
    protected static void waitFor(BooleanSupplier condition) {
        // Runs at most 1000 rounds of a 10 ms sleep plus a main-looper idle, about 10 s in all;
        // the sleep lets replies arrive off the main thread and the idle runs the callbacks they
        // post.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption fails the test instead of being swallowed, so a broken wait cannot
                // pass silently.
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so one that never held fails with an
        // assertion error.
        assertTrue(condition.getAsBoolean());
    }

    /** A new merchant referred by the seed account, registered with the code the server texted. */
    protected static void register(String phone) {
        HandBrushHttpEngine engine = HandBrushHttpEngine.getInstance();
        // The code must be requested first, because lastSmsCode has a code to return only after
        // obtainAuthCode has been sent.
        send(l -> engine.obtainAuthCode(l, phone, "0", "53"));
        // The password abc123 set here is the one that tests later use to log the new user in.
        send(l -> engine.regist(l, phone, "abc123", PHONE, server.lastSmsCode(phone), "53"));
    }

    /** Runs the main looper, moving its clock on 20 ms a step, until the condition holds. */
    protected static void until(BooleanSupplier condition) {
        waitFor(() -> {
            // Unlike waitFor's plain idle, this moves the looper clock on 20 ms each round so
            // delayed posts fire; 1000 rounds advance it at most 20 s.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
