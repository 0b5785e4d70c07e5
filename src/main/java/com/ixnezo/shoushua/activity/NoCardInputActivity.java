/*
 * Collects the card fields, prefilling holder name and ID number from the signed-in user, and
 * sends them all in one addcardinfo request. The reply's message is always toasted. Only result
 * code 0 sets RESULT_OK and closes, which is the cue NoCardActivity uses to reload its cards. The
 * static sets is emptied by NoCardActivity after a delete.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.ixnezo.shoushua.views.SwipeListLayout;
import com.kaxiaozhu.four.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Adds a credit card for no-card payments: number, holder, ID number, phone, expiry (MMYY) and CVV2; the
 * result is RESULT_OK once the server has saved it.
 */
public class NoCardInputActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    /** The card rows swiped open; their users remove entries while they walk the set. */
    public static Set<SwipeListLayout> sets = new CopyOnWriteArraySet<>();

    private UserData userData;
    private EditText cardNum, name, idCard, phone, expDate, cvv2;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_card_input);
        getSupportActionBar().show();
        setTitle(R.string.nocard_input_title);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        cardNum = (EditText) findViewById(R.id.nocard_input_cardnum);
        name = (EditText) findViewById(R.id.nocard_input_name);
        idCard = (EditText) findViewById(R.id.nocard_input_idcard);
        phone = (EditText) findViewById(R.id.nocard_input_phone);
        expDate = (EditText) findViewById(R.id.nocard_input_expdate);
        cvv2 = (EditText) findViewById(R.id.nocard_input_cvv2);
        // The prefill can still be edited; what the fields hold at submit is what gets sent.
        name.setText(userData.getName());
        idCard.setText(userData.getSaruCertNo());
        findViewById(R.id.nocard_input_submit).setOnClickListener(this);
        dialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nocard_input_submit) {
            // Each field goes as typed and trimmed. The server's reply message is what tells the
            // user whether it was accepted.
            HandBrushHttpEngine.getInstance().addcardinfo(this, userData.getSaruNum(), text(cardNum), text(name),
                    text(idCard), text(phone), text(expDate), text(cvv2));
        }
    }

    /**
     * Trims so that stray spaces around a number or code don't reach the server.
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 122) {
            ResponseResult result = (ResponseResult) object;
            UtilDialog.showNormalToast(result.getMessage());
            // On failure the form stays open with its values, so the user can correct and resend.
            if (result.getResultCode() == 0) {
                // NoCardActivity checks RESULT_OK together with request code 1.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // A touch outside can't dismiss the dialog while the request runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
}
