/*
 * Shows a web page in a WebView, chosen by the "type" extra, with a matching title, and closes at
 * once if the account check fails. The pages are a loan page, four usage guides on the app's API
 * server, or a "licai_"-prefixed page that takes the user number. Links open inside the same
 * WebView, and a progress dialog covers each page load. Downloads are passed to another app
 * through ACTION_VIEW, and the back key walks the web history before leaving the screen.
 */
package com.ixnezo.shoushua.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.DebugFlag;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class LiCaiWebActivity extends BaseActionBarActivity {
    private WebView webView;
    private UserData userData;
    private String type;
    private LinearLayout prent_ll;
    private TextView title_text_licai;
    private ImageView return_btn;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_li_cai_web);
        // The check runs before initViews, so on failure no page is loaded.
        userData = HandBrushHttpEngine.getInstance().getUserData();
        if (!HandBrushUtil.checkAccountSign(LiCaiWebActivity.this, userData)) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.web_licai);
        type = getIntent().getStringExtra("type");
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(LiCaiWebActivity.this, prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title_text_licai = (TextView) findViewById(R.id.title_text_licai);
        // Calling equals on the constant tolerates a null type. A null or unrecognised type leaves
        // the title and WebView empty, though the client and settings below are still applied.
        if ("daima".equals(type)) {
            title_text_licai.setText("贷嘛贷款");
            webView.loadUrl("https://www.daima360.com/user/toloan?channel=400-WAP400+" + userData.getSaruNum());
        } else if ("weixin".equals(type)) {
            title_text_licai.setText("使用说明");
            webView.loadUrl(HandBrushHttpEngine.URL_API_SERVER+"/mobile/jsp/guidelinesUseWeixin.html?type=1");
        } else if ("ali".equals(type)) {
            title_text_licai.setText("使用说明");
            webView.loadUrl(HandBrushHttpEngine.URL_API_SERVER+"/mobile/jsp/guidelinesUseAli.html?type=1");
        } else if ("wuka".equals(type)) {
            title_text_licai.setText("使用说明");
            webView.loadUrl(HandBrushHttpEngine.URL_API_SERVER+"/mobile/jsp/guidelinesWuKa.html?type=1");
        } else if ("auth".equals(type)) {
            title_text_licai.setText("使用说明");
            webView.loadUrl(HandBrushHttpEngine.URL_API_SERVER+"/mobile/jsp/guidelinesCertification.html?type=1");
        } else if (type != null && type.startsWith("licai_")) {
            title_text_licai.setText("理财平台");
            // substring(6) removes the six-character "licai_" prefix, so "licai_abc" loads
            // abc.html.
            webView.loadUrl("http://partner.example/licai/" + type.substring(6) + ".html?s="
                    + userData.getSaruNum());
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                view.loadUrl(url);
                // Returning true after loadUrl keeps navigation inside this WebView.
                return true;
            }


            //开始加载网页时要做的工作
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The null check allows only one dialog at a time, so redirects that start another
                // load do not stack dialogs.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(LiCaiWebActivity.this);
                    progressDialog.setMessage("数据加载中，请稍后。。。");
                    progressDialog.show();
                    webView.setEnabled(false);// 加载网页时禁用网页
                }
                super.onPageStarted(view, url, favicon);
            }

            //加载完成后要做的工作
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null&&progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the field lets the next page load show a new dialog.
                    progressDialog = null;
                    webView.setEnabled(true);// 网页加载完成之后重新启用

                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load when the certificate check fails; the
                // error is only logged.
                handler.cancel();
                DebugFlag.logBugTracer("errorCode" + error);

            }
        });
        //下载链接交给外部应用打开
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download URL is handed to whatever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//如果访问的页面中要与Javascript交互，则WebView必须设置支持Javascript
        settings.setUseWideViewPort(false);
        settings.setSupportZoom(true);//设置支持缩放
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.supportMultipleWindows();


        // Cached content is used whenever present, even if expired, and the network is used only
        // when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        settings.setNeedInitialFocus(true);
        settings.setBuiltInZoomControls(true);  //设置缩放
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过js打开新窗口

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous web page while there is history; otherwise the default
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
