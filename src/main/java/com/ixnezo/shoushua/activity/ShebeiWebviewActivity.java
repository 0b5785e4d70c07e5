/*
 * Order form for two card readers. Plus and minus views change each quantity and keep a running
 * integer subtotal, shown with two decimals. The plus view of a row also ticks that row's
 * checkbox, and the minus view unticks it when the quantity drops from 1. Submit requires at least
 * one non-zero quantity. It then passes type, count and money strings for both rows to
 * DeviceInfoActivity, using zeros for any row whose checkbox is unticked, and closes this screen.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;

import java.text.DecimalFormat;

/**
 * 设备对比
 */

public class ShebeiWebviewActivity extends BaseActionBarActivity implements View.OnClickListener {
	private CheckBox checkBox1, checkBox2;
	private TextView jia1, count1, jian1, jia2, count2, jian2, money1, money2;
	private LinearLayout prent_ll;
	private ImageView return_btn;
	private Button submit;

	/**
	 * Quantities never go below 0 because the minus branches stop at 0 with a toast.
	 */
	private int quantity1 = 0;// 无键盘刷卡器购买数量
	private int quantity2 = 0;// 有键盘刷卡器购买数量
	/**
	 * Prices are ints, so subtotals stay exact; e.g. 3 of the first reader gives 297, shown as
	 * ￥297.00.
	 */
	private int unitPrice1 = 99;// 无键盘刷卡器单价
	private int unitPrice2 = 199;// 有键盘刷卡器单价
	/**
	 * Each subtotal moves in step with its quantity: every plus adds one unit price and every
	 * minus subtracts one.
	 */
	int subtotal1 = 0; // 无键盘刷卡器小计
	int subtotal2 = 0;// 有键盘刷卡器小计

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shebei_webview);
		initView();
		init();

	}

	/**
	 * 控件初始化
	 */
	private void init() {
		submit = (Button) findViewById(R.id.shebei_submit);
		money1 = (TextView) findViewById(R.id.shebei_money1);
		money2 = (TextView) findViewById(R.id.shebei_money2);
		jia1 = (TextView) findViewById(R.id.shebei_jia1);
		jia2 = (TextView) findViewById(R.id.shebei_jia2);
		jian1 = (TextView) findViewById(R.id.shebei_jian1);
		jian2 = (TextView) findViewById(R.id.shebei_jian2);
		count1 = (TextView) findViewById(R.id.shebei_shuliang1);
		count2 = (TextView) findViewById(R.id.shebei_shuliang2);
		checkBox1 = (CheckBox) findViewById(R.id.shebei_checkbox);
		checkBox2 = (CheckBox) findViewById(R.id.shebei_checkbox1);

		// 监听

		checkBox1.setOnClickListener(this);
		checkBox2.setOnClickListener(this);
		jia1.setOnClickListener(this);
		jia2.setOnClickListener(this);
		jian1.setOnClickListener(this);
		jian2.setOnClickListener(this);
		// The count views reach onClick too but fall into the default branch.
		count1.setOnClickListener(this);
		count2.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The pattern keeps at least one integer digit and exactly two decimals, e.g. 198 becomes
		// 198.00.
		DecimalFormat df = new DecimalFormat("######0.00");

		switch (v.getId()) {
		case R.id.shebei_jian1:
			// At quantity 1 the checkbox is cleared before the decrement brings the count to 0.
			if (quantity1 == 1) {
				checkBox1.setChecked(false);
			}

			// At 0 only the toast is shown and quantity and subtotal stay unchanged.
			if (quantity1 == 0) {
				UtilDialog.showNormalToast("数量不能小于0");
				break;
			}
			// e.g. a subtotal of 198 at count 2 becomes 99 at count 1.
			subtotal1 -= unitPrice1;

			double subtotal1Value = Double.parseDouble(String.valueOf(subtotal1));
			count1.setText(String.valueOf(--quantity1));
			money1.setText("￥" + df.format(subtotal1Value));
			break;


		case R.id.shebei_jia1:
			// Adding always ticks the row, even if the user had unticked it before.
			checkBox1.setChecked(true);
			subtotal1 += unitPrice1;

			count1.setText(String.valueOf(++quantity1));
			money1.setText("￥" + df.format(subtotal1));
			break;

		case R.id.shebei_jian2:
			if (quantity2 == 1) {
				checkBox2.setChecked(false);
			}

			if (quantity2 == 0) {
				UtilDialog.showNormalToast("数量不能小于0");
				break;
			}
			subtotal2 -= unitPrice2;

			double subtotal2Value = Double.parseDouble(String.valueOf(subtotal2));
			count2.setText(String.valueOf(--quantity2));
			money2.setText("￥" + df.format(subtotal2Value));

			break;
		case R.id.shebei_jia2:
			checkBox2.setChecked(true);
			subtotal2 += unitPrice2;

			count2.setText(String.valueOf(++quantity2));
			money2.setText("￥" + df.format(subtotal2));

			break;

		case R.id.shebei_submit:
			// Passes when either quantity is positive, whatever the checkbox states are.
			if (quantity1 <= 0 && quantity2 <= 0) {
				UtilDialog.showNormalToast("请选择正确的数量");
				break;
			}

			Intent intent = new Intent();
			// A ticked row sends its real count and subtotal; an unticked row sends 0 for both,
			// though its type name is still sent.
			if (checkBox1.isChecked()) {
				intent.putExtra("type1", "无键盘刷卡器");
				intent.putExtra("count1", String.valueOf(quantity1));
				intent.putExtra("money1", String.valueOf(subtotal1));

				DebugFlag.logBugTracer("1111111111" + String.valueOf(quantity1) + String.valueOf(subtotal1));

			} else {
				intent.putExtra("type1", "无键盘刷卡器");
				intent.putExtra("count1", String.valueOf(0));
				intent.putExtra("money1", String.valueOf(0));

				DebugFlag.logBugTracer("2222222222" + String.valueOf(0) + String.valueOf(0));

			}

			if (checkBox2.isChecked()) {
				intent.putExtra("type2", "有键盘刷卡器");
				intent.putExtra("count2", String.valueOf(quantity2));
				intent.putExtra("money2", String.valueOf(subtotal2));

				DebugFlag.logBugTracer("333333333" + String.valueOf(quantity2) + String.valueOf(subtotal2));
			} else {
				intent.putExtra("type2", "有键盘刷卡器");
				intent.putExtra("count2", String.valueOf(0));
				intent.putExtra("money2", String.valueOf(0));

				DebugFlag.logBugTracer("44444444" + String.valueOf(0) + String.valueOf(0));
			}
			// finish after startActivity takes this form off the back stack, so Back from
			// DeviceInfoActivity does not return here.
			intent.setClass(ShebeiWebviewActivity.this, DeviceInfoActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;

		}

	}

	private void initView() {
		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		fullScreen(this, prent_ll);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShebeiWebviewActivity.this.finish();
			}
		});
	}
}
