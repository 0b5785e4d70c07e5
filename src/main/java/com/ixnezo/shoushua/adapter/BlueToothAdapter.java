/*
 * Shows each found DeviceInfo in Android's one-line row. ListRowAdapter handles counting and row
 * reuse.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.itron.android.bluetooth.DeviceInfo;

import java.util.ArrayList;

/**
 * The Bluetooth readers a search found, by name (the sign-up screen's unused reader search).
 */
public class BlueToothAdapter extends ListRowAdapter<DeviceInfo> {

    public BlueToothAdapter(Context context, ArrayList<DeviceInfo> devices) {
        super(context, devices, android.R.layout.simple_list_item_1);
    }

    @Override
    protected void bind(View row, DeviceInfo item, int position) {
        // name is a public field of DeviceInfo and is read directly, not through a getter.
        setText(row, android.R.id.text1, item.name);
    }
}
