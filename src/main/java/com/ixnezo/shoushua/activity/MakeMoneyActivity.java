/*
 * Menu screen for the earning and referral features. It passes the same account check as the main
 * screen and finishes if that fails. On success it binds a return button and seven entry rows to
 * the single onClick below. That method closes the screen or starts the activity that matches the
 * tapped row, adding extras only for the QR code and h5 entries.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class MakeMoneyActivity extends BaseActionBarActivity implements View.OnClickListener{
    private ImageView return_btn;
    private LinearLayout make_money_erweima_ll;
    private LinearLayout make_money_h5_ll;
    private LinearLayout make_money_fenxiang_ll;
    private LinearLayout make_money_other_ll;
    private LinearLayout make_money_wenan_ll;
    private LinearLayout make_money_dongtai_ll;
    private LinearLayout make_money_ziyuan_ll;
    /**
     * Read again in onClick for the QR code entry, so it must be set before any click can happen.
     */
    private UserData userData;
    private LinearLayout prent_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_money);
        initView();
    }

    private void initView() {
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // A failed check finishes the activity before any listener is set, so onClick never runs
        // with a null userData.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
        } else {
            make_money_erweima_ll = (LinearLayout) findViewById(R.id.make_money_erweima_ll);
            make_money_h5_ll = (LinearLayout) findViewById(R.id.make_money_h5_ll);
            make_money_fenxiang_ll = (LinearLayout) findViewById(R.id.make_money_fenxiang_ll);
            make_money_other_ll = (LinearLayout) findViewById(R.id.make_money_other_ll);
            make_money_erweima_ll.setOnClickListener(this);
            make_money_h5_ll.setOnClickListener(this);
            make_money_fenxiang_ll.setOnClickListener(this);
            make_money_other_ll.setOnClickListener(this);
            make_money_wenan_ll = (LinearLayout) findViewById(R.id.make_money_wenan_ll);
            make_money_wenan_ll.setOnClickListener(this);
            make_money_dongtai_ll = (LinearLayout) findViewById(R.id.make_money_dongtai_ll);
            make_money_dongtai_ll.setOnClickListener(this);
            make_money_ziyuan_ll = (LinearLayout) findViewById(R.id.make_money_ziyuan_ll);
            make_money_ziyuan_ll.setOnClickListener(this);
            prent_ll = (LinearLayout)findViewById(R.id.prent_ll);
            fullScreen(this, prent_ll);
            return_btn = (ImageView) findViewById(R.id.return_btn);
            return_btn.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.return_btn:
                finish();
                break;
            // The QR code entry is the only one that passes user data: the account name, plus the
            // phone number from HandBrushUtil.getPhoneNum.
            case R.id.make_money_erweima_ll:
                Intent intent = new Intent();
                intent.putExtra("name",userData.getName());
                intent.putExtra("phone",HandBrushUtil.getPhoneNum(this));
                intent.setClass(MakeMoneyActivity.this, RecommErweimaActivity.class);
                startActivity(intent);
                break;
            case R.id.make_money_h5_ll:
                // The h5 entry opens FuwuTequanActivity with type "h5" as its only extra.
                Intent h5Intent = new Intent();
                h5Intent.putExtra("type","h5");
                h5Intent.setClass(MakeMoneyActivity.this, FuwuTequanActivity.class);
                startActivity(h5Intent);
                break;
            case R.id.make_money_fenxiang_ll:
                startActivity(new Intent(MakeMoneyActivity.this, FuwuRecommActivity.class));
                break;
            // The remaining entries start their activities with no extras.
            case R.id.make_money_other_ll:
                startActivity(new Intent(MakeMoneyActivity.this, OtherRegistActivity.class));
                break;
            case R.id.make_money_wenan_ll:
                startActivity(new Intent(MakeMoneyActivity.this, ShareWenAnActivity.class));
                break;
            case R.id.make_money_dongtai_ll:
                startActivity(new Intent(MakeMoneyActivity.this, IndustryNewsActivity.class));
                break;
            case R.id.make_money_ziyuan_ll:
                startActivity(new Intent(MakeMoneyActivity.this, SmsInviteActivity.class));
                break;
            default:
                break;
        }
    }
}
