/*
 * Shows the payment's amount, masked card and reference, and lets the cardholder draw on the
 * PaintView. The drawing is uploaded with the reference number as Base64 of a compressed image.
 * The pad's callback sets signed, and submit is refused while it is false. The reply's message is
 * always toasted, and only success closes the screen.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Base64Util;
import com.ixnezo.shoushua.utils.HandBrushImageUtil;
import com.ixnezo.shoushua.views.CallBackGes;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.ixnezo.shoushua.views.PaintView;
import com.kaxiaozhu.four.R;

/**
 * After a card payment the cardholder signs on the pad; the signature goes to the server for the payment's
 * reference number ("refer_num"), with its amount ("money") and card ("cardNum") shown above.
 */
public class SignActivity extends BaseActionBarActivity implements CallBackGes, HttpEngine.DataListener {
    private PaintView pad;
    /**
     * Set only through the pad's isFouces callback. Submit checks this flag, not the bitmap
     * itself.
     */
    private boolean signed;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        getSupportActionBar().show();
        setTitle(R.string.sign_title);
        String card = getIntent().getStringExtra("cardNum");
        ((TextView) findViewById(R.id.sign_amount)).setText("￥" + getIntent().getStringExtra("money"));
        ((TextView) findViewById(R.id.sign_card)).setText(card == null || card.length() <= 4 ? card
                : "**** **** **** " + card.substring(card.length() - 4));
        ((TextView) findViewById(R.id.sign_refer)).setText(getString(R.string.sign_refer, getIntent().getStringExtra("refer_num")));
        pad = (PaintView) findViewById(R.id.sign_pad);
        pad.setCallBack(this);
        findViewById(R.id.sign_reset).setOnClickListener(this);
        findViewById(R.id.sign_submit).setOnClickListener(this);
        dialog = new LoadingDialog(this);
    }

    @Override
    public void isFouces(boolean isFouces) {
        // Whatever the pad reports is kept; this is the only place signed changes.
        signed = isFouces;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_reset:
                // Clears only the drawing; signed stays as it was unless the pad calls back.
                pad.clear();
                break;
            case R.id.sign_submit:
                if (!signed) {
                    UtilDialog.showNormalToast(R.string.sign_empty);
                } else {
                    // The pad's cached bitmap is compressed to bytes by HandBrushImageUtil,
                    // Base64-encoded and sent under the refer_num extra.
                    HandBrushHttpEngine.getInstance().upload_sign(this,
                            HandBrushHttpEngine.getInstance().getUserData().getSaruNum(),
                            getIntent().getStringExtra("refer_num"),
                            Base64Util.encode(HandBrushImageUtil.compressImageToByteArray(pad.getCachebBitmap())));
                }
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 7) {
            ResponseResult result = (ResponseResult) object;
            UtilDialog.showNormalToast(result.getMessage());
            // On failure the pad keeps its drawing, so the same signature can be sent again or
            // redrawn.
            if (result.getResultCode() == 0) {
                finish();
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // A touch outside can't dismiss the dialog while the upload runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
}
