/*
 * Shows a fixed card-application page in a WebView with JavaScript on and cache-first loading.
 * Links stay inside the view, load errors are logged, and SSL errors cancel the load. Back steps
 * through page history before falling through to the inherited handler.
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

public class GuangdawebActivity extends BaseActionBarActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guangdaweb);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		setTitle("光大信用卡");
		getSupportActionBar().show();
		webView = (WebView) findViewById(R.id.web_guangda);
		String url = "https://xyk.cebbank.com/cebmms/apply/fz/card-apply-index.htm?req_card_id=26&pro_code=FHTG023556SJ01XMRO";

		webView.loadUrl(url);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link reloads in this same WebView instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				DebugFlag.logBugTracer("errorCode" + errorCode + "   description" + description + "  failingUrl" + failingUrl);
			};

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate problem cancels the load rather than continuing; the error is
				// only logged.
				handler.cancel();
				DebugFlag.logBugTracer("errorCode" + error);
			}
		});

		WebSettings webSettings = webView.getSettings();
		// Cached copies are used whenever present, even if stale, and the network is used only
		// when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果按下的是回退键且历史记录里确实还有页面
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// With no page history left, Back goes to the inherited handler.
		return super.onKeyDown(keyCode, event);
	}

}
