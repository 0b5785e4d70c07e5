/*
 * Lets the user set a new password for the phone number handed over by the previous screen. A
 * click on the finish button validates the two entries, then sends a reset request through
 * HandBrushHttpEngine with this activity as the listener. The request's start, end and result
 * callbacks, matched on api id 16, show and hide a loading dialog, show the server's message and
 * close the screen on success.
 */
package com.ixnezo.shoushua;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;

public class ResetPasswordActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    private Intent intent;

    private String mPhoneNum;

    /** 新密码输入框. */
    private EditText mET_Password;
    /** 确认新密码输入框. */
    private EditText mET_ConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        getSupportActionBar().show();
        setTitle("重置密码");

        intent = getIntent();
        // Without the phone_num extra, mPhoneNum stays null, and the click handler then refuses to
        // submit.
        if (intent.hasExtra("phone_num")) {
            mPhoneNum = intent.getStringExtra("phone_num");
        }

        mET_Password = (EditText) findViewById(R.id.password_edit);
        mET_ConfirmPassword = (EditText) findViewById(R.id.confirm_password_edit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.finish_btn: {
                if (TextUtils.isEmpty(mPhoneNum)) {
                    UtilDialog.showTopToast(ResetPasswordActivity.this, "手机号不可为空！");
                    return;
                }

                // All spaces are stripped, so "ab c" becomes "abc" and an entry made only of
                // spaces counts as empty.
                String pass = mET_Password.getText().toString().replace(" ", ""); // 密码
                if (TextUtils.isEmpty(pass)) {
                    UtilDialog.showTopToast(ResetPasswordActivity.this, "密码不可为空！");
                    return;
                }

                String confirmPass = mET_ConfirmPassword.getText().toString().replace(" ", "");

                if (TextUtils.isEmpty(confirmPass)) {
                    UtilDialog.showTopToast(ResetPasswordActivity.this, "确认密码不可为空！");
                    return;
                }

                // The comparison uses the stripped values; on a mismatch both fields are cleared
                // so the user types both again.
                if (!pass.equals(confirmPass)) {
                    UtilDialog.showTopToast(ResetPasswordActivity.this, "两次密码输入不一致,请重新输入！");
                    mET_Password.setText("");
                    mET_ConfirmPassword.setText("");
                    return;
                }

                HandBrushHttpEngine.getInstance().resetPass(this, mPhoneNum, pass, confirmPass, "");

            }
                break;

            default:
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (apiId == 16) {
            if (object != null) {
                ResponseResult result = (ResponseResult) object;

                UtilDialog.showTopToast(this, result.getMessage());

                // The server's message is shown whatever the outcome; only result code 0 closes
                // the screen, and any other code leaves the user here to retry.
                if (result.getResultCode() == 0) {
                    UtilDialog.dismissLoadingDialog(this);

                    finish();
                }
            } else {
                // A null result object is treated as a failure to reach the server.
                UtilDialog.showTopToast(this, com.gokuai.library.R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        if (apiId == 16) {
            UtilDialog.showDialogLoading(this, "正在重置密码", null, false);
        }
    }

    @Override
    public void onRequestEnd(int apiId) {
        if (apiId == 16) {
            // Hides the dialog shown in onRequestStart once the request ends, whatever its result.
            UtilDialog.dismissLoadingDialog(this);
        }
    }
}
