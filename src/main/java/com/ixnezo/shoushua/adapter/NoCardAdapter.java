/*
 * Binds a list of NoCardInfo records to nocard_item rows, each showing the bank name, the account
 * name and the card number masked to its last four digits. The row whose position equals
 * NoCardActivity.currenItem is drawn in the selected style, and on every bind its card details are
 * broadcast with action "action.NoCardInfo" to receivers in this app. Checking a row's radio
 * button sends the same broadcast and records the row in index. Taps on the card area and the
 * delete label go through onClick to the Callback, with the row position stored as the view's tag.
 * Rows swiped open are tracked in the static NoCardInputActivity.sets so that only one stays open.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.activity.NoCardActivity;
import com.ixnezo.shoushua.activity.NoCardInputActivity;
import com.ixnezo.shoushua.data.NoCardInfo;
import com.ixnezo.shoushua.views.SwipeListLayout;

import java.util.ArrayList;

public class NoCardAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Receives the forwarded clicks. Only the three-argument constructor sets it and mDatas, so
     * with the one-argument constructor getCount and onClick dereference null.
     */
    private Callback mCallback;
    private ArrayList<NoCardInfo> mDatas;
    /**
     * Position of the row whose radio button was last checked, or -1 when none. getView checks
     * exactly this row's button and unchecks all the others.
     */
    private int index = -1;

    //构造函数
    public NoCardAdapter(Context context, ArrayList<NoCardInfo> mDatas, Callback callback) {
        mContext = context;
        this.mDatas = mDatas;
        this.mCallback = callback;
    }
    public NoCardAdapter(Context context) {
        mContext = context;
    }

    //自定义回调
    public interface Callback{
        void onCardClick(View v);
        void onDeleteClick(View v);
    }
    //点击事件按 回调
    @Override
    public void onClick(View v) {
        // Both clickable views carry their row position as an Integer tag set in getView, so the
        // callback can read which row was hit from v.getTag(). Clicks on any other view are
        // ignored.
        switch (v.getId()){
            case R.id.tv_delete://删除
                mCallback.onDeleteClick(v);
                break;
            case R.id.nocard_choose_cardbg_ll:// 点击选择银行卡
                mCallback.onCardClick(v);
                break;
            default:
                break;
        }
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
        // The id is just the position, so it does not stay stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the layout_* attributes on the item's root element
            // are not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.nocard_item, null);
            //初始化这个条目的所有控件
            holder.mTV_Name = (TextView)convertView.findViewById(R.id.nocard_bankname);
            holder.mTV_Num = (TextView)convertView.findViewById(R.id.nocard_number);
            holder.Name = (TextView) convertView.findViewById(R.id.nocard_item_name);
            holder.nocard_choose_cardbg_ll = (LinearLayout) convertView.findViewById(R.id.nocard_choose_cardbg_ll);
            holder.selectBtn = (RadioButton) convertView.findViewById(R.id.nocard_cek);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.swipeListLayout = (SwipeListLayout)convertView.findViewById(R.id.sll_main);
            holder.tv_delete = (TextView)convertView.findViewById(R.id.tv_delete);
            // Attached only when the row is first inflated. The listener keeps a reference to this
            // row's own SwipeListLayout and is reused whenever the row is recycled.
            holder.swipeListLayout.setOnSwipeStatusListener(new MyOnSlipStatusListener(holder.swipeListLayout));
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        //设置数据
        final NoCardInfo info = mDatas.get(position);
        // Masks all but the last four characters: "1234567890123456" is shown as "**** **** ****
        // 3456", while a number of four characters or fewer is shown unmasked.
        String str = info.getCardNum();
        if (str.length()>4){
            String lastFour = str.substring(str.length()-4, str.length());
            holder.mTV_Num.setText("**** **** **** " + lastFour);
        }else {
            holder.mTV_Num.setText(str);
        }
        //如果是选择项 换背景颜色
        if(position == NoCardActivity.currenItem){
            //改变字体颜色
            holder.nocard_choose_cardbg_ll.setBackgroundResource(R.drawable.nocard_select_card);
            // The selected look and the broadcast depend on NoCardActivity.currenItem, not on
            // index, so a row only appears selected here when that static field points at it.
            holder.img.setImageResource(R.drawable.nocard_check_select);
            holder.Name.setTextColor(Color.parseColor("#ffffff"));
            holder.mTV_Num.setTextColor(Color.parseColor("#ffffff"));
            holder.mTV_Name.setTextColor(Color.parseColor("#ffffff"));
            //发出广播
            Intent intent = new Intent();
            // Sent on every bind of the selected row, so scrolling it back into view or any
            // notifyDataSetChanged sends the same card details again. setPackage limits delivery
            // to receivers in this app's package.
            intent.putExtra("cardName",mDatas.get(position).getCardNum());
            intent.putExtra("cvv2",mDatas.get(position).getCvv2());
            intent.putExtra("phone",mDatas.get(position).getPhone());
            intent.putExtra("expData",mDatas.get(position).getExpDate());
            intent.putExtra("idcardNum",mDatas.get(position).getSaruCertNo());
            intent.putExtra("saruAccountName",mDatas.get(position).getSaruAccountName());
            intent.setAction("action.NoCardInfo");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }else {
            //改变字体颜色
            holder.nocard_choose_cardbg_ll.setBackgroundResource(R.drawable.nocard_normal_card);
            holder.img.setImageResource(R.drawable.nocard_check_normal);
            holder.Name.setTextColor(Color.parseColor("#4b4b4b"));
            holder.mTV_Num.setTextColor(Color.parseColor("#4b4b4b"));
            holder.mTV_Name.setTextColor(Color.parseColor("#4b4b4b"));
        }
        holder.mTV_Name.setText(info.getBankName());
        holder.Name.setText(info.getSaruAccountName());
        // The old listener is cleared and the state is set before the new listener is attached,
        // so setChecked here does not fire onCheckedChanged.
        holder.selectBtn.setOnCheckedChangeListener(null);
        if(index==position) {
            holder.selectBtn.setChecked(true);
        }else {
            holder.selectBtn.setChecked(false);
        }
        //自定义checkbox的监听
        final ViewHolder finalHolder = holder;
        // The listener is replaced on every bind, so its captured position and finalHolder always
        // match the item this recycled row currently shows.
        holder.selectBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    //设置一个广播  将数据发出去
                    Intent intent = new Intent();
                    intent.putExtra("cardName",mDatas.get(position).getCardNum());
                    intent.putExtra("cvv2",mDatas.get(position).getCvv2());
                    intent.putExtra("phone",mDatas.get(position).getPhone());
                    intent.putExtra("expData",mDatas.get(position).getExpDate());
                    intent.putExtra("idcardNum",mDatas.get(position).getSaruCertNo());
                    intent.putExtra("saruAccountName",mDatas.get(position).getSaruAccountName());
                    intent.setAction("action.NoCardInfo");
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                    // Recording the index and refreshing lets the setChecked calls in getView uncheck
                    // every other row on the next bind.
                    index = position;
                    notifyDataSetChanged();

                    //改变字体颜色
                    finalHolder.nocard_choose_cardbg_ll.setBackgroundResource(R.drawable.nocard_select_card);
                    finalHolder.Name.setTextColor(Color.parseColor("#ffffff"));
                    finalHolder.mTV_Num.setTextColor(Color.parseColor("#ffffff"));
                    finalHolder.mTV_Name.setTextColor(Color.parseColor("#ffffff"));
                }else {
                    //改变字体颜色
                    finalHolder.nocard_choose_cardbg_ll.setBackgroundResource(R.drawable.nocard_normal_card);
                    finalHolder.Name.setTextColor(Color.parseColor("#4b4b4b"));
                    finalHolder.mTV_Num.setTextColor(Color.parseColor("#4b4b4b"));
                    finalHolder.mTV_Name.setTextColor(Color.parseColor("#4b4b4b"));
                }
            }
        });
        //item被点击
        holder.nocard_choose_cardbg_ll.setOnClickListener(this);
        //给事件加一个标签 tag position  可以知道 item哪个位置被选中了
        holder.nocard_choose_cardbg_ll.setTag(position);
        //删除
        holder.tv_delete.setOnClickListener(this);
        // Tags are reset on every bind because a recycled row may now show a different position.
        holder.tv_delete.setTag(position);
        return convertView;
    }

    /**
     * Keeps NoCardInputActivity.sets holding the rows currently swiped open. Opening a row first
     * closes and forgets the others, and closing a row drops it from the set.
     */
    public class MyOnSlipStatusListener implements SwipeListLayout.OnSwipeStatusListener {
        public SwipeListLayout slipListLayout;

        public MyOnSlipStatusListener(SwipeListLayout layout) {
            this.slipListLayout = layout;
        }

        @Override
        public void onStatusChanged(SwipeListLayout.Status status) {
            if (status == SwipeListLayout.Status.Open) {
                //若有其他的item的状态为Open，则Close，然后移除
                if (NoCardInputActivity.sets.size() > 0) {
                    for (SwipeListLayout s : NoCardInputActivity.sets) {
                        // Each previously open row is closed with animation (the true argument)
                        // and removed before this row is added.
                        s.setStatus(SwipeListLayout.Status.Close, true);
                        NoCardInputActivity.sets.remove(s);
                    }
                }
                NoCardInputActivity.sets.add(slipListLayout);
            } else {
                if (NoCardInputActivity.sets.contains(slipListLayout))
                    NoCardInputActivity.sets.remove(slipListLayout);
            }
        }

        @Override
        public void onStartCloseAnimation() {

        }

        @Override
        public void onStartOpenAnimation() {

        }
    }

    //易于复用
    public static class ViewHolder{
        //全局控件
        TextView Name;
        TextView mTV_Name;
        TextView mTV_Num;
        TextView tv_delete;
        LinearLayout nocard_choose_cardbg_ll;
        RadioButton selectBtn;
        ImageView img;
        /**
         * Static, so all holders share this one field. Each newly inflated row overwrites it, and
         * getView registers the swipe listener right after that assignment, while the field still
         * refers to the new row.
         */
        public static SwipeListLayout swipeListLayout;
    }
}
