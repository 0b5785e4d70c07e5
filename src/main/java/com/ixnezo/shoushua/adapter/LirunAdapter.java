/*
 * Binds each profit record to lirun_item as its type, its date with the day of week, and a signed
 * amount.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.MyProfiteListData;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * Profit records: what kind, when, and the amount signed by its direction ("收入" in, else out).
 */
public class LirunAdapter extends ListRowAdapter<MyProfiteListData.ProfiteBean> {

    public LirunAdapter(Context context, ArrayList<MyProfiteListData.ProfiteBean> records) {
        super(context, records, R.layout.lirun_item);
    }

    @Override
    protected void bind(View row, MyProfiteListData.ProfiteBean item, int position) {
        setText(row, R.id.lirun_biz_type, item.getBiz_type());
        // Date and day of week share one text view, separated by a space, for example "2019-01-02
        // 周三".
        setText(row, R.id.lirun_date, item.getTransDate() + " " + item.getDayOfWeek());
        // Example: forward "收入" with amount 12.5 shows "+12.5". Any other value, null included,
        // shows "-12.5".
        setText(row, R.id.lirun_amount, ("收入".equals(item.getAccount_forward()) ? "+" : "-") + item.getAmount());
    }
}
