package com.ixnezo.shoushua.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnezo.shoushua.activity.FragmentAccount;
import com.ixnezo.shoushua.activity.FragmentMain;
import com.ixnezo.shoushua.activity.FragmentMore;
import com.ixnezo.shoushua.activity.FragmentSetting;
import com.ixnezo.shoushua.activity.MainActivity;
import com.ixnezo.shoushua.activity.SignedInScreenTest;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class AuthenticatorActivityTest extends SignedInScreenTest {

    /** A new user: the app opens on the login screen, nobody signed in. */
    @Before
    @Override
    public void signIn() {
        HandBrushHttpEngine.URL_API_SERVER = server.url();
    }

    private static void logIn(AuthenticatorActivity screen, String phone, String password) {
        ((EditText) screen.findViewById(R.id.account_edit)).setText(phone);
        ((EditText) screen.findViewById(R.id.password_edit)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theServersUserLogsInToTheTabsAndIsRememberedOnTheNextStart() {
        ActivityController<AuthenticatorActivity> start = Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        AuthenticatorActivity login = start.get();
        logIn(login, "", "123456");
        assertEquals(login.getString(R.string.account_cannot_null), ShadowToast.getTextOfLatestToast());
        logIn(login, PHONE, "");
        assertEquals(login.getString(R.string.password_cannot_null), ShadowToast.getTextOfLatestToast());
        logIn(login, PHONE, "654321");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((CheckBox) login.findViewById(R.id.user_protocol_cb1)).setChecked(true);
        logIn(login, PHONE, "123456");
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        start.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager banner = main.findViewById(R.id.viewPager);
        GridView goods = main.findViewById(R.id.grid_main);
        waitFor(() -> banner.getAdapter() != null && goods.getAdapter() != null);
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.viewGroup)).getChildCount());
        ImageView picture = (ImageView) banner.getChildAt(0);
        // the picture loader hands over its pictures in batches, 200 ms apart
        waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64;
        });
        assertEquals(3, goods.getCount());
        assertEquals("MPOS刷卡器", ((TextView) goods.getChildAt(0).findViewById(R.id.main_grid_name)).getText().toString());

        Class<?>[] tabs = {FragmentAccount.class, FragmentSetting.class, FragmentMore.class, FragmentMain.class};
        int[] buttons = {R.id.rb_account, R.id.rb_setting, R.id.rb_more, R.id.rb_main};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(tabs[i], main.getSupportFragmentManager().findFragmentById(R.id.fl_content).getClass());
        }

        AuthenticatorActivity again = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.account_edit)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.password_edit)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.user_protocol_cb1)).isChecked());
    }
}
