/*
 * Lets the user pay to join as a gold or silver agent. initView checks the account, starts the
 * join_agent request and scales the layout to the screen width. The apiId 92 reply fills
 * joinAgents, sets gold as the default tier and fills the benefits list. Taps in onClick change
 * three pieces of shared state: the payment type, the tier price in upMoney, and the highlight of
 * each choice. Submitting either opens NoCardActivity or sends a face-pay request; the apiId 20 or
 * 21 reply then opens QRCodeActivity with the order. A LoadingDialog stays visible between
 * onRequestStart and onRequestEnd.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.JoinAgentAdapter;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.JoinAgent;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.Utils;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.util.ArrayList;

public class JoinDailiActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private LinearLayout prent_ll;
    private UserData userData;
    private ImageView join_daili_submit_return;//返回按钮

    private ImageView agent_bottom_bg_img;
    private ImageView agent_top_bg_img;
    private ImageView nocard_img;
    private ImageView weixin_img;
    private ImageView zhifubao_img;

    private TextView nocard_text;
    private LinearLayout choice_nocard;

    private TextView weixin_text;
    private LinearLayout choice_weixin;

    private TextView zhifubao_text;
    private LinearLayout choice_zhifubao;

    /**
     * Payment method: one of "nocard", "weixin" or "zhifubao", set by the three choice taps and
     * read on submit. It defaults to "nocard", which matches the initial selection.
     */
    private String type = "nocard";

    private Point point;
    private Button agent_submit;

    /**
     * Price of the chosen tier. It stays 0.0 until the apiId 92 reply sets it to the gold price.
     */
    private double upMoney;
    /**
     * Null until the apiId 92 reply arrives; both tier taps check it before reading prices.
     */
    private JoinAgent joinAgents;
    private ListView join_daili_list;
    private JoinAgentAdapter adapter;
    private String name;

    private ImageView join_agent_jin_img;
    private LinearLayout join_agent_jin_ll;

    private ImageView join_agent_yin_img;
    private LinearLayout join_agent_yin_ll;

    private LinearLayout join_agent_choose_ll;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_daili);
        initView();
    }

    private void initView() {
        // Created before the account check and the request, because onRequestStart shows this
        // dialog.
        dialog = new LoadingDialog(this);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // On a failed account check the activity closes before any request or view setup.
        if (!HandBrushUtil.checkAccountSign(JoinDailiActivity.this, userData)) {
            finish();
            return;
        }
        HandBrushHttpEngine.getInstance().join_agent(this, userData.getSaruNum());
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(JoinDailiActivity.this, prent_ll);
        join_daili_submit_return = (ImageView) findViewById(R.id.join_daili_submit_return);
        // Every clickable view registered with this activity is handled in onClick by its id.
        join_daili_submit_return.setOnClickListener(this);

        agent_bottom_bg_img = (ImageView) findViewById(R.id.agent_bg_bottom_img);
        agent_top_bg_img = (ImageView) findViewById(R.id.agent_bg_top_img);
        nocard_img = (ImageView) findViewById(R.id.nocard_img);

        nocard_text = (TextView) findViewById(R.id.nocard_text);

        choice_nocard = (LinearLayout) findViewById(R.id.choice_nocard);
        choice_nocard.setOnClickListener(this);


        weixin_img = (ImageView) findViewById(R.id.weixin_img);

        weixin_text = (TextView) findViewById(R.id.weixin_text);
        choice_weixin = (LinearLayout) findViewById(R.id.choice_weixin);
        choice_weixin.setOnClickListener(this);


        zhifubao_img = (ImageView) findViewById(R.id.zhifubao_img);

        zhifubao_text = (TextView) findViewById(R.id.zhifubao_text);
        choice_zhifubao = (LinearLayout) findViewById(R.id.choice_zhifubao);
        choice_zhifubao.setOnClickListener(this);

        agent_submit = (Button) findViewById(R.id.agent_submit);
        agent_submit.setOnClickListener(this);

        join_daili_list = (ListView) findViewById(R.id.join_daili_list);

        join_agent_jin_img = (ImageView) findViewById(R.id.join_agent_jin_img);
        join_agent_jin_ll = (LinearLayout) findViewById(R.id.join_agent_jin_ll);
        join_agent_jin_ll.setOnClickListener(this);

        join_agent_yin_img = (ImageView) findViewById(R.id.join_agent_yin_img);
        join_agent_yin_ll = (LinearLayout) findViewById(R.id.join_agent_yin_ll);
        join_agent_yin_ll.setOnClickListener(this);


        join_agent_choose_ll = (LinearLayout) findViewById(R.id.join_agent_choose_ll);
        point = new Point();
        // getSize fills point only for the log; getRealSize then overwrites it, and only the real
        // width point.x is used below.
        getWindowManager().getDefaultDisplay().getSize(point);
        Log.d("aaaaaaaaaaaaaaa", "the screen size is " + point.y);
        getWindowManager().getDefaultDisplay().getRealSize(point);
        Log.d("aaaaaaaaaaa", "the screen real size is " + point.x);
        // Heights and margins scale a 750-wide design by point.x, multiplying before dividing so
        // integer division loses only the final fraction. For a 1080 width: top 1080*399/750 =
        // 574, bottom 1080*1213/750 = 1746, choose margin 1080*1030/750 = 1483, list side margins
        // 1080*150/750 = 216.
        int topHeigth = point.x * 399 / 750;
        int bottomHeight = point.x * 1213 / 750;
        agent_bottom_bg_img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight));
        agent_top_bg_img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topHeigth));
        // These casts rely on the layout parents: the choose row sits in a FrameLayout and the
        // list sits in a LinearLayout.
        FrameLayout.LayoutParams chooseParams = (FrameLayout.LayoutParams) join_agent_choose_ll.getLayoutParams();
        chooseParams.setMargins(0, point.x * 1030 / 750, 0, 0);
        chooseParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        chooseParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        join_agent_choose_ll.setLayoutParams(chooseParams);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) join_daili_list.getLayoutParams();
        listParams.setMargins(point.x * 150 / 750, 0, point.x * 150 / 750, 0);
        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        join_daili_list.setLayoutParams(listParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each of the three payment choices sets type, highlights its own icon and text in
            // #4880a1, and resets the other two to #4b4b4b.
            case R.id.choice_nocard:

                type = "nocard";
                this.nocard_img.setImageResource(R.drawable.update_nocard_select);
                this.nocard_text.setTextColor(Color.parseColor("#4880a1"));
                this.weixin_img.setImageResource(R.drawable.update_weixin_normal);
                this.weixin_text.setTextColor(Color.parseColor("#4b4b4b"));
                this.zhifubao_img.setImageResource(R.drawable.update_zhifubao_normal);
                this.zhifubao_text.setTextColor(Color.parseColor("#4b4b4b"));
                break;
            case R.id.choice_weixin:
                type = "weixin";
                this.nocard_img.setImageResource(R.drawable.update_nocard_normal);
                this.nocard_text.setTextColor(Color.parseColor("#4b4b4b"));
                this.weixin_img.setImageResource(R.drawable.update_weixin_select);
                this.weixin_text.setTextColor(Color.parseColor("#4880a1"));
                this.zhifubao_img.setImageResource(R.drawable.update_zhifubao_normal);
                this.zhifubao_text.setTextColor(Color.parseColor("#4b4b4b"));
                break;
            case R.id.join_daili_submit_return:
                finish();
                break;
            // Selecting the gold tier needs no level check; a gold-level user is stopped later at
            // submit.
            case R.id.join_agent_jin_ll:
                if (joinAgents == null) break;
                join_agent_jin_img.setImageResource(R.drawable.join_agent_select);
                join_agent_yin_img.setImageResource(R.drawable.join_agent_noraml);
                // joinAgents is set only by the apiId 92 reply; tapping before it arrives does
                // nothing.
                upMoney = joinAgents.getGoldMoney();
                // The (int) cast drops the fraction in the label only, so 99.9 is shown as 99
                // while upMoney keeps 99.9.
                agent_submit.setText("支付" + (int) upMoney + "元 加入金代理");
                break;
            case R.id.join_agent_yin_ll:
                // A level of "4" or "5" blocks choosing silver, with the toast text naming the
                // current tier. These checks come before the joinAgents null check, so the toast
                // appears even before prices load.
                if (userData.getCustomerLevel().equals("4")) {
                    UtilDialog.showNormalToast("您已经是银代理");
                    break;
                }

                if (userData.getCustomerLevel().equals("5")) {
                    UtilDialog.showNormalToast("您已经是金代理");
                    break;
                }
                if (joinAgents == null) break;
                join_agent_jin_img.setImageResource(R.drawable.join_agent_noraml);
                join_agent_yin_img.setImageResource(R.drawable.join_agent_select);
                upMoney = joinAgents.getSliverMoney();
                agent_submit.setText("支付" + (int) upMoney + "元 加入银代理");

                break;
            case R.id.choice_zhifubao:
                type = "zhifubao";
                this.nocard_img.setImageResource(R.drawable.update_nocard_normal);
                this.nocard_text.setTextColor(Color.parseColor("#4b4b4b"));
                this.weixin_img.setImageResource(R.drawable.update_weixin_normal);
                this.weixin_text.setTextColor(Color.parseColor("#4b4b4b"));
                this.zhifubao_img.setImageResource(R.drawable.update_zhifubao_select);
                this.zhifubao_text.setTextColor(Color.parseColor("#4880a1"));
                break;
            case R.id.agent_submit:
                // Level "5" blocks any payment. The other levels submit with whatever upMoney
                // holds, which is 0.0 if the prices have not arrived.
                if (userData.getCustomerLevel().equals("5")) {
                    UtilDialog.showNormalToast("您已经是金代理");
                    break;
                }

                if (type.equals("nocard")) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "1");
                    // Here the amount goes out in yuan as a double string, so 199.0 becomes
                    // "199.0".
                    intent.putExtra("amount", String.valueOf(upMoney));
                    intent.setClass(JoinDailiActivity.this, NoCardActivity.class);
                    startActivity(intent);
                } else if (type.equals("weixin")) {
                    // The amount goes out in whole fen: 99.5 gives 9950.
                    HandBrushHttpEngine.getInstance().weChatFacePay(this, String.valueOf(Math.round(upMoney * 100)).trim(),
                            userData.getSaruNum(), "U");
                } else {
                    // Any type other than "nocard" or "weixin" ends here, which in practice is
                    // "zhifubao".
                    HandBrushHttpEngine.getInstance().aliFacePay(this, String.valueOf(Math.round(upMoney * 100)).trim(),
                            userData.getSaruNum(), "U");
                }
                break;

        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
            return;
        }
        // The apiId 92 reply makes gold the default price and label, whichever tier row is
        // highlighted in the layout.
        if (apiId == 92) {
            if (object != null) {
                joinAgents = (JoinAgent) object;
                upMoney = joinAgents.getGoldMoney();
                agent_submit.setText("支付" + (int) upMoney + "元 加入金代理");
                adapter = new JoinAgentAdapter(this, (ArrayList) (joinAgents.getRldList()));
                join_daili_list.setAdapter(adapter);
                // Sizes the list to all its rows so it shows fully inside the scaled layout.
                Utils.setListViewHeightBasedOnChildren(join_daili_list);
            } else {
                UtilDialog.showNormalToast("连接服务器失败！");
                return;
            }

        }else if (apiId == 20){
            if (object != null) {
                FacePayData payData = (FacePayData) object;
                if (payData.getResultCode() == 0) {
                    String payId = payData.getOrderNo();
                    Intent intent = new Intent(JoinDailiActivity.this, QRCodeActivity.class);
                    intent.putExtra(FacePayData.class.getSimpleName(), payData);
                    intent.putExtra("amountString", String.valueOf(upMoney));
                    intent.putExtra("type", "weChatPay");
                    intent.putExtra("upType", "2");
                    intent.putExtra("id", payId);
                    startActivity(intent);
                } else {
                    UtilDialog.showNormalToast(payData.getErrorMsg());
                }
            }
        }else if (apiId == 21){
            if (object != null) {
                FacePayData facePayData = (FacePayData) object;
                if (facePayData.getResultCode() == 0) {
                    String facePayId = facePayData.getOrderNo();
                    Intent intent = new Intent(JoinDailiActivity.this, QRCodeActivity.class);
                    intent.putExtra(FacePayData.class.getSimpleName(), facePayData);
                    intent.putExtra("amountString", String.valueOf(upMoney));
                    intent.putExtra("type", "alipay");
                    intent.putExtra("upType", "2");
                    intent.putExtra("id", facePayId);
                    startActivity(intent);
                } else {
                    UtilDialog.showNormalToast(facePayData.getErrorMsg());
                }
            }
        }

    }

    @Override
    public void onRequestStart(int apiId) {
        // Touches outside cannot dismiss the dialog, so it stays until onRequestEnd.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
}
