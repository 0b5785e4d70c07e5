/*
 * Shows the user's settlement records as an expandable list. init checks the account, then asks
 * HandBrushHttpEngine for the records with this activity as the listener. The reply comes back in
 * onReceivedData under apiId 8. There it is split into a "本月" group and a "历史" group, handed to a
 * new JieSuanAdapter, and every group is expanded by Set. A tap on a record goes through mAdapter:
 * a record whose reason is "交易成功" opens BillingDetailsActivity, and any other reason is only shown
 * as a toast.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.JieSuanAdapter;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.data.SettlementRow;
import com.ixnezo.shoushua.data.SettlementGroup;
import com.ixnezo.shoushua.data.SettlementRecords;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the settlement records as two fixed groups, "本月" (this month) and "历史" (history), each
 * holding the records converted to SettlementRow.
 */
public class JieSuanActivity extends BaseActionBarActivity implements HttpEngine.DataListener{
    private ExpandableListView ev;
    /**
     * Null until the first apiId 8 reply with data arrives. The child click listener reads it, and
     * that listener can only fire once the adapter exists and rows are visible.
     */
    private JieSuanAdapter mAdapter;
    private UserData userData;
    /**
     * The last records object received; it is overwritten on every successful reply.
     */
    private SettlementRecords bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jie_suan);
        getSupportActionBar().show();

        setTitle("结算记录");
        init();
    }
    /**
     * 初始化
     */
    private void init() {
        ev = (ExpandableListView) findViewById(R.id.expandableListView2);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // If the account check fails the activity closes before any request is sent, so
        // onReceivedData is never reached for this screen.
        if (!HandBrushUtil.checkAccountSign(JieSuanActivity.this, userData)) {
            finish();
            return;
        }

        // The result is delivered asynchronously to onReceivedData, because this activity is
        // passed as the DataListener.
        HandBrushHttpEngine.getInstance().queryWaterBill1(this, userData.getSaruNum(), 1, 100);

        ev.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                DebugFlag.logBugTracer(groupPosition +"==================" + childPosition+"........................"+id);
                // The cast holds because both groups are filled only with SettlementRow objects
                // built by the two conversion methods below.
                final SettlementRow bill = (SettlementRow) mAdapter.getChild(groupPosition, childPosition);
                // An empty or null reason is checked before equals(); only a reason of exactly
                // "交易成功" opens the detail screen, any other text is shown as a toast.
                if (TextUtils.isEmpty(bill.getReason())||!bill.getReason().equals("交易成功")){
                    UtilDialog.showNormalToast(  bill.getReason());
                }else{
                    Intent intent = new Intent(JieSuanActivity.this, BillingDetailsActivity.class);
                    intent.putExtra("order",bill.getOrder());
                    intent.putExtra("type","2");
                    startActivity(intent);
                }
                // Returning true marks the tap as handled.
                return true;
            }
        });
    }
    /**
     * 解析本月的交易记录
     */
    private ArrayList<SettlementRow> GetCollectionCurrentMouth(List<SettlementRecords.CurrentMonthBean> data_CurrentMonth) {
        // Builds one SettlementRow per bean, keeping the server's order and copying eight fields.
        // An empty list gives an empty "本月" group.
        ArrayList<SettlementRow> mList=new ArrayList<SettlementRow>();
        for (SettlementRecords.CurrentMonthBean currentMonth:data_CurrentMonth){
            SettlementRow c=new SettlementRow();
            c.setState(currentMonth.getState());
            c.setReason(currentMonth.getReason());
            c.setAmt(currentMonth.getAmt());
            c.setDayOfWeek(currentMonth.getDayOfWeek());
            c.setIsCurrentMonth(currentMonth.getIsCurrentMonth());
            c.setTradeTime(currentMonth.getTradeTime());
            c.setType(currentMonth.getType());
            c.setOrder(currentMonth.getOrder());

            mList.add(c);
        }
        return mList;
    }

    /**
     * 解析除本月之外的交易记录
     */
    private ArrayList<SettlementRow> GetCollectionOtherMonth(List<SettlementRecords.OtherMonthBean> data_otherMonth){
        // Same copy as the current-month version but for history beans, so both groups hold the
        // same row type for one adapter. An empty list gives an empty "历史" group.
        ArrayList<SettlementRow> mList=new ArrayList<SettlementRow>();
        for (SettlementRecords.OtherMonthBean currentMonth:data_otherMonth){
            SettlementRow c=new SettlementRow();
            c.setState(currentMonth.getState());
            c.setAmt(currentMonth.getAmt());
            c.setReason(currentMonth.getReason());
            c.setDayOfWeek(currentMonth.getDayOfWeek());
            c.setIsCurrentMonth(currentMonth.getIsCurrentMonth());
            c.setTradeTime(currentMonth.getTradeTime());
            c.setType(currentMonth.getType());
            c.setOrder(currentMonth.getOrder());

            mList.add(c);
        }
        return mList;
    }
    /**
     * 默认展开全部父项，自定义ExpandableListView监听事件
     */
    private void Set() {
        // Called right after setAdapter, while every group is still collapsed, so getCount is the
        // number of groups. With the two groups built here, count is 2 and groups 0 and 1 are
        // expanded. The count is read once, so the rows added by expansion do not extend the loop.
        int count = ev.getCount();
        for (int i = 0; i < count; i++) {
            ev.expandGroup(i);
        }
        // Consuming every group click keeps the groups permanently expanded, because a tap can no
        // longer collapse them.
        ev.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });

        ev.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 shows the network dialog and skips all parsing.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
            return;
        }

        // apiId 8 is the only reply handled; a null object there gives a connection-failure toast.
        if (apiId == 8) {
            if(object!=null){

                bean= (SettlementRecords) object;


                ArrayList<SettlementGroup> list = new ArrayList<SettlementGroup>();

                List<SettlementRecords.CurrentMonthBean> data_CurrentMonth = bean.getCurrentMonth();
                List<SettlementRecords.OtherMonthBean> data_otherMonth = bean.getOtherMonth();


                // Group order is fixed: this month at position 0, history at position 1.
                SettlementGroup thisMonth = new SettlementGroup();
                thisMonth.setYue("本月");
                thisMonth.setRows(GetCollectionCurrentMouth(data_CurrentMonth));
                list.add(thisMonth);

                SettlementGroup history = new SettlementGroup();
                history.setYue("历史");
                history.setRows(GetCollectionOtherMonth(data_otherMonth));
                list.add(history);

                // A fresh adapter is built on every reply, replacing any earlier one.
                mAdapter = new JieSuanAdapter(this, list);


                ev.setAdapter(mAdapter);
                // Must run after setAdapter, since the group count and the expansion both depend
                // on the adapter being attached.
                Set();
            }else{
                UtilDialog.showNormalToast("连接服务器失败！");
                return;
            }

        }
    }

    /**
     * No loading indicator is shown for this screen's request.
     */
    @Override
    public void onRequestStart(int apiId) {

    }

    @Override
    public void onRequestEnd(int apiId) {

    }

}
