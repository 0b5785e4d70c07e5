/*
 * Binds a list of PayRedBagData records to pay_redbag_item rows showing the transaction amount and
 * time, plus a red-packet button whose label and enabled state follow the item's red-packet
 * status.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.PayRedBagData;

import java.util.ArrayList;

public class PayRedBagAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<PayRedBagData> mDatas;
    /**
     * Leaves mDatas null, so getCount needs the two-argument constructor.
     */
    public PayRedBagAdapter(Context context){this.context=context;}
    public PayRedBagAdapter(Context context, ArrayList<PayRedBagData> mlis) {
        this.context = context;
        this.mDatas = mlis;
    }
    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView==null){
            holder=new ViewHolder();
            // Inflated with a null parent, so the layout_* attributes on the item's root element
            // are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.pay_redbag_item, null);
            holder.pay_redbag_money= (TextView) convertView.findViewById(R.id.pay_redbag_money);
            holder.pay_redbag_time = (TextView) convertView.findViewById(R.id.pay_redbag_time);
            holder.pay_redbag_btn = (TextView) convertView.findViewById(R.id.pay_redbag_btn);
            convertView.setTag(holder);
        }else {
            holder= (ViewHolder) convertView.getTag();
        }

        PayRedBagData data = mDatas.get(position);
        // Both values go through String.valueOf, so numeric fields are shown as text rather than
        // taken as resource ids.
        holder.pay_redbag_money.setText(String.valueOf(data.getTransAmount()));
        holder.pay_redbag_time.setText(String.valueOf(data.getTransTime()));
        // Status 0 shows an enabled claim label, and status 1 shows the red-packet amount on a
        // disabled button. Any other status matches neither branch, so a recycled row keeps the
        // label and enabled state of the item it showed before.
        if (data.getRedbagStatus()==0){
            holder.pay_redbag_btn.setText("领取红包");
            holder.pay_redbag_btn.setEnabled(true);
        }else
        if (data.getRedbagStatus()==1){
            holder.pay_redbag_btn.setText(String.valueOf(data.getRedbagAmount()));
            holder.pay_redbag_btn.setEnabled(false);
        }
        return convertView;
    }
    private class ViewHolder{
            private TextView pay_redbag_money;
            private TextView pay_redbag_time;
            private TextView pay_redbag_btn;
    }
}
