/*
 * Shows a fixed card-application web page inside the activity. Link navigation stays in the same
 * WebView, and an SSL error cancels that load. Pages come from cache when available, and
 * JavaScript is enabled. The back key walks back through the WebView's history before it falls
 * through to normal back handling.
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

public class XingyeWebActivity extends BaseActionBarActivity{
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xingye_web);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		setTitle("兴业信用卡");
		getSupportActionBar().show();
		webView= (WebView) findViewById(R.id.web_xingye);

		webView.loadUrl("https://ccshop.cib.com.cn:8010/application/cardapp/Fast/TwoBar/view?id=YOUR_CARD_APP_ID");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this view and returning true keeps navigation in the app
				// rather than handing it to another browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				DebugFlag.logBugTracer("errorCode"+errorCode+"   description"+description+"  failingUrl"+failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops the load whenever certificate validation fails.
				handler.cancel();
				DebugFlag.logBugTracer("errorCode"+error);
			}
		});
		WebSettings webSettings = webView.getSettings();
		// LOAD_CACHE_ELSE_NETWORK serves any cached copy, even a stale one, and goes to the
		// network only on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back first pops WebView history. Only when there is none left does the default handling
		// run and close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();  //后退
			result=true;
		}
		else
			result=super.onKeyDown(keyCode, event);

		return result;
	}
}
