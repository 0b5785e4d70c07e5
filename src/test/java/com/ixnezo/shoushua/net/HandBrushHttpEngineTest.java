/*
 * Tests the HTTP engine's callback contract against the class-wide AppServer. It covers the order
 * and thread of the start, data and end calls, that sign-in stores the user only when the password
 * is right, that list replies come back as typed ArrayLists, and that an unreachable server gives
 * error id 1 with no data. Reply records each callback as a string, so order and thread can be
 * compared as one list.
 */
package com.ixnezo.shoushua.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.gokuai.library.HttpEngine;
import com.ixnezo.shoushua.activity.SignedInScreenTest;
import com.ixnezo.shoushua.data.BankEntity;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.server.AppServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class HandBrushHttpEngineTest extends SignedInScreenTest {
    /**
     * The engine is a singleton, so the user data set by the base class's sign-in and by these
     * tests is shared.
     */
    private final HandBrushHttpEngine engine = HandBrushHttpEngine.getInstance();

    /** Records what the engine hands a screen, and on which thread. */
    static class Reply implements HttpEngine.DataListener {
        final List<String> events = new ArrayList<>();
        Object data;
        /**
         * -1 marks that no data callback has arrived yet.
         */
        int errorId = -1;

        @Override
        public void onReceivedData(int apiId, Object object, int errorId) {
            // Tags each data call with the thread it ran on, so tests can check that replies are
            // delivered on the main looper.
            events.add("data " + apiId + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " worker"));
            this.data = object;
            this.errorId = errorId;
        }

        @Override
        public void onRequestStart(int apiId) {
            events.add("start " + apiId);
        }

        @Override
        public void onRequestEnd(int apiId) {
            events.add("end " + apiId);
        }

        Reply await() throws InterruptedException {
            // Takes the api id from the first event, which must be "start N" (six characters
            // before N), and loops until "end N" is seen or about 10 s pass. It returns even on
            // timeout and leaves the failure to the assertions; it throws if called before any
            // start.
            for (int i = 0; i < 1000 && !events.contains("end " + events.get(0).substring(6)); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            return this;
        }
    }

    @Test
    public void signInKeepsTheUserOnlyWhenThePasswordIsRight() throws Exception {
        Reply ok = new Reply();
        engine.SignIn(ok, "13800000000", "123456", "53");
        // Checked before await, so the start callback must happen inside the SignIn call itself.
        assertEquals("start 3", ok.events.get(0));
        UserData user = (UserData) ok.await().data;
        // Data arrives on the main thread, between start and end.
        assertEquals("[start 3, data 3 main, end 3]", ok.events.toString());
        assertEquals(0, user.getResultCode().intValue());
        assertEquals(server.user("13800000000").saruNum, user.getSaruNum());
        // Only the key's length is checked, at least 80 characters.
        assertTrue(user.getKey62().length() >= 80);
        assertSame(user, engine.getUserData());

        Reply wrong = new Reply();
        engine.SignIn(wrong, "13800000000", "654321", "53");
        UserData refused = (UserData) wrong.await().data;
        assertEquals(1, refused.getResultCode().intValue());
        assertEquals("账号或密码错误", refused.getErrorMsg());
        // The refused sign-in returns its own UserData with result code 1, while the engine still
        // holds the earlier user.
        assertSame(user, engine.getUserData());
    }

    @Test
    public void aListReplyIsParsedIntoAnArrayListOfItsType() throws Exception {
        // Five entries come back as BankEntity objects, not Gson maps.
        ArrayList<?> banks = (ArrayList<?>) send(engine::getBanks);
        assertEquals(5, banks.size());
        assertEquals("中国工商银行", ((BankEntity) banks.get(0)).getBankHeadOfficeName());
    }

    @Test
    public void anUnreachableServerGivesErrorIdOne() throws Exception {
        // Starting and then stopping a server gives an address that nothing listens on.
        AppServer gone = AppServer.start(0);
        HandBrushHttpEngine.URL_API_SERVER = gone.url();
        gone.stop();
        Reply reply = new Reply();
        engine.getBanks(reply);
        reply.await();
        // Error id 1 with null data is what a screen receives when the connection fails.
        assertEquals(1, reply.errorId);
        assertNull(reply.data);
    }
}
