/*
 * Binds each contact's name and phone to sms_invite_item. The tick state is kept apart from the
 * rows, in a static map keyed by list position.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.ixnezo.shoushua.data.SmsData;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone's contacts, each with a box ticked when it is to get the invitation. Which positions are
 * ticked is kept in getIsSelected(), all unticked at first.
 */
public class SmsInviteAdapter extends ListRowAdapter<SmsData> {

    /**
     * Static, so the map is shared by every instance and can be read through getIsSelected without
     * holding the adapter.
     */
    private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

    public SmsInviteAdapter(ArrayList<SmsData> contacts, Context context) {
        super(context, contacts, R.layout.sms_invite_item);
        // Each new adapter replaces the map, so ticks from an earlier contact list do not carry
        // over. It also means only the latest adapter's ticks can be read.
        isSelected = new HashMap<Integer, Boolean>();
        // Fills keys 0 to size-1 with false, one entry for every position that bind can be asked
        // for.
        for (int i = 0; i < contacts.size(); i++) {
            isSelected.put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    @Override
    protected void bind(View row, SmsData item, int position) {
        // The holder caches the checkbox on the row's tag, so findViewById runs once per inflated
        // row rather than on every bind.
        ViewHolder holder = (ViewHolder) row.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.cb = (CheckBox) row.findViewById(R.id.sms_invite_cb);
            row.setTag(holder);
        }
        setText(row, R.id.sms_invite_name, item.getName());
        setText(row, R.id.sms_invite_phone, item.getPhone());
        // The box only mirrors the map. A recycled row takes its tick from the map, not from the
        // contact it showed before, so whoever changes a tick must update the map and refresh.
        holder.cb.setChecked(isSelected.get(position));
    }

    public static class ViewHolder {
        public CheckBox cb;
    }
}
