/*
 * Opens one fixed application page in a WebView below a shown action bar with a fixed title.
 * onCreate sets the layout, then init passes control to initViews, which looks up the view, starts
 * the load and installs a client that keeps every navigation inside the view. That client also
 * cancels pages with certificate errors, and initViews then enables JavaScript with cache-first
 * loading. onKeyDown uses the page history so back returns to earlier pages before the activity
 * closes.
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

/**
 * @ClassName: ZhongxinWebActivity
 * @TODO 中信信用卡
 */
public class ZhongxinWebActivity extends BaseActionBarActivity {

    /**
     * Assigned once in initViews; the back-key handler reads it afterwards.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhongxin_web);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        initViews();
    }

    private void initViews() {
        setTitle("中信信用卡");
        getSupportActionBar().show();
        webView = (WebView) findViewById(R.id.web_zhongxin);
        webView.loadUrl("https://creditcard.ecitic.com/citiccard/newwap/pages/AppCreditCard/applayCard-process.html?sid=SJWAPPT&pid=CS0002&netIdt_s=0&head_s=0&sid=SJCTBD");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handling the load here and returning true means links open in this view, not in
                // an external app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                        final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Logs the code, description and URL after the base class has applied its default
                // handling.
                DebugFlag.logBugTracer("errorCode" + errorCode + "   description" + description +"  failingUrl"+failingUrl);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // cancel stops loading on any SSL error rather than letting the page continue.
                handler.cancel();
                DebugFlag.logBugTracer("errorCode" + error);
            }
        });
        WebSettings settings = webView.getSettings();
        // The cache is consulted first, even for expired entries, and the network is used only
        // when no cached copy exists.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        boolean ret = true;
        // goBack runs only when history exists, and ret stays true so the key is consumed;
        // otherwise the base class handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack(); //goBack()表示返回WebView的上一页面

        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

}
