/*
 * Binds a list of WaitTakeNowData records to dingdan_item rows showing the amount, cash status,
 * trade date and weekday, each passed to setText as the data object returns it. The status and
 * weekday are also logged through DebugFlag on every bind.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gokuai.library.util.DebugFlag;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.WaitTakeNowData;

import java.util.ArrayList;

public class WaitTakeNowAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<WaitTakeNowData> mDatas;
    public WaitTakeNowAdapter(Context context) {
        this.context = context;
        // The inflater is built once and reused. Only the two-argument constructor sets mDatas,
        // which getCount needs.
        mInflater = LayoutInflater.from(context);
    }
    public WaitTakeNowAdapter(Context context, ArrayList<WaitTakeNowData> mlist) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mDatas = mlist;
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
        if(convertView == null) {
            // Inflated with a null parent, so the layout_* attributes on the item's root element
            // are not applied.
            convertView = mInflater.inflate(R.layout.dingdan_item, null);
            holder = new ViewHolder();
            //初始化这个条目的所有控件
            holder.dingdan_week = (TextView)convertView.findViewById(R.id.dingdan_week);
            holder.dingdan_data = (TextView)convertView.findViewById(R.id.dingdan_data);
            holder.m_Amount = (TextView) convertView.findViewById(R.id.dingdan_amout2);
            holder.mTV_State = (TextView) convertView.findViewById(R.id.dingdan_zhuangtai);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        //设置数据
        WaitTakeNowData data = mDatas.get(position);
        // Amount and status are shown without any formatting, so the text is exactly what the data
        // object holds.
        holder.m_Amount.setText(data.getAmt());
        String status=data.getCash_status();
        holder.mTV_State.setText(status);
        // These log calls run on every bind, including each time a row scrolls back into view.
        DebugFlag.logBugTracer("状态"+data.getCash_status());
        DebugFlag.logBugTracer("周期"+data.getDayOfWeek());
        holder.dingdan_data.setText(data.getTradeDate());
        holder.dingdan_week.setText(data.getDayOfWeek());


        return convertView;
    }

    //易于复用
    private class ViewHolder{
        //全局控件
        private  TextView dingdan_week;
        private TextView dingdan_data;
        private TextView mTV_tradeTime;
        private  TextView mTV_State;
        private  TextView mTV_CardNum;
        private  TextView m_Amount;
    }
}
