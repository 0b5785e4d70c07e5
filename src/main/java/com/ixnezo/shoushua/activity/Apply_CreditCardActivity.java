/*
 * Shows an apply page for one credit card or loan entry chosen by the string extra "type".
 * initView checks the account, then picks the banner, icon, button colour and apply link for that
 * type and keeps the link in url. Clicks route by view id: the back icon closes the page, while
 * the query row and apply button either show the upgrade dialog or start ApplyInfoActivity with a
 * link in its "url" extra. The fields type, url and userData are written once during onCreate and
 * read by every later click, so initView must run before any click is handled.
 */
package com.ixnezo.shoushua.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class Apply_CreditCardActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Raw string from the launching intent; every branch compares it with equals, so the values
     * are text such as "1" or "16", not numbers.
     */
    private String type;
    /**
     * Apply link for the submit button, chosen in initView and read only when submit_tips is
     * clicked.
     */
    private String url;
    private Button submit_tips;
    private LinearLayout creditcard_query_ll;
    private TextView creditcard_text;
    private ImageView creditcard_icon, tips_iv, return_btn;
    private UserData userData;
    /**
     * Appended as the s query parameter to every apply link built in initView.
     */
    private String sign = "2872";
    private LinearLayout prent_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply__credit_card);
        // All view setup happens in initView, including the early finish when the account check
        // fails.
        initView();
    }

    private void initView() {
        // Taken from the HTTP engine singleton and kept for the customer level checks in onClick.
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // If the account check fails the page closes at once, and the return skips all view setup,
        // so no listener is attached and type and url stay unset.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
            return;
        }
        tips_iv = (ImageView) findViewById(R.id.tips_iv);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(this);

        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this,prent_ll);
        submit_tips = (Button) findViewById(R.id.submit_tips);
        submit_tips.setOnClickListener(this);
        creditcard_icon = (ImageView) findViewById(R.id.creditcard_icon);
        creditcard_text = (TextView) findViewById(R.id.creditcard_text);
        // setFlags replaces the whole paint flag set with just the underline flag, which is why
        // anti-aliasing is turned back on in the next line; swapping the two lines would lose it.
        creditcard_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        creditcard_text.getPaint().setAntiAlias(true);//抗锯齿
        creditcard_query_ll = (LinearLayout) findViewById(R.id.creditcard_query_ll);
        creditcard_query_ll.setOnClickListener(this);
        // Each branch sets a banner into tips_iv and a link ending in s= plus sign. Types 1 to 8
        // also set creditcard_icon and keep the query row visible; types 9 and 11 to 16 hide the
        // query row and leave the icon as laid out. Types 2, 4, 6, 8, 11, 13 and 15 also turn the
        // apply button orange. For example type "4" gives the link ending cid=6&s=2872, an orange
        // button and a visible query row.
        type = getIntent().getStringExtra("type");
        if (type.equals("1")) {
            url = "http://partner.example/credit/apply.html?cid=4&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_guangzhou);
            creditcard_icon.setImageResource(R.drawable.guangzhou_icon);
        } else if (type.equals("2")) {
            url = "http://partner.example/credit/apply.html?cid=8&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_guangda);
            creditcard_icon.setImageResource(R.drawable.guangda_icon);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        } else if (type.equals("3")) {
            url = "http://partner.example/credit/apply.html?cid=2&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_jiaotong);
            creditcard_icon.setImageResource(R.drawable.jiaotong_icon);
        } else if (type.equals("4")) {
            url = "http://partner.example/credit/apply.html?cid=6&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_mingsheng);
            creditcard_icon.setImageResource(R.drawable.mingsheng_icon);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        } else if (type.equals("5")) {
            url = "http://partner.example/credit/apply.html?cid=7&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_pingan);
            creditcard_icon.setImageResource(R.drawable.pingan_icon);
        } else if (type.equals("6")) {
            url = "http://partner.example/credit/apply.html?cid=5&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_zhaoshang);
            creditcard_icon.setImageResource(R.drawable.zhaoshang_icon);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        } else if (type.equals("7")) {
            url = "http://partner.example/credit/apply.html?cid=1&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_xingye);
            creditcard_icon.setImageResource(R.drawable.xingye_icon);
        } else if (type.equals("8")) {
            url = "http://partner.example/credit/apply.html?cid=3&s=" + sign;
            tips_iv.setImageResource(R.drawable.creditcard_zhongxing);
            creditcard_icon.setImageResource(R.drawable.zhongxing_icon);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        } else if (type.equals("9")) {
            // Loan entries from here on have no query link in onClick, so their query row is
            // hidden.
            tips_iv.setImageResource(R.drawable.loan_faxindai);
            url = "http://partner.example/weifei/loan.html?p=e117&l=7&s=" + sign;
            //查询按钮
            creditcard_query_ll.setVisibility(View.GONE);
        }else if (type.equals("11")) {
            tips_iv.setImageResource(R.drawable.loan_paipaidai);
            url = "http://partner.example/weifei/loan.html?p=e115&l=6&s=" + sign;
            creditcard_query_ll.setVisibility(View.GONE);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        } else if (type.equals("12")) {
            tips_iv.setImageResource(R.drawable.loan_niwodai);
            url = "http://partner.example/weifei/loan.html?p=t49&l=3&s=" + sign;
            creditcard_query_ll.setVisibility(View.GONE);
        } else if (type.equals("13")) {
            tips_iv.setImageResource(R.drawable.loan_qianzhan_bg);
            url = "http://partner.example/weifei/loan.html?p=e15&l=4&s=" + sign;
            creditcard_query_ll.setVisibility(View.GONE);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        } else if (type.equals("14")) {
            tips_iv.setImageResource(R.drawable.loan_feidai_bg);
            // This branch builds its link on the loan/apply path instead of the weifei/loan path
            // used by the other loan types.
            url = "http://partner.example/loan/apply.html?l=5&s=" + sign;
            creditcard_query_ll.setVisibility(View.GONE);
        } else if (type.equals("15")) {
            tips_iv.setImageResource(R.drawable.loan_pingan_new_bg);
            url = "http://partner.example/weifei/loan.html?p=1&l=1&s=" + sign;
            creditcard_query_ll.setVisibility(View.GONE);
            //申请链接btn
            submit_tips.setBackgroundColor(getResources().getColor(R.color.credit_orange));
        }else if (type.equals("16")){
            tips_iv.setImageResource(R.drawable.loan_pingan_i_bg);
            url = "http://partner.example/pgan/idai.html?l=8&s="+sign;
            creditcard_query_ll.setVisibility(View.GONE);
        }
    }

    /**
     * The query and apply buttons check the customer level before they navigate. Level "1" gets
     * the upgrade dialog and nothing else opens.
     */
    @Override
    public void onClick(View v) {
        // The level check sits inside the query and apply cases rather than before the switch, so
        // the back icon still closes the page for level "1" users.
        switch (v.getId()) {
            case R.id.return_btn:
                finish();
                break;
            case R.id.creditcard_query_ll:
                // The level is compared as a string with equals; any value other than "1" goes
                // straight on to navigation.
                if (userData.getCustomerLevel().equals("1")) {
                    showUpVerDialog();
                    return;
                }
                // Each card type 1 to 8 opens its own fixed query page in ApplyInfoActivity; any
                // other type starts nothing here, and its query row is already hidden by initView.
                if (type.equals("1")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "http://creditcard.gzcb.com.cn/gzcb_web/transactionApply.action");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("2")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://xyk.cebbank.com/cebmms/apply/fz/wy-apply-index.htm");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("3")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://creditcardapp.bankcomm.com/member/apply/status/preinquiry.html");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("4")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://kefu.creditcard.cmbc.com.cn/wdxykindex.shtml#dingWeiAllByHSY");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("5")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://c.pingan.com/apply/mobile/modules/queryApp/index.html#queryf");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("6")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://ccclub.cmbchina.com/mca/MQuery.aspx?WT.refp=%2Fcard-progress$");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("7")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://3g.cib.com.cn/app/00282.html");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                } else if (type.equals("8")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "https://creditcard.ecitic.com/citiccard/wap/cardappquery/app_inq.jsp");
                    intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.submit_tips:
                if (userData.getCustomerLevel().equals("1")) {
                    showUpVerDialog();
                    return;
                }
                // Passes the link chosen in initView; finish is not called, so this page stays
                // beneath ApplyInfoActivity and Back returns to it.
                Intent intent = new Intent();
                intent.putExtra("url", url);
                intent.setClass(Apply_CreditCardActivity.this, ApplyInfoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a non-cancelable confirmation dialog that offers the upgrade page; pressing Back
     * while it shows closes this whole activity, not just the dialog.
     */
    private void showUpVerDialog() {
        TextView msgTextView = new TextView(Apply_CreditCardActivity.this);
        ImageView image = new ImageView(Apply_CreditCardActivity.this);
        image.setImageResource(R.drawable.dingdan_zhifubao);
        msgTextView.setTextSize(15);
        // Scrolling movement lets a message longer than the view scroll inside the text view.
        msgTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        msgTextView.setGravity(Gravity.CENTER);
        msgTextView.setText("您还不是创业合伙人，是否前往加入？");

        CustomAlertDialogCreater creater = CustomAlertDialogCreater.build(Apply_CreditCardActivity.this);
        creater.setView(image);
        creater.setTitle("温馨提示").setView(msgTextView);
        creater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {

            @Override
            public void onClick(Dialog dialog) {
                // Confirm opens WoyaoShengjiActivity without finishing this page, so leaving that
                // screen lands here again.
                startActivity(new Intent(Apply_CreditCardActivity.this, WoyaoShengjiActivity.class));
            }
        });

        creater.setPositiveText("确认");
        creater.setNegativeText("取消");
        creater.setOnNegativeListener(null);
        Dialog dialog = creater.create();
        // With cancelable false, Back and outside taps no longer dismiss the dialog by themselves,
        // which is why the key listener below handles Back.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back finishes the activity and returns true to consume the key; any other key
                // returns false so the dialog handles it as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }
}
