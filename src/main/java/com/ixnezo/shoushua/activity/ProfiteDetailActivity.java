/*
 * Shows the profit's kind and amount from the extras. It then requests the order's details by the
 * "order" extra and hands the reply to BillingDetailsActivity.showOrder for display. Errors other
 * than the network one go straight to showOrder as well.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

/** One profit ("money", of kind "type") and the trade or order ("order") it came from. */
public class ProfiteDetailActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profite_detail);
        getSupportActionBar().show();
        setTitle(R.string.profite_detail_title);
        ((TextView) findViewById(R.id.profite_detail_type)).setText(getIntent().getStringExtra("type"));
        ((TextView) findViewById(R.id.profite_detail_money)).setText("￥" + getIntent().getStringExtra("money"));
        // Sent once on create; the details aren't fetched again.
        HandBrushHttpEngine.getInstance().order_detail(this, HandBrushHttpEngine.getInstance().getUserData().getSaruNum(),
                getIntent().getStringExtra("order"));
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 128) {
            BillingDetailsActivity.showOrder(this, object);
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
