/*
 * Hosts a WebView with JavaScript and DOM storage on, loads pageUrl() and takes its title from
 * pageTitle(). Subclasses change only those two methods and use serverPage to build server URLs.
 * Links stay inside the view, the page's own title fills in when pageTitle() is null, and back
 * steps through the page history before leaving the screen.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gokuai.library.BaseActionBarActivity;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

/**
 * A web page in the app: the page of the extra "url" under the title of the extra "name" ("type" tags the
 * caller's entry). Links open in the same view; without a title the page's own title shows. The other page
 * screens name their page in {@link #pageUrl()} and {@link #pageTitle()}.
 */
public class DetailsWebActivity extends BaseActionBarActivity {
    protected WebView webView;
    protected UserData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_web);
        getSupportActionBar().show();
        // userData must be set before pageUrl() is called below, because subclasses build their
        // URL from the saru number.
        userData = HandBrushHttpEngine.getInstance().getUserData();
        webView = (WebView) findViewById(R.id.details_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Loading the link here and returning true keeps navigation inside this WebView.
                return true;
            }
        });
        webView.setWebChromeClient(new PageChromeClient());
        // A null title leaves the title for PageChromeClient to set once the page reports its own.
        if (pageTitle() != null) {
            setTitle(pageTitle());
        }
        webView.loadUrl(pageUrl());
    }

    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    protected String pageTitle() {
        return getIntent().getStringExtra("name");
    }

    /** A page of the app's server for the signed-in merchant. */
    protected String serverPage(String path) {
        // This already starts the query string, so callers add more parameters with &. For
        // example, "/mobile/html/news/list" becomes the server base, then that path, then
        // ?saruLruid= followed by the saru number.
        return HandBrushHttpEngine.URL_API_SERVER + path + "?saruLruid=" + userData.getSaruNum();
    }

    protected class PageChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // pageTitle() is checked on every title received, so a screen with a fixed title keeps
            // it.
            if (pageTitle() == null) {
                setTitle(title);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history first; only on the first page does back fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
