/*
 * Opens the server's news list page for the signed-in merchant, titled by the "name" extra or,
 * failing that, by the page.
 */
package com.ixnezo.shoushua.activity;

/**
 * The server's industry news, newest first.
 */
public class IndustryNewsActivity extends DetailsWebActivity {

    @Override
    protected String pageUrl() {
        return serverPage("/mobile/html/news/list");
    }
}
