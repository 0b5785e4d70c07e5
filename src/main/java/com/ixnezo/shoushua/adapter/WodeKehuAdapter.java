/*
 * Binds a list of KehuData.ListBean customer entries to kehu_list_item rows showing phone, name,
 * level, date and certification state. A badge image is derived from the level and certification
 * strings.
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
import com.ixnezo.shoushua.data.KehuData;

import java.util.ArrayList;

public class WodeKehuAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<KehuData.ListBean> mDatas;
    /**
     * Leaves mDatas null, so getCount needs the two-argument constructor.
     */
    public WodeKehuAdapter(Context context) {
        this.context = context;
    }
    public WodeKehuAdapter(Context context, ArrayList<KehuData.ListBean> mlist) {
        this.context = context;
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
            holder = new ViewHolder();
            // Inflated with a null parent, so the layout_* attributes on the item's root element
            // are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.kehu_list_item, null);
            //初始化这个条目的所有控件
            holder.mTv_phone = (TextView)convertView.findViewById(R.id.kehu_phone);
            holder.mTv_name = (TextView)convertView.findViewById(R.id.kehu_name);
            holder.mTv_lev= (TextView) convertView.findViewById(R.id.kehu_lev_name);
            holder.mTv_data = (TextView) convertView.findViewById(R.id.kehu_data);
            holder.mTv_state = (TextView) convertView.findViewById(R.id.kehu_state);
            holder.mImg_lev = (ImageView) convertView.findViewById(R.id.kehu_lev);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        //设置数据
        KehuData.ListBean data = mDatas.get(position);
        holder.mTv_phone.setText(data.getPhone());
        holder.mTv_name.setText(data.getName());
        holder.mTv_data.setText(data.getDate());
        holder.mTv_lev.setText(data.getLevel());
        holder.mTv_state.setText(data.getCertification());
        // Level is checked first: "创业合伙人" gets the partner badge whatever the certification.
        // Otherwise "已认证" gets the certified badge, and anything else gets the uncertified one.
        // Matching is exact, and a null level, or a null certification for non-partners, throws.
        // Every branch sets an image, so recycled rows are always updated.
        if (data.getLevel().equals("创业合伙人")){
            holder.mImg_lev.setImageResource(R.drawable.mycustomer_hehuoren);
        }else if (data.getCertification().equals("已认证")){
            holder.mImg_lev.setImageResource(R.drawable.mycustomer_yirenzheng);
        }else {
            holder.mImg_lev.setImageResource(R.drawable.mycustomer_weirenzheng);
        }
        return convertView;
    }

    //易于复用
    private class ViewHolder{
        //全局控件
        private TextView mTv_name;
        private TextView mTv_lev;
        private TextView mTv_data;
        private TextView mTv_phone;
        private TextView mTv_state;
        private ImageView mImg_lev;

    }
}
