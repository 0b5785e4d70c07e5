/*
 * Loads the merchant's offshore bill list once on create and shows it through OffshoreAdapter,
 * with an empty view until rows arrive. The collect button opens PaymentInputActivity with type
 * "2". That screen requires the cardholder's phone, name and ID card before going on to pay on the
 * reader.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.OffshoreAdapter;
import com.ixnezo.shoushua.data.OffshoreBillData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/** The merchant's takings from cards issued abroad, each with its country; 境外收款 takes another. */
public class OffshoreTransactionsActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offshore_transactions);
        getSupportActionBar().show();
        setTitle(R.string.offshore_title);
        list = (ListView) findViewById(R.id.offshore_list);
        list.setEmptyView(findViewById(R.id.offshore_empty));
        findViewById(R.id.offshore_collect).setOnClickListener(this);
        // Fetched only here, so a collection made from this screen doesn't show until the activity
        // is created again.
        HandBrushHttpEngine.getInstance().offshore_bill(this, HandBrushHttpEngine.getInstance().getUserData().getSaruNum());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.offshore_collect) {
            // Type "2" makes PaymentInputActivity show the cardholder fields and require them.
            startActivity(new Intent(this, PaymentInputActivity.class).putExtra("type", "2"));
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 127) {
            // Each reply replaces the adapter; an empty list leaves the empty view visible.
            list.setAdapter(new OffshoreAdapter(this, (ArrayList<OffshoreBillData>) object));
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
