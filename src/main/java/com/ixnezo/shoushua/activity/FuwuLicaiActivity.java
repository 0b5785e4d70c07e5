/*
 * Lists fifteen platform rows and, for a signed-in user, opens LiCaiWebActivity when one is
 * tapped. init sets the title, checks sign-in through HandBrushUtil, and only when the check
 * passes binds each row and registers the activity as its click listener. onClick maps the tapped
 * row's id to a "type" extra equal to "licai_" plus the row's key, so each row id and its type
 * string stay in step; that string is the only extra sent. If the user is not signed in the
 * activity finishes, no listeners are set and onClick cannot run.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

/**
 * 理财平台
 *
 */
public class FuwuLicaiActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Platform rows found in init; each id licai_X matches the type string "licai_X" sent in
     * onClick.
     */
    private LinearLayout lujin;
    private LinearLayout zhaocai;
    private LinearLayout jingdong;
    private LinearLayout dianrong;
    private LinearLayout renren;
    private LinearLayout youli;
    private LinearLayout souyi;
    private LinearLayout weidai;
    private LinearLayout yiren;
    private LinearLayout paipai;
    private LinearLayout xinrong;
    private LinearLayout jujin;
    private LinearLayout hepan;
    private LinearLayout xiaofu;
    private LinearLayout yueshang;

    /**
     * Taken from HandBrushHttpEngine in init; it is non-null whenever onClick runs, since
     * listeners are only set after the sign-in check passes.
     */
    private UserData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before init, because init's findViewById calls look inside
        // this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licai_webview);
        init();
    }

    private void init() {

        // Title and action bar are set before the sign-in check, so they are applied even when the
        // activity then finishes.
        setTitle("理财平台");
        getSupportActionBar().show();

        userData = HandBrushHttpEngine.getInstance().getUserData();
        boolean isLogin = HandBrushUtil.checkAccountSign(this, userData);
        if (!isLogin) {
            // finish() does not return from init; the else branch is skipped, so all row fields
            // stay null.
            finish();
        } else {

            lujin = (LinearLayout) findViewById(R.id.licai_lujin);
            zhaocai = (LinearLayout) findViewById(R.id.licai_zhaocai);
            jingdong = (LinearLayout) findViewById(R.id.licai_jingdong);
            dianrong = (LinearLayout) findViewById(R.id.licai_dianrong);
            renren = (LinearLayout) findViewById(R.id.licai_renren);
            youli = (LinearLayout) findViewById(R.id.licai_youli);
            souyi = (LinearLayout) findViewById(R.id.licai_souyi);
            weidai = (LinearLayout) findViewById(R.id.licai_weidai);
            yiren = (LinearLayout) findViewById(R.id.licai_yiren);
            paipai = (LinearLayout) findViewById(R.id.licai_paipai);
            xinrong = (LinearLayout) findViewById(R.id.licai_xinrong);
            jujin = (LinearLayout) findViewById(R.id.licai_jujin);
            hepan = (LinearLayout) findViewById(R.id.licai_hepan);
            xiaofu = (LinearLayout) findViewById(R.id.licai_xiaofu);
            yueshang = (LinearLayout) findViewById(R.id.licai_yueshang);

            lujin.setOnClickListener(this);
            zhaocai.setOnClickListener(this);
            jingdong.setOnClickListener(this);
            dianrong.setOnClickListener(this);
            renren.setOnClickListener(this);
            youli.setOnClickListener(this);
            souyi.setOnClickListener(this);
            weidai.setOnClickListener(this);
            yiren.setOnClickListener(this);
            paipai.setOnClickListener(this);
            xinrong.setOnClickListener(this);
            jujin.setOnClickListener(this);
            hepan.setOnClickListener(this);
            xiaofu.setOnClickListener(this);
            yueshang.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        userData.getCustomerLevel();
        // Each case builds an explicit Intent with setClass and passes only the type string;
        // LiCaiWebActivity picks its content from it. Ids not listed fall through to default and
        // do nothing.
        switch (v.getId()) {

            case R.id.licai_lujin:
                // Example: tapping licai_lujin sends type "licai_lujin"; to add a platform, bind
                // its row in init, register the listener, and add a case here with the matching
                // string.
                Intent intent = new Intent();
                intent.putExtra("type", "licai_lujin");
                intent.setClass(this, LiCaiWebActivity.class);
                startActivity(intent);
                break;
            case R.id.licai_zhaocai:
                Intent intent1 = new Intent();
                intent1.putExtra("type", "licai_zhaocai");
                intent1.setClass(this, LiCaiWebActivity.class);
                startActivity(intent1);
                break;
            case R.id.licai_jingdong:
                Intent intent2 = new Intent();
                intent2.putExtra("type", "licai_jingdong");
                intent2.setClass(this, LiCaiWebActivity.class);
                startActivity(intent2);
                break;
            case R.id.licai_dianrong:
                Intent intent3 = new Intent();
                intent3.putExtra("type", "licai_dianrong");
                intent3.setClass(this, LiCaiWebActivity.class);
                startActivity(intent3);
                break;
            case R.id.licai_renren:
                Intent intent4 = new Intent();
                intent4.putExtra("type", "licai_renren");
                intent4.setClass(this, LiCaiWebActivity.class);
                startActivity(intent4);
                break;
            case R.id.licai_youli:
                Intent intent5 = new Intent();
                intent5.putExtra("type", "licai_youli");
                intent5.setClass(this, LiCaiWebActivity.class);
                startActivity(intent5);

                break;
            case R.id.licai_souyi:
                Intent intent6 = new Intent();
                intent6.putExtra("type", "licai_souyi");
                intent6.setClass(this, LiCaiWebActivity.class);
                startActivity(intent6);
                break;
            case R.id.licai_weidai:
                Intent intent7 = new Intent();
                intent7.putExtra("type", "licai_weidai");
                intent7.setClass(this, LiCaiWebActivity.class);
                startActivity(intent7);
                break;
            case R.id.licai_yiren:
                Intent intent8 = new Intent();
                intent8.putExtra("type", "licai_yiren");
                intent8.setClass(this, LiCaiWebActivity.class);
                startActivity(intent8);
                break;
            case R.id.licai_paipai:
                Intent intent9 = new Intent();
                intent9.putExtra("type", "licai_paipai");
                intent9.setClass(this, LiCaiWebActivity.class);
                startActivity(intent9);
                break;
            case R.id.licai_xinrong:
                Intent intent10 = new Intent();
                intent10.putExtra("type", "licai_xinrong");
                intent10.setClass(this, LiCaiWebActivity.class);
                startActivity(intent10);
                break;
            case R.id.licai_jujin:
                Intent intent11 = new Intent();
                intent11.putExtra("type", "licai_jujin");
                intent11.setClass(this, LiCaiWebActivity.class);
                startActivity(intent11);
                break;
            case R.id.licai_hepan:
                Intent intent12 = new Intent();
                intent12.putExtra("type", "licai_hepan");
                intent12.setClass(this, LiCaiWebActivity.class);
                startActivity(intent12);
                break;
            case R.id.licai_xiaofu:
                Intent intent13 = new Intent();
                intent13.putExtra("type", "licai_xiaofu");
                intent13.setClass(this, LiCaiWebActivity.class);
                startActivity(intent13);
                break;
            case R.id.licai_yueshang:
                Intent intent14 = new Intent();
                intent14.putExtra("type", "licai_yueshang");
                intent14.setClass(this, LiCaiWebActivity.class);
                startActivity(intent14);
                break;
        default:
                break;
        }
    }

}
