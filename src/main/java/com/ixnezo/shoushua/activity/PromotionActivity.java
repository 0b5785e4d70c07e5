/*
 * Builds the policy page's address with serverPage and appends the role extra, for
 * DetailsWebActivity to load.
 */
package com.ixnezo.shoushua.activity;

/**
 * The promotion policy for the merchant's role (extra "role": AGENT or CUSTOMER): referral rewards and the
 * levels' rates.
 */
public class PromotionActivity extends DetailsWebActivity {

    @Override
    protected String pageUrl() {
        return serverPage("/mobile/html/recomm/policy") + "&role=" + getIntent().getStringExtra("role");
    }
}
