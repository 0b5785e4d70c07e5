/*
 * Shows the result screen after a payment: success or failure, amount, order number, payment type,
 * fee, opening time and a saving percentage, with entries that lead to settlement details, the
 * service phone, account verification or an upgrade page. initView reads the logged-in user and
 * the intent extras, fills the fixed fields at once and sends two requests: a fee list and a
 * level/rate update. Both answers come back through onReceivedData, told apart by apiId. The fee
 * text is filled from the first answer, and info fills the saving percentage from the second. The
 * state field set in initView later decides what the bill entry does in onClick.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.CashFeeData;
import com.ixnezo.shoushua.data.LeverUpdate;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Lirun_TishiActivity extends BaseActionBarActivity implements
        View.OnClickListener, HttpEngine.DataListener {

    private LinearLayout prent_ll;
    private ImageView return_btn;
    private ImageView pay_detail_state_img;
    private TextView pay_detail_state_tv;
    private TextView pay_detail_money;
    private TextView pay_detail_money1;
    private TextView pay_detail_order;
    private TextView pay_detail_type;
    private TextView pay_detail_fee;
    private TextView pay_detail_time;
    private TextView pay_detail_bill;
    private TextView pay_detail_save;
    private TextView pay_detail_return;
    private LinearLayout pay_detail_bill_ll;
    private LinearLayout pay_detail_join_ll;
    private LinearLayout pay_detail_money_ll;
    private LinearLayout pay_detail_join;
    private Button tips_submit;
    private LinearLayout tips_ll;
    /**
     * A non-empty value passed in the intent marks a failed transaction and is shown in place of
     * the amount.
     */
    private String message = "";
    private String money;
    private String order;
    /**
     * Set to "1" after a failed transaction and "2" after a successful one; onClick reads it to
     * choose between billing details and dialing the service phone.
     */
    private String state;
    private UserData userData;
    private String type;
    private String fee;
    private int save;
    /**
     * Filled only by the apiId 35 response and read only by info.
     */
    private LeverUpdate leverUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lirun__tishi);


        initView();
    }

    private void initView() {
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // Without a valid account signature the activity finishes at once, and none of the views,
        // listeners or requests below are set up.
        if (HandBrushUtil.checkAccountSign(this, userData) == false) {
            finish();
        } else {

            prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
            fullScreen(this, prent_ll);
            return_btn = (ImageView) findViewById(R.id.return_btn);
            return_btn.setOnClickListener(this);
            pay_detail_state_img = (ImageView) findViewById(R.id.pay_detail_state_img);
            pay_detail_state_tv = (TextView) findViewById(R.id.pay_detail_state_tv);
            pay_detail_money = (TextView) findViewById(R.id.pay_detail_money);
            pay_detail_money1 = (TextView) findViewById(R.id.pay_detail_money1);
            pay_detail_order = (TextView) findViewById(R.id.pay_detail_order);
            pay_detail_type = (TextView) findViewById(R.id.pay_detail_type);
            pay_detail_fee = (TextView) findViewById(R.id.pay_detail_fee);
            pay_detail_time = (TextView) findViewById(R.id.pay_detail_time);
            pay_detail_bill = (TextView) findViewById(R.id.pay_detail_bill);
            pay_detail_bill.setOnClickListener(this);
            pay_detail_return = (TextView) findViewById(R.id.pay_detail_return);
            pay_detail_save = (TextView) findViewById(R.id.pay_detail_save);
            pay_detail_return.setOnClickListener(this);
            pay_detail_bill_ll = (LinearLayout) findViewById(R.id.pay_detail_bill_ll);
            pay_detail_money_ll = (LinearLayout) findViewById(R.id.pay_detail_money_ll);
            pay_detail_join = (LinearLayout) findViewById(R.id.pay_detail_join);
            pay_detail_join.setOnClickListener(this);
            pay_detail_join_ll = (LinearLayout) findViewById(R.id.pay_detail_join_ll);

            Date date = new Date();
            // The time shown is when this screen opens, not when the payment happened; the pattern
            // puts a hyphen between the day and the hour.
            SimpleDateFormat dataTime = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
            pay_detail_time.setText("" + dataTime.format(date));

            money = getIntent().getStringExtra("money");
            order = getIntent().getStringExtra("order");
            type = getIntent().getStringExtra("type");
            message = getIntent().getStringExtra("message");

            // The fee request goes out only when an amount was passed, and then type must be
            // non-null. The type picks the channel code: "1" for cardless, "2" for WeChat Pay, "3"
            // for Alipay. Any other type sends nothing, so the fee text keeps its layout value.
            if (!TextUtils.isEmpty(money)) {

                if (type.equals("无卡支付")) {
                    HandBrushHttpEngine.getInstance().cashFeelist(this, money, "1", userData.getSaruNum());
                } else if (type.equals("微信支付")) {
                    HandBrushHttpEngine.getInstance().cashFeelist(this, money, "2", userData.getSaruNum());
                } else if (type.equals("支付宝支付")) {

                    HandBrushHttpEngine.getInstance().cashFeelist(this, money, "3", userData.getSaruNum());
                }

            }
            pay_detail_type.setText(type);
            pay_detail_order.setText(order);
            // The level update is requested on every path, so info can run even when no amount was
            // given.
            HandBrushHttpEngine.getInstance().leverupdate(this, userData.getSaruNum(), userData.getCustomerLevel());
            // A non-empty message takes precedence over the amount: the failure branch hides the
            // amount row, shows the message and relabels the bill entry as contacting support.
            if (!TextUtils.isEmpty(message)) {
                pay_detail_state_img.setImageResource(R.drawable.pay_detail_fail);
                pay_detail_state_tv.setText("交易失败");
                pay_detail_state_tv.setTextColor(getResources().getColor(R.color.orange_color));
                pay_detail_money1.setVisibility(View.VISIBLE);
                pay_detail_money_ll.setVisibility(View.GONE);
                pay_detail_money1.setText(message);
                pay_detail_bill.setText("联系客服");
                state = "1";
            } else {
                pay_detail_state_img.setImageResource(R.drawable.pay_detail_success);
                pay_detail_state_tv.setText("交易成功");
                pay_detail_state_tv.setTextColor(getResources().getColor(R.color.green));
                pay_detail_money_ll.setVisibility(View.VISIBLE);
                pay_detail_money1.setVisibility(View.GONE);
                pay_detail_money.setText(money);
                pay_detail_bill.setText("查看结算详情");
                state = "2";
            }

            tips_submit = (Button) findViewById(R.id.tips_submit);
            tips_ll = (LinearLayout) findViewById(R.id.tips_ll);
            tips_submit.setOnClickListener(this);

            // Users with renMark 4 see only the verification tip. Otherwise the bill entry is
            // shown, and the upgrade entry is shown only for customer level "1".
            if (userData.getRenMark() == 4) {
                tips_ll.setVisibility(View.VISIBLE);
            } else {
                tips_ll.setVisibility(View.GONE);
                if (userData.getCustomerLevel().equals("1")) {
                    pay_detail_bill_ll.setVisibility(View.VISIBLE);
                    pay_detail_join_ll.setVisibility(View.VISIBLE);
                } else {
                    pay_detail_bill_ll.setVisibility(View.VISIBLE);
                    pay_detail_join_ll.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.return_btn:
                finish();
                break;
            case R.id.tips_submit:
                intent = new Intent(Lirun_TishiActivity.this, AccountAuthActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.pay_detail_bill:
                // Both branches of initView set state, so it is non-null once this listener is
                // attached. "2" opens the settlement details for this order; anything else dials
                // support.
                if (state.equals("2")) {
                    intent = new Intent(Lirun_TishiActivity.this, BillingDetailsActivity.class);
                    intent.putExtra("order", order);
                    intent.putExtra("type", "1");
                    startActivity(intent);
                } else {
                    String contactPhone = userData.getServicePhone();
                    Uri uri = Uri.parse("tel:" + contactPhone);
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call.
                    intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                }
                break;

            case R.id.pay_detail_return:
                finish();
                break;
            case R.id.pay_detail_join:
                intent = new Intent(Lirun_TishiActivity.this, WoyaoShengjiActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 is treated as a lost connection for either request and stops all further
        // handling of that response.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
            return;
        }
        switch (apiId) {
            // Level "1" customers see handFee1 and every other level sees handFee2. A null object
            // shows the server-connection failure toast instead.
            case 67:
                if (object != null) {
                    CashFeeData cashFeeData = (CashFeeData) object;
                    if (userData.getCustomerLevel().equals("1")) {
                        pay_detail_fee.setText("￥" + cashFeeData.getHandFee1());
                    } else {
                        pay_detail_fee.setText("￥" + cashFeeData.getHandFee2());
                    }
                } else {
                    UtilDialog.showNormalToast(getResources().getString(
                            com.gokuai.library.R.string.tip_connect_server_failed));
                }
                break;
            case 35:
                // A null object here is ignored without any message, leaving the saving text
                // unchanged.
                if (object != null) {
                    leverUpdate = (LeverUpdate) object;
                    info();
                }
                break;
        }

    }

    /**
     * Converts six rates to percentages rounded half-up to two decimals. It then shows how much
     * lower the second rate of the chosen pair is than the first, as a whole percent truncated
     * toward zero. For example, 0.006 and 0.0045 become 0.60 and 0.45, and (0.60 - 0.45) / 0.60 *
     * 100 gives "25%"; 0.60 and 0.50 give 16.67, shown as "16%".
     */
    private void info() {

        double wuka1rate = leverUpdate.getRate21() * 100;
        // new BigDecimal(double) takes the exact stored binary value of the product, so rounding
        // applies to that value rather than to its printed form.
        wuka1rate = new BigDecimal(wuka1rate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double wuka2rate = leverUpdate.getRate22() * 100;
        wuka2rate = new BigDecimal(wuka2rate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double weixin1 = leverUpdate.getRate31() * 100;
        weixin1 = new BigDecimal(weixin1).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double weixin2 = leverUpdate.getRate32() * 100;
        weixin2 = new BigDecimal(weixin2).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double jisuan1 = leverUpdate.getRate41() * 100;
        jisuan1 = new BigDecimal(jisuan1).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double jisuan2 = leverUpdate.getRate42() * 100;
        jisuan2 = new BigDecimal(jisuan2).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Cardless payments compare rate41 with rate42, WeChat Pay rate21 with rate22, and Alipay
        // rate31 with rate32. Any other type leaves the saving text as it was.
        if (type.equals("无卡支付")) {

            // If the first rate of the pair rounds to zero, the double division yields NaN or an
            // infinity, and the int cast turns that into 0 or an int extreme.
            int shenqinajin = (int) ((jisuan1 - jisuan2) / jisuan1 * 100);
            pay_detail_save.setText(String.valueOf(shenqinajin) + "%");
        } else if (type.equals("微信支付")) {

            int shenqinajin = (int) ((wuka1rate - wuka2rate) / wuka1rate * 100);
            pay_detail_save.setText(String.valueOf(shenqinajin) + "%");
        } else if (type.equals("支付宝支付")) {

            int shenqinajin = (int) ((weixin1 - weixin2) / weixin1 * 100);
            pay_detail_save.setText(String.valueOf(shenqinajin) + "%");
        }
    }

    /**
     * DataListener requires the request start and end callbacks, but both are empty here, so no
     * progress is shown while either request runs.
     */
    @Override
    public void onRequestStart(int apiId) {

    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
