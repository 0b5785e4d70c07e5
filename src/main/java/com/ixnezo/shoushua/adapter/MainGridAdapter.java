/*
 * Shows each MainPosData's name in a main_grid_item tile. FuwuGridAdapter and MainPosAdapter reuse
 * it unchanged.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.MainPosData;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * The tiles of the home screen's goods grid, by name.
 */
public class MainGridAdapter extends ListRowAdapter<MainPosData> {

    public MainGridAdapter(Context context, ArrayList<MainPosData> goods) {
        super(context, goods, R.layout.main_grid_item);
    }

    @Override
    protected void bind(View row, MainPosData item, int position) {
        // Only the name is bound, so any other views in main_grid_item keep their layout defaults.
        setText(row, R.id.main_grid_name, item.getHpgName());
    }
}
