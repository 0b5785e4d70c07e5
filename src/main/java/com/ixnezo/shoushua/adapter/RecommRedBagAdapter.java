/*
 * Binds a list of RecommRedBagData records to recomm_redbag_item rows showing a referred account's
 * name and phone, plus an action label chosen from its certification and red-packet statuses.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.RecommRedBagData;

import java.util.ArrayList;

public class RecommRedBagAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<RecommRedBagData> mDatas;
    /**
     * Leaves mDatas null, so getCount needs the two-argument constructor.
     */
    public RecommRedBagAdapter(Context context){this.context=context;}
    public RecommRedBagAdapter(Context context, ArrayList<RecommRedBagData> mlis) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.recomm_redbag_item, null);
            holder.recomm_redbag_name= (TextView) convertView.findViewById(R.id.recomm_redbag_name);
            holder.recomm_redbag_account = (TextView) convertView.findViewById(R.id.recomm_redbag_account);
            holder.recomm_redbag_btn = (TextView) convertView.findViewById(R.id.recomm_redbag_btn);
            convertView.setTag(holder);
        }else {
            holder= (ViewHolder) convertView.getTag();
        }
        RecommRedBagData data = mDatas.get(position);
        holder.recomm_redbag_name.setText(data.getSaruAccountname());
        holder.recomm_redbag_account.setText("账号："+data.getSaruPhone());
        // StmStatus 0 shows the prompt to notify the person to get certified. Status 1 shows the
        // claim label, which is replaced by getAmt's value when the red-packet status is also 1.
        // With any other StmStatus the text is not set, so a recycled row keeps its old label.
        if (data.getStmStatus()==0){
            holder.recomm_redbag_btn.setText("通知ta去认证");
        }else if (data.getStmStatus()==1){
            holder.recomm_redbag_btn.setText( "领取红包");
            if (data.getRedbagStatus()==1){
                holder.recomm_redbag_btn.setText(data.getAmt());
            }
        }
        return convertView;
    }
    private class ViewHolder{
            private TextView recomm_redbag_name;
            private TextView recomm_redbag_account;
            private TextView recomm_redbag_btn;
    }
}
