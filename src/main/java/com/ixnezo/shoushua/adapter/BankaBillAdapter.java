/*
 * Binds each BankaBillData to the banka_bill_item layout with three text fields. ListRowAdapter
 * handles counting and row reuse.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.BankaBillData;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * The credit-card bills: bank, card number and what has been repaid through the app.
 */
public class BankaBillAdapter extends ListRowAdapter<BankaBillData> {

    public BankaBillAdapter(Context context, ArrayList<BankaBillData> bills) {
        super(context, bills, R.layout.banka_bill_item);
    }

    @Override
    protected void bind(View row, BankaBillData item, int position) {
        setText(row, R.id.banka_bill_bankname, item.getBankName());
        setText(row, R.id.banka_bill_cardnum, item.getCardNum());
        // The repaid amount is formatted into the banka_bill_repaid string resource, so the
        // wording around the number lives in resources rather than code.
        setText(row, R.id.banka_bill_repaid, context.getString(R.string.banka_bill_repaid, item.getRepaidAmount()));
    }
}
