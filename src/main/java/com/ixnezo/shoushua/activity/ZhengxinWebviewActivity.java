/*
 * Shows a fixed web page in a WebView inside a layout that has its own return button instead of a
 * title bar. onCreate sets the layout and calls init, which hands off to initViews. initViews
 * passes the root layout to fullScreen, wires the button, starts the load, installs a client that
 * keeps links in the view and cancels pages with certificate errors, then enables JavaScript with
 * cache-first loading. The back key steps through the page history first, while the button closes
 * the screen at once.
 */
package com.ixnezo.shoushua.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.DebugFlag;
import com.kaxiaozhu.four.R;

public class ZhengxinWebviewActivity extends BaseActionBarActivity {

    private WebView webView;
    private ImageView return_btn;
    /**
     * Root layout of the screen, kept only so it can be passed to fullScreen.
     */
    private LinearLayout prent_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhengxin_webview);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        initViews();
    }

    private void initViews() {
        prent_ll = (LinearLayout)findViewById(R.id.prent_ll);
        fullScreen(this, prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // finish closes the activity directly, skipping any pages the back key could still
                // return to through goBack.
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.zhengxin_web);
        webView.loadUrl("http://www.kuaicha.info/mobile/credit/credit.html");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps followed links in this view
                // rather than opening another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                        final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The base call keeps the default error handling; the code, description and
                // failing URL are only logged.
                DebugFlag.logBugTracer("errorCode" + errorCode + "   description" + description +"  failingUrl"+failingUrl);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Any certificate error stops the load; the SslError is logged through its string
                // form.
                handler.cancel();
                DebugFlag.logBugTracer("errorCode" + error);
            }
        });
        WebSettings settings = webView.getSettings();
        // A stale cached copy is preferred over a fresh fetch; the network is used only when
        // nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        boolean ret = true;
        // Back with history steps back and consumes the key by returning true; any other case goes
        // to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack(); //goBack()表示返回WebView的上一页面

        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

}
