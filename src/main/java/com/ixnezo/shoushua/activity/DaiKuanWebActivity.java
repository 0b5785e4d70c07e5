/*
 * Opens the loan page named by the "type" extra, with the merchant's saru number as the s
 * parameter, always under the title 贷款.
 */
package com.ixnezo.shoushua.activity;

/**
 * The application page of the partner loan named by the extra "type" (shouji, zhijian, zhongan, 99, ...).
 */
public class DaiKuanWebActivity extends DetailsWebActivity {

    @Override
    protected String pageUrl() {
        return "http://partner.example/daikuan/" + getIntent().getStringExtra("type") + ".html?s=" + userData.getSaruNum();
    }

    @Override
    protected String pageTitle() {
        return "贷款";
    }
}
