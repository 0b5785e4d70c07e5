/*
 * Two requests share this screen, both tagged with Constants.BRAND. Get-code asks the server to
 * text a code to the typed phone. Submit registers that phone with the password, the referrer's
 * phone and the code. Replies in the handled branch are read as UserData and their message is
 * toasted at the top. Only a successful reply with apiId 4 closes the screen.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Constants;
import com.kaxiaozhu.four.R;

/**
 * Registers a customer on their behalf: the customer's phone with the code the server texts to it, a
 * password and the referrer's phone.
 */
public class OtherRegistActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private EditText phone_edit;
    private EditText code_edit;
    private EditText password_edit;
    private EditText recomm_phone_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_regist);
        getSupportActionBar().show();
        setTitle("代客注册");
        phone_edit = (EditText) findViewById(R.id.phone_edit);
        code_edit = (EditText) findViewById(R.id.code_edit);
        password_edit = (EditText) findViewById(R.id.password_edit);
        recomm_phone_edit = (EditText) findViewById(R.id.recomm_phone_edit);
        findViewById(R.id.get_code_btn).setOnClickListener(this);
        findViewById(R.id.submit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on every click, so each request uses whatever phone is in the field at that moment.
        String phone = phone_edit.getText().toString().trim();
        if (v.getId() == R.id.get_code_btn) {
            // The second argument here is "0", where PhoneActiviy passes "1".
            HandBrushHttpEngine.getInstance().obtainAuthCode(this, phone, "0", Constants.BRAND);
        } else if (v.getId() == R.id.submit_btn) {
            // The password is sent untrimmed, so spaces at its ends are kept; the other fields are
            // trimmed.
            HandBrushHttpEngine.getInstance().regist(this, phone, password_edit.getText().toString(),
                    recomm_phone_edit.getText().toString().trim(), code_edit.getText().toString().trim(), Constants.BRAND);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showTopToast(this, com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 14 || apiId == 4) {
            UserData result = (UserData) object;
            UtilDialog.showTopToast(this, result.getMessage());
            if (apiId == 4 && result.getResultCode() == 0) {
                finish();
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
