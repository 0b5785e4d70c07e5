/*
 * Shows each ProvinceData's name in Android's one-line row. Counting, reuse and position ids come
 * from ListRowAdapter.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.ProvinceData;

import java.util.ArrayList;

/**
 * The provinces, by name.
 */
public class ProvinceAdapter extends ListRowAdapter<ProvinceData> {

    public ProvinceAdapter(Context context, ArrayList<ProvinceData> provinces) {
        super(context, provinces, android.R.layout.simple_list_item_1);
    }

    @Override
    protected void bind(View row, ProvinceData item, int position) {
        setText(row, android.R.id.text1, item.getProvince_name());
    }
}
