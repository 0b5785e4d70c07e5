/*
 * Shows each CityData's name in Android's one-line row. Counting, reuse and position ids come from
 * ListRowAdapter.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.CityData;

import java.util.ArrayList;

/**
 * The cities of a province, by name.
 */
public class CityAdapter extends ListRowAdapter<CityData> {

    public CityAdapter(Context context, ArrayList<CityData> cities) {
        super(context, cities, android.R.layout.simple_list_item_1);
    }

    @Override
    protected void bind(View row, CityData item, int position) {
        setText(row, android.R.id.text1, item.getCity_name());
    }
}
