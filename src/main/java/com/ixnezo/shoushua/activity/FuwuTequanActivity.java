/*
 * Opens the server's makeMoney page for the signed-in merchant, with the "type" extra added as a
 * query parameter after saruLruid.
 */
package com.ixnezo.shoushua.activity;

/**
 * The H5 page of recommending registrations (extra "type": "h5"): what the merchant's referrals earn and how
 * a friend names the merchant as referrer when registering.
 */
public class FuwuTequanActivity extends DetailsWebActivity {

    @Override
    protected String pageUrl() {
        // Without a "type" extra, the concatenation makes the parameter read type=null.
        return serverPage("/mobile/v5/usr/myCustomer/makeMoney") + "&type=" + getIntent().getStringExtra("type");
    }
}
