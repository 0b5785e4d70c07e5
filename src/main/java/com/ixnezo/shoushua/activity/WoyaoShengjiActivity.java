/*
 * Shows an upgrade offer to the signed-in account. onCreate checks the account, requests the
 * upgrade data and lays out twelve rate labels over a banner, scaling each position from a
 * 750-unit-wide design to the screen width. The LeverUpdate reply reaches onReceivedData, and
 * info() then fills and colours the labels and the buy button. onClick tracks one of three payment
 * choices; submitting opens NoCardActivity or sends a weChatFacePay or aliFacePay request, and a
 * successful reply opens QRCodeActivity. A receiver registered from onCreate to onDestroy signs in
 * again on account broadcasts, and the loading dialog follows each request's start and end.
 */
package com.ixnezo.shoushua.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.LeverUpdate;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.math.BigDecimal;

public class WoyaoShengjiActivity extends BaseActionBarActivity implements HttpEngine.DataListener,View.OnClickListener{
    private RelativeLayout rootLayout;
    private ImageView bannerImage;

    private Button update_submit;
    /**
     * Current account; an id 3 reply replaces it, so later level checks read the newest object.
     */
    private UserData userData;
    /**
     * Null until a non-null id 35 reply arrives, which is why update_submit checks it before
     * reading the cost.
     */
    private LeverUpdate leverUpdate;
    private TextView uptate1,uptate2,uptate3,uptate4,uptate5,uptate6,uptate7,
            uptate8,uptate9,uptate10,uptate11,uptate12;
    /**
     * Payment choice: "nocard", "weixin" or "zhifubao". It starts as "nocard", so submitting
     * without touching a choice takes the NoCardActivity path.
     */
    private String type="nocard";
    private LinearLayout choice_nocard,choice_weixin,choice_zhifubao;
    private ImageView nocard_img,weixin_img,zhifubao_img;
    private TextView nocard_text,weixin_text,zhifubao_text;
    private Broadcast broad;
    private ImageView shengji_return;
    private LoadingDialog dialog;
    private String level;
    private LinearLayout prent_ll;

