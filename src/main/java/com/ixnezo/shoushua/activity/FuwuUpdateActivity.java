/*
 * Upgrade screen: it shows the current and next level images for the session user's customer level
 * and asks the server for the upgrade cost. The cost reply arrives in onReceivedData as dataType
 * 35. The user picks one of two payment paths, "nocard" (the default) or "weixin". Submit either
 * opens NoCardActivity with the amount, or requests a payment order whose dataType 20 reply opens
 * QRCodeActivity. onRequestStart and onRequestEnd wrap only that order request with a loading
 * dialog.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.LeverUpdate;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class FuwuUpdateActivity extends BaseActionBarActivity implements
		android.view.View.OnClickListener, HttpEngine.DataListener {
	private TextView money;
	private ImageView shengji1, shengji2, shengji3, shengji4, lev1, lev2;
	private Button shengji_submit;
	private UserData userData;
	/**
	 * Cost as text, filled from the dataType 35 reply and null until then; it is passed on as the
	 * "amount" extra on the nocard path.
	 */
	private String amount;
	/**
	 * Last cost reply; the weixin submit and the QR hand-off both read its cost.
	 */
	private LeverUpdate leverUpdate;
	// 申请类型
	private String type = "nocard";
	/**
	 * Two payment choices; onClick swaps selected and normal images and colors so that only the
	 * one matching type looks chosen.
	 */
	private LinearLayout choice_nocard, choice_weixin;
	private ImageView nocard_img, weixin_img;
	private TextView nocard_text, weixin_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuwu_shengji);
		getSupportActionBar().show();
		setTitle("我要升级");
		init();
	}

	private void init() {
		choice_nocard = (LinearLayout) findViewById(R.id.choice_nocard);
		choice_weixin = (LinearLayout) findViewById(R.id.choice_weixin);

		nocard_img = (ImageView) findViewById(R.id.nocard_img);
		weixin_img = (ImageView) findViewById(R.id.weixin_img);

		nocard_text = (TextView) findViewById(R.id.nocard_text);
		weixin_text = (TextView) findViewById(R.id.weixin_text);
		choice_nocard.setOnClickListener(this);
		choice_weixin.setOnClickListener(this);
		money = (TextView) findViewById(R.id.fuwu_money);
		shengji1 = (ImageView) findViewById(R.id.fuwu_shengji1);
		shengji2 = (ImageView) findViewById(R.id.fuwu_shengji2);
		shengji3 = (ImageView) findViewById(R.id.fuwu_shengji3);
		shengji4 = (ImageView) findViewById(R.id.fuwu_shengji4);
		lev1 = (ImageView) findViewById(R.id.fuwu_lev1);
		lev2 = (ImageView) findViewById(R.id.fuwu_lev2);
		shengji_submit = (Button) findViewById(R.id.fuwu_shengji_submit);
		shengji1.setOnClickListener(this);
		shengji2.setOnClickListener(this);
		shengji3.setOnClickListener(this);
		shengji4.setOnClickListener(this);
		shengji_submit.setOnClickListener(this);

		userData = HandBrushHttpEngine.getInstance().getUserData();
		// Only an accepted account continues. A level outside "1", "2" and "3" keeps the layout's
		// default images but still requests the cost.
		if(HandBrushUtil.checkAccountSign(this, userData)){
		if (userData.getCustomerLevel().equals("1")) {
			lev1.setImageResource(R.drawable.shengij_putong);
			lev2.setImageResource(R.drawable.shengji_huangjin);
		} else if (userData.getCustomerLevel().equals("2")) {
			lev1.setImageResource(R.drawable.shengji_dqhj);
			lev2.setImageResource(R.drawable.shengji_nextzs);
		} else if (userData.getCustomerLevel().equals("3")) {
			lev1.setImageResource(R.drawable.shengji_dqzs);
			lev2.setImageResource(R.drawable.shengji_daili);
		}
		// Asynchronous: this activity is passed as listener, so the answer comes back through
		// onReceivedData with dataType 35.
		HandBrushHttpEngine.getInstance().leverupdate(this,
				userData.getSaruNum(), userData.getCustomerLevel());
		}else{
			finish();
		}

	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.choice_nocard:
			type = "nocard";
			nocard_img.setImageResource(R.drawable.updata_nocard_select);
			nocard_text.setTextColor(Color.parseColor("#4880a1"));

			weixin_img.setImageResource(R.drawable.updata_weixin_normal);
			weixin_text.setTextColor(Color.parseColor("#4b4b4b"));
			break;
		case R.id.choice_weixin:
			type = "weixin";
			nocard_img.setImageResource(R.drawable.updata_nocard_normal);
			nocard_text.setTextColor(Color.parseColor("#4b4b4b"));

			weixin_img.setImageResource(R.drawable.update_weixin_select);
			weixin_text.setTextColor(Color.parseColor("#4880a1"));

			break;
		case R.id.fuwu_shengji1:
			Intent intent = new Intent(this, TequanJiexi1Activity.class);
			startActivity(intent);
			break;
		case R.id.fuwu_shengji2:
			Intent intent2 = new Intent(this, TequanJiexi2Activity.class);
			startActivity(intent2);
			break;
		case R.id.fuwu_shengji3:
			Intent intent3 = new Intent(this, TequanJiexi3Activity.class);
			startActivity(intent3);
			break;
		case R.id.fuwu_shengji4:
			Intent intent4 = new Intent(this, TequanJiexi4Activity.class);
			startActivity(intent4);
			break;
		case R.id.fuwu_shengji_submit:
			// The nocard path makes no network call. It passes "type" "1" and the current amount,
			// then closes this screen.
			if (type.equals("nocard")) {
				Intent noCardIntent = new Intent();
				noCardIntent.putExtra("type", "1");
				noCardIntent.putExtra("amount", amount);
				noCardIntent.setClass(this, NoCardActivity.class);
				startActivity(noCardIntent);
				finish();

			} else {
				// The cost is sent multiplied by 100, for example 99 becomes 9900. This line needs
				// leverUpdate, so nothing is sent until the cost reply arrives.
				if (leverUpdate == null) {
					break;
				}
				// The user's number and the fixed tag "U" go with the amount; the reply returns to
				// onReceivedData as dataType 20.
				HandBrushHttpEngine.getInstance().weChatFacePay(
						FuwuUpdateActivity.this,
						String.valueOf(leverUpdate.getCost() * 100).trim(),
						userData.getSaruNum(), "U");
			}
			break;
		}

	}

	/**
	 * An errorType of 1 returns before any parsing, so a failed cost request leaves leverUpdate
	 * null and the weixin submit then does nothing.
	 */
	@Override
	public void onReceivedData(int dataType, Object resultData, int errorType) {
		// errorType 1: network unavailable
		if (errorType == 1) {
			UtilDialog.showNetDisconnectDialog();
			return;
		}
		// 35: upgrade cost, 20: WeChat payment order
		if (dataType == 35) {
			if (resultData != null) {
				leverUpdate = (LeverUpdate) resultData;
				amount = String.valueOf(leverUpdate.getCost());
				money.setText(amount);
				// A cost of 0 greys out and disables submit, so neither payment path can start.
				if (leverUpdate.getCost() == 0) {
					shengji_submit.setEnabled(false);
					shengji_submit.setBackgroundColor(Color
							.parseColor("#DCDEDD"));
				}
			}
		} else if (dataType == 20) {

			if (resultData != null) {
				FacePayData payData = (FacePayData) resultData;
				// Result code 0 is the success branch. The payload, the cost, the fixed
				// "weChatPay" and "2" values and the order number go to QRCodeActivity, and this
				// screen closes so Back skips it.
				if (payData.getResultCode() == 0) {
					String tradeId = payData.getOrderNo();
					Intent intent = new Intent(FuwuUpdateActivity.this,
							QRCodeActivity.class);
					intent.putExtra(FacePayData.class.getSimpleName(), payData);
					intent.putExtra("amountString",
							String.valueOf(leverUpdate.getCost()));
					intent.putExtra("type",
							"weChatPay");
					intent.putExtra("upType",
							"2");
					intent.putExtra("id", tradeId);
					startActivity(intent);
					finish();
					return;
				} else {
					// Any other code shows the server's message and keeps the screen open for
					// another try.
					UtilDialog.showNormalToast(payData.getErrorMsg());
				}
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// Only the order request (id 20) gets a loading dialog; the cost request runs without one.
		if (apiId == 20) {
			UtilDialog.showDialogLoading(FuwuUpdateActivity.this,
					"微信订单生成中...", null, false);
		}
	}

	@Override
	public void onRequestEnd(int apiId) {
		// Paired with onRequestStart so the loading dialog opened for id 20 is always dismissed
		// when that request ends.
		if (apiId == 20) {
			UtilDialog.dismissLoadingDialog(FuwuUpdateActivity.this);
		}

	}

}
