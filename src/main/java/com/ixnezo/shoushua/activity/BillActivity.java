/*
 * Two tabs share one list. Clicking a tab recolors both tab labels, empties the list and requests
 * that tab's data for the signed-in merchant. The reply lands in onReceivedData: apiId 124 fills
 * the list with trade rows and 125 with red-bag rows. onCreate fakes a click on the trade tab so
 * the trades load first.
 */
package com.ixnezo.shoushua.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.PayRedBagAdapter;
import com.ixnezo.shoushua.adapter.WaitTakeNowAdapter;
import com.ixnezo.shoushua.data.PayRedBagData;
import com.ixnezo.shoushua.data.WaitTakeNowData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/** The merchant's bill: the trades with whether their money has arrived, and on the second tab the trades' red bags. */
public class BillActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private TextView tabTrade;
    private TextView tabRedbag;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        getSupportActionBar().show();
        setTitle(R.string.bill_title);
        tabTrade = (TextView) findViewById(R.id.bill_tab_trade);
        tabRedbag = (TextView) findViewById(R.id.bill_tab_redbag);
        tabTrade.setOnClickListener(this);
        tabRedbag.setOnClickListener(this);
        list = (ListView) findViewById(R.id.bill_list);
        // While there is no adapter or it has no rows, bill_empty shows in place of the list.
        list.setEmptyView(findViewById(R.id.bill_empty));
        // Calling onClick directly reuses the tab logic to select and load the first tab.
        onClick(tabTrade);
    }

    @Override
    public void onClick(View v) {
        String saru = HandBrushHttpEngine.getInstance().getUserData().getSaruNum();
        // The clicked tab gets the newapp_bg color and the other turns gray; a view that is
        // neither tab grays both.
        tabTrade.setTextColor(v == tabTrade ? getResources().getColor(R.color.newapp_bg) : Color.GRAY);
        tabRedbag.setTextColor(v == tabRedbag ? getResources().getColor(R.color.newapp_bg) : Color.GRAY);
        // Clearing the adapter removes the other tab's rows, so the empty view shows while the new
        // request runs.
        list.setAdapter(null);
        if (v == tabTrade) {
            HandBrushHttpEngine.getInstance().bill_list(this, saru);
        } else if (v == tabRedbag) {
            HandBrushHttpEngine.getInstance().pay_redbag_list(this, saru);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 124) {
            // The casts are unchecked, so each reply must be a list of the matching row type.
            list.setAdapter(new WaitTakeNowAdapter(this, (ArrayList<WaitTakeNowData>) object));
        } else if (apiId == 125) {
            list.setAdapter(new PayRedBagAdapter(this, (ArrayList<PayRedBagData>) object));
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
