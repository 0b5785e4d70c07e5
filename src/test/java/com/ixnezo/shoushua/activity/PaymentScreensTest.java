/*
 * Drives the payment screens end to end against the test server. Each test seeds state by calling
 * HandBrushHttpEngine request methods through the inherited send helper, opens a screen with the
 * extras its caller would pass, waits on visible text or toasts, and then checks the server's
 * records. QR codes are checked by decoding the shown bitmap with ZXing, which needs NATIVE
 * graphics mode so bitmaps hold real pixels. Helpers chain: upgradeOrder registers a referral, and
 * registering signs that referral in, so tests that later act as the seed account sign it in again
 * first.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.NetResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The payment screens against the server stand-in, opened with the extras their callers pass. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentScreensTest extends SignedInScreenTest {
    /**
     * The engine is a singleton, so the user held after the latest sign-in is what getUserData
     * returns in every helper and test below.
     */
    private final HandBrushHttpEngine engine = HandBrushHttpEngine.getInstance();

    /**
     * The tests rely on this call making the given account the engine's current user, as the later
     * getUserData calls show.
     */
    private UserData signIn(String phone, String password) {
        return (UserData) send(l -> engine.SignIn(l, phone, password, "53"));
    }

    /**
     * Reads the ImageView's bitmap back as ARGB ints and decodes it as a QR code; decode throws
     * when no code is found, which fails the test.
     */
    private static String qrText(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One int per pixel, so width times height covers the whole image; the stride passed next
        // equals the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader looks for a
        // code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void theFixedReceivingCodeIsTheQrOfItsUrlWithTheMerchant() throws Exception {
        // The fixed receiving code must encode the url extra verbatim, with the name and merchant
        // extras shown beside it.
        Activity screen = open(WodeErweimaActivity.class, "url", "http://127.0.0.1/pay?sn=P270000001",
                "saru", "M800101", "saruName", "张三");
        assertEquals("http://127.0.0.1/pay?sn=P270000001", qrText((ImageView) screen.findViewById(R.id.wode_erweima_img)));
        assertEquals("张三", text(screen, R.id.wode_erweima_name));
        assertEquals("商户号 M800101", text(screen, R.id.wode_erweima_saru));
    }

    /** A new user referred by the seed account, signed in. */
    private UserData registerReferral(String phone) {
        // The SMS code is requested first, and lastSmsCode reads back what the server issued for
        // this phone so regist can use it; result code 0 is the success both calls must return.
        assertEquals(0, ((UserData) send(l -> engine.obtainAuthCode(l, phone, "0", "53"))).getResultCode().intValue());
        String code = server.lastSmsCode(phone);
        // PHONE sits in the referrer position, so the new user is placed under the seed account.
        assertEquals(0, ((UserData) send(l -> engine.regist(l, phone, "abc123", PHONE, code, "53"))).getResultCode().intValue());
        return signIn(phone, "abc123");
    }

    /** The seed account's card payment through its reader; the reference number. */
    private String collect(String amount) {
        // Binds the reader serial to the current user's merchant number before collecting, then
        // sends a card payment with fixed track, KSN and expiry values.
        UserData u = engine.getUserData();
        send(l -> engine.banderDeviceSn(l, "10000002", u.getSaruNum()));
        NetResult paid = (NetResult) send(l -> engine.merchatCollection(l, u.getSaruNum(), u.getTermNum(), "1",
                u.getIinvnum(), u.getLordnum(), amount, "6222021234567890=2512", "KSN01", null, "02", "01", "2512",
                "0612345FFFFFFFFF", null));
        // The collection must return result code "00"; its reference number ties the sign screen
        // and the bill detail to this one payment.
        assertEquals("00", paid.getResultCode());
        return paid.getCankaohao();
    }

    /** An upgrade of a new referral by WeChat QR code; its order. */
    private FacePayData upgradeOrder(String phone) {
        UserData u = registerReferral(phone);
        // The order returned here carries the order number and the code URL that the QR screen
        // tests read.
        FacePayData order = (FacePayData) send(l -> engine.weChatFacePay(l, "9900", u.getSaruNum(), "U"));
        assertEquals(0, order.getResultCode().intValue());
        return order;
    }

    /**
     * Returns -1 while no adapter is set, so a wait on a row count keeps waiting instead of
     * failing on null.
     */
    private static int rows(Activity screen, int list) {
        ListView view = (ListView) screen.findViewById(list);
        return view.getAdapter() == null ? -1 : view.getAdapter().getCount();
    }

    private static String rowText(Activity screen, int list, int row, int id) {
        // getChildAt sees only laid-out rows, so callers first wait for getChildCount to reach the
        // row they read.
        return ((TextView) ((ListView) screen.findViewById(list)).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void anUpgradeQrCodeTurnsPaidWhenTheServerIsPaidAndReloadsTheAccount() throws Exception {
        FacePayData order = upgradeOrder("13900000011");
        // The intent repeats what the paying screen passes: the order under its simple class name,
        // the amount, the channel, the upgrade type, and the order number as id.
        Intent intent = new Intent().putExtra(FacePayData.class.getSimpleName(), order).putExtra("amountString", "99")
                .putExtra("type", "weChatPay").putExtra("upType", "2").putExtra("id", order.getOrderNo());
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        assertEquals(order.getCodeUrl(), qrText((ImageView) screen.findViewById(R.id.qrcode_img)));
        assertEquals("￥99", text(screen, R.id.qrcode_amount));
        int[] polls = new int[1];
        // The condition turns true only on its hundredth evaluation, so the state below is read
        // after 100 checks with the order still unpaid.
        until(() -> ++polls[0] >= 100);
        assertEquals("请扫描二维码完成支付", text(screen, R.id.qrcode_state));

        // Only after the server marks the order paid may the state change; the account broadcast
        // and the level from a fresh sign-in show that the account was reloaded.
        server.markPaid(order.getOrderNo());
        until(() -> text(screen, R.id.qrcode_state).equals("支付成功"));
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action.account".equals(i.getAction())));
        // Signing in again reads the level from the server, so this proves the upgrade was
        // recorded there and not only shown.
        assertEquals("2", signIn("13900000011", "abc123").getCustomerLevel());
    }

    @Test
    public void aProfitShowsTheOrderItCameFromAndCanBeWithdrawnOnce() {
        FacePayData order = upgradeOrder("13900000012");
        // The referral's paid upgrade is what creates the profit that the seed account sees below.
        server.markPaid(order.getOrderNo());
        // registerReferral left the referral signed in, so the seed account must be current again
        // for the detail and balance to be its own.
        signIn(PHONE, "123456");
        Activity detail = open(ProfiteDetailActivity.class, "order", order.getOrderNo(), "type", "升级返佣",
                "type1", "AGENT", "money", "29.7");
        until(() -> text(detail, R.id.order_detail_order).equals(order.getOrderNo()));
        assertEquals("￥99.00", text(detail, R.id.order_detail_amount));
        assertEquals("升级黄金级", text(detail, R.id.order_detail_type));

        String saru = engine.getUserData().getSaruNum();
        // The balance is read from the server, so the refused amount below is exactly one more
        // than what can be withdrawn.
        double balance = ((com.ixnezo.shoushua.data.LirunData) send(l -> engine.profitedetail(l, saru, "AGENT"))).getCurrentBalance();
        Activity withdraw = open(MyProfiteItemActivity.class, "money", String.valueOf(balance), "customerType", "AGENT");
        assertEquals(String.valueOf(balance), ((EditText) withdraw.findViewById(R.id.profite_item_money)).getText().toString());
        ((EditText) withdraw.findViewById(R.id.profite_item_money)).setText(String.valueOf(balance + 1));
        withdraw.findViewById(R.id.profite_item_submit).performClick();
        until(() -> "提现金额不正确".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) withdraw.findViewById(R.id.profite_item_money)).setText("29.7");
        withdraw.findViewById(R.id.profite_item_submit).performClick();
        until(withdraw::isFinishing);
        assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
        double after = ((com.ixnezo.shoushua.data.LirunData) send(l -> engine.profitedetail(l, saru, "AGENT"))).getCurrentBalance();
        // The doubles are compared within 0.001 because balance - 29.7 is not exact in binary
        // floating point.
        assertEquals(balance - 29.7, after, 0.001);
    }

    @Test
    public void aTypedAmountIsTakenWithASavedCardAndShowsInTheBill() {
        Activity input = open(PaymentInputActivity.class, "type", "nocard");
        ((EditText) input.findViewById(R.id.payment_amount)).setText("0");
        input.findViewById(R.id.payment_next).performClick();
        until(() -> "请输入正确的金额".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) input.findViewById(R.id.payment_amount)).setText("120.5");
        input.findViewById(R.id.payment_next).performClick();
        Intent next = shadowOf(input).getNextStartedActivity();
        assertEquals(NoCardActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric does not launch started activities itself, so the started intent is replayed
        // into a new NoCardActivity.
        NoCardActivity pay = Robolectric.buildActivity(NoCardActivity.class, next).setup().get();
        assertEquals("￥120.5", text(pay, R.id.nocard_amount));
        // Waits until the adapter holds at least two saved cards and two rows are laid out before
        // submitting.
        until(() -> rows(pay, R.id.nocard_list) >= 2 && ((ListView) pay.findViewById(R.id.nocard_list)).getChildCount() >= 2);
        pay.findViewById(R.id.nocard_submit).performClick();
        until(pay::isFinishing);
        // The result screen is built from the intent that NoCardActivity started before it
        // finished.
        Activity result = Robolectric.buildActivity(Lirun_TishiActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
        assertEquals("交易成功", text(result, R.id.pay_detail_state_tv));
        assertEquals("120.5", text(result, R.id.pay_detail_money));

        Activity bill = open(BillActivity.class);
        until(() -> rows(bill, R.id.bill_list) > 0 && ((ListView) bill.findViewById(R.id.bill_list)).getChildCount() > 0);
        // The first bill row must be this payment, with the amount formatted to two decimals,
        // 120.5 shown as 120.50, and the pending state.
        assertEquals("120.50", rowText(bill, R.id.bill_list, 0, R.id.dingdan_amout2));
        assertEquals("待到账", rowText(bill, R.id.bill_list, 0, R.id.dingdan_zhuangtai));
        bill.findViewById(R.id.bill_tab_redbag).performClick();
        until(() -> rows(bill, R.id.bill_list) > 0 && ((ListView) bill.findViewById(R.id.bill_list)).getChildCount() > 0);
        // On the red-bag tab the new entry is read from the last row, and its amount keeps the
        // typed form 120.5.
        assertEquals("120.5", rowText(bill, R.id.bill_list, rows(bill, R.id.bill_list) - 1, R.id.pay_redbag_money));
        assertEquals("领取红包", rowText(bill, R.id.bill_list, rows(bill, R.id.bill_list) - 1, R.id.pay_redbag_btn));
    }

    @Test
    public void aReaderOrderIsPaidWithTheChosenSavedCard() {
        String saru = engine.getUserData().getSaruNum();
        // deviceShop creates a reader order for the current user and returns its soId, which the
        // payment screen then pays under type shopOrder.
        String soId = ((UserData) send(l -> engine.deviceShop(l, saru, "张三", PHONE, "北京市北京市", "长安街1号",
                "MPOS刷卡器", "1", "99"))).getSoId();
        NoCardActivity pay = open(NoCardActivity.class, "type", "shopOrder", "amount", "99.0", "soId", soId);
        until(() -> ((ListView) pay.findViewById(R.id.nocard_list)).getChildCount() >= 2);
        ((ListView) pay.findViewById(R.id.nocard_list)).getChildAt(1).findViewById(R.id.nocard_choose_cardbg_ll).performClick();
        until(() -> NoCardActivity.currenItem == 1);
        pay.findViewById(R.id.nocard_submit).performClick();
        until(pay::isFinishing);
        // server.paid proves the order was settled on the server, not only that the screen closed.
        assertTrue(server.paid(soId));
    }

    @Test
    public void aCardIsSavedOnceTheServerAcceptsIt() {
        Activity add = open(NoCardInputActivity.class);
        // The name field must already hold the expected cardholder name when the screen opens.
        assertEquals("张三", ((EditText) add.findViewById(R.id.nocard_input_name)).getText().toString());
        ((EditText) add.findViewById(R.id.nocard_input_cardnum)).setText("6259650100998877");
        ((EditText) add.findViewById(R.id.nocard_input_phone)).setText(PHONE);
        ((EditText) add.findViewById(R.id.nocard_input_expdate)).setText("0929");
        ((EditText) add.findViewById(R.id.nocard_input_cvv2)).setText("12");
        // A two-digit CVV2 is refused with a toast and leaves the screen open; the three-digit
        // value then goes through.
        add.findViewById(R.id.nocard_input_submit).performClick();
        until(() -> "安全码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.nocard_input_cvv2)).setText("123");
        add.findViewById(R.id.nocard_input_submit).performClick();
        until(add::isFinishing);
        // RESULT_OK tells the caller a card was added, and the server's card list is then queried
        // to show the card was stored.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // getcardinfo comes back as a raw list, so each element is cast to NoCardInfo when it is
        // matched.
        java.util.List<?> cards = (java.util.List<?>) send(l -> engine.getcardinfo(l, engine.getUserData().getSaruNum(), "1"));
        assertTrue(cards.stream().anyMatch(c -> "6259650100998877".equals(((com.ixnezo.shoushua.data.NoCardInfo) c).getCardNum())));
    }

    @Test
    public void theCardholderSignsForThePaymentsReferenceNumber() {
        String refNo = collect("50.0");
        SignActivity sign = open(SignActivity.class, "sn", "KSN01", "money", "50.0", "refer_num", refNo,
                "cardNum", "6222021234567890");
        // Only the last four digits of the card number are shown, after three masked groups.
        assertEquals("**** **** **** 7890", text(sign, R.id.sign_card));
        sign.findViewById(R.id.sign_submit).performClick();
        // Submitting before signOn has drawn a signature must be refused with a toast.
        until(() -> "请持卡人签名".equals(ShadowToast.getTextOfLatestToast()));
        signOn(sign);
        until(sign::isFinishing);
        assertEquals("签名已上传", ShadowToast.getTextOfLatestToast());

        // Type "2" opens the settlement view of the detail screen, which the title check confirms.
        Activity detail = open(BillingDetailsActivity.class, "order", refNo, "type", "2");
        until(() -> text(detail, R.id.order_detail_order).equals(refNo));
        assertEquals("结算详情", detail.getTitle().toString());
        assertEquals("￥50.00", text(detail, R.id.order_detail_amount));
        assertEquals("刷卡收款", text(detail, R.id.order_detail_type));
    }

    @Test
    public void theRatesShowTheUsersLevelAndTheAgentRatesOfEachChannel() {
        Activity screen = open(MyRateActivity.class);
        // The level and agent fees are checked only once the rate list holds its five rows.
        until(() -> rows(screen, R.id.my_rate_list) == 5);
        assertEquals("当前等级：金代理", text(screen, R.id.my_rate_level));
        assertEquals("金代理 5000 元，银代理 2000 元", text(screen, R.id.my_rate_money));
    }

    @Test
    public void theReferralCodeOpensTheSignUpPageAndListsTheCertifiedReferralsRedBag() throws Exception {
        UserData referral = registerReferral("13900000013");
        // The referral is certified with name, ID and settlement card so that it appears with a
        // red bag on the referrer's screen.
        send(l -> engine.authInfo(l, referral.getSaruNum(), "13900000013", "6222021234567890", "李四",
                "11010519491231002X", "102000000001", "中国工商银行北京市分行营业部"));
        signIn(PHONE, "123456");
        Activity screen = open(RecommErweimaActivity.class, "name", "张三", "phone", PHONE);
        // The referral QR must encode the server's sign-up URL carrying the referrer's phone.
        assertEquals(server.url() + "/mobile/html/regist?recommPhone=" + PHONE,
                qrText((ImageView) screen.findViewById(R.id.recomm_erweima_img)));
        until(() -> ((ListView) screen.findViewById(R.id.recomm_list)).getChildCount() > 0);
        ListView list = (ListView) screen.findViewById(R.id.recomm_list);
        boolean found = false;
        // Other referrals may be listed too, so every laid-out row is scanned for this account,
        // and the matching row must show the red-bag button text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("账号：13900000013".equals(rowText(screen, R.id.recomm_list, i, R.id.recomm_redbag_account))) {
                assertEquals("领取红包", rowText(screen, R.id.recomm_list, i, R.id.recomm_redbag_btn));
                found = true;
            }
        }
        assertTrue(found);
    }
}
