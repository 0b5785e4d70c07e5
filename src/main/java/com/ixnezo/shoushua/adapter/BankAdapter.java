/*
 * Fills Android's one-line list row with each BankEntity's head-office name. Counting, row reuse
 * and position ids come from ListRowAdapter.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.BankEntity;

import java.util.List;

/**
 * The banks a settlement card can belong to, by head-office name.
 */
public class BankAdapter extends ListRowAdapter<BankEntity> {

    public BankAdapter(Context context, List<BankEntity> banks) {
        super(context, banks, android.R.layout.simple_list_item_1);
    }

    @Override
    protected void bind(View row, BankEntity item, int position) {
        // Only the name is shown. The head-office number stays on the item for whoever reads the
        // clicked row.
        setText(row, android.R.id.text1, item.getBankHeadOfficeName());
    }
}
