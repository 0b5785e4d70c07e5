/*
 * Passes the goods straight to MainGridAdapter and adds nothing, so its tiles look exactly like
 * the grid's.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;

import com.ixnezo.shoushua.data.MainPosData;

import java.util.ArrayList;

/**
 * The card-reader goods of the home screen, shown as its goods grid.
 */
public class MainPosAdapter extends MainGridAdapter {

    public MainPosAdapter(Context context, ArrayList<MainPosData> goods) {
        super(context, goods);
    }
}
