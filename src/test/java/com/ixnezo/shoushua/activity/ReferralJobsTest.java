/*
 * End-to-end tests that log in through the real login screen and walk the customer, profit,
 * upgrade, agent and promotion screens against the test server. State is built first with direct
 * HandBrushHttpEngine calls (register, certify, pay), and the UI is then walked with small helpers
 * that tap a view and take the screen it starts. Failure paths point the engine's static server
 * address at a stopped server, and the @Before method resets it for each test. Because the engine
 * is a singleton, each registration or sign-in changes whose data later getUserData calls return.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.HomeMessageData;
import com.ixnezo.shoushua.data.LirunData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.server.AppServer;
import com.kaxiaozhu.four.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Jobs 4 to 6 from the login screen on: customers and profits, upgrades and agents, promotion. */
public class ReferralJobsTest extends SignedInScreenTest {
    private final HandBrushHttpEngine engine = HandBrushHttpEngine.getInstance();

    /** Nobody is signed in: each job starts on the login screen. */
    @Before
    @Override
    public void signIn() {
        // Only points the engine at the test server; each job logs in itself, through the UI or
        // the engine.
        HandBrushHttpEngine.URL_API_SERVER = server.url();
    }

    /** A new user under the referrer, with a certified name and settlement card if asked. */
    private UserData register(String phone, String referrer, boolean certified) {
        // Registration needs the SMS code the server issued for this phone, so the code is
        // requested first.
        send(l -> engine.obtainAuthCode(l, phone, "0", "53"));
        UserData user = (UserData) send(l -> engine.regist(l, phone, "abc123", referrer, server.lastSmsCode(phone), "53"));
        // Certification adds a name, ID and settlement card; the customer counts below tell
        // certified users from uncertified ones.
        if (certified) {
            send(l -> engine.authInfo(l, user.getSaruNum(), phone, "6222021234567890", "李四", "11010519491231002X",
                    "102000000001", "中国工商银行北京市分行营业部"));
        }
        return user;
    }

