/*
 * Shows one fixed card-application web page in a WebView under a visible action bar. onCreate sets
 * the layout and calls init, which hands off to initViews. initViews finds the WebView, starts the
 * load, installs a client that keeps links inside the view and refuses pages with certificate
 * errors, then enables JavaScript with cache-first loading. onKeyDown depends on initViews having
 * set webView, and it walks back through the page history before the back key may leave the
 * screen.
 */
package com.ixnezo.shoushua.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.DebugFlag;
import com.kaxiaozhu.four.R;

public class ZhaoshangWebActivity extends BaseActionBarActivity {

    /**
     * Set in initViews during onCreate; onKeyDown reads it later, so it must not be used before
     * onCreate runs.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhaoshang_web);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        initViews();
    }

    private void initViews() {
        setTitle("招商信用卡");
        getSupportActionBar().show();
        webView = (WebView) findViewById(R.id.web_zhaoshang);
        webView.loadUrl("https://ccclub.cmbchina.com/mca/MPreContract.aspx?WT.mc_id=N17WPGWA055C885100CC&WT.refp=%2Fdbtn1%24");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reloading the URL here and returning true keeps every navigation inside this
                // WebView instead of passing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                        final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                DebugFlag.logBugTracer("errorCode" + errorCode + "   description" + description +"  failingUrl"+failingUrl);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Cancelling rejects the page on any certificate problem; the error is only
                // logged, and the user is not asked.
                handler.cancel();
                DebugFlag.logBugTracer("errorCode" + error);
            }
        });
        WebSettings settings = webView.getSettings();
        // Cached resources are used whenever present, even if expired; the network is used only on
        // a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        boolean ret = true;
        // With history, goBack runs and ret stays true, so the key is consumed; on the first page
        // the base class handles the key, which normally closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack(); //goBack()表示返回WebView的上一页面

        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

}
