/*
 * Requests one order's details for the signed-in merchant on open, then fills the order_detail
 * rows from the apiId 128 reply through showOrder. showOrder is static and takes the screen as a
 * parameter, so any screen whose layout has the same row IDs can reuse it.
 */
package com.ixnezo.shoushua.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.data.SettlementRow;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

/** The details of one trade ("order"): type "1" a trade just made, "2" a settlement record. */
public class BillingDetailsActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_details);
        getSupportActionBar().show();
        // Only the exact string "1" picks the trade title; a missing or different type shows the
        // settlement title.
        setTitle("1".equals(getIntent().getStringExtra("type")) ? R.string.billing_title_trade : R.string.billing_title_settle);
        HandBrushHttpEngine.getInstance().order_detail(this, HandBrushHttpEngine.getInstance().getUserData().getSaruNum(),
                getIntent().getStringExtra("order"));
    }

    /** Shows an order_detail reply in the order_detail rows of a screen; false when the server knows no such order. */
    static boolean showOrder(Activity screen, Object reply) {
        // A non-null reply of another type fails this cast, while null passes through to the check
        // below.
        SettlementRow order = (SettlementRow) reply;
        // A null reply, or one without an order number, counts as not found: a toast shows and no
        // rows are filled.
        if (order == null || order.getOrder() == null) {
            UtilDialog.showNormalToast(R.string.order_detail_none);
            return false;
        }
        ((TextView) screen.findViewById(R.id.order_detail_order)).setText(order.getOrder());
        ((TextView) screen.findViewById(R.id.order_detail_amount)).setText("￥" + order.getAmt());
        ((TextView) screen.findViewById(R.id.order_detail_type)).setText(order.getType());
        ((TextView) screen.findViewById(R.id.order_detail_time)).setText(order.getTradeTime() + " " + order.getDayOfWeek());
        ((TextView) screen.findViewById(R.id.order_detail_state)).setText(order.getReason());
        // Returns true only after all five rows are set: the order, the amount prefixed with ￥,
        // the type, the trade time followed by the weekday, and the reason as the state.
        return true;
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 128) {
            // The boolean is not used here; when the order is not found, the rows keep their
            // layout text.
            showOrder(this, object);
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
