/*
 * Lets the user repay the credit card handed in by the caller. It shows the bank name and a masked
 * card number, lets one of four payment icons be chosen, and submits the entered amount.
 * Submitting calls creditRepayment with the amount converted by NoCardActivity.toFen and the
 * card's number, account name, bank and linked-bank fields. A successful response 53 opens
 * QRCodeActivity with the returned payment data and closes this screen. A loading dialog covers
 * each request from start to end.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.NoCardInfo;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class CreditRepaymentActivity extends BaseActionBarActivity implements View.OnClickListener,
		HttpEngine.DataListener {
	private ImageView return_btn;
	private TextView credit_bankname;
	private TextView credit_banknum;
	private EditText credit_money;
	private Button credit_submit;
	private NoCardInfo cardInfo;
	private ImageView shuaka, weixin, zhifubao, wuka;
	private UserData userData;
	/**
	 * Holds "1" to "4" for the icon tapped last, and stays null until one is tapped.
	 */
	private String payMethod;// 支付方式
	private LinearLayout prent_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_repayment);
		init();
	}

	private void init() {
		// The caller must put the card under this activity's simple class name, because init reads
		// it without a null check.
		cardInfo = (NoCardInfo) getIntent().getParcelableExtra(CreditRepaymentActivity.class.getSimpleName());
		userData = HandBrushHttpEngine.getInstance().getUserData();
		boolean sign = HandBrushUtil.checkAccountSign(CreditRepaymentActivity.this, userData);
		if (!sign) {
			finish();
		} else {
			prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
			fullScreen(this, prent_ll);

			return_btn = (ImageView) findViewById(R.id.return_btn);
			return_btn.setOnClickListener(this);
			credit_bankname = (TextView) findViewById(R.id.credit_bankname);
			credit_bankname.setText(cardInfo.getBankName());
			credit_banknum = (TextView) findViewById(R.id.credit_number);
			credit_money = (EditText) findViewById(R.id.credit_money);
			credit_submit = (Button) findViewById(R.id.credit_submit);
			credit_banknum.setText(cardInfo.getCardNum());

			String cardnum = cardInfo.getCardNum();
			// Only the last four characters are shown. For "6222020200001234" (16 chars),
			// substring(12, 16) gives "1234" and the text "**** **** **** 1234". Numbers of four
			// or fewer characters are shown whole.
			if (cardnum.length() > 4) {
				String substring = cardnum.substring(cardnum.length() - 4, cardnum.length());
				credit_banknum.setText("**** **** **** " + substring);
			} else {
				credit_banknum.setText(cardInfo.getCardNum());
			}
			shuaka = (ImageView) findViewById(R.id.huankuan_shuaka);
			weixin = (ImageView) findViewById(R.id.huankuan_weixin);
			zhifubao = (ImageView) findViewById(R.id.huankuan_zhifubao);
			wuka = (ImageView) findViewById(R.id.huankuan_wuka);
			credit_submit.setOnClickListener(this);
			shuaka.setOnClickListener(this);
			weixin.setOnClickListener(this);
			zhifubao.setOnClickListener(this);
			wuka.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		case R.id.huankuan_shuaka:
			// Each icon case stores its code, sets the tapped icon to its selected image and sets
			// the other three to normal, so exactly one icon looks selected.
			payMethod = "1";
			shuaka.setImageResource(R.drawable.hk_yinlian_select);
			weixin.setImageResource(R.drawable.hk_weixin_normal);
			zhifubao.setImageResource(R.drawable.hk_zhifubao_normal);
			wuka.setImageResource(R.drawable.hk_wuka_normal);
			break;
		case R.id.huankuan_weixin:
			payMethod = "2";
			shuaka.setImageResource(R.drawable.hk_yinlian_normal);
			weixin.setImageResource(R.drawable.hk_weixin_select);
			zhifubao.setImageResource(R.drawable.hk_zhifubao_normal);
			wuka.setImageResource(R.drawable.hk_wuka_normal);
			break;
		case R.id.huankuan_zhifubao:
			payMethod = "3";
			shuaka.setImageResource(R.drawable.hk_yinlian_normal);
			weixin.setImageResource(R.drawable.hk_weixin_normal);
			zhifubao.setImageResource(R.drawable.hk_zhifubao_select);
			wuka.setImageResource(R.drawable.hk_wuka_normal);
			break;
		case R.id.huankuan_wuka:
			payMethod = "4";
			shuaka.setImageResource(R.drawable.hk_yinlian_normal);
			weixin.setImageResource(R.drawable.hk_weixin_normal);
			zhifubao.setImageResource(R.drawable.hk_zhifubao_normal);
			wuka.setImageResource(R.drawable.hk_wuka_select);
			break;
		case R.id.credit_submit:
			String money = credit_money.getText().toString();
			if (TextUtils.isEmpty(money)) {
				UtilDialog.showNormalToast("还款金额不能为空！");
			} else {
				// Only an empty field is checked; text that is not a number throws here.
				// 金额以分为单位提交
				HandBrushHttpEngine.getInstance().creditRepayment(this, userData.getSaruNum(),
						NoCardActivity.toFen(money), cardInfo.getCardNum(), cardInfo.getSaruAccountName(),
						cardInfo.getBankName(), cardInfo.getSaruBankLinked());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else {
			if (apiId == 53) {
				if (object != null) {
					FacePayData data = (FacePayData) object;
					// Only result code 0 moves on. Other codes show the server message, and a null
					// object or any other apiId does nothing.
					if (data.getResultCode() == 0) {
						String id = data.getOrderNo();
						Intent intent = new Intent(CreditRepaymentActivity.this, QRCodeActivity.class);
						intent.putExtra(FacePayData.class.getSimpleName(), data);
						// amountString carries the text exactly as typed, not the fen value that
						// was submitted; id is the order number from the response.
						intent.putExtra("amountString", credit_money.getText().toString());
						intent.putExtra("type", "credit");
						intent.putExtra("id", id);
						startActivity(intent);
						// Because this screen is finished here, going back from the QR screen
						// skips this form.
						finish();
					} else {
						UtilDialog.showNormalToast(data.getErrorMsg());
					}
				}
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		UtilDialog.showDialogLoading(this, "请稍候...", null, false);
	}

	@Override
	public void onRequestEnd(int apiId) {
		UtilDialog.dismissLoadingDialog(this);
	}
}
