/*
 * Shows the signed-in user's profile: name, ID number, settlement card, bank, branch and a level
 * icon. onCreate checks the account with HandBrushUtil.checkAccountSign and, if the check passes,
 * requests the profile for userData.getSaruNum(). onReceivedData fills the views from the reply
 * and keeps it in info. The update button uses info to open UpdataInfoActivity, and a RESULT_OK
 * return for request code 1 fetches the profile again.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.MyInfo;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;

public class MyInfoActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private ImageView info_return, lev;
    private LoadingDialog dialog;
    private UserData userData;
    private TextView name, idcard, jiesuanka, bankname, zhihang, updata_info, info_wanshan;
    private LinearLayout prent_ll;
    /**
     * Last profile received; it stays null until the first successful reply, which the update
     * button checks.
     */
    private MyInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        dialog = new LoadingDialog(this);
        init();

        userData = HandBrushHttpEngine.getInstance().getUserData();
        // If the account check fails the activity closes without sending a request.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
        } else {
            HandBrushHttpEngine.getInstance().myinfo(this, userData.getSaruNum());
        }
    }

    private void init() {
        info_return = (ImageView) findViewById(R.id.info_return);
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this, prent_ll);
        info_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updata_info= (TextView) findViewById(R.id.updata_info);
        updata_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor opens only after a profile with a non-empty name and ID number has
                // arrived; otherwise the toast asks the user to check the network.
                if (info != null && !TextUtils.isEmpty(info.getSaruAllname()) && !TextUtils.isEmpty(info.getSaruCertno())){
                    Intent intent = new Intent();
                    intent.putExtra("name",info.getSaruAllname());
                    intent.putExtra("idcard",info.getSaruCertno());
                    intent.setClass(MyInfoActivity.this, UpdataInfoActivity.class);
                    startActivityForResult(intent,1);
                }else{
                    UtilDialog.showNormalToast("请检查网络是否正常");
                }
            }
        });
        info_wanshan = (TextView) findViewById(R.id.info_wanshan);
        name = (TextView) findViewById(R.id.info_name);
        idcard = (TextView) findViewById(R.id.info_idcard);
        jiesuanka = (TextView) findViewById(R.id.info_jiesuanka);
        bankname = (TextView) findViewById(R.id.info_bankname);
        zhihang = (TextView) findViewById(R.id.info_zhihang);


        lev = (ImageView) findViewById(R.id.info_lev);
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else {
            // Only replies tagged 38 are handled; any other apiId is ignored.
            if (apiId == 38) {
                if (object != null) {
                    DebugFlag.logBugTracer("我的资料") ;
                    info = (MyInfo) object;

                    name.setText(info.getSaruAllname());
                    idcard.setText(info.getSaruCertno());
                    jiesuanka.setText(info.getSaruBackcard());
                    bankname.setText(info.getParentBankName());
                    zhihang.setText(info.getChildBankName());
                    String type = info.getCustomerLevel();

                    // An empty name marks the profile as incomplete; the label is only ever set
                    // here, never reset.
                    if (TextUtils.isEmpty(info.getSaruAllname())){
                        info_wanshan.setText("未完善");
                    }

                    // Each of the three level strings selects its icon; any other value, including
                    // null, leaves the current icon unchanged.
                    if ("黄金级".equals(type)) {
                        lev.setImageResource(R.drawable.info_huangjin);
                    } else if ("普通级".equals(type)) {
                        lev.setImageResource(R.drawable.info_putong);
                    } else if ("钻石级".equals(type)) {
                        lev.setImageResource(R.drawable.info_zuanshi);
                    }

                } else {
                    UtilDialog.showNormalToast("连接服务器失败") ;
                }
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the update button's startActivityForResult; a successful edit
        // reloads the profile so the screen shows the new values.
        if (requestCode == 1 && resultCode == RESULT_OK && data!= null){
            HandBrushHttpEngine.getInstance().myinfo(this, userData.getSaruNum());
        }
    }
}
