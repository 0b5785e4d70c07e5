/*
 * Passes the services straight to MainGridAdapter, so each tile shows its name in main_grid_item.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;

import com.ixnezo.shoushua.data.MainPosData;

import java.util.ArrayList;

/**
 * The tiles of the service tab's grid, shown as the home screen's.
 */
public class FuwuGridAdapter extends MainGridAdapter {

    public FuwuGridAdapter(Context context, ArrayList<MainPosData> services) {
        super(context, services);
    }
}
