/*
 * Shows the user's customer counts by tier and their progress toward a direct-referral target.
 * onCreate reads the "saru", "phone" and "type" extras, checks the account, requests the customer
 * summary, and only then binds views in init. The summary response (request 36) stores a
 * Mycustomer, fills the bar and labels, and queues setPos to place the progress label over the
 * bar. Tapping "jian" asks for an upgrade once the direct count reaches the target. A successful
 * upgrade (105) signs in again with the stored phone and password, and the sign-in response (3)
 * closes the screen. Tier rows open MyCustomerItemActivity, and each request shows a LoadingDialog
 * until it ends.
 */
package com.ixnezo.shoushua.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.Mycustomer;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.HorizontalProgressBar;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.ixnezo.shoushua.views.NumberBeat;

public class MyCustomerActivity extends BaseActionBarActivity implements View.OnClickListener,HttpEngine.DataListener,HorizontalProgressBar.ProgressListener{
    private ProgressBar progesss;
private TextView  daili_shuliang;
    private TextView  yiji_shuliang;
    private TextView  erji_shuliang;
    private TextView  sanji_shuliang;
    private String saru;
private TextView  daili_xinzeng;
private TextView yiji_xinzeng;
private TextView erji_xinzeng;
private TextView sanji_xinzeng;
    private Mycustomer mycustomer;
    private ImageView back;
    private TextView jian;
    private TextView jia;
    private LinearLayout dailikehu;
    private LinearLayout yijikehu;
    private LinearLayout erjikehu;
    private LinearLayout sanjikehu;
    private TextView progesssValue;
    /**
     * Holds the latest direct-referral count from response 36; it is the numerator of the bar
     * percentage.
     */
    private int jindu=0;
    private HorizontalProgressBar test;
    /**
     * Compared with "AGENT" in the response handler to decide whether the agent tier row stays
     * visible.
     */
    private String type;
    private TextView customer_xinzeng;
    private String phone;
    private LoadingDialog dialog;
    private TextView mycustomer_recommNum;
    private NumberBeat count;
    private LinearLayout full;
    private UserData userData1;
    private LinearLayout prent_ll;
    private ImageView return_btn;
    private LinearLayout daili_gone_ll,mycustomer_agent_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycustomer);
        // Created before any request, since onRequestStart shows it as soon as the first call goes
        // out.
        dialog = new LoadingDialog(this);
        count = (NumberBeat)findViewById(R.id.kehu_shuzi);
        Intent intent = getIntent();
        saru = intent.getStringExtra("saru");
        phone = intent.getStringExtra("phone");
        type = intent.getStringExtra("type");
        userData1 = HandBrushHttpEngine.getInstance().getUserData();
        if(!HandBrushUtil.checkAccountSign(this, userData1))
        {
            finish();
        }else{
            // The summary request goes out before init binds the views, so handling response 36
            // depends on it arriving after init has returned.
            HandBrushHttpEngine.getInstance().mycustomer(this, saru);
            init();
        }
    }
    private void init(){
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(MyCustomerActivity.this, prent_ll);
        progesss = (ProgressBar) findViewById(R.id.progesss1);
        progesssValue = (TextView) findViewById(R.id.progesss_value1);
       jian = (TextView)findViewById(R.id.jian);
        jia = (TextView)findViewById(R.id.jia);
        jian.setOnClickListener(this);
        jia.setOnClickListener(this);
        full = (LinearLayout) findViewById(R.id.full);
        mycustomer_agent_ll = (LinearLayout) findViewById(R.id.mycustomer_agent_ll);
        return_btn =(ImageView)findViewById(R.id.return_btn);
        return_btn.setOnClickListener(this);
        daili_gone_ll = (LinearLayout)findViewById(R.id.daili_gone_ll);
        mycustomer_recommNum = (TextView)findViewById(R.id.mycustomer_recommNum);
        customer_xinzeng = (TextView)findViewById(R.id.customer_xinzeng);
        daili_shuliang = (TextView)findViewById(R.id.daili_shuliang);
        daili_xinzeng = (TextView)findViewById(R.id.daili_xinzeng);
        dailikehu =(LinearLayout)findViewById(R.id.dailikehu_ll);
        yiji_shuliang = (TextView)findViewById(R.id.yiji_shuliang);
        yiji_xinzeng = (TextView)findViewById(R.id.yiji_xinzeng);
        erji_shuliang = (TextView)findViewById(R.id.erji_shuliang);
        erji_xinzeng = (TextView)findViewById(R.id.erji_xinzeng);
        sanji_shuliang = (TextView)findViewById(R.id.sanji_shuliang);
        sanji_xinzeng = (TextView)findViewById(R.id.sanji_xinzeng);
        yijikehu =(LinearLayout)findViewById(R.id.yijikehu_ll);
        erjikehu=(LinearLayout)findViewById(R.id.erjikehu_ll);
        sanjikehu=(LinearLayout)findViewById(R.id.sanjikehu_ll);
        yijikehu.setOnClickListener(this);
        erjikehu.setOnClickListener(this);
        sanjikehu.setOnClickListener(this);
        dailikehu.setOnClickListener(this);


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only when focus is gained. By then the views have been laid out, so the widths read
        // in setPos are not zero.
        if (hasFocus) {
            setPos();
        }
    }

    private void setPosWay1(){
        // Posting to the label's queue defers setPos until the label can report its width after
        // the new text and progress are applied.
        progesssValue.post(new Runnable() {
            @Override
            public void run() {
                setPos();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setPos() {
        // The screen width is only logged, not used in the margin math.
        int w = this.getWindowManager().getDefaultDisplay().getWidth();
        Log.e("w=====","" + w);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progesssValue.getLayoutParams();
        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) full.getLayoutParams();
        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) jia.getLayoutParams();
        ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) jian.getLayoutParams();
        // Widths here are zero until layout has happened, which is why setPos is only called from
        // the focus change and from a post.
        int progress = progesss.getProgress();
        int barWidth = progesss.getWidth();
        int labelWidth = progesssValue.getWidth();
        int fullWidth = full.getWidth();
        int tWjia = jia.getWidth();
        int tWjian = jian.getWidth();

        DebugFlag.logBugTracer("屏幕宽"+w+"进度"+progress+"字体宽"+labelWidth+"布局宽"+fullWidth+"进度宽"+barWidth);

        // Above 60 percent, the label switches to the right-pointing background and shifts left by
        // about four fifths of its width. For example, with bar 500, progress 80 and label 100,
        // the margin is 400 - 80 = 320. At 60 or below it shifts by only about a fifth. For
        // example, with progress 40, the margin is 200 - 19.23, which becomes 180 after the cast.
        if (progress >60){
            progesssValue.setBackground(getResources().getDrawable(R.drawable.mycustomer_text_rightbg));
            // barWidth * progress / 100 is integer division, so the bar position is truncated before the
            // label offset is subtracted.
            params.leftMargin = (int)((barWidth * progress / 100) - labelWidth/ 1.25);
            DebugFlag.logBugTracer("左边距大于60"+((barWidth* progress / 100)-(labelWidth / 5) - tWjian));

        }else{
            progesssValue.setBackground(getResources().getDrawable(R.drawable.mycustomer_text_bg));
            // The subtraction is done in double, and the cast truncates toward zero, so fractional
            // pixels are dropped.
            params.leftMargin = (int)(barWidth * progress / 100 -  labelWidth / 5.2);
            DebugFlag.logBugTracer("左边距小于60"+(barWidth* progress / 100 -  labelWidth / 5) );
        }

        // The margin only takes effect once the params are set back on the view.
        progesssValue.setLayoutParams(params);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.return_btn:
                finish();
                break;
            case R.id.jian:
                // The upgrade is allowed only after a summary has loaded and the direct count is
                // at or above the target. For example, 5 of 5 sends rpgrade and 4 of 5 shows a
                // toast.
                if(mycustomer != null && mycustomer.getMyCustNumlvl1C()>=mycustomer.getRecommNum()){
                    HandBrushHttpEngine.getInstance().rpgrade(this,saru);
                }else{
                    UtilDialog.showNormalToast("您的推广人数还不能兑换！");
                }
              break;
            // Each tier row opens the same list screen, differing only by its "type" extra ("1",
            // "2", "3", or "A" for the agent row). The phone from the launching Intent is passed
            // as "number".
            case R.id.yijikehu_ll:
                Intent intent = new Intent();
                intent.putExtra("type", "1");
                intent.putExtra("number", phone);
                intent.setClass(this, MyCustomerItemActivity.class);
                startActivity(intent);
                break;
            case R.id.erjikehu_ll:
                Intent intent1 = new Intent();
                intent1.putExtra("type", "2");
                intent1.putExtra("number",phone);
                intent1.setClass(this, MyCustomerItemActivity.class);
                startActivity(intent1);
                break;
            case R.id.dailikehu_ll:
                Intent intent3 = new Intent();
                intent3.putExtra("type", "A");
                intent3.putExtra("number", phone);
                intent3.setClass(this, MyCustomerItemActivity.class);
                startActivity(intent3);
                break;
            case R.id.sanjikehu_ll:
                Intent intent2 = new Intent();
                intent2.putExtra("type", "3");
                intent2.putExtra("number",phone);
                intent2.setClass(this, MyCustomerItemActivity.class);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onReceivedData(int requestId, Object data, int errorId) {
        // Error 1 shows the disconnect dialog and skips all handling by request id.
        if(errorId == 1){
            UtilDialog.showNetDisconnectDialog();
            return;
        }
        switch (requestId){
        
           
       case 105:
           
           if (data != null) {
               // On result code 0, the saved phone number and password are used to sign in again,
               // so the upgrade is followed by a request-3 response. Any other code only shows the
               // server's message.
               UserData userData = (UserData) data;
               if(userData.getResultCode()==0){
                   UtilDialog.showNormalToast("兑换成功！");
                   String phoneNum = HandBrushUtil.getPhoneNum(MyCustomerActivity.this);
                   String ps = HandBrushUtil.getPassword(MyCustomerActivity.this);
                   HandBrushHttpEngine.getInstance().SignIn(this, phoneNum, ps, "53");
               }else{
                   UtilDialog.showNormalToast(userData.getErrorMsg());
               }
           }
           
           break;
          case  3:         //登入
        	    
                // Any non-null sign-in response closes this screen; its result code is not
                // checked.
                if (data != null) {
                  
                UserData userData= (UserData) data;
                	finish();
                } 
                 break; 
            case 36:
            	
               
            	if (data != null) {
                    mycustomer = (Mycustomer) data;
                    progesssValue.setText("当前直推"+mycustomer.getMyCustNumlvl1C()+"个认证客户");
                    mycustomer_recommNum.setText("累计直推"+mycustomer.getRecommNum()+"个认证客户可兑换创业合伙人身份");
                    jindu = mycustomer.getMyCustNumlvl1C();

                    // The percentage uses integer division, so 3 of 8 gives 300 / 8 = 37. A count
                    // equal to the target gives 100 through this branch, and anything above the
                    // target is set to 100 directly.
                    if(mycustomer.getMyCustNumlvl1C()<=mycustomer.getRecommNum()){
                        progesss.setProgress(jindu * 100 / mycustomer.getRecommNum());
                        setPosWay1();
                    }else{
                        progesss.setProgress(100);
                        setPosWay1();
                    }

                    // The agent variant also fills the agent tier's totals and today's counts. The
                    // other variant hides the agent row and leaves those fields untouched.
                    if(type.equals("AGENT")){
                        customer_xinzeng.setText(""+mycustomer.getMyCustomerAllToday());
                        // showNumberWithAnimation1 receives the all-customers total, while the
                        // text view above shows only today's new customers.
                        count.showNumberWithAnimation1(mycustomer.getMyCustomerAll());
                        yiji_shuliang.setText("累计共"+mycustomer.getMyCustNumlvl1()+"个");
                        yiji_xinzeng.setText("今日新增："+mycustomer.getMyCustNumlvl1Today());
                        erji_shuliang.setText("累计共"+mycustomer.getMyCustNumlvl2()+"个");
                        erji_xinzeng.setText("今日新增："+mycustomer.getMyCustNumlvl2Today());
                        sanji_shuliang.setText("累计共"+mycustomer.getMyCustNumlvl3()+"个");
                        sanji_xinzeng.setText("今日新增："+mycustomer.getMyCustNumlvl3Today());
                        daili_shuliang.setText("累计共"+mycustomer.getMyCustNumAll()+"个");
                        daili_xinzeng.setText("今日新增："+mycustomer.getMyCustNumAllToday());

                    }else{
                        mycustomer_agent_ll.setVisibility(View.GONE);
                        customer_xinzeng.setText(""+mycustomer.getMyCustomerAllToday());
                        count.showNumberWithAnimation1(mycustomer.getMyCustomerAll());
                        yiji_shuliang.setText("累计共"+mycustomer.getMyCustNumlvl1()+"个");
                        yiji_xinzeng.setText("今日新增："+mycustomer.getMyCustNumlvl1Today());
                        erji_shuliang.setText("累计共"+mycustomer.getMyCustNumlvl2()+"个");
                        erji_xinzeng.setText("今日新增："+mycustomer.getMyCustNumlvl2Today());
                        sanji_shuliang.setText("累计共"+mycustomer.getMyCustNumlvl3()+"个");
                        sanji_xinzeng.setText("今日新增："+mycustomer.getMyCustNumlvl3Today());

                    }




                } else
                    UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
               
                break;

        }  

    }

    @Override
    public void onRequestStart(int apiId) {
        // The dialog cannot be closed by touching outside it, so the screen stays blocked until
        // onRequestEnd dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
    /**
     * The progress callback is empty, so progress changes trigger nothing here.
     */
    @Override
    public void currentProgressListener(float currentProgress) {

    }
}
