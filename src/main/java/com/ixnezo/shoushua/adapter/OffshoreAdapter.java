/*
 * Binds a list of OffshoreBillData records to offshore_bill_item rows showing the weekday,
 * transaction time, country and amount, plus a flag image picked from the country name.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.OffshoreBillData;

import java.util.ArrayList;

public class OffshoreAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<OffshoreBillData> mDatas;

    //构造函数
    public OffshoreAdapter(Context context) {
        mContext = context;
        // The inflater is created once here and reused for every new row. Only the two-argument
        // constructor also sets mDatas, which getCount needs.
        mInflater = LayoutInflater.from(mContext);
    }
    public OffshoreAdapter(Context context, ArrayList<OffshoreBillData> mlist) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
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
            convertView = mInflater.inflate(R.layout.offshore_bill_item, null);
            holder = new ViewHolder();
            //初始化这个条目的所有控件
            holder.mTV_Week = (TextView) convertView.findViewById(R.id.offshore_week);
            holder.mTV_Date = (TextView) convertView.findViewById(R.id.offshore_data);
            holder.mTV_TypeText = (TextView) convertView.findViewById(R.id.offshore_type_text);
            holder.mTV_Money = (TextView) convertView.findViewById(R.id.offshore_amout);
            holder.mTV_TypeImg = (ImageView) convertView.findViewById(R.id.offshore_type_img);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        //设置数据
        OffshoreBillData info = mDatas.get(position);
        holder.mTV_Week.setText(info.getWeek());
        holder.mTV_Date.setText(info.getTransTime());
        holder.mTV_TypeText.setText(info.getCountry());
        // String.valueOf turns the amount into text. If the amount were an int passed straight to
        // setText, the overload that treats it as a string resource id would be picked.
        holder.mTV_Money.setText(String.valueOf(info.getAmount()));
        // Country names are matched exactly: "英国" and "美国" get their own flags, and any other
        // value gets the third image. An image is set in every branch, so a recycled row never
        // keeps the previous item's flag. A null country throws here.
        if (info.getCountry().equals("英国")){
            holder.mTV_TypeImg.setImageResource(R.drawable.jingwai_england_s);
        }else if (info.getCountry().equals("美国")){
            holder.mTV_TypeImg.setImageResource(R.drawable.jingwai_usa_s);
        }else {
            holder.mTV_TypeImg.setImageResource(R.drawable.jingwai_france_s);
        }
        return convertView;
    }

    //易于复用
    private class ViewHolder{
        //全局控件
        TextView mTV_Week;
        TextView mTV_Date;
        ImageView mTV_TypeImg;
        TextView mTV_TypeText;
        TextView mTV_Money;
    }

}