    private static MainActivity logIn(String phone, String password) {
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account_edit)).setText(phone);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        // Fills in and submits the real login form; the returned main screen is the one the login
        // click leads to.
        login.findViewById(R.id.login_btn).performClick();
        return next(login, MainActivity.class);
    }

    /** The intent of the screen the last tap started, which must be the given one. */
    private static Intent started(Activity from, Class<? extends Activity> screen) {
        // Waits until something has been started, then takes it; peeking first keeps the wait from
        // using up the intent.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if the tap led to another screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T tap(Activity on, int view, Class<T> screen) {
        on.findViewById(view).performClick();
        return next(on, screen);
    }

    private static void tab(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // Idling the main looper lets the tab's switch finish before its views are used.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of a list whose item is the label (or has it as title). */
    private static void tapRow(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Message lists hold HomeMessageData items, matched by title; other lists hold the
            // label itself.
            if (label.equals(item instanceof HomeMessageData ? ((HomeMessageData) item).getTitle() : item)) {
                // getChildAt counts only visible children, so the first visible position is
                // subtracted to get the child for position i.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // When no row matches, the test fails with the label as the message.
        throw new AssertionError(label);
    }

    /** The address of a server that has stopped: requests to it fail as with no network. */
    private static String gone() throws IOException {
        // Starting and stopping at once gives a URL with nothing serving it, so requests to it
        // fail to connect.
        AppServer gone = AppServer.start(0);
        gone.stop();
        return gone.url();
    }

    private static int rows(PullToRefreshListView list) {
        // A missing adapter counts as zero rows, so waits on a count keep waiting.
        return list.getRefreshableView().getAdapter() == null ? 0 : list.getRefreshableView().getAdapter().getCount();
    }

    /** Pulls the list up at its last row, as for the next page. */
    private static void pullUp(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        // Selecting the last row and idling 100 ms lets the list settle at its end before the
        // drag.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        // Down at y 300, then move to y 100 and up at y 100: an upward drag of 200 pixels at x 50,
        // all stamped with one time.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
    }

    /** Pays what the screen orders through the channel's QR code; the QR screen's intent. */
    private static Intent payByQr(Activity screen, int channel, int submit) {
        // The channel is chosen before submit, which must start the QR screen; its id extra is the
        // order number, which is marked paid at once so the QR screen finds the order paid when it
        // is built.
        screen.findViewById(channel).performClick();
        screen.findViewById(submit).performClick();
        Intent pay = started(screen, QRCodeActivity.class);
        server.markPaid(pay.getStringExtra("id"));
        return pay;
    }

    private static MsgContentActivity message(MainActivity main, String title) {
        // Switches to the main tab first, because the message entry is on it.
        tab(main, R.id.rb_main);
        MessageCountActivity messages = tap(main, R.id.main_message, MessageCountActivity.class);
        ListView list = messages.findViewById(R.id.message_list);
        // The message list fills only after its request returns; tapping earlier would find no
        // rows.
        waitFor(() -> list.getAdapter() != null);
        tapRow(list, title);
        return next(messages, MsgContentActivity.class);
    }

    @Test
    public void customersAreCountedByLevelListedByPageAndRedeemedAndTheirProfitIsWithdrawn() throws IOException {
        String me = "13900000400";
        // The user under test is a certified referral of the seed account; its saru number is used
        // at the end to read its profit balance.
        String saru = register(me, PHONE, true).getSaruNum();
        String buyer = register("13900000410", me, true).getSaruNum();
        // Ten more referrals, numbered 11 to 20 on the prefix, and only 11 to 14 are certified;
        // with the buyer that makes 11 direct customers, 5 of them certified.
        for (int i = 11; i <= 20; i++) {
            register("139000004" + i, me, i < 15);
        }
        // The buyer's paid upgrade is what gives the user under test the 29.7 profit checked
        // further down.
        FacePayData order = (FacePayData) send(l -> engine.weChatFacePay(l, "9900", buyer, "U"));
        server.markPaid(order.getOrderNo());

        MainActivity main = logIn(me, "abc123");
        tab(main, R.id.rb_account);
        // The timestamp text on the account tab shows that its data has loaded, and its entries
        // are used only after that.
        waitFor(() -> text(main, R.id.account_recomm_wenan_time).startsWith("最近更新"));
        MyCustomerActivity customers = tap(main, R.id.recomm_customer, MyCustomerActivity.class);
        waitFor(() -> text(customers, R.id.yiji_shuliang).equals("累计共11个"));
        // No second-level customers exist because none of the eleven referred anyone, and the
        // agent block stays hidden at this level.
        assertEquals("累计共0个", text(customers, R.id.erji_shuliang));
        assertEquals("当前直推5个认证客户", text(customers, R.id.progesss_value1));
        assertEquals(View.GONE, customers.findViewById(R.id.mycustomer_agent_ll).getVisibility());

        MyCustomerItemActivity direct = tap(customers, R.id.yijikehu_ll, MyCustomerItemActivity.class);
        PullToRefreshListView list = direct.findViewById(R.id.kehu_list);
        // The first page holds 10 of the 11 customers, so one more page is needed.
        waitFor(() -> rows(list) == 10);
        assertEquals("11个", text(direct, R.id.mycustomer_count));
        // a pull-up whose request fails ends, and the next one asks for the same page
        HandBrushHttpEngine.URL_API_SERVER = gone();
        pullUp(list);
        waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        HandBrushHttpEngine.URL_API_SERVER = server.url();
        pullUp(list);
        waitFor(() -> rows(list) == 11);
        // The certified filter reloads the list to the five certified customers and updates the
        // count.
        direct.findViewById(R.id.mycustomer_yirenzheng).performClick();
        waitFor(() -> rows(list) == 5);
        assertEquals("5个", text(direct, R.id.mycustomer_count));

        // Redeeming with these customers must succeed, finish the screen and leave the engine's
        // user at level 2.
        customers.findViewById(R.id.jian).performClick();
        waitFor(customers::isFinishing);
        assertEquals("兑换成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("2", engine.getUserData().getCustomerLevel());

        MyProfiteActivity profit = tap(main, R.id.recomm_profite, MyProfiteActivity.class);
        // 29.7 is the share from the buyer's upgrade, and the records list then holds exactly that
        // one upgrade.
        waitFor(() -> text(profit, R.id.lirun_zongji1).equals("29.7"));
        MyProfiteDetailsActivity records = tap(profit, R.id.myprofite_join_tv, MyProfiteDetailsActivity.class);
        records.findViewById(R.id.profite_details_update).performClick();
        PullToRefreshListView upgrades = records.findViewById(R.id.profite_details_list);
        waitFor(() -> rows(upgrades) == 1);
        // The click at position 0 passes no view; the detail must show the buyer's order number.
        upgrades.getRefreshableView().performItemClick(null, 0, 0);
        ProfiteDetailActivity detail = next(records, ProfiteDetailActivity.class);
        waitFor(() -> text(detail, R.id.order_detail_order).equals(order.getOrderNo()));
        assertEquals("升级黄金级", text(detail, R.id.order_detail_type));

        MyProfiteItemActivity withdraw = tap(profit, R.id.lirun_submit1, MyProfiteItemActivity.class);
        // Submitting without editing the amount must withdraw everything, leaving the CUSTOMER
        // balance on the server at zero.
        withdraw.findViewById(R.id.profite_item_submit).performClick();
        waitFor(withdraw::isFinishing);
        assertEquals(0, ((LirunData) send(l -> engine.profitedetail(l, saru, "CUSTOMER"))).getCurrentBalance(), 0.001);
    }

    @Test
    public void tapsOnScreensWhoseFirstReplyFailedStartNothing() throws IOException {
        String me = "13900000700";
        // The new user is signed in only through the engine, so the screens opened below load its
        // data without any UI login.
        register(me, PHONE, false);
        send(l -> engine.SignIn(l, me, "abc123", "53"));
        // From here every request fails, so each screen's first load fails, and the taps below
        // must start nothing.
        HandBrushHttpEngine.URL_API_SERVER = gone();
        JoinDailiActivity agent = open(JoinDailiActivity.class);
        agent.findViewById(R.id.join_agent_jin_ll).performClick();
        agent.findViewById(R.id.join_agent_yin_ll).performClick();
        open(MyCustomerActivity.class, "saru", saru(), "type", "CUSTOMER").findViewById(R.id.jian).performClick();
        open(MyProfiteActivity.class, "type", "CUSTOMER").findViewById(R.id.lirun_submit1).performClick();
        open(WoyaoShengjiActivity.class).findViewById(R.id.update_submit).performClick();
        FuwuUpdateActivity update = open(FuwuUpdateActivity.class);
        update.findViewById(R.id.choice_weixin).performClick();
        update.findViewById(R.id.fuwu_shengji_submit).performClick();
        // Only the last screen's started intent is checked; the earlier taps must simply not
        // throw.
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void eachPaidUpgradeRaisesTheLevelSeenAfterTheNextSignIn() {
        String me = "13900000500";
        register(me, PHONE, true);
        MainActivity main = logIn(me, "abc123");
        MyRateActivity rate = tap(main, R.id.main_rate, MyRateActivity.class);
        // A newly certified user starts at the lowest level.
        waitFor(() -> text(rate, R.id.my_rate_level).equals("当前等级：普通级"));

        // The partner upgrade is reached through the join image on the real-name message.
        WoyaoShengjiActivity partner = tap(message(main, "实名认证"), R.id.message_join_iv, WoyaoShengjiActivity.class);
        waitFor(() -> text(partner, R.id.update_submit).equals("购买99元优惠券 成为创业合伙人"));
        Intent pay = payByQr(partner, R.id.choice_weixin, R.id.update_submit);
        // The QR screen must receive the 99 shown on the button.
        assertEquals("99", pay.getStringExtra("amountString"));
        // The order was already marked paid, so the QR screen built from the intent turns to the
        // paid state.
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, pay).setup().get();
        waitFor(() -> text(qr, R.id.qrcode_state).equals("支付成功"));
        // the paid code has the upgrade screen sign in again, behind its loading dialog
        waitFor(() -> "2".equals(engine.getUserData().getCustomerLevel()) && !ShadowDialog.getLatestDialog().isShowing());
        partner.findViewById(R.id.update_submit).performClick();
        // Once the user is a partner, tapping again must be refused with a toast.
        waitFor(() -> "您已是创业合伙人！".equals(ShadowToast.getTextOfLatestToast()));

        tab(main, R.id.rb_more);
        tapRow(main.findViewById(R.id.more_list), "我要升级");
        FuwuUpdateActivity update = next(main, FuwuUpdateActivity.class);
        // After the partner upgrade the next tier costs 199; it is paid the same way, but its QR
        // screen is not built.
        waitFor(() -> text(update, R.id.fuwu_money).equals("199"));
        assertEquals("199", payByQr(update, R.id.choice_weixin, R.id.fuwu_shengji_submit).getStringExtra("amountString"));

        JoinDailiActivity agent = tap(message(main, "实名认证"), R.id.message_join_iv, JoinDailiActivity.class);
        waitFor(() -> text(agent, R.id.agent_submit).equals("支付5000元 加入金代理"));
        // The agent screen opens on the 5000 tier; choosing the other tier switches the button to
        // 2000.
        agent.findViewById(R.id.join_agent_yin_ll).performClick();
        assertEquals("支付2000元 加入银代理", text(agent, R.id.agent_submit));
        // Paying through choice_zhifubao must send type alipay to the QR screen.
        assertEquals("alipay", payByQr(agent, R.id.choice_zhifubao, R.id.agent_submit).getStringExtra("type"));

        // A fresh login reloads the level from the server, and the last paid upgrade, the 2000
        // tier, is what shows.
        MyRateActivity after = tap(logIn(me, "abc123"), R.id.main_rate, MyRateActivity.class);
        waitFor(() -> text(after, R.id.my_rate_level).equals("当前等级：银代理"));
    }

    @Test
    public void thePromotionToolsOpenFromTheTabsShareTextsByPageAndInvitePickedContacts() {
        MainActivity main = logIn(PHONE, "123456");
        main.findViewById(R.id.main_paymentRedbag).performClick();
        // Each entry point is checked only by the screen it starts and by its name or role extra.
        assertEquals("交易红包", started(main, DetailsWebActivity.class).getStringExtra("name"));
        tab(main, R.id.rb_setting);
        main.findViewById(R.id.fuwu_jingwai).performClick();
        started(main, OffshoreTransactionsActivity.class);
        tab(main, R.id.rb_account);
        waitFor(() -> text(main, R.id.account_recomm_wenan_time).startsWith("最近更新"));
        main.findViewById(R.id.account_recomm_zhengce).performClick();
        assertEquals("AGENT", started(main, PromotionActivity.class).getStringExtra("role"));
        main.findViewById(R.id.recomm_redbag).performClick();
        assertEquals("每日红包", started(main, DetailsWebVideoActivity.class).getStringExtra("name"));

        ShareWenAnActivity texts = tap(main, R.id.account_recomm_wenan, ShareWenAnActivity.class);
        PullToRefreshListView list = texts.findViewById(R.id.listview1);
        // Pages come back as 5, then 10, then 12 rows; the pull-up at 12 gets nothing more and
        // shows a toast, and the count stays at 12.
        for (int shown : new int[]{5, 10, 12}) {
            waitFor(() -> rows(list) == shown);
            pullUp(list);
        }
        waitFor(() -> "已无更多信息！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, rows(list));

        tab(main, R.id.rb_more);
        tapRow(main.findViewById(R.id.more_list), "我要赚钱");
        MakeMoneyActivity tools = next(main, MakeMoneyActivity.class);
        int[] buttons = {R.id.make_money_erweima_ll, R.id.make_money_h5_ll, R.id.make_money_fenxiang_ll,
                R.id.make_money_other_ll, R.id.make_money_wenan_ll, R.id.make_money_dongtai_ll};
        Class<?>[] screens = {RecommErweimaActivity.class, FuwuTequanActivity.class, FuwuRecommActivity.class,
                OtherRegistActivity.class, ShareWenAnActivity.class, IndustryNewsActivity.class};
        // buttons[i] must start screens[i]; asSubclass makes each class fit the started helper.
        for (int i = 0; i < buttons.length; i++) {
            tools.findViewById(buttons[i]).performClick();
            started(tools, screens[i].asSubclass(Activity.class));
        }

        // The contacts provider ignores its query arguments and always returns the same three rows
        // with name and number columns.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor phones = new MatrixCursor(new String[]{"display_name", "data1"});
                // This number is stored with spaces, and the final assertion expects it without
                // them.
                phones.addRow(new Object[]{"李四", "139 0000 0601"});
                phones.addRow(new Object[]{"王五", "13900000602"});
                phones.addRow(new Object[]{"赵六", "13900000603"});
                return phones;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The provider is registered before the invite screen opens, so the contact query goes to
        // it.
        SmsInviteActivity invite = tap(tools, R.id.make_money_ziyuan_ll, SmsInviteActivity.class);
        ListView contacts = invite.findViewById(R.id.listview);
        ShadowLooper.idleMainLooper();
        // Picks the first and third contacts; the server must record exactly their numbers, in
        // that order, as invited by the seed account.
        for (int i : new int[]{0, 2}) {
            contacts.performItemClick(contacts.getChildAt(i), i, i);
        }
        invite.findViewById(R.id.sms_invite_submit).performClick();
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("13900000601", "13900000603"), server.invited(PHONE));
    }
}
