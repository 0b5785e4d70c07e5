/*
 * Binds each DcBleDevice found by a scan to the dl_bluetooth_item layout. ListRowAdapter handles
 * counting and row reuse.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.kaxiaozhu.four.R;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.ArrayList;

/**
 * The card readers a Bluetooth scan found: name and address.
 */
public class DLBlueToothAdapter extends ListRowAdapter<DcBleDevice> {

    public DLBlueToothAdapter(Context context, ArrayList<DcBleDevice> devices) {
        super(context, devices, R.layout.dl_bluetooth_item);
    }

    @Override
    protected void bind(View row, DcBleDevice item, int position) {
        setText(row, R.id.device_name_tv, item.getDeviceName());
        // The address goes into the view with id textView8.
        setText(row, R.id.textView8, item.getAddress());
    }
}
