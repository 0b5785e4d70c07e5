package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnezo.shoushua.data.BranchData;
import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.data.HomeMessageData;
import com.ixnezo.shoushua.server.AppServer;
import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends SignedInScreenTest {

    /**
     * Fills a field by id; the view must be an EditText, or the cast throws.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String row(ListView list, int position) {
        // Builds the row view straight from the adapter instead of reading a ListView child, so it
        // works whether or not the list has laid out that row yet.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void forgottenPasswordRefusesAWrongTextedCode() {
        PhoneActiviy screen = open(PhoneActiviy.class);
        type(screen, R.id.phone_edit, PHONE);
        screen.findViewById(R.id.get_code_btn).performClick();
        // The server keeps the last code it texted to each phone; waiting for it confirms the
        // request reached the server.
        waitFor(() -> server.lastSmsCode(PHONE) != null);

        // Picks a code sure to differ from the texted one: 000000, unless that was the code, then
        // 111111.
        type(screen, R.id.code_edit, "000000".equals(server.lastSmsCode(PHONE)) ? "111111" : "000000");
        screen.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code must not lead on to another screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aCustomerIsRegisteredWithTheCodeTextedToTheirPhoneUnderTheReferrer() {
        String customer = "13900000009";
        OtherRegistActivity screen = open(OtherRegistActivity.class);
        type(screen, R.id.phone_edit, customer);
        screen.findViewById(R.id.get_code_btn).performClick();
        waitFor(() -> server.lastSmsCode(customer) != null);
        type(screen, R.id.code_edit, server.lastSmsCode(customer));
        type(screen, R.id.password_edit, "abc123");
        // The signed-in PHONE is given as referrer, and the server must store it on the new
        // customer.
        type(screen, R.id.recomm_phone_edit, PHONE);
        screen.findViewById(R.id.submit_btn).performClick();

        // The screen finishing is the sign that registration went through.
        waitFor(screen::isFinishing);
        assertEquals(PHONE, server.user(customer).referrer);
    }

    @Test
    public void theSettlementCardChangesToANewDebitCardAtABranchOfItsBank() {
        // The extras give the holder's name and ID number, and the name must show in updata_name.
        UpdataInfoActivity screen = open(UpdataInfoActivity.class, "name", "张三", "idcard", "11010519491231002X");
        assertEquals("张三", ((TextView) screen.findViewById(R.id.updata_name)).getText().toString());
        type(screen, R.id.updata_cardnum, "6228480000001111");
        // Querying by card number fills the branch spinner from the server. Item 1 is chosen, and
        // its name must begin with the bank's name.
        screen.findViewById(R.id.updata_query).performClick();
        Spinner branches = screen.findViewById(R.id.updata_branch);
        waitFor(() -> branches.getAdapter() != null);
        branches.setSelection(1);
        String branch = ((BranchData) branches.getAdapter().getItem(1)).getBankBranchName();
        assertTrue(branch, branch.startsWith("中国农业银行"));

        screen.findViewById(R.id.updata_submit).performClick();
        waitFor(screen::isFinishing);
        // Success returns RESULT_OK to the caller and stores both the new card number and the
        // chosen branch at the server.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("6228480000001111", server.user(PHONE).cardNo);
        assertEquals(branch, server.user(PHONE).branchName);
    }

    @Test
    public void aCardNumberChangedAfterItsBranchQueryIsNotSubmitted() {
        String card = server.user(PHONE).cardNo;
        UpdataInfoActivity screen = open(UpdataInfoActivity.class, "name", "张三", "idcard", "11010519491231002X");
        type(screen, R.id.updata_cardnum, "6228480000001111");
        screen.findViewById(R.id.updata_query).performClick();
        Spinner branches = screen.findViewById(R.id.updata_branch);
        waitFor(() -> branches.getAdapter() != null);
        // Changing the number after the query makes the lookup stale, so submit must be refused
        // with a toast.
        type(screen, R.id.updata_cardnum, "6222021234567890");
        screen.findViewById(R.id.updata_submit).performClick();
        assertEquals("请先查询开户支行", ShadowToast.getTextOfLatestToast());
        // card was read before the screen opened, so equality shows nothing was written.
        assertEquals(card, server.user(PHONE).cardNo);
    }

    @Test
    public void theCertificationShowsTheServersHolderAndCardAndLeadsToTheMerchantPhotos() {
        AccountAuthActivity screen = open(AccountAuthActivity.class);
        TextView info = screen.findViewById(R.id.auth_info);
        // Waits until the info text holds the card number the server has for PHONE, then checks
        // the holder's name is in it too.
        waitFor(() -> info.getText().toString().contains(server.user(PHONE).cardNo));
        assertTrue(info.getText().toString().contains("张三"));

        screen.findViewById(R.id.auth_merchant_btn).performClick();
        // Only the started intent is checked; Robolectric does not launch the camera screen
        // itself.
        assertEquals("com.ixnezo.shoushua.activity.AuthMerchantCameraActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreadMessageOpensInItsScreenAndIsReadWhenThatScreenSaysSo() {
        MessageCountActivity screen = open(MessageCountActivity.class);
        ListView list = screen.findViewById(R.id.message_list);
        waitFor(() -> list.getAdapter() != null);
        HomeMessageData newest = (HomeMessageData) list.getAdapter().getItem(0);
        // An unread message's row is its title prefixed with "[未读] ".
        assertEquals("[未读] " + newest.getTitle(), row(list, 0));

        // Clicking row 0 must start MsgContentActivity with state "0" and the message as a
        // Parcelable extra, keyed by HomeMessageData's simple class name.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent content = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.ixnezo.shoushua.activity.MsgContentActivity", content.getComponent().getClassName());
        assertEquals("0", content.getStringExtra("state"));
        HomeMessageData message = content.getParcelableExtra(HomeMessageData.class.getSimpleName());
        assertEquals(newest.getContent(), message.getContent());

        // Sending action.message stands in for the content screen reporting the message as read;
        // the list must then drop the prefix.
        screen.sendBroadcast(new Intent("action.message"));
        waitFor(() -> row(list, 0).equals(newest.getTitle()));
    }

    @Test
    public void settingsShowMyInfoKeepThePushChoiceAtTheServerAndSignOutToTheLoginScreen() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.setting_myinfo_ll).performClick();
        MyInfoActivity info = next(settings, MyInfoActivity.class);
        AppServer.User me = server.user(PHONE);
        // My info loads from the server; waiting for the settlement card field confirms the data
        // arrived before the name is compared.
        waitFor(() -> me.cardNo.equals(((TextView) info.findViewById(R.id.info_jiesuanka)).getText().toString()));
        assertEquals(me.name, ((TextView) info.findViewById(R.id.info_name)).getText().toString());
        info.findViewById(R.id.updata_info).performClick();
        // The edit button must carry the ID number to UpdataInfoActivity as the idcard extra.
        assertEquals(me.idCard, next(info, UpdataInfoActivity.class).getIntent().getStringExtra("idcard"));

        settings.findViewById(R.id.check_updata_ll).performClick();
        // The update check must answer with a toast saying this is already the latest version.
        waitFor(() -> "当前已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        settings.findViewById(R.id.about_us_ll).performClick();
        next(settings, AboutUsActivity.class);

        settings.findViewById(R.id.setting_push_ll).performClick();
        SettingPushActivity push = next(settings, SettingPushActivity.class);
        TextView pushButton = push.findViewById(R.id.push_btn);
        // The button offers 关 闭 while push is on. After the click a freshly opened screen offers 开
        // 启, so the choice outlived the screen that made it.
        waitFor(() -> "关 闭".equals(pushButton.getText().toString()));
        pushButton.performClick();
        waitFor(push::isFinishing);
        TextView again = open(SettingPushActivity.class).findViewById(R.id.push_btn);
        waitFor(() -> "开 启".equals(again.getText().toString()));

        settings.findViewById(R.id.sign_out_btn).performClick();
        // Sign-out finishes the settings screen at once and starts the login screen,
        // AuthenticatorActivity.
        assertTrue(settings.isFinishing());
        next(settings, AuthenticatorActivity.class);
    }
}
