/*
 * Captures a handwritten signature drawn on a PaintView and returns it to the calling activity.
 * The reset button clears the drawing; submit scales it to 700 pixels wide, compresses it to
 * bytes, Base64-encodes those bytes, and puts both into the launching intent as a RESULT_OK result
 * before finishing. The amount shown and the reference number come from intent extras.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.utils.Base64Util;
import com.ixnezo.shoushua.utils.HandBrushImageUtil;
import com.ixnezo.shoushua.views.CallBackGes;
import com.ixnezo.shoushua.views.PaintView;

public class TakeNowSignatureActivity extends BaseActionBarActivity implements
		CallBackGes, HttpEngine.DataListener {

	@InjectView(R.id.sign_ll)
	PaintView signPv;

	@InjectView(R.id.reset_btn)
	Button resetBtn;
	@InjectView(R.id.submit_btn)
	Button submitBtn;

	private Bitmap mSignBitmap;
	private String image;
	private byte[] photoBytes = null;
	private String referNum;
	private TextView amount1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);
		// Injection must run after setContentView so the injected views exist before signPv is
		// used below.
		ButterKnife.inject(this);

		signPv.setCallBack(this);
		amount1 = (TextView) findViewById(R.id.amount);
		referNum = getIntent().getStringExtra("referNum");
		String amountStr = getIntent().getStringExtra("amount");
		amount1.setText("￥"+amountStr);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.reset_btn:
			signPv.clear();
			break;
		case R.id.submit_btn:
			createFile();
			// The result is returned only when createFile produced an encoded string.
			if (image != null) {
				// Reuses the launching intent, so its referNum and amount extras go back along
				// with the signature.
				Intent i = getIntent();
				i.putExtra("bitmap", photoBytes);
				i.putExtra("bankImgString", image);
				setResult(RESULT_OK, i);
				finish();
			}
			break;
		}
	}

	protected void createFile() {
		mSignBitmap = signPv.getCachebBitmap();
		DebugFlag.logBugTracer("签名文件的宽："+mSignBitmap.getWidth()+"  签名文件的高："+mSignBitmap.getHeight());
		// Keeps the aspect ratio by scaling height by 700/width; e.g. a 1400x600 drawing becomes
		// 700x300, with integer division rounding down.
		mSignBitmap = Bitmap.createScaledBitmap(mSignBitmap, 700,
				mSignBitmap.getHeight() * 700 / mSignBitmap.getWidth(), true);
		DebugFlag.logBugTracer("签名文件的宽："+mSignBitmap.getWidth()+"  签名文件的高："+mSignBitmap.getHeight());
		photoBytes = HandBrushImageUtil.compressImageToByteArray(mSignBitmap);
		image = Base64Util.encode(photoBytes);
	}

	/**
	 * Required by CallBackGes; focus changes are ignored here.
	 */
	@Override
	public void isFouces(boolean isFouces) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the injected view fields once the activity is destroyed.
		ButterKnife.reset(this);
	}

	@Override
	public void onReceivedData(int apiId, Object data, int errorId) {
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else {
			// Only api id 7 is handled; a null response is reported as a server connection
			// failure, and a nonzero result code shows the server message.
			if (apiId == 7) {
				if (data != null) {
					ResponseResult result = (ResponseResult) data;
					if (result.getResultCode() != 0) {
						UtilDialog.showNormalToast(result.getMessage());
					}
				} else {
					UtilDialog
							.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
				}
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {

	}

	@Override
	public void onRequestEnd(int apiId) {
	}
}
