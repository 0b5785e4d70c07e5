/*
 * Only displays data and fetches nothing. It reads the extras saruName, saru and url. The name is
 * shown as plain text, the number is formatted into the wode_erweima_saru string, and the url is
 * drawn as a QR bitmap by QRCodeActivity.createQRCode. The caller must put all three extras on the
 * Intent.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

/** The merchant's fixed receiving QR code: the QR of the url it is given, with the merchant's name and number. */
public class WodeErweimaActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_erweima);
        getSupportActionBar().show();
        // The title comes from a string resource, while the name and number lines below come from
        // the caller's extras.
        setTitle(R.string.wode_erweima_title);
        ((TextView) findViewById(R.id.wode_erweima_name)).setText(getIntent().getStringExtra("saruName"));
        ((TextView) findViewById(R.id.wode_erweima_saru)).setText(
                getString(R.string.wode_erweima_saru, getIntent().getStringExtra("saru")));
        ((ImageView) findViewById(R.id.wode_erweima_img)).setImageBitmap(QRCodeActivity.createQRCode(this,
                getIntent().getStringExtra("url")));
    }
}
