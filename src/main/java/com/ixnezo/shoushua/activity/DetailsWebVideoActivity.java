/*
 * Replaces the base page chrome client with one that also handles full-screen video. The video
 * view is added to details_web_frame while the page and action bar are hidden, and removing it
 * brings both back. videoView and videoCallback hold the current full-screen state and are shared
 * by the client and the back key.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.kaxiaozhu.four.R;

/**
 * A web page (extras type, name, url, as in DetailsWebActivity) whose videos can play full screen: the
 * page's full-screen view covers the page until the video leaves full screen or back is pressed.
 */
public class DetailsWebVideoActivity extends DetailsWebActivity {
    private final VideoChromeClient chromeClient = new VideoChromeClient();
    private View videoView;
    private WebChromeClient.CustomViewCallback videoCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set after super.onCreate, which already installed a plain PageChromeClient.
        // VideoChromeClient extends that class, so the page-title behavior stays.
        webView.setWebChromeClient(chromeClient);
    }

    private class VideoChromeClient extends PageChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (videoView != null) {
                // A second full-screen request while one is showing is refused by telling its
                // callback at once that it was hidden.
                callback.onCustomViewHidden();
                return;
            }
            videoView = view;
            videoCallback = callback;
            ((FrameLayout) findViewById(R.id.details_web_frame)).addView(view);
            webView.setVisibility(View.GONE);
            getSupportActionBar().hide();
        }

        @Override
        public void onHideCustomView() {
            if (videoView == null) {
                // With no video showing, there is nothing to remove and no callback to notify.
                return;
            }
            ((FrameLayout) findViewById(R.id.details_web_frame)).removeView(videoView);
            videoView = null;
            webView.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
            // The WebView is told the view is hidden only after the page and action bar are
            // visible again.
            videoCallback.onCustomViewHidden();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && videoView != null) {
            // While a video is full screen, back leaves full screen instead of going back a page
            // or closing the screen.
            chromeClient.onHideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
