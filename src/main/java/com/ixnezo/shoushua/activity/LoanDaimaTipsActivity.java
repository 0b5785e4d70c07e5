/*
 * A tips screen with two actions. One opens LiCaiWebActivity with a "type" extra of "daima"; the
 * other copies a loan link with the user's getSaruNum value appended to the clipboard. onCreate
 * checks the account first and closes the screen before any views are wired if that check fails.
 */
package com.ixnezo.shoushua.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class LoanDaimaTipsActivity extends BaseActionBarActivity implements View.OnClickListener {
    private Button loan_daima_submit;
    private Button loan_daima_copy;
    private LinearLayout prent_ll;
    private ImageView return_btn;
    /**
     * Read in onCreate. The copy button appends its getSaruNum value, and that button is wired
     * only after the account check passes.
     */
    private UserData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_daima_tips);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
            return;
        }
        initView();
    }

    private void initView() {
        loan_daima_submit = (Button) findViewById(R.id.loan_daima_submit);
        loan_daima_copy = (Button) findViewById(R.id.loan_daima_copy);
        loan_daima_submit.setOnClickListener(this);
        loan_daima_copy.setOnClickListener(this);

        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this,prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(this);
    }

    /**
     * The return icon only finishes this screen. The apply button starts the web screen without
     * closing this one, so going back returns here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_btn:
                finish();
                break;
            case R.id.loan_daima_submit://申请贷款
                Intent intent = new Intent(LoanDaimaTipsActivity.this, LiCaiWebActivity.class);
                intent.putExtra("type", "daima");
                startActivity(intent);
                break;
            case R.id.loan_daima_copy://复制链接到剪贴板
                // Stores the link as plain text and then confirms with a toast; nothing is sent to
                // the server.
                ClipboardManager copy = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
                copy.setText("https://www.daima360.com/user/toloan?channel=400-WAP400+" + userData.getSaruNum());
                UtilDialog.showNormalToast("复制成功");
                break;
            default:
                break;
        }
    }
}
