/*
 * Validates the typed amount and, for type "2", the cardholder fields, then starts the paying
 * screen. It finishes itself so that back skips this form. The type extra picks the next screen
 * and is passed on unchanged. The cardholder fields and the chosen area always go along too, even
 * when they are empty or hidden.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.Pay_UN.ui.Pay_UNActivity;
import com.kaxiaozhu.four.R;

import java.math.BigDecimal;

/**
 * Takes the amount of a payment (yuan, at most two decimals) and goes on to pay it; type "nocard" pays with a
 * saved credit card in NoCardActivity, any other type by card on the Bluetooth reader in Pay_UNActivity; type "2"
 * (a card from abroad) also takes the cardholder's phone, name, ID card and country.
 */
public class PaymentInputActivity extends BaseActionBarActivity {
    private EditText amount;
    private EditText jingwai_phone;
    private EditText jingwai_name;
    private EditText jingwai_idcard;
    private Spinner area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_input);
        getSupportActionBar().show();
        setTitle(R.string.payment_input_title);
        amount = (EditText) findViewById(R.id.payment_amount);
        jingwai_phone = (EditText) findViewById(R.id.payment_jingwai_phone);
        jingwai_name = (EditText) findViewById(R.id.payment_jingwai_name);
        jingwai_idcard = (EditText) findViewById(R.id.payment_jingwai_idcard);
        area = (Spinner) findViewById(R.id.payment_area);
        // For other types the block stays hidden, yet its fields are still read and forwarded.
        if ("2".equals(getIntent().getStringExtra("type"))) {
            findViewById(R.id.payment_jingwai).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.payment_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.payment_next) {
            String money = amount.getText().toString().trim();
            // Rejects, e.g., "0", "-1", "1.234" and "abc"; "12.5" and "12.50" pass.
            if (!isAmount(money)) {
                UtilDialog.showNormalToast(R.string.payment_input_wrong);
                return;
            }
            String type = getIntent().getStringExtra("type");
            String phone = jingwai_phone.getText().toString().trim();
            String name = jingwai_name.getText().toString().trim();
            String idcard = jingwai_idcard.getText().toString().trim();
            // Only type "2" requires these; the spinner's country isn't checked.
            if ("2".equals(type) && (phone.isEmpty() || name.isEmpty() || idcard.isEmpty())) {
                UtilDialog.showNormalToast(R.string.payment_input_cardholder);
                return;
            }
            // NoCardActivity gets the typed string, which it converts to fen exactly.
            // Pay_UNActivity gets a float, so "0.1" arrives as the nearest float rather than
            // exactly one tenth.
            Intent intent = "nocard".equals(type) ? new Intent(this, NoCardActivity.class).putExtra("amount", money)
                    : new Intent(this, Pay_UNActivity.class).putExtra("amount", Float.parseFloat(money));
            intent.putExtra("type", type).putExtra("jingwai_phone", phone).putExtra("jingwai_name", name)
                    .putExtra("jingwai_idcard", idcard).putExtra("area", (String) area.getSelectedItem());
            startActivity(intent);
            finish();
        }
    }

    /** A positive amount of yuan with at most two decimals. */
    static boolean isAmount(String money) {
        try {
            BigDecimal value = new BigDecimal(money);
            // scale() counts the decimals as written. "5" and "5.00" pass; "5.000" fails although
            // it is equal; "1E+3" has scale -3 and passes. An empty or non-numeric string makes
            // BigDecimal throw, so the result is false.
            return value.signum() > 0 && value.scale() <= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
