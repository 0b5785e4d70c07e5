/*
 * Shows the balance from the "money" extra and fills the amount field with it. On submit, the
 * trimmed amount goes to the server in a profite_cash request for the signed-in merchant, provided
 * PaymentInputActivity.isAmount accepts it. A LoadingDialog covers the screen from onRequestStart
 * to onRequestEnd. The message in the apiId 129 reply is always shown, and the screen closes only
 * when the result code is 0.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.kaxiaozhu.four.R;

/** Withdraws profit to the settlement card: the balance ("money") is offered, any part of it may be taken. */
public class MyProfiteItemActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private EditText money;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profite_item);
        getSupportActionBar().show();
        setTitle(R.string.profite_item_title);
        String balance = getIntent().getStringExtra("money");
        ((TextView) findViewById(R.id.profite_item_balance)).setText(getString(R.string.profite_item_balance, balance));
        money = (EditText) findViewById(R.id.profite_item_money);
        // The field starts at the whole balance, so submitting without editing sends the whole
        // balance.
        money.setText(balance);
        findViewById(R.id.profite_item_submit).setOnClickListener(this);
        dialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profite_item_submit) {
            // Trimming keeps surrounding spaces from making an otherwise accepted amount fail.
            String amount = money.getText().toString().trim();
            if (PaymentInputActivity.isAmount(amount)) {
                HandBrushHttpEngine.getInstance().profite_cash(this,
                        HandBrushHttpEngine.getInstance().getUserData().getSaruNum(), amount);
            } else {
                // A rejected amount sends nothing and leaves the field as typed.
                UtilDialog.showNormalToast(R.string.payment_input_wrong);
            }
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 129) {
            ResponseResult result = (ResponseResult) object;
            UtilDialog.showNormalToast(result.getMessage());
            // Any non-zero code keeps the screen open, so the amount can be changed and sent
            // again.
            if (result.getResultCode() == 0) {
                finish();
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // Touches outside don't dismiss the dialog, so the screen stays covered until
        // onRequestEnd.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
}
