/*
 * Requests the merchant's rates on open. From the apiId 123 reply it fills three views: the level
 * name, the gold and silver agent prices, and a list of per-channel rates. Replies are only read,
 * never stored, so each opening of the screen shows fresh data.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.JoinAgentAdapter;
import com.ixnezo.shoushua.data.NewRateData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/** The user's level and the fee rates of each payment channel for a gold and a silver agent, with their prices. */
public class MyRateActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rate);
        getSupportActionBar().show();
        setTitle(R.string.my_rate_title);
        HandBrushHttpEngine.getInstance().myrate(this, HandBrushHttpEngine.getInstance().getUserData().getSaruNum());
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            // A null reply is reported as a server failure, and all three views keep their layout
            // content.
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 123) {
            // getLevel() indexes R.array.customer_levels, so it must lie between 0 and that
            // array's length minus 1. The prices are cast to int, which drops the fraction, so
            // 199.9 shows as 199. The rate list is copied into a new ArrayList for the adapter.
            NewRateData rates = (NewRateData) object;
            ((TextView) findViewById(R.id.my_rate_level)).setText(getString(R.string.my_rate_level,
                    getResources().getStringArray(R.array.customer_levels)[rates.getLevel()]));
            ((TextView) findViewById(R.id.my_rate_money)).setText(getString(R.string.my_rate_money,
                    (int) rates.getGoldMoney(), (int) rates.getSliverMoney()));
            ((ListView) findViewById(R.id.my_rate_list)).setAdapter(
                    new JoinAgentAdapter(this, new ArrayList<>(rates.getRldList())));
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
