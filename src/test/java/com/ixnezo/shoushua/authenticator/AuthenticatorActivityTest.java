/*
 * Runs end-to-end flows through the login screen against the class-wide AppServer. The flows are
 * logging in to the tabbed main screen and being remembered, registering with the texted code, and
 * resetting then changing a password. signIn is overridden so no sign-in is sent before each test.
 * The base-class helpers tap buttons, follow started screens and poll the main looper until server
 * replies land. Checks read the toasts and button text the screens set, and SMS codes are read
 * from the server and typed back in.
 */
package com.ixnezo.shoushua.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.Button;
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
import com.ixnezo.shoushua.ResetPasswordActivity;
import com.ixnezo.shoushua.activity.MainActivity;
import com.ixnezo.shoushua.activity.ModifyPasswordActivity;
import com.ixnezo.shoushua.activity.PhoneActiviy;
import com.ixnezo.shoushua.activity.RegisterActivity;
import com.ixnezo.shoushua.activity.SettingActivity;
import com.ixnezo.shoushua.activity.SignedInScreenTest;
import com.ixnezo.shoushua.activity.UserProtocolActivity;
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
        // Only the address is set here; unlike the base class, no sign-in request is sent.
        HandBrushHttpEngine.URL_API_SERVER = server.url();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theServersUserLogsInToTheTabsAndIsRememberedOnTheNextStart() {
        ActivityController<AuthenticatorActivity> start = Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        AuthenticatorActivity login = start.get();
        // The empty-field toasts are asserted right after logIn's single idle, so they appear
        // without any server round trip.
        logIn(login, "", "123456");
        assertEquals(login.getString(R.string.account_cannot_null), ShadowToast.getTextOfLatestToast());
        logIn(login, PHONE, "");
        assertEquals(login.getString(R.string.password_cannot_null), ShadowToast.getTextOfLatestToast());
        logIn(login, PHONE, "654321");
        // A wrong password has to reach the server, so its toast is polled for.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((CheckBox) login.findViewById(R.id.user_protocol_cb1)).setChecked(true);
        logIn(login, PHONE, "123456");
        // The login screen finishes itself once it has started the main screen.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is torn down before the main screen is built from its intent.
        start.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager banner = main.findViewById(R.id.viewPager);
        GridView goods = main.findViewById(R.id.grid_main);
        // Both adapters are set only after the server replies arrive, so they are polled for.
        waitFor(() -> banner.getAdapter() != null && goods.getAdapter() != null);
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.viewGroup)).getChildCount());
        ImageView picture = (ImageView) banner.getChildAt(0);
        // the picture loader hands over its pictures in batches, 200 ms apart
        waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // Each round advances the clock 200 ms so the loader's next batch is delivered; a
            // 64-pixel-wide bitmap is taken to mean the picture has arrived.
            return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64;
        });
        assertEquals(3, goods.getCount());
        assertEquals("MPOS刷卡器", ((TextView) goods.getChildAt(0).findViewById(R.id.main_grid_name)).getText().toString());

        Class<?>[] tabs = {FragmentAccount.class, FragmentSetting.class, FragmentMore.class, FragmentMain.class};
        int[] buttons = {R.id.rb_account, R.id.rb_setting, R.id.rb_more, R.id.rb_main};
        // Each tab button swaps the fragment in fl_content, and the idle lets the transaction run
        // before the check; the loop ends back on the main tab.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(tabs[i], main.getSupportFragmentManager().findFragmentById(R.id.fl_content).getClass());
        }

        // A new login screen comes up filled with the phone, password and tick that the successful
        // login stored.
        AuthenticatorActivity again = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.account_edit)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.password_edit)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.user_protocol_cb1)).isChecked());
    }

    @Test
    public void aNewUserRegistersWithTheTextedCodeAndComesBackWithThePhoneFilled() {
        // A phone the server has not seen, so the code request below goes through, while the seed
        // phone is refused as already registered.
        String phone = "13900000001";
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        login.findViewById(R.id.regist_tv).performClick();
        // Peeked, not taken, so next can still consume it; the intent is kept so the result can be
        // handed back later.
        Intent toRegister = shadowOf(login).peekNextStartedActivityForResult().intent;
        RegisterActivity register = next(login, RegisterActivity.class);
        register.findViewById(R.id.user_protocol_tv).performClick();
        // The agreement link must open the protocol screen; the screen it returns is not used
        // further.
        next(register, UserProtocolActivity.class);

        type(register, R.id.phone_num_edit1, PHONE);
        register.findViewById(R.id.obtian_auth_code_btn).performClick();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.phone_num_edit1, phone);
        Button getCode = register.findViewById(R.id.obtian_auth_code_btn);
        getCode.performClick();
        // After a code is sent, the button counts down from 59 and stays disabled while counting.
        waitFor(() -> "重发验证码(59)".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());

        String code = server.lastSmsCode(phone);
        // Picks a code that is certain to differ from the real one, so the server must refuse it.
        type(register, R.id.auth_code_edit1, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.password_edit2, "abc123");
        type(register, R.id.recomm_phone, PHONE);
        ((CheckBox) register.findViewById(R.id.user_protocol_cb)).setChecked(true);
        register.findViewById(R.id.regist_btn1).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.auth_code_edit1, code);
        register.findViewById(R.id.regist_btn1).performClick();
        waitFor(register::isFinishing);
        // The result is handed from the separately built register screen to the login screen with
        // receiveResult, and the login screen fills the phone field from it.
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(phone, ((EditText) login.findViewById(R.id.account_edit)).getText().toString());
        logIn(login, phone, "abc123");
        // The new account signs in with the password set at registration.
        waitFor(login::isFinishing);
    }

    @Test
    public void aForgottenPasswordIsResetThenChangedAndOnlyTheNewestSignsIn() {
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        login.findViewById(R.id.forget_password_tv).performClick();
        PhoneActiviy phone = next(login, PhoneActiviy.class);
        type(phone, R.id.phone_edit, PHONE);
        phone.findViewById(R.id.get_code_btn).performClick();
        // The code is read only once the server has recorded the text, since the request runs
        // asynchronously.
        waitFor(() -> server.lastSmsCode(PHONE) != null);
        type(phone, R.id.code_edit, server.lastSmsCode(PHONE));
        phone.findViewById(R.id.next_btn).performClick();
        // The phone screen finishes after the code is accepted and starts the reset screen, which
        // next then opens.
        waitFor(phone::isFinishing);
        ResetPasswordActivity reset = next(phone, ResetPasswordActivity.class);
        type(reset, R.id.password_edit, "abc123");
        type(reset, R.id.confirm_password_edit, "abc123");
        reset.findViewById(R.id.finish_btn).performClick();
        waitFor(reset::isFinishing);

        // The login screen from the start of the test is still alive and is reused; the old
        // password is now refused.
        logIn(login, PHONE, "123456");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        logIn(login, PHONE, "abc123");
        waitFor(login::isFinishing);

        // Opened directly, relying on the engine holding the user from the login just made.
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.modify_password_ll).performClick();
        ModifyPasswordActivity modify = next(settings, ModifyPasswordActivity.class);
        type(modify, R.id.old_pass_edit, "abc123");
        type(modify, R.id.new_pass_edit, "123456");
        type(modify, R.id.confirm_pass_edit, "123456");
        modify.findViewById(R.id.submit_btn).performClick();
        waitFor(modify::isFinishing);

        // On a fresh login screen, the reset password abc123 is now refused and only the changed
        // one, 123456, signs in.
        AuthenticatorActivity again = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        logIn(again, PHONE, "abc123");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        logIn(again, PHONE, "123456");
        waitFor(again::isFinishing);
    }
}
