/*
 * Lists the user's credit card bills and opens repayment for a tapped one. initView requests the
 * bills with the user's SaruNum. The reply arrives asynchronously in onReceivedData, which sets a
 * new BankaBillAdapter over the returned list, and a tapped row's BankaBillData is passed on to
 * CreditRepaymentActivity.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.BankaBillAdapter;
import com.ixnezo.shoushua.data.BankaBillData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

import java.util.ArrayList;

public class BankaBillActivity extends BaseActionBarActivity implements
		HttpEngine.DataListener {
	private LinearLayout prent_ll;
	private ImageView return_btn;
	private UserData userData;
	private BankaBillAdapter adapter;
	private ListView banka_bill_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banka_bill);
		initView();
	}

	private void initView() {

		userData = HandBrushHttpEngine.getInstance().getUserData();
		// If the account check fails, no request is sent and the activity closes.
		if (!HandBrushUtil.checkAccountSign(this, userData)) {
			finish();
			return;
		}
		banka_bill_list = (ListView) findViewById(R.id.banka_bill_list);
		// The request is issued before the remaining views are bound; the list only gets an
		// adapter when the reply comes back.
		HandBrushHttpEngine.getInstance().credit_card_bill(BankaBillActivity.this,userData.getSaruNum());

		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		fullScreen(this, prent_ll);
		banka_bill_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A bill's card is repaid in CreditRepaymentActivity, which takes it under its own name.
				startActivity(new Intent(BankaBillActivity.this, CreditRepaymentActivity.class).putExtra(
						CreditRepaymentActivity.class.getSimpleName(), (BankaBillData) parent.getItemAtPosition(position)));
			}
		});
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {

		// errorId 1 shows the network dialog for any apiId; only apiId 90 replies fill the list,
		// each one replacing the adapter with a new one, and a null reply shows a toast instead.
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else if (apiId == 90) {
			if (object != null) {
				ArrayList<BankaBillData> billDatas = (ArrayList<BankaBillData>) object;
				adapter = new BankaBillAdapter(BankaBillActivity.this, billDatas);
				banka_bill_list.setAdapter(adapter);
			} else {
				UtilDialog.showNormalToast("链接服务器失败");
			}
		}
	}

	/**
	 * No loading indicator is shown while the bill request runs.
	 */
	@Override
	public void onRequestStart(int apiId) {

	}

	@Override
	public void onRequestEnd(int apiId) {

	}
}
