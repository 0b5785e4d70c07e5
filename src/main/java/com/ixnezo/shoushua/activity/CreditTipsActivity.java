/*
 * Shows a credit-report tips page whose query button routes the user by customer level. Level "1"
 * gets a dialog offering to open WoyaoShengjiActivity; any other level opens
 * ZhengxinWebviewActivity directly. If the account check in initView fails, the screen finishes
 * before any view is bound.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class CreditTipsActivity extends BaseActionBarActivity implements View.OnClickListener {
	private Button credit_query_submit;
	private ImageView return_btn;
	private LinearLayout prent_ll;
	private UserData userData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_tips);
		initView();
	}

	private void initView() {
		userData = HandBrushHttpEngine.getInstance().getUserData();
		boolean sign = HandBrushUtil.checkAccountSign(CreditTipsActivity.this, userData);
		if (!sign) {
			finish();
		} else {
			credit_query_submit = (Button) findViewById(R.id.credit_query_submit);
			return_btn = (ImageView) findViewById(R.id.return_btn);
			prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
			fullScreen(this, prent_ll);

			credit_query_submit.setOnClickListener(this);
			return_btn.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		case R.id.credit_query_submit:
			// getCustomerLevel must not be null here, since equals is called on it, and levels are
			// compared as strings.
			if (userData.getCustomerLevel().equals("1")) {
				showUpVerDialog();
			} else {
				startActivity(new Intent(CreditTipsActivity.this, ZhengxinWebviewActivity.class));

			}
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog asks a user who is not yet a partner whether to join. Confirming opens
	 * WoyaoShengjiActivity while this screen stays open, and cancel has no listener.
	 */
	private void showUpVerDialog() {
		final TextView tv = new TextView(this);
		final ImageView ico = new ImageView(this);
		ico.setImageResource(R.drawable.dingdan_zhifubao);
		tv.setTextSize(15);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv.setGravity(Gravity.CENTER);
		tv.setText("您还不是创业合伙人，是否前往加入？");
		final CustomAlertDialogCreater alertDialogCreater = CustomAlertDialogCreater.build(this);
		alertDialogCreater.setView(ico);
		alertDialogCreater.setTitle("温馨提示").setView(tv);
		alertDialogCreater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
			@Override
			public void onClick(Dialog dialog) {
				startActivity(new Intent(CreditTipsActivity.this, WoyaoShengjiActivity.class));
			}
		});
		alertDialogCreater.setPositiveText("确认");
		alertDialogCreater.setNegativeText("取消");
		alertDialogCreater.setOnNegativeListener(null);
		final Dialog upVerDialog = alertDialogCreater.create();
		// With normal cancelling turned off, back is caught by the key listener, which closes this
		// whole activity and returns true so that the event stops there.
		upVerDialog.setCancelable(false);
		upVerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					CreditTipsActivity.this.finish();
					return true;
				} else {
					return false;
				}
			}
		});
		upVerDialog.show();
	}

}
