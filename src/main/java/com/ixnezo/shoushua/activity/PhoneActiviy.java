/*
 * Two steps on one screen: get-code has the server text a code to the typed phone, and next checks
 * the typed code for that phone. Only a check with result code 0 opens ResetPasswordActivity, with
 * the phone as "phone_num", and closes this screen. Other outcomes show the server's message at
 * the top.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.ResetPasswordActivity;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Constants;
import com.kaxiaozhu.four.R;

/**
 * Forgotten password, step one: the server texts a code to the registered phone, the code is checked, and
 * ResetPasswordActivity sets the new password for that phone.
 */
public class PhoneActiviy extends BaseActionBarActivity implements HttpEngine.DataListener {
    private EditText phone_edit;
    private EditText code_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        getSupportActionBar().show();
        setTitle("找回密码");
        phone_edit = (EditText) findViewById(R.id.phone_edit);
        code_edit = (EditText) findViewById(R.id.code_edit);
        findViewById(R.id.get_code_btn).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on each click, so each request uses the field's current phone.
        String phone = phone_edit.getText().toString().trim();
        if (v.getId() == R.id.get_code_btn) {
            HandBrushHttpEngine.getInstance().obtainAuthCode(this, phone, "1", Constants.BRAND);
        } else if (v.getId() == R.id.next_btn) {
            // The check uses the phone now in the field, which may not be the one the code was
            // sent to.
            HandBrushHttpEngine.getInstance().checkAuthCode(this, phone, code_edit.getText().toString().trim());
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showTopToast(this, com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 14) {
            // This reply is read as UserData and only its message is shown; the flow waits for the
            // user to press next.
            UtilDialog.showTopToast(this, ((UserData) object).getMessage());
        } else if (apiId == 15) {
            ResponseResult result = (ResponseResult) object;
            if (result.getResultCode() == 0) {
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                // The phone is read from the field again when the reply arrives. An edit made
                // while the check ran changes which phone the reset is for.
                intent.putExtra("phone_num", phone_edit.getText().toString().trim());
                startActivity(intent);
                // Finishing here means back from the reset screen skips this step.
                finish();
            } else {
                UtilDialog.showTopToast(this, result.getMessage());
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
