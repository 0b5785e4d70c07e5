/*
 * Builds the invitation text once, from the app name and the server's /download/app.apk link, and
 * shows it. On the share click, that same text is sent as plain text through the system chooser.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

/**
 * Recommends the app: its invitation, with the server's download link, shared through any app that
 * sends text.
 */
public class FuwuRecommActivity extends BaseActionBarActivity {
    /**
     * Kept from onCreate so the shared text is exactly the text on screen.
     */
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuwu_recomm);
        getSupportActionBar().show();
        setTitle("分享推荐");
        text = getString(R.string.screens_recomm_text, getString(R.string.app_name),
                HandBrushHttpEngine.URL_API_SERVER + "/download/app.apk");
        ((TextView) findViewById(R.id.fuwu_recomm_text)).setText(text);
        findViewById(R.id.fuwu_recomm_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The chooser appears under the title 分享到 even when only one app can handle the send.
        startActivity(Intent.createChooser(send, "分享到"));
    }
}
