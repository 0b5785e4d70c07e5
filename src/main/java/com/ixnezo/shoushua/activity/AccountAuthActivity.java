/*
 * On open, requests the signed-in merchant's info using the merchant's saru number. The reply
 * arrives in onReceivedData and fills a single text view with either a not-certified notice or the
 * holder, ID number, card and bank. The button opens the photo step whatever the reply says.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.data.MyInfo;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

/**
 * The merchant's certification as the server holds it (holder, ID number, settlement card and bank), and
 * the next step: the merchant's photos (AuthMerchantCameraActivity).
 */
public class AccountAuthActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private TextView auth_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_auth);
        getSupportActionBar().show();
        setTitle("账户认证");
        auth_info = (TextView) findViewById(R.id.auth_info);
        // The activity itself is the click listener, and onClick doesn't check which view was
        // clicked, so this must stay the only view registered.
        findViewById(R.id.auth_merchant_btn).setOnClickListener(this);
        HandBrushHttpEngine.getInstance().myinfo(this, HandBrushHttpEngine.getInstance().getUserData().getSaruNum());
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, AuthMerchantCameraActivity.class));
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 is reported as a lost connection, and the reply object is not read.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 38) {
            // A null reply is reported as a server failure, and the text view keeps its layout
            // text.
            if (object == null) {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
                return;
            }
            MyInfo info = (MyInfo) object;
            // TextUtils.isEmpty treats a null and an empty full name alike, so either one shows
            // the not-certified text. The bank line joins the parent and child bank names with a
            // space.
            auth_info.setText(TextUtils.isEmpty(info.getSaruAllname()) ? "尚未完成实名认证"
                    : "已完成实名认证\n姓名：" + info.getSaruAllname() + "\n身份证号：" + info.getSaruCertno()
                    + "\n结算卡：" + info.getSaruBackcard() + "\n开户行：" + info.getParentBankName() + " "
                    + info.getChildBankName());
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
