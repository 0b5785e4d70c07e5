/*
 * Lists BranchData by branch name in Android's one-line row. Rows keep list order, so
 * UpdataInfoActivity maps a spinner position straight back to its branch.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.BranchData;

import java.util.List;

/**
 * The branch banks a search found, by name.
 */
public class BranchAdapter extends ListRowAdapter<BranchData> {

    public BranchAdapter(Context context, List<BranchData> branches) {
        super(context, branches, android.R.layout.simple_list_item_1);
    }

    @Override
    protected void bind(View row, BranchData item, int position) {
        setText(row, android.R.id.text1, item.getBankBranchName());
    }
}
