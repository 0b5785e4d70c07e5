/*
 * Shows the name and phone from the extras. It encodes the sign-up URL, with that phone as
 * recommPhone, into a QR image through QRCodeActivity.createQRCode. It then loads the referred
 * users once into RecommRedBagAdapter, with an empty view until rows arrive.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.RecommRedBagAdapter;
import com.ixnezo.shoushua.data.RecommRedBagData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * The referral QR code: the server's sign-up page with this user's phone as the referrer, and below it the
 * users who signed up so, with their certification and the red bag each brought.
 */
public class RecommErweimaActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recomm_erweima);
        getSupportActionBar().show();
        setTitle(R.string.recomm_erweima_title);
        // The phone comes from the extra, not the account. A missing extra puts "null" into both
        // the label and the URL.
        String phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.recomm_erweima_name)).setText(
                getString(R.string.recomm_erweima_name, getIntent().getStringExtra("name"), phone));
        ((ImageView) findViewById(R.id.recomm_erweima_img)).setImageBitmap(QRCodeActivity.createQRCode(this,
                HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/regist?recommPhone=" + phone));
        list = (ListView) findViewById(R.id.recomm_list);
        list.setEmptyView(findViewById(R.id.recomm_empty));
        // The list is keyed by the signed-in account's saruNum, not by the phone extra.
        HandBrushHttpEngine.getInstance().recomm_redbag(this,
                HandBrushHttpEngine.getInstance().getUserData().getSaruNum());
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 126) {
            // Each reply replaces the adapter; with no rows the empty view stays.
            list.setAdapter(new RecommRedBagAdapter(this, (ArrayList<RecommRedBagData>) object));
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
