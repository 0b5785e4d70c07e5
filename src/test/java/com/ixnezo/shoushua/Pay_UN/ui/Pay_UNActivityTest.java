package com.ixnezo.shoushua.Pay_UN.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnezo.shoushua.activity.JieSuanActivity;
import com.ixnezo.shoushua.activity.MainActivity;
import com.ixnezo.shoushua.activity.OffshoreTransactionsActivity;
import com.ixnezo.shoushua.activity.PaymentInputActivity;
import com.ixnezo.shoushua.activity.ReaderScreenTest;
import com.ixnezo.shoushua.activity.SignActivity;
import com.ixnezo.shoushua.data.SettlementRow;
import com.kaxiaozhu.four.R;
import com.zaldalia.p27.reader.P27Reader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Paying by card on the stand-in reader bound to the seed account (SN 10000001). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Pay_UNActivityTest extends ReaderScreenTest {
    private static final String TRACK2 = "6222021234567890123=25121011234567890";
    private P27Reader reader;

    @Before
    public void readerInReach() throws IOException {
        // A new reader per test, so advertisement and card state do not carry over between tests.
        reader = new P27Reader("MPOS-10000001", ADDRESS, "10000001", "KSN0000000001");
    }

    /** From the start: the More tab's card payment of the amount, on the reader the scan finds. */
    private Pay_UNActivity payByCard(String phone, String password, String amount) {
        // Signs in and opens the screen behind the tile labelled 刷卡收款, which must be a
        // PaymentInputActivity.
        PaymentInputActivity input = fromTheStart(phone, password, "刷卡收款", PaymentInputActivity.class);
        ((EditText) input.findViewById(R.id.payment_amount)).setText(amount);
        input.findViewById(R.id.payment_next).performClick();
        // next returns the payment screen that input started, and it is connected before being
        // handed back.
        return connect(next(input, Pay_UNActivity.class));
    }

    /** Taps the reader the scan finds; the screen once the reader has its keys and waits for a card. */
    private Pay_UNActivity connect(Pay_UNActivity pay) {
        // Advertises the reader to the screen so that its scan list shows it as the only row.
        reader.advertise(pay, (short) -60);
        ListView readers = pay.findViewById(R.id.bluebooth_lv);
        until(() -> readers.getChildCount() == 1);
        // Tapping the row starts the connection. The card prompt becoming visible is the sign that
        // the reader is set up and waiting.
        shadowOf(readers).performItemClick(0);
        until(() -> pay.findViewById(R.id.swing_card_ll).getVisibility() == View.VISIBLE);
        assertEquals("请刷卡或插卡操作", text(pay, R.id.toast_txt_btn));
        return pay;
    }

    /** Types the PIN once the card is read; the card number shown. */
    private static String enterPin(Pay_UNActivity pay) {
        until(() -> pay.findViewById(R.id.input_pass_layout).getVisibility() == View.VISIBLE);
        ((EditText) pay.findViewById(R.id.pass_gpv)).setText("123456");
        return text(pay, R.id.card_num_tv);
    }

    /** The newest trade in the settlement records. */
    private static SettlementRow latestTrade() {
        // A fresh records screen is opened each time; child 0 of group 0 is taken as the newest
        // trade.
        ExpandableListView records = open(JieSuanActivity.class).findViewById(R.id.expandableListView2);
        until(() -> records.getExpandableListAdapter() != null);
        return (SettlementRow) records.getExpandableListAdapter().getChild(0, 0);
    }

    @Test
    public void aSwipedCardIsPaidSignedForAndListedInTheSettlementRecords() {
        Pay_UNActivity pay = payByCard(PHONE, "123456", "12.50");
        // A swipe with null as the second argument. The card number shown must be the part of
        // track 2 before '='.
        reader.swipe(TRACK2, null);
        assertEquals("6222021234567890123", enterPin(pay));
        // The payment screen finishes once the trade goes through, and it has started the
        // signature screen.
        until(pay::isFinishing);

        SignActivity sign = next(pay, SignActivity.class);
        signOn(sign);
        until(sign::isFinishing);
        assertEquals("签名已上传", ShadowToast.getTextOfLatestToast());

        SettlementRow trade = latestTrade();
        // The listed trade is matched by the refer_num handed to the signature screen and by its
        // amount.
        assertEquals(sign.getIntent().getStringExtra("refer_num"), trade.getOrder());
        assertEquals("12.50", trade.getAmt());
    }

    /** From the start: 境外交易's 境外收款 with the cardholder from abroad; the trade is listed with its country. */
    @Test
    public void anOverseasChipCardIsPaidFromTheOffshoreScreenAndListedWithItsCountry() {
        MainActivity main = fromTheStart(PHONE, "123456");
        // The offshore entry sits on the settings tab, so the looper is idled after switching tabs
        // before fuwu_jingwai is clicked.
        main.findViewById(R.id.rb_setting).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fuwu_jingwai).performClick();
        OffshoreTransactionsActivity offshore = next(main, OffshoreTransactionsActivity.class);
        offshore.findViewById(R.id.offshore_collect).performClick();
        PaymentInputActivity input = next(offshore, PaymentInputActivity.class);
        ((EditText) input.findViewById(R.id.payment_amount)).setText("88.8");
        ((EditText) input.findViewById(R.id.payment_jingwai_phone)).setText("13900000099");
        ((EditText) input.findViewById(R.id.payment_jingwai_name)).setText("Smith");
        input.findViewById(R.id.payment_next).performClick();
        ShadowLooper.idleMainLooper();
        // The first submit lacks the ID number and area, so it must be refused with a toast and
        // the screen must stay.
        assertEquals("请填写持卡人信息", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.payment_jingwai_idcard)).setText("11010519491231002X");
        ((Spinner) input.findViewById(R.id.payment_area)).setSelection(1);
        input.findViewById(R.id.payment_next).performClick();

        Pay_UNActivity pay = connect(next(input, Pay_UNActivity.class));
        // A chip insert this time, where the first test swiped, using the same track 2 with
        // =2512101 changed to =2512201.
        reader.insert(TRACK2.replace("=2512101", "=2512201"), "01");
        enterPin(pay);
        until(pay::isFinishing);
        assertEquals("交易成功", ShadowToast.getTextOfLatestToast());
        // Reopening the offshore screen from main must show the new trade first.
        main.findViewById(R.id.fuwu_jingwai).performClick();
        ListView trades = next(main, OffshoreTransactionsActivity.class).findViewById(R.id.offshore_list);
        until(() -> trades.getChildCount() > 0);
        assertEquals("美国", ((TextView) trades.getChildAt(0).findViewById(R.id.offshore_type_text)).getText().toString());
        assertEquals("88.8", ((TextView) trades.getChildAt(0).findViewById(R.id.offshore_amout)).getText().toString());
    }

    @Test
    public void aCardThatNeverComesEndsThePayment() {
        Pay_UNActivity pay = payByCard(PHONE, "123456", "5");
        // Each check advances the main looper by one second of fake time, so the screen's card
        // timeout is reached without real waiting.
        until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return pay.isFinishing();
        });
        assertEquals("请求超时···", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewUserWithoutAReaderIsRefusedAndTheScreenEnds() {
        // A freshly registered user has no reader bound, yet the scan still finds the seed
        // account's reader.
        register("13900000031");
        Pay_UNActivity pay = payByCard("13900000031", "abc123", "5");
        reader.swipe(TRACK2, null);
        enterPin(pay);
        // the "正在收款" progress dialog shows first; the refusal follows the reply
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The refusal message must say a reader has to be bound first.
        assertEquals("请先绑定刷卡器", shadowOf(refused).getMessage().toString());
        // Confirming the refusal dialog ends the payment screen.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pay.isFinishing());
    }
}
