package com.ixnezo.shoushua.Pay_UN.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.shoushua.activity.JieSuanActivity;
import com.ixnezo.shoushua.activity.PaymentInputActivity;
import com.ixnezo.shoushua.activity.ReaderScreenTest;
import com.ixnezo.shoushua.activity.SignActivity;
import com.ixnezo.shoushua.data.common;
import com.kaxiaozhu.four.R;
import com.zaldalia.p27.reader.P27Reader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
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
        reader = new P27Reader("MPOS-10000001", ADDRESS, "10000001", "KSN0000000001");
    }

    /** From the start: the More tab's card payment of the amount, on the reader the scan finds. */
    private Pay_UNActivity payByCard(String phone, String password, String amount) {
        PaymentInputActivity input = fromTheStart(phone, password, "刷卡收款", PaymentInputActivity.class);
        ((EditText) input.findViewById(R.id.payment_amount)).setText(amount);
        input.findViewById(R.id.payment_next).performClick();
        return connect(next(input, Pay_UNActivity.class));
    }

    /** Taps the reader the scan finds; the screen once the reader has its keys and waits for a card. */
    private Pay_UNActivity connect(Pay_UNActivity pay) {
        reader.advertise(pay, (short) -60);
        ListView readers = pay.findViewById(R.id.bluebooth_lv);
        until(() -> readers.getChildCount() == 1);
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
    private static common latestTrade() {
        ExpandableListView records = open(JieSuanActivity.class).findViewById(R.id.expandableListView2);
        until(() -> records.getExpandableListAdapter() != null);
        return (common) records.getExpandableListAdapter().getChild(0, 0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aSwipedCardIsPaidSignedForAndListedInTheSettlementRecords() {
        Pay_UNActivity pay = payByCard(PHONE, "123456", "12.50");
        reader.swipe(TRACK2, null);
        assertEquals("6222021234567890123", enterPin(pay));
        until(pay::isFinishing);

        SignActivity sign = next(pay, SignActivity.class);
        View pad = sign.findViewById(R.id.sign_pad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 120, 60, 0));
        sign.findViewById(R.id.sign_submit).performClick();
        until(sign::isFinishing);
        assertEquals("签名已上传", ShadowToast.getTextOfLatestToast());

        common trade = latestTrade();
        assertEquals(sign.getIntent().getStringExtra("refer_num"), trade.getOrder());
        assertEquals("12.50", trade.getAmt());
    }

    /** The overseas cardholder's details come from the caller; no screen of the app asks for them. */
    @Test
    public void anInsertedChipCardPaysAnOverseasTakingOfItsAmount() {
        super.signIn();
        Intent overseas = new Intent().putExtra("amount", 88.8f).putExtra("type", "2").putExtra("area", "英国")
                .putExtra("jingwai_phone", "13900000099").putExtra("jingwai_name", "Smith")
                .putExtra("jingwai_idcard", "11010519491231002X");
        Pay_UNActivity pay = connect(Robolectric.buildActivity(Pay_UNActivity.class, overseas).setup().get());
        reader.insert(TRACK2.replace("=2512101", "=2512201"), "01");
        enterPin(pay);
        until(pay::isFinishing);
        assertEquals("交易成功", ShadowToast.getTextOfLatestToast());
        common trade = latestTrade();
        assertEquals("境外收款", trade.getType());
        assertEquals("88.80", trade.getAmt());
    }

    @Test
    public void aCardThatNeverComesEndsThePayment() {
        Pay_UNActivity pay = payByCard(PHONE, "123456", "5");
        until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return pay.isFinishing();
        });
        assertEquals("请求超时···", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewUserWithoutAReaderIsRefusedAndTheScreenEnds() {
        register("13900000031");
        Pay_UNActivity pay = payByCard("13900000031", "abc123", "5");
        reader.swipe(TRACK2, null);
        enterPin(pay);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先绑定刷卡器", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pay.isFinishing());
    }
}
