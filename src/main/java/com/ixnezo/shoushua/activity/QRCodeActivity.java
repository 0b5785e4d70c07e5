/*
 * Draws the order's code URL as a QR image and polls order_state every POLL_MS while the screen is
 * in front, until a reply says paid. onResume starts a poll at once and onPause cancels the
 * pending one. Each reply schedules the next only while resumed and unpaid, so at most one poll
 * waits at a time. A paid reply updates the state text and, for upType "2", broadcasts
 * action.account; the code stays shown.
 */
package com.ixnezo.shoushua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

/**
 * Shows the payment QR code of an order (WeChat, Alipay or a card repayment) with its amount, and asks the
 * server every few seconds whether the order is paid; a paid upgrade ("upType" 2) has the account reloaded.
 */
public class QRCodeActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    /**
     * 3 s from a reply to the next request, not from one request start to the next.
     */
    private static final long POLL_MS = 3000;

    private final Handler handler = new Handler();
    /**
     * Uses orderNo, which onCreate sets before onResume first posts this.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            HandBrushHttpEngine.getInstance().order_state(QRCodeActivity.this,
                    HandBrushHttpEngine.getInstance().getUserData().getSaruNum(), orderNo);
        }
    };
    private String orderNo;
    private String upType;
    /**
     * Never reset once true, so it stops polling for the rest of this screen's life, later resumes
     * included.
     */
    private boolean paid;
    /**
     * Mirrors onResume/onPause, so a reply that arrives after pausing doesn't restart polling.
     */
    private boolean resumed;
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        getSupportActionBar().show();
        String type = getIntent().getStringExtra("type");
        // Any type other than alipay or credit, null included, gets the WeChat title.
        setTitle("alipay".equals(type) ? R.string.qrcode_title_alipay
                : "credit".equals(type) ? R.string.qrcode_title_credit : R.string.qrcode_title_wechat);
        // The FacePayData travels under its simple class name as the extra key; only its code URL
        // is used here.
        FacePayData data = getIntent().getParcelableExtra(FacePayData.class.getSimpleName());
        orderNo = getIntent().getStringExtra("id");
        upType = getIntent().getStringExtra("upType");
        ((TextView) findViewById(R.id.qrcode_amount)).setText("￥" + getIntent().getStringExtra("amountString"));
        ((TextView) findViewById(R.id.qrcode_order)).setText(getString(R.string.qrcode_order, orderNo));
        ((ImageView) findViewById(R.id.qrcode_img)).setImageBitmap(createQRCode(this, data.getCodeUrl()));
        state = (TextView) findViewById(R.id.qrcode_state);
    }

    /** A QR code of text, 240 dp square, black on white. */
    public static Bitmap createQRCode(Context context, String text) {
        // 240 dp converted to pixels, e.g. 720 px at density 3.0.
        int size = (int) (240 * context.getResources().getDisplayMetrics().density);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major: BitMatrix.get takes (x, y), and the array index is y * size + x.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // On an encoding failure the caller gets null, and setImageBitmap(null) shows no
            // image.
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A paid order isn't polled again when the user returns.
        if (!paid) {
            // post, not postDelayed, so the first check after each resume runs at once.
            handler.post(poll);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Removes only the pending poll. A request already sent still calls back, and resumed =
        // false keeps that reply from scheduling another.
        handler.removeCallbacks(poll);
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
            // Network errors keep polling, but only for apiId 120 while the screen is visible and
            // the order unpaid.
            if (apiId == 120 && resumed && !paid) {
                handler.postDelayed(poll, POLL_MS);
            }
        } else if (apiId == 120 && object != null && ((ResponseResult) object).getResultCode() == 0) {
            paid = true;
            state.setText(R.string.qrcode_paid);
            if ("2".equals(upType)) {
                sendBroadcast(new Intent("action.account").setPackage(getPackageName()));
            }
        } else if (apiId == 120 && resumed) {
            // While paused nothing is scheduled; onResume starts polling again.
            handler.postDelayed(poll, POLL_MS);
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
