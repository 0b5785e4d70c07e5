/*
 * Robolectric tests that drive the app screen by screen against the test server, from the login
 * screen through certification, payment without a reader, upgrades, records and saved cards. next
 * takes the app's queued start intents until one targets the wanted class, then builds that screen
 * from the intent. back hands a finished screen's result to its caller. shoot stands in for the
 * camera by passing CameraActivity a generated JPEG. Each test registers or uses its own phone
 * number and logs in through AuthenticatorActivity.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Base64Util;
import com.kaxiaozhu.four.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import myapplication.FileUtil;
import myapplication.camera.CameraActivity;

/** Certification, paying without a reader, and the records and cards, each from the login screen on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewUserJobsTest extends SignedInScreenTest {

    @Before
    @Override
    public void signIn() {
        // Overrides the inherited signIn so no session exists up front. It only points the HTTP
        // engine at the test server and grants the permissions, so CameraActivity opens without a
        // prompt.
        HandBrushHttpEngine.URL_API_SERVER = server.url();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static MainActivity logIn(String phone, String password) {
        // Logs in through the real screen, so the app's own sign-in path and session setup are
        // exercised.
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        type(login, R.id.account_edit, phone);
        type(login, R.id.password_edit, password);
        login.findViewById(R.id.login_btn).performClick();
        return next(MainActivity.class);
    }

    /** The next screen of that class the app starts, started. */
    private static <T extends Activity> T next(Class<T> screen) {
        // A one-element array, because the lambda passed to until cannot assign a local variable.
        Intent[] found = new Intent[1];
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> {
            // Drains started intents until one targets the class. Intents for other classes are
            // consumed and dropped: with SearchBankActivity then CameraActivity queued, asking for
            // CameraActivity discards the first.
            for (Intent i; found[0] == null && (i = app.getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        // Building from the found intent passes its extras (such as outputFilePath) to the screen.
        // setup runs it through create, start and resume.
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    private static void back(Activity caller, Activity callee) {
        // Passing the callee's starting intent lets Robolectric match the request code the caller
        // used in startActivityForResult.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The camera screen the caller opened takes a JPEG with the text on it. */
    private static void shoot(Activity caller, String text) {
        CameraActivity camera = next(CameraActivity.class);
        // A 64 by 48 gray JPEG with the text bytes appended after it. The assertions after each
        // shoot expect the server to read those bytes back. An empty text leaves a plain JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] marks = text.getBytes(StandardCharsets.UTF_8);
        jpeg.write(marks, 0, marks.length);
        // onPictureTaken never uses its Camera parameter, so null is enough.
        camera.onPictureTaken(jpeg.toByteArray(), null);
        back(caller, camera);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs work that the click posted to the main looper before the test's next step.
        ShadowLooper.idleMainLooper();
    }

    private static int rows(Activity screen, int list) {
        // Counts the rows laid out on screen, not the adapter's item count.
        return ((ListView) screen.findViewById(list)).getChildCount();
    }

    private static void more(MainActivity main, String row) {
        click(main, R.id.rb_more);
        ListView list = main.findViewById(R.id.more_list);
        // Clicks every row whose item equals the label, so the menu adapter's items must be those
        // strings.
        for (int i = 0; i < list.getCount(); i++) {
            if (row.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Types the amount of a payment without a reader on the home tab; the saved-card screen. */
    private static NoCardActivity payWithoutCard(MainActivity main, String amount) {
        click(main, R.id.main_nocardPayment);
        PaymentInputActivity input = next(PaymentInputActivity.class);
        type(input, R.id.payment_amount, amount);
        click(input, R.id.payment_next);
        return next(NoCardActivity.class);
    }

    /** The QR screen turns paid once the payment channel tells the server. */
    private static void payQr(QRCodeActivity qr, String title, String amount) {
        assertEquals(title, qr.getTitle().toString());
        assertEquals("￥" + amount, text(qr, R.id.qrcode_amount));
        // Advances four seconds of looper time. The QR screen must still show its waiting state
        // after that.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("请扫描二维码完成支付", text(qr, R.id.qrcode_state));
        assertTrue(server.markPaid(qr.getIntent().getStringExtra("id")));
        // Each poll advances another three seconds, so the screen's periodic status check can see
        // the payment the server was told about.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            return text(qr, R.id.qrcode_state).equals("支付成功");
        });
    }

    /**
     * Overrides the class's NATIVE graphics mode for this test only.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aNewUserCertifiesWithPhotosTheServerReadsThenSendsTheMerchantPhotos() {
        String phone = "13900000071";
        register(phone);
        MainActivity main = logIn(phone, "abc123");
        click(main, R.id.main_nocardPayment);
        // An uncertified user's payment tap shows a dialog. Its positive button leads to the
        // certification screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountAuthCheckActivity check = next(AccountAuthCheckActivity.class);
        // The banks spinner gets its adapter only once the bank list has loaded. Taking photos
        // before that would race it.
        until(() -> ((Spinner) check.findViewById(R.id.banks_sp)).getAdapter() != null);

        click(check, R.id.auth_camera_btn);
        shoot(check, "name=李四;idcard=11010519491231002X");
        until(() -> text(check, R.id.auth_account_name).equals("李四"));
        assertEquals("11010519491231002X", text(check, R.id.auth_account_idcard));
        click(check, R.id.auth_camera_next);
        // Advances one second of looper time after moving on from the ID card step, before the
        // bank card photo.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(check, R.id.auth_account_bank_camera);
        shoot(check, "card=6228480000001111");
        until(() -> text(check, R.id.auth_account_cardnum).equals("6228480000001111"));

        click(check, R.id.auth_account_zhihang);
        SearchBankActivity search = next(SearchBankActivity.class);
        type(search, R.id.search_edit, "杭州");
        ((EditText) search.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView branches = search.findViewById(R.id.bank_list);
        until(() -> branches.getCount() == 1);
        branches.performItemClick(null, 0, 0);
        // The chosen branch comes back as the search screen's result and must appear in the branch
        // field.
        back(check, search);
        assertEquals("中国农业银行杭州市分行营业部", text(check, R.id.auth_account_zhihang));

        click(check, R.id.auth_bankcard_next);
        AccountAuthActivity status = next(AccountAuthActivity.class);
        // The server has the user certified (renMark 1) by the time the status screen starts.
        assertEquals(1, server.user(phone).renMark);
        until(() -> text(status, R.id.auth_info).contains("6228480000001111"));
        assertTrue(text(status, R.id.auth_info).contains("李四"));

        click(status, R.id.auth_merchant_btn);
        AuthMerchantCameraActivity photos = next(AuthMerchantCameraActivity.class);
        click(photos, R.id.merchant_camera_submit);
        // Submitting with no photos fails on the first one, the business licence, before any
        // upload.
        assertEquals("营业执照不可为空", ShadowToast.getTextOfLatestToast());
        // All five photo buttons each open the camera, and each empty shot returns through back.
        for (int id : new int[]{R.id.camera_zhizhao, R.id.camera_mentou, R.id.camera_jingying, R.id.camera_shouyin,
                R.id.camera_card}) {
            click(photos, id);
            shoot(photos, "");
        }
        click(photos, R.id.merchant_camera_submit);
        until(photos::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The app's cached user data must also show renMark 1. Only then does the payment tap skip
        // the dialog and open the amount screen.
        until(() -> HandBrushHttpEngine.getInstance().getUserData().getRenMark() == 1);
        click(main, R.id.main_nocardPayment);
        next(PaymentInputActivity.class);
    }

    @Test
    public void aFullSizePhotoStaysInItsFileAndTheResultFitsTheBinderBuffer() {
        // A 4 MiB photo must land whole in the file. Meanwhile the result intent parcels to under
        // 1 MiB, the size of Android's binder transaction buffer.
        File file = FileUtil.getSaveFile(RuntimeEnvironment.getApplication());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("outputFilePath", file.getPath()).putExtra("contentType", "bankCard")).setup().get();
        camera.onPictureTaken(new byte[4 * 1024 * 1024], null);
        assertEquals(4 * 1024 * 1024, file.length());
        Parcel parcel = Parcel.obtain();
        shadowOf(camera).getResultIntent().writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 1024 * 1024);
    }

    @Test
    public void aCertifiedUserPaysWithANewCardThenUpgradesByAlipayQr() {
        String phone = "13900000072";
        register(phone);
        HandBrushHttpEngine engine = HandBrushHttpEngine.getInstance();
        // Registration, sign-in and certification go straight through the engine here, so this
        // test starts from a certified account.
        send(l -> engine.SignIn(l, phone, "abc123", "53"));
        send(l -> engine.authInfo(l, saru(), phone, "6222021234567890", "王五", "11010519491231002X",
                "102000000001", "中国工商银行北京市分行营业部"));
        MainActivity main = logIn(phone, "abc123");
        NoCardActivity pay = payWithoutCard(main, "19.99");
        click(pay, R.id.nocard_add);
        NoCardInputActivity card = next(NoCardInputActivity.class);
        assertEquals("王五", text(card, R.id.nocard_input_name));
        type(card, R.id.nocard_input_cardnum, "6228360100998877");
        type(card, R.id.nocard_input_phone, phone);
        type(card, R.id.nocard_input_expdate, "0929");
        type(card, R.id.nocard_input_cvv2, "321");
        click(card, R.id.nocard_input_submit);
        until(card::isFinishing);
        back(pay, card);
        // The card saved on the input screen must show as the one row in the saved-card list
        // before paying.
        until(() -> rows(pay, R.id.nocard_list) == 1);
        click(pay, R.id.nocard_submit);

        Lirun_TishiActivity result = next(Lirun_TishiActivity.class);
        assertEquals("交易成功", text(result, R.id.pay_detail_state_tv));
        assertEquals("19.99", text(result, R.id.pay_detail_money));
        until(() -> text(result, R.id.pay_detail_fee).equals("￥0.13"));
        click(result, R.id.pay_detail_join);
        WoyaoShengjiActivity upgrade = next(WoyaoShengjiActivity.class);
        until(() -> !text(upgrade, R.id.uptate1).isEmpty());
        click(upgrade, R.id.choice_zhifubao);
        click(upgrade, R.id.update_submit);
        payQr(next(QRCodeActivity.class), "支付宝扫码支付", "99");
        // Paying the QR upgrade raises the user's level on the server to 2.
        assertEquals("2", server.user(phone).level);
    }

    @Test
    public void theSeedMerchantsTradeShowsInItsRecordsAndACardIsDeletedAndAnotherRepaid() {
        // The seed account already has two saved cards, which the payment screen must list.
        MainActivity main = logIn(PHONE, "123456");
        NoCardActivity pay = payWithoutCard(main, "50");
        until(() -> rows(pay, R.id.nocard_list) == 2);
        click(pay, R.id.nocard_submit);
        Lirun_TishiActivity result = next(Lirun_TishiActivity.class);
        until(() -> text(result, R.id.pay_detail_fee).equals("￥0.29"));
        click(result, R.id.pay_detail_bill);
        BillingDetailsActivity trade = next(BillingDetailsActivity.class);
        until(() -> text(trade, R.id.order_detail_amount).equals("￥50.00"));
        assertEquals("无卡收款", text(trade, R.id.order_detail_type));

        click(main, R.id.main_bill);
        BillActivity bill = next(BillActivity.class);
        until(() -> rows(bill, R.id.bill_list) > 0);
        assertEquals("50.00", ((TextView) ((ListView) bill.findViewById(R.id.bill_list)).getChildAt(0)
                .findViewById(R.id.dingdan_amout2)).getText().toString());

        more(main, "结算记录");
        JieSuanActivity records = next(JieSuanActivity.class);
        ExpandableListView groups = records.findViewById(R.id.expandableListView2);
        until(() -> groups.getChildCount() > 1);
        // Position 1 in the expanded list view, the first child under the first group, opens its
        // settlement detail.
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        BillingDetailsActivity settled = next(BillingDetailsActivity.class);
        assertEquals("结算详情", settled.getTitle().toString());
        until(() -> text(settled, R.id.order_detail_amount).equals("￥50.00"));

        more(main, "我的信用卡");
        CreditCardListActivity cards = next(CreditCardListActivity.class);
        until(() -> rows(cards, R.id.credit_card_list) == 2 && text(cards, R.id.card_name).equals("张三"));
        ((ListView) cards.findViewById(R.id.credit_card_list)).getChildAt(0).findViewById(R.id.tv_delete).performClick();
        until(() -> rows(cards, R.id.credit_card_list) == 1);

        more(main, "信用卡账单");
        BankaBillActivity bills = next(BankaBillActivity.class);
        until(() -> rows(bills, R.id.banka_bill_list) == 1);
        ListView billList = bills.findViewById(R.id.banka_bill_list);
        billList.performItemClick(billList.getChildAt(0), 0, 0);
        CreditRepaymentActivity repay = next(CreditRepaymentActivity.class);
        assertEquals("招商银行", text(repay, R.id.credit_bankname));
        // The repayment screen masks all but the last four digits of the card number.
        assertEquals("**** **** **** 6677", text(repay, R.id.credit_number));
        type(repay, R.id.credit_money, "19.99");
        click(repay, R.id.huankuan_weixin);
        click(repay, R.id.credit_submit);
        payQr(next(QRCodeActivity.class), "信用卡还款", "19.99");
        more(main, "信用卡账单");
        BankaBillActivity repaid = next(BankaBillActivity.class);
        until(() -> rows(repaid, R.id.banka_bill_list) == 1);
        assertEquals("已还款 ￥19.99", ((TextView) ((ListView) repaid.findViewById(R.id.banka_bill_list)).getChildAt(0)
                .findViewById(R.id.banka_bill_repaid)).getText().toString());

        click(main, R.id.rb_setting);
        click(main, R.id.fuwu_zhengxin);
        // The credit query screen's submit opens the web view screen.
        click(next(CreditTipsActivity.class), R.id.credit_query_submit);
        next(ZhengxinWebviewActivity.class);
    }

    @Test
    public void theSignatureButtonsBoundByButterKnifeReturnTheSignature700PixelsWide() {
        TakeNowSignatureActivity sign = open(TakeNowSignatureActivity.class, "amount", "50.00", "referNum", "000000000101");
        assertEquals("￥50.00", text(sign, R.id.amount));
        // Clears the signature pad, then submits. The result must still hold an image.
        click(sign, R.id.reset_btn);
        click(sign, R.id.submit_btn);
        assertTrue(sign.isFinishing());
        byte[] jpeg = shadowOf(sign).getResultIntent().getByteArrayExtra("bitmap");
        // The signature comes back as JPEG bytes 700 pixels wide. bankImgString must be the Base64
        // of exactly those bytes.
        assertEquals(700, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(Base64Util.encode(jpeg), shadowOf(sign).getResultIntent().getStringExtra("bankImgString"));
    }
}
