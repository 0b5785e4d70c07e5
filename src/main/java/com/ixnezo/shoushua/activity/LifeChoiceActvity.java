/*
 * Shows a single page in an embedded WebView under a fixed action-bar title and keeps every link
 * the page follows inside that WebView, logging load and certificate errors through DebugFlag.
 * onCreate sets the layout and runs init, which only delegates to initViews, and the back key
 * walks the WebView's history before falling back to the superclass.
 */
package com.ixnezo.shoushua.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.DebugFlag;
import com.kaxiaozhu.four.R;

public class LifeChoiceActvity extends BaseActionBarActivity {

    private WebView webView;
    private Button mBtn_WaterPay;
    private Button mBtn_ElectricPay;
    private Button mBtn_GasPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_choice_actvity);

        init();
    }

    private void init() {
        initViews();

    }

    private void initViews() {
        setTitle("小额速贷");

        getSupportActionBar().show();

        webView = (WebView) findViewById(R.id.webView);

        webView.loadUrl("http://h5test.example:8080/fxdWeb/fxd/registe.action?userName=10000000000&tracking=4010");
        //如果不设置WebViewClient，请求会跳转系统浏览器
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loading the new URL in this view and returning true marks the navigation as
                // handled, so each followed link becomes a history entry that onKeyDown can step
                // back through.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                DebugFlag.logBugTracer("errorCode" + errorCode+"   description"+description+"  failingUrl"+failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the request, so a page with a
                // certificate error does not load; the next line only records the error.
                super.onReceivedSslError(view, handler, error);

                DebugFlag.logBugTracer("errorCode" + error);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Cached content is used whenever present, even when expired, and the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
    }

    //为了回退
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; on the first page the key goes to
        // the superclass's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