    /**
     * After onCreate this holds the real display size, and only x is used, as the scale for every
     * layout value.
     */
    private Point point;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woyao_shengji);
        dialog=new LoadingDialog(this);

        // The receiver is registered before the account check, so the unregisterReceiver in
        // onDestroy always has a matching registration, even when finish() runs below.
        broad=new Broadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.auth1");
        intentFilter.addAction("action.account");
        registerReceiver(broad, intentFilter);

        point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        Log.d("aaaaaaaaaaaaaaa","the screen size is "+point.y);
        // getRealSize overwrites the getSize result in the same Point, so the layout uses the full
        // physical width, including any system bars.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        Log.d("aaaaaaaaaaa","the screen real size is "+point.x);

        userData=HandBrushHttpEngine.getInstance().getUserData();
        // On a failed check no request is sent and init() never binds the views.
        if(!HandBrushUtil.checkAccountSign(this,userData)){
            finish();
        }else {
            // The reply comes back through onReceivedData as id 35. init() runs in this same call,
            // so the labels that info() writes are bound here.
            HandBrushHttpEngine.getInstance().leverupdate(this,userData.getSaruNum(),userData.getCustomerLevel());
            init();
        }
    }

    private void init(){
        prent_ll= (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this,prent_ll);
        uptate1= (TextView) findViewById(R.id.uptate1);
        uptate2= (TextView) findViewById(R.id.uptate2);
        uptate3= (TextView) findViewById(R.id.uptate3);
        uptate4= (TextView) findViewById(R.id.uptate4);
        uptate5= (TextView) findViewById(R.id.uptate5);
        uptate6= (TextView) findViewById(R.id.uptate6);
        uptate7= (TextView) findViewById(R.id.uptate7);
        uptate8= (TextView) findViewById(R.id.uptate8);
        uptate9= (TextView) findViewById(R.id.uptate9);
        uptate10= (TextView) findViewById(R.id.uptate10);
        uptate11= (TextView) findViewById(R.id.uptate11);
        uptate12= (TextView) findViewById(R.id.uptate12);
        bannerImage= (ImageView) findViewById(R.id.abc);
        shengji_return= (ImageView) findViewById(R.id.shengji_return);
        shengji_return.setOnClickListener(this);
        // Banner height keeps a 750:1429 ratio to the width. With integer math on a 1080-wide
        // screen, 1080*1429/750 = 2057.76 becomes 2057.
        bannerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  point.x*1429/750));
        // Each label gets margin, width and height in design units times point.x/750. For uptate1
        // on a 1080-wide screen: left 45*1.44 = 64.8 becomes 64, top 1080*560/750 = 806, width
        // 85*1.44 = 122, height 1080*40/750 = 57.
        FrameLayout.LayoutParams layoutParams= (FrameLayout.LayoutParams) uptate1.getLayoutParams();
        layoutParams.setMargins((int) (point.x/750.0*45), point.x*560/750, 0, 0);
        layoutParams.width=(int) (point.x/750.0*85);
        layoutParams.height=point.x*40/750;
        uptate1.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams1= (FrameLayout.LayoutParams) uptate2.getLayoutParams();
        // The top row shares top 560 and steps left by 115 units (45, 160, 275, 390, 505).
        layoutParams1.setMargins((int) (point.x/750.0*160), point.x*560/750, 0, 0);
        layoutParams1.width=(int) (point.x/750.0*85);
        layoutParams1.height=point.x*40/750;
        uptate2.setLayoutParams(layoutParams1);

        FrameLayout.LayoutParams layoutParams2= (FrameLayout.LayoutParams) uptate3.getLayoutParams();
        layoutParams2.setMargins((int) (point.x/750.0*275), point.x*560/750, 0, 0);
        layoutParams2.width=(int) (point.x/750.0*85);
        layoutParams2.height=point.x*40/750;
        uptate3.setLayoutParams(layoutParams2);

        FrameLayout.LayoutParams layoutParams3= (FrameLayout.LayoutParams) uptate4.getLayoutParams();
        layoutParams3.setMargins((int) (point.x/750.0*390), point.x*560/750, 0, 0);
        layoutParams3.width=(int) (point.x/750.0*85);
        layoutParams3.height=point.x*40/750;
        uptate4.setLayoutParams(layoutParams3);


        FrameLayout.LayoutParams layoutParams4= (FrameLayout.LayoutParams) uptate5.getLayoutParams();
        layoutParams4.setMargins((int) (point.x/750.0*505), point.x*560/750, 0, 0);
        layoutParams4.width=(int) (point.x/750.0*85);
        layoutParams4.height=point.x*40/750;
        uptate5.setLayoutParams(layoutParams4);


        FrameLayout.LayoutParams layoutParams5= (FrameLayout.LayoutParams) uptate6.getLayoutParams();
        // The second row repeats the same five left offsets at top 705.
        layoutParams5.setMargins((int) (point.x/750.0*45), point.x*705/750, 0, 0);
        layoutParams5.width=(int) (point.x/750.0*85);
        layoutParams5.height=point.x*40/750;
        uptate6.setLayoutParams(layoutParams5);

        FrameLayout.LayoutParams layoutParams6= (FrameLayout.LayoutParams) uptate7.getLayoutParams();
        layoutParams6.setMargins((int) (point.x/750.0*160), point.x*705/750, 0, 0);
        layoutParams6.width=(int) (point.x/750.0*85);
        layoutParams6.height=point.x*40/750;
        uptate7.setLayoutParams(layoutParams6);

        FrameLayout.LayoutParams layoutParams7= (FrameLayout.LayoutParams) uptate8.getLayoutParams();
        layoutParams7.setMargins((int) (point.x/750.0*275), point.x*705/750, 0, 0);
        layoutParams7.width=(int) (point.x/750.0*85);
        layoutParams7.height=point.x*40/750;
        uptate8.setLayoutParams(layoutParams7);

        FrameLayout.LayoutParams layoutParams8= (FrameLayout.LayoutParams) uptate9.getLayoutParams();
        layoutParams8.setMargins((int) (point.x/750.0*390), point.x*705/750, 0, 0);
        layoutParams8.width=(int) (point.x/750.0*85);
        layoutParams8.height=point.x*40/750;
        uptate9.setLayoutParams(layoutParams8);


        FrameLayout.LayoutParams layoutParams9= (FrameLayout.LayoutParams) uptate10.getLayoutParams();
        layoutParams9.setMargins((int) (point.x/750.0*505), point.x*705/750, 0, 0);
        layoutParams9.width=(int) (point.x/750.0*85);
        layoutParams9.height=point.x*40/750;
        uptate10.setLayoutParams(layoutParams9);

        FrameLayout.LayoutParams layoutParams10= (FrameLayout.LayoutParams) uptate11.getLayoutParams();
        // A third column at left 600 with width 125 holds uptate11 and uptate12, one per row;
        // info() gives them fixed per-person amounts instead of rates.
        layoutParams10.setMargins((int) (point.x/750.0*600), point.x*560/750, 0, 0);
        layoutParams10.width=(int) (point.x/750.0*125);
        layoutParams10.height=point.x*40/750;
        uptate11.setLayoutParams(layoutParams10);


        FrameLayout.LayoutParams layoutParams11= (FrameLayout.LayoutParams) uptate12.getLayoutParams();
        layoutParams11.setMargins((int) (point.x/750.0*600), point.x*705/750, 0, 0);
        layoutParams11.width=(int) (point.x/750.0*125);
        layoutParams11.height=point.x*40/750;
        uptate12.setLayoutParams(layoutParams11);
        // Only logs values scaled by a 640 base; it has no effect on the layout.
        DebugFlag.logBugTracer(point.x/640.0*118+"==="+point.x/640*218+"==="+point.x/640*318+"==="+point.x/640*418+"==="+point.x/640*518+"===");

        update_submit= (Button) findViewById(R.id.update_submit);
        choice_nocard= (LinearLayout) findViewById(R.id.choice_nocard);
        choice_weixin= (LinearLayout) findViewById(R.id.choice_weixin);
        nocard_img= (ImageView) findViewById(R.id.nocard_img);
        weixin_img= (ImageView) findViewById(R.id.weixin_img);

        nocard_text= (TextView) findViewById(R.id.nocard_text);
        weixin_text= (TextView) findViewById(R.id.weixin_text);
        zhifubao_img= (ImageView) findViewById(R.id.zhifubao_img);
        zhifubao_text= (TextView) findViewById(R.id.zhifubao_text);
        choice_zhifubao= (LinearLayout) findViewById(R.id.choice_zhifubao);

        // Each clickable view shares this activity as its listener, and onClick tells them apart
        // by view id.
        update_submit.setOnClickListener(this);

        choice_nocard.setOnClickListener(this);
        choice_zhifubao.setOnClickListener(this);
        choice_weixin.setOnClickListener(this);

    }

    @Override
    public void onReceivedData(int id, Object data, int errNo) {
        // errNo 1 takes precedence over the request id. Any other errNo falls through to dispatch
        // on id with whatever data came back.
        if(errNo == 1){
            UtilDialog.showNetDisconnectDialog();
        }else if(id==35){
            if(data!=null) {
                leverUpdate=(LeverUpdate)data;
                if(leverUpdate.getCost()==0){
                }
                // info() runs only with a non-null reply, so leverUpdate is set before any label
                // is filled.
                info();
            }
            else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        }else if(id==20){
            if(data!=null){
                FacePayData facePayData= (FacePayData) data;
                // Result code 0 is taken as success. Ids 20 and 21 build the same QRCodeActivity
                // intent and differ only in the "type" extra.
                if(facePayData.getResultCode()==0){
                    String orderNo= facePayData.getOrderNo();
                    Intent intent=new Intent(this,QRCodeActivity.class);
                    intent.putExtra(FacePayData.class.getSimpleName(),(FacePayData) data);
                    // The amount comes from the stored leverUpdate. update_submit only sends a pay
                    // request after confirming that leverUpdate is non-null.
                    intent.putExtra("amountString",String.valueOf(leverUpdate.getCost()));
                    intent.putExtra("type", "weChatPay");
                    intent.putExtra("upType","2");
                    intent.putExtra("id",orderNo);
                    startActivity(intent);
                }
                else{
                    UtilDialog.showNormalToast(facePayData.getErrorMsg());
                }
            }
        }else if(id==21){
            if(data!=null){
                FacePayData facePayData= (FacePayData) data;
                if(facePayData.getResultCode()==0){
                    String orderNo= facePayData.getOrderNo();
                    Intent intent=new Intent(this,QRCodeActivity.class);
                    intent.putExtra(FacePayData.class.getSimpleName(),(FacePayData) data);
                    intent.putExtra("amountString",String.valueOf(leverUpdate.getCost()));
                    intent.putExtra("type", "alipay");
                    intent.putExtra("upType","2");
                    intent.putExtra("id",orderNo);
                    startActivity(intent);
                }
                else{
                    UtilDialog.showNormalToast(facePayData.getErrorMsg());
                }
            }
        }else if(id==3){
            if(data!=null) {
                // userData is replaced even when the result code is nonzero, so a failed reply
                // still becomes the object that level checks read.
                userData = (UserData) data;
                if(userData.getResultCode()!=0) {
                    UtilDialog.showNormalToast(userData.getErrorMsg());
                }
            }else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        }
    }


    @Override
    public void onRequestStart(int i) {
        // Taps outside the loading dialog do not close it while a request is running. Only
        // onRequestEnd dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    @Override
    public void onRequestEnd(int i) {
        dialog.dismiss();

    }

    private void info(){

        // Each rate is scaled to a percentage and rounded half-up to two places. For example,
        // 0.0055 becomes 0.55 and shows as "0.55%".
        double rate11=new BigDecimal(leverUpdate.getRate11()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate12=new BigDecimal(leverUpdate.getRate12()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate21=new BigDecimal(leverUpdate.getRate21()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate22=new BigDecimal(leverUpdate.getRate22()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate31=new BigDecimal(leverUpdate.getRate31()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate32=new BigDecimal(leverUpdate.getRate32()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate41=new BigDecimal(leverUpdate.getRate41()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate42=new BigDecimal(leverUpdate.getRate42()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate51=new BigDecimal(leverUpdate.getRate51()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double rate52=new BigDecimal(leverUpdate.getRate52()*100).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        // Level "1" gives the top row (uptate1-5, uptate11) one colour and the second row the
        // other. Any other level swaps the two colours.
        if(userData.getCustomerLevel().equals("1")){
            uptate1.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate2.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate3.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate4.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate5.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate11.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate6.setTextColor(getResources().getColor(R.color.update_text));
            uptate7.setTextColor(getResources().getColor(R.color.update_text));
            uptate8.setTextColor(getResources().getColor(R.color.update_text));
            uptate9.setTextColor(getResources().getColor(R.color.update_text));
            uptate10.setTextColor(getResources().getColor(R.color.update_text));
            uptate12.setTextColor(getResources().getColor(R.color.update_text));

        }
        else{
            uptate1.setTextColor(getResources().getColor(R.color.update_text));
            uptate2.setTextColor(getResources().getColor(R.color.update_text));
            uptate3.setTextColor(getResources().getColor(R.color.update_text));
            uptate4.setTextColor(getResources().getColor(R.color.update_text));
            uptate5.setTextColor(getResources().getColor(R.color.update_text));
            uptate11.setTextColor(getResources().getColor(R.color.update_text));
            uptate6.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate7.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate8.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate9.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate10.setTextColor(getResources().getColor(R.color.content_txt_color));
            uptate12.setTextColor(getResources().getColor(R.color.content_txt_color));
        }
        // Columns left to right show rate groups 4, 2, 3, 5, 1. Suffix 1 goes in the top row and
        // suffix 2 in the second row.
        uptate1.setText(rate41+"%");
        uptate6.setText(rate42+"%");
        uptate2.setText(rate21+"%");
        uptate7.setText(rate22+"%");
        uptate3.setText(rate31+"%");
        uptate8.setText(rate32+"%");
        uptate4.setText(rate51+"%");
        uptate9.setText(rate52+"%");
        uptate5.setText(rate11+"%");
        uptate10.setText(rate12+"%");
        uptate11.setText("0元/人");
        uptate12.setText("100元/人");
        // The buy button label includes the cost from the same LeverUpdate that the pay requests
        // use.
        update_submit.setText("购买"+leverUpdate.getCost()+"元优惠券 成为创业合伙人");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broad);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each payment choice sets type and highlights only itself: its select drawable and
            // #00a0ea text, while the other two get their normal drawable and #4b4b4b.
            case R.id.choice_nocard:
                type="nocard";
                nocard_img.setImageResource(R.drawable.update_nocard_select);
                nocard_text.setTextColor(Color.parseColor("#00a0ea"));
                weixin_img.setImageResource(R.drawable.update_weixin_normal);
                weixin_text.setTextColor(Color.parseColor("#4b4b4b"));
                zhifubao_img.setImageResource(R.drawable.update_zhifubao_normal);
                zhifubao_text.setTextColor(Color.parseColor("#4b4b4b"));
                break;
            case R.id.choice_weixin:
                type="weixin";
                nocard_img.setImageResource(R.drawable.update_nocard_normal);
                nocard_text.setTextColor(Color.parseColor("#4b4b4b"));
                weixin_img.setImageResource(R.drawable.update_weixin_select);
                weixin_text.setTextColor(Color.parseColor("#00a0ea"));
                zhifubao_img.setImageResource(R.drawable.update_zhifubao_normal);
                zhifubao_text.setTextColor(Color.parseColor("#4b4b4b"));
                break;
            case R.id.choice_zhifubao:
                type="zhifubao";
                nocard_img.setImageResource(R.drawable.update_nocard_normal);
                nocard_text.setTextColor(Color.parseColor("#4b4b4b"));
                weixin_img.setImageResource(R.drawable.update_weixin_normal);
                weixin_text.setTextColor(Color.parseColor("#4b4b4b"));
                zhifubao_img.setImageResource(R.drawable.update_zhifubao_select);
                zhifubao_text.setTextColor(Color.parseColor("#00a0ea"));
                break;
            case R.id.shengji_return:
                finish();
                break;
            case R.id.update_submit:
                // Only level "1" may buy; any other level just gets a toast. A missing leverUpdate
                // shows the connection-failed toast instead of sending anything.
                if(userData.getCustomerLevel().equals("1")){
                    if(leverUpdate==null){
                        UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
                        break;
                    }
                    if(type.equals("nocard")){
                        Intent intent=new Intent();
                        // NoCardActivity gets the cost as sent, not scaled, while both pay
                        // requests below send the cost times 100 (99 becomes 9900).
                        intent.putExtra("type","1");
                        intent.putExtra("amount",String.valueOf(leverUpdate.getCost()));
                        intent.setClass(this,NoCardActivity.class);
                        startActivity(intent);
                    }else if(type.equals("weixin")){
                        // The reply returns as id 20, and onReceivedData opens QRCodeActivity on
                        // success.
                        HandBrushHttpEngine.getInstance().weChatFacePay(this,String.valueOf(leverUpdate.getCost()*100).trim(),userData.getSaruNum(),"U");
                    }else {
                        // Any type other than "nocard" or "weixin" ends here. The reply returns as
                        // id 21.
                        HandBrushHttpEngine.getInstance().aliFacePay(this,String.valueOf(leverUpdate.getCost()*100).trim(),userData.getSaruNum(),"U");

                    }
                }else {
                    UtilDialog.showNormalToast("您已是创业合伙人！");
                }
                break;
        }
    }

    /**
     * Both actions trigger the same sign-in using the stored phone and password. The result is
     * delivered to this activity's onReceivedData.
     */
    private class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.auth1")) {
                String phone = HandBrushUtil.getPhoneNum(WoyaoShengjiActivity.this);
                String password = HandBrushUtil.getPassword(WoyaoShengjiActivity.this);
                HandBrushHttpEngine.getInstance().SignIn(WoyaoShengjiActivity.this, phone, password, "53");
            } else if (action.equals("action.account")) {
                String phone = HandBrushUtil.getPhoneNum(WoyaoShengjiActivity.this);
                String password = HandBrushUtil.getPassword(WoyaoShengjiActivity.this);
                HandBrushHttpEngine.getInstance().SignIn(WoyaoShengjiActivity.this, phone, password, "53");
            }
        }
    }
}
