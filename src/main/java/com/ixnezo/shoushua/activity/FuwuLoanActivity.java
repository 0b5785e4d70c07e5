/*
 * Lists loan entries and routes each tap to another screen, after checking in init that the shared
 * session user passes HandBrushUtil.checkAccountSign. If the check fails, the activity finishes
 * before any view is wired. onClick tells the 18 rows apart by view id. Eleven rows are gated: a
 * customer level of "1" gets the showUpVerDialog upgrade prompt, and any other level opens
 * DaiKuanWebActivity with a word "type" key. The other seven rows skip the level check and open
 * Apply_CreditCardActivity with a numeric "type" code and a label in "context".
 */
package com.ixnezo.shoushua.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class FuwuLoanActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	private ImageView return_btn;
	private TextView lishuidai;
	/**
	 * Every row here except prent_ll gets this activity as its click listener in init; prent_ll is
	 * only handed to fullScreen.
	 */
	private LinearLayout prent_ll, jiujiu, yiren, shouji, zhijian, faxin,
			zhongan, paipai, niwo, zhaoshang, guangfa, kuaiyi, zhada, dianrong,
			pingan, daikuan_qianzhan, daikuan_feidai, daikuan_pingan_new,
			daikuan_pingan_i;
	/**
	 * Set in init from the HandBrushHttpEngine singleton; onClick reads its customer level, so
	 * clicks depend on init having passed the account check.
	 */
	private UserData userData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daikuan_webview);
		init();
	}

	/**
	 * Binding happens only inside the accepted branch, so a rejected account never gets listeners
	 * and the screen closes straight away.
	 */
	private void init() {
		userData = HandBrushHttpEngine.getInstance().getUserData();
		if (HandBrushUtil.checkAccountSign(this, userData)) {
			prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
			fullScreen(FuwuLoanActivity.this, prent_ll);
			return_btn = (ImageView) findViewById(R.id.return_btn);
			// The back arrow closes this screen and returns to whatever started it.
			return_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			daikuan_qianzhan = (LinearLayout) findViewById(R.id.daikuan_qianzhan);
			daikuan_feidai = (LinearLayout) findViewById(R.id.daikuan_feidai);
			daikuan_pingan_new = (LinearLayout) findViewById(R.id.daikuan_pingan_new);
			daikuan_pingan_i = (LinearLayout) findViewById(R.id.daikuan_pingan_i);
			shouji = (LinearLayout) findViewById(R.id.daikuan_shouji);
			zhijian = (LinearLayout) findViewById(R.id.daikuan_zhijian);
			faxin = (LinearLayout) findViewById(R.id.daikuan_faxin);
			zhongan = (LinearLayout) findViewById(R.id.daikuan_zhongan);
			yiren = (LinearLayout) findViewById(R.id.daikuan_yiren);
			jiujiu = (LinearLayout) findViewById(R.id.daikuan_99);
			paipai = (LinearLayout) findViewById(R.id.daikuan_paipai);
			niwo = (LinearLayout) findViewById(R.id.daikuan_niwo);
			dianrong = (LinearLayout) findViewById(R.id.daikuan_dianrong);
			zhada = (LinearLayout) findViewById(R.id.daikuan_zada);
			guangfa = (LinearLayout) findViewById(R.id.daikuan_guangfa);
			kuaiyi = (LinearLayout) findViewById(R.id.daikuan_kuaiyi);
			zhaoshang = (LinearLayout) findViewById(R.id.daikuan_zhaoshang);
			pingan = (LinearLayout) findViewById(R.id.daikuan_pingan);

			// All rows share this activity as listener and are told apart by id in onClick, so
			// adding a row needs both a line here and a case there.
			shouji.setOnClickListener(this);
			zhijian.setOnClickListener(this);
			faxin.setOnClickListener(this);
			zhongan.setOnClickListener(this);
			yiren.setOnClickListener(this);
			jiujiu.setOnClickListener(this);
			paipai.setOnClickListener(this);
			niwo.setOnClickListener(this);
			dianrong.setOnClickListener(this);
			zhada.setOnClickListener(this);
			guangfa.setOnClickListener(this);
			pingan.setOnClickListener(this);
			kuaiyi.setOnClickListener(this);
			zhaoshang.setOnClickListener(this);
			daikuan_qianzhan.setOnClickListener(this);
			daikuan_feidai.setOnClickListener(this);
			daikuan_pingan_new.setOnClickListener(this);
			daikuan_pingan_i.setOnClickListener(this);
		} else {
			finish();
		}
	}

	/**
	 * Example: tapping daikuan_zhongan with level "2" starts DaiKuanWebActivity with type
	 * "zhongan"; with level "1" the upgrade prompt opens instead and nothing else starts.
	 */
	@Override
	public void onClick(View v) {
		userData.getCustomerLevel();

		switch (v.getId()) {
		case R.id.daikuan_shouji:
			// Only the exact string "1" blocks; any other level value, such as "2" or "3", goes on
			// to the web screen.
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				// The target screen reads the "type" extra to decide what to show; gated rows send
				// a word key, not the numeric code used for Apply_CreditCardActivity.
				Intent intent = new Intent();
				intent.putExtra("type", "shouji");
				intent.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.daikuan_zhijian:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent1 = new Intent();
				intent1.putExtra("type", "zhijian");
				intent1.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent1);
			}
			break;
		case R.id.daikuan_faxin:
			// Ungated branch: no level check, a numeric "type" code, and a display label in
			// "context" for the target screen.
			Intent intent2 = new Intent();
			intent2.putExtra("type", "9");
			intent2.putExtra("context", "发薪贷");
			intent2.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent2);
			break;
		case R.id.daikuan_zhongan:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent3 = new Intent();
				intent3.putExtra("type", "zhongan");
				intent3.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent3);
			}
			break;
		case R.id.daikuan_99:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent5 = new Intent();
				intent5.putExtra("type", "99");
				intent5.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent5);
			}
			break;
		case R.id.daikuan_paipai:
			Intent intent6 = new Intent();
			intent6.putExtra("type", "11");
			intent6.putExtra("context", "拍拍贷");
			intent6.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent6);
			break;
		case R.id.daikuan_niwo:
			Intent intent7 = new Intent();
			intent7.putExtra("type", "12");
			intent7.putExtra("context", "你我贷");
			intent7.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent7);

			break;
		case R.id.daikuan_dianrong:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent8 = new Intent();
				intent8.putExtra("type", "dianrong");
				intent8.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent8);
			}
			break;
		case R.id.daikuan_zada:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent9 = new Intent();
				intent9.putExtra("type", "zada");
				intent9.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent9);
			}
			break;
		case R.id.daikuan_guangfa:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent10 = new Intent();
				intent10.putExtra("type", "guangfa");
				intent10.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent10);
			}
			break;
		case R.id.daikuan_kuaiyi:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent11 = new Intent();
				intent11.putExtra("type", "kuaiyi");
				intent11.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent11);
			}
			break;
		case R.id.daikuan_zhaoshang:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent13 = new Intent();
				intent13.putExtra("type", "zhaoshang");
				intent13.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent13);
			}
			break;
		case R.id.daikuan_pingan:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent14 = new Intent();
				intent14.putExtra("type", "pingan");
				intent14.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent14);
			}
			break;
		case R.id.daikuan_qianzhan:
			Intent intent15 = new Intent();
			intent15.putExtra("type", "13");
			intent15.putExtra("context", "钱站");
			intent15.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent15);
			break;
		case R.id.daikuan_feidai:
			Intent intent16 = new Intent();
			intent16.putExtra("type", "14");
			intent16.putExtra("context", "飞贷");
			intent16.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent16);
			break;
		case R.id.daikuan_pingan_new:
			Intent intent17 = new Intent();
			intent17.putExtra("type", "15");
			intent17.putExtra("context", "平安新一贷");
			intent17.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent17);
			break;
		case R.id.daikuan_pingan_i:
			Intent intent18 = new Intent();
			intent18.putExtra("type", "16");
			intent18.putExtra("context", "平安i贷");
			intent18.setClass(FuwuLoanActivity.this, Apply_CreditCardActivity.class);
			startActivity(intent18);
			break;
		// This row sends type "jijietong", a key that does not match its view id, so keep the two
		// in sync by hand.
		case R.id.daikuan_yiren:
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				Intent intent = new Intent();
				intent.putExtra("type", "jijietong");
				intent.setClass(FuwuLoanActivity.this, DaiKuanWebActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a non-cancelable prompt asking the user to join. The positive button opens
	 * WoyaoShengjiActivity, and the negative button is given no listener of its own.
	 */
	private void showUpVerDialog() {

		TextView textView = new TextView(this);

		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.dingdan_zhifubao);
		textView.setTextSize(15f);
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		textView.setGravity(Gravity.CENTER);

		textView.setText("您还不是创业合伙人，是否前往加入？");

		CustomAlertDialogCreater mCompleteDialog = CustomAlertDialogCreater.build(FuwuLoanActivity.this);

		mCompleteDialog.setView(imageView);
		mCompleteDialog.setTitle("温馨提示").setView(textView);
		mCompleteDialog.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
			@Override
			public void onClick(Dialog alertDialog) {

				// This activity is not finished here, so leaving the upgrade screen returns to the
				// loan list.
				Intent intent = new Intent(FuwuLoanActivity.this, WoyaoShengjiActivity.class);

				startActivity(intent);

			}
		});
		mCompleteDialog.setPositiveText("确认");

		mCompleteDialog.setNegativeText("取消");
		mCompleteDialog.setOnNegativeListener(null);

		Dialog mUpHint = mCompleteDialog.create();
		// Not cancelable, so an outside touch does not dismiss it; the key listener below turns
		// Back into closing the whole activity, not just the dialog.
		mUpHint.setCancelable(false);
		mUpHint.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					// Returning true consumes Back; every other key returns false and gets the
					// dialog's normal handling.
					return true;
				}

				return false;
			}
		});
		mUpHint.show();
	}

}
