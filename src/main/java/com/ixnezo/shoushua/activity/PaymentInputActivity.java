package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.Pay_UN.ui.Pay_UNActivity;
import com.kaxiaozhu.four.R;

import java.math.BigDecimal;

/**
 * Takes the amount of a payment (yuan, at most two decimals) and goes on to pay it; type "nocard" pays with a
 * saved credit card in NoCardActivity, any other type by card on the Bluetooth reader in Pay_UNActivity.
 */
public class PaymentInputActivity extends BaseActionBarActivity {
    private EditText amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_input);
        getSupportActionBar().show();
        setTitle(R.string.payment_input_title);
        amount = (EditText) findViewById(R.id.payment_amount);
        findViewById(R.id.payment_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.payment_next) {
            String money = amount.getText().toString().trim();
            if (!isAmount(money)) {
                UtilDialog.showNormalToast(R.string.payment_input_wrong);
                return;
            }
            String type = getIntent().getStringExtra("type");
            Intent intent = "nocard".equals(type) ? new Intent(this, NoCardActivity.class).putExtra("amount", money)
                    : new Intent(this, Pay_UNActivity.class).putExtra("amount", Float.parseFloat(money));
            intent.putExtra("type", type);
            startActivity(intent);
            finish();
        }
    }

    /** A positive amount of yuan with at most two decimals. */
    static boolean isAmount(String money) {
        try {
            BigDecimal value = new BigDecimal(money);
            return value.signum() > 0 && value.scale() <= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
