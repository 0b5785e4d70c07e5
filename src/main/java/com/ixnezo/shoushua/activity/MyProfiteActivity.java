/*
 * Shows the signed-in user's profit summary for either the agent or the customer side, and lets
 * the user switch sides, open the detail list, or move on with the current balance. onCreate reads
 * the "type" extra to pick the starting side, sizes the ring chart and wires the clicks. It then
 * checks the account sign and, if the check passes, requests profit detail through
 * HandBrushHttpEngine with this activity as the listener. The reply arrives in onReceivedData as
 * api 37, which stores it in mDate and fills the ring, the animated counters and the day totals.
 * onRequestStart and onRequestEnd wrap each request in a modal loading dialog, and customerType is
 * shared state: the tabs change it, and both the detail screen and the balance hand-over read it.
 */
package com.ixnezo.shoushua.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.LirunData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Constants;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.ixnezo.shoushua.views.NumberBeat;
import com.ixnezo.shoushua.views.RoundRateView;

import java.math.BigDecimal;

public class MyProfiteActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener {
    private LoadingDialog dialog;
    private NumberBeat xinzeng;
    private NumberBeat weiti;
    private TextView zongji;
    private UserData userData;
    private TextView submit;
    private int count = 20;
    private TextView agent;
    private TextView rebate;
    private String type;
    /**
     * The side now shown, "AGENT" or "CUSTOMER". onCreate sets it first, the two tabs change it,
     * and it is passed on to the detail and balance screens.
     */
    private String customerType = "";
    private int counts = 100;
    private LinearLayout prent_ll;
    private TextView myprofite_join_tv, profite_zuori, profite_qianri;
    private ImageView myprofite_return;
    private LinearLayout success_fail;
    private TextView success_fail1;
    private int PAGE_SIZE = 10;
    private int page = 1;
    private String stateType = "0";
    private String phone;
    private TextView zongji1;
    private NumberBeat weiti1;
    private ImageView submit1;
    private RoundRateView lirun_xinzeng1;
    /**
     * The latest api 37 result. It stays null until the first reply arrives, and the balance
     * button checks for that.
     */
    private LirunData mDate;
    private LinearLayout list_header;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofite);
        dialog = new LoadingDialog(this);

        success_fail = (LinearLayout) findViewById(R.id.success_fail);
        success_fail1 = (TextView) findViewById(R.id.success_fail1);

        type = getIntent().getStringExtra("type");
        phone = getIntent().getStringExtra("phone");

        // Any type other than "AGENT" is treated as the customer side. The first request still
        // sends the raw type string unchanged.
        if (type.equals("AGENT")) {
            customerType = "AGENT";
            success_fail.setVisibility(View.VISIBLE);
            success_fail1.setVisibility(View.GONE);
        } else {
            customerType = "CUSTOMER";
            success_fail.setVisibility(View.GONE);
            success_fail1.setVisibility(View.VISIBLE);
        }

        lirun_xinzeng1 = (RoundRateView) findViewById(R.id.lirun_xinzeng1);
        // The ring chart is a square of displayWidth / 2.8 pixels, shifted right by displayWidth /
        // 7.5. On a 1080-pixel-wide display that gives 385 by 385 with a 144 margin, since the int
        // cast truncates.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (Constants.displayWidth / 2.8), (int) (Constants.displayWidth / 2.8));
        params.leftMargin = (int) (Constants.displayWidth / 7.5);
        params.gravity = Gravity.CENTER;
        lirun_xinzeng1.setLayoutParams(params);
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(MyProfiteActivity.this, prent_ll);
        agent = (TextView) findViewById(R.id.agent);
        rebate = (TextView) findViewById(R.id.rebate);
        myprofite_join_tv = (TextView) findViewById(R.id.myprofite_join_tv);
        profite_zuori = (TextView) findViewById(R.id.myprofite_zuori);
        profite_qianri = (TextView) findViewById(R.id.myprofite_qianri);
        myprofite_return = (ImageView) findViewById(R.id.myprofite_return);

        myprofite_return.setOnClickListener(this);
        myprofite_join_tv.setOnClickListener(this);
        agent.setOnClickListener(this);
        rebate.setOnClickListener(this);
        zongji1 = (TextView) findViewById(R.id.lirun_zongji1);
        weiti1 = (NumberBeat) findViewById(R.id.lirun_weiti1);
        submit1 = (ImageView) findViewById(R.id.lirun_submit1);
        // mDate is only set once api 37 returns data, so a tap before then does nothing. This
        // screen finishes after handing over the balance.
        submit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDate == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("money", String.valueOf(mDate.getCurrentBalance()));
                intent.putExtra("customerType", customerType);
                intent.setClass(MyProfiteActivity.this, MyProfiteItemActivity.class);
                startActivity(intent);
                finish();
            }
        });

        userData = HandBrushHttpEngine.getInstance().getUserData();

        // Without a valid account sign the screen closes at once and no request is made. Otherwise
        // the reply comes back to onReceivedData.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
        } else {
            HandBrushHttpEngine.getInstance().profitedetail(this,
                    userData.getSaruNum(), type);
        }
    }


    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 is handled as a lost connection: a dialog is shown and the display keeps its
        // earlier values.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 37) {
            if (object != null) {
                mDate = (LirunData) object;
                double count = mDate.getRedbagBalance() + mDate.getUpgradeBalance() + mDate.getTradeBalance();
                // Each share is its balance over the sum, times 100. For example, redbag 10,
                // upgrade 30 and trade 60 give 10, 30 and 60 percent.
                lirun_xinzeng1.strPercent = new double[]{(mDate.getRedbagBalance() / count) * 100,
                        (mDate.getUpgradeBalance() / count) * 100,
                        (mDate.getTradeBalance() / count) * 100};
                DebugFlag.logBugTracer("1" + (int) ((mDate.getRedbagBalance() / count) * 100) + "2" + (int) ((mDate.getUpgradeBalance() / count) * 100) + "3" + (int) ((mDate.getTradeBalance() / count) * 100));
                // When the sum is zero, the divisions above produce NaN (0/0). This replaces them
                // with a near-even split of the whole ring, so it still draws three segments.
                if (count <= 0) {
                    lirun_xinzeng1.strPercent = new double[]{33, 33, 34};
                }

                // Amounts are rounded half-up to two decimals before display, so 3.456 shows as
                // 3.46. The current balance given to weiti1 skips this rounding.
                double balanceAll = new BigDecimal(mDate.getBalanceAll()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double balanceBeforeYesterday = new BigDecimal(mDate.getBalanceBeforeYesterday()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double balanceYesterday = new BigDecimal(mDate.getBalanceYesterday()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double balanceToday = new BigDecimal(mDate.getBalanceToday()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // Today's figure animates inside the ring, while the two earlier day totals are
                // set as plain text.
                lirun_xinzeng1.showNumberWithAnimation((float) balanceToday);
                weiti1.showNumberWithAnimation((float) mDate.getCurrentBalance());
                zongji1.setText(balanceAll + "");
                profite_qianri.setText(balanceBeforeYesterday + "");
                profite_zuori.setText(balanceYesterday + "");
            }
        }
    }

    @Override
    public void onRequestStart(int i) {
        // Taps outside cannot close the dialog, so it stays up until onRequestEnd.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int i) {
        dialog.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.myprofite_return:
                finish();
                break;
            // Each tab sets customerType, marks itself with its blue half-background, clears the
            // other tab's background and re-requests. The new reply then replaces the ring and
            // totals through onReceivedData.
            case R.id.agent:
                customerType = "AGENT";
                agent.setBackground(getResources().getDrawable(R.drawable.myprofite_btn_blueleft));
                rebate.setBackground(null);
                HandBrushHttpEngine.getInstance().profitedetail(this,
                        userData.getSaruNum(), "AGENT");
                break;
            case R.id.rebate:
                customerType = "CUSTOMER";
                rebate.setBackground(getResources().getDrawable(R.drawable.myprofite_btn_blueright));
                agent.setBackground(null);
                HandBrushHttpEngine.getInstance().profitedetail(this,
                        userData.getSaruNum(), "CUSTOMER");
                break;
            // The detail screen gets the side selected now, which may differ from the original
            // extra.
            case R.id.myprofite_join_tv:
                Intent intent = new Intent(MyProfiteActivity.this, MyProfiteDetailsActivity.class);
                intent.putExtra("type", customerType);
                startActivity(intent);
        }
    }

}
