/*
 * Shows the signed-in user's saved cards under a header of holder name, card number and bank, and
 * lets the user delete a card or open profile editing. On creation it checks the account and, if
 * the check passes, requests the profile and the card list. The shared HandBrushHttpEngine answers
 * through onReceivedData, which dispatches on apiId to fill the header (38), build the list
 * adapter (48), refresh after a result (50) or open an SMS draft (101). The one loading dialog is
 * shown in onRequestStart and hidden in onRequestEnd. Row callbacks from CardListAdapter carry the
 * row index in the view tag, and that index is used on cardInfo.
 */
package com.ixnezo.shoushua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.CardListAdapter;
import com.ixnezo.shoushua.adapter.CreditCardListAdapter;
import com.ixnezo.shoushua.data.CreditCardListData;
import com.ixnezo.shoushua.data.CreditQueryBillData;
import com.ixnezo.shoushua.data.MyInfo;
import com.ixnezo.shoushua.data.NoCardInfo;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.ixnezo.shoushua.views.SwipeListLayout;

import java.util.ArrayList;

public class CreditCardListActivity extends BaseActionBarActivity implements HttpEngine.DataListener,
		CardListAdapter.Callback {
	private LoadingDialog dialog;
	private CreditCardListAdapter adapter;
	private ListView credit_card_list;
	private ArrayList<CreditCardListData> datas;
	/**
	 * Card list from response 48. Row view tags are indexes into it, so it must be set before any
	 * delete callback runs.
	 */
	private ArrayList<NoCardInfo> cardInfo;
	private CardListAdapter noCardAdapter;
	private ImageView return_btn;
	private TextView card_name;
	private ImageView card_update_submit;
	private TextView bank_name;
	private TextView card_num;
	/**
	 * Profile from response 38. It stays null until that response arrives, which the edit button
	 * checks.
	 */
	private MyInfo info;
	/**
	 * Session user taken from the engine in initView; its getSaruNum identifies the account in
	 * every request made here.
	 */
	private UserData userData;
	private LinearLayout prent_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_list);
		initView();
	}

	/**
	 * If the account check fails, the activity finishes before any view is looked up, so the views
	 * and listeners below stay unset. Otherwise both requests are issued first, and their results
	 * are applied later in onReceivedData.
	 */
	private void initView() {
		dialog = new LoadingDialog(this);
		userData = HandBrushHttpEngine.getInstance().getUserData();
		boolean sign = HandBrushUtil.checkAccountSign(CreditCardListActivity.this, userData);
		if (!sign) {
			finish();
		} else {
			HandBrushHttpEngine.getInstance().myinfo(this, userData.getSaruNum());
			HandBrushHttpEngine.getInstance().getcardinfo(CreditCardListActivity.this, userData.getSaruNum(), "1");

			credit_card_list = (ListView) findViewById(R.id.credit_card_list);

			prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
			fullScreen(this, prent_ll);

			return_btn = (ImageView) findViewById(R.id.return_btn);
			return_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			card_name = (TextView) findViewById(R.id.card_name);// 持卡人姓名
			card_update_submit = (ImageView) findViewById(R.id.card_update_submit);
			bank_name = (TextView) findViewById(R.id.bank_name);// 银行卡所属银行名称
			card_num = (TextView) findViewById(R.id.card_num);
			card_update_submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Name and ID number are both required because they are passed on to the edit
					// screen. A missing profile is reported as a network problem.
					if (info == null || TextUtils.isEmpty(info.getSaruAllname())
							|| TextUtils.isEmpty(info.getSaruCertno())) {
						UtilDialog.showNormalToast("请检查网络是否正常");
					} else {
						Intent intent = new Intent();
						intent.putExtra("name", info.getSaruAllname());
						intent.putExtra("idcard", info.getSaruCertno());
						intent.setClass(CreditCardListActivity.this, UpdataInfoActivity.class);
						// Request code 1 is matched in onActivityResult to reload the profile
						// after an edit.
						startActivityForResult(intent, 1);
					}
				}
			});
			credit_card_list.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					// When the user starts dragging the list, the rows tracked in the static
					// NoCardInputActivity.sets are set to Close and removed from that set.
					case SCROLL_STATE_TOUCH_SCROLL:
						if (NoCardInputActivity.sets.size() > 0) {
							for (SwipeListLayout s : NoCardInputActivity.sets) {
								s.setStatus(SwipeListLayout.Status.Close, true);
								NoCardInputActivity.sets.remove(s);
							}
						}
						break;
					case SCROLL_STATE_IDLE:
						break;
					case SCROLL_STATE_FLING:
						break;
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
		}

	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		// errorId 1 is handled as a lost connection for every apiId, before any payload is read.
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else {
			if (apiId == 101) {
				if (object != null) {
					CreditQueryBillData creditQueryBillData = (CreditQueryBillData) object;
					// Only result code "0" opens the SMS draft; any other code shows the
					// unsupported toast.
					if (creditQueryBillData.getResultCode().equals("0")) {
						doSendSMSTo(creditQueryBillData.getPhone(), creditQueryBillData.getContent());
					} else {
						UtilDialog.showNormalToast("暂不支持！");
					}
				} else {
					UtilDialog.showNormalToast("连接服务器失败！");
				}
			} else if (apiId == 38) {
				if (object != null) {
					DebugFlag.logBugTracer("我的资料");
					// Stored so that the edit button and the next edit use the latest profile.
					info = (MyInfo) object;

					card_name.setText(info.getSaruAllname());
					card_num.setText(info.getSaruBackcard());
					bank_name.setText(info.getParentBankName());
				} else {
					UtilDialog.showNormalToast("连接服务器失败");
				}

			} else if (apiId == 50) {
				if (object != null) {
					UserData data1 = (UserData) object;
					// On result code 0 the server message is shown and the card list is requested
					// again, so the list is rebuilt through response 48.
					if (data1.getResultCode() == 0) {
						UtilDialog.showNormalToast(data1.getErrorMsg());
						HandBrushHttpEngine.getInstance().getcardinfo(CreditCardListActivity.this, userData.getSaruNum(),
								"1");
					} else {
						UtilDialog.showNormalToast(data1.getErrorMsg());
					}
				} else {
					UtilDialog.showNormalToast("连接服务器失败");
				}
			} else if (apiId == 48) {
				if (object != null) {
					// A new adapter is built for each response instead of updating the old one,
					// which replaces the previous list and its row tags.
					cardInfo = (ArrayList<NoCardInfo>) object;
					noCardAdapter = new CardListAdapter(CreditCardListActivity.this, cardInfo, this);
					credit_card_list.setAdapter(noCardAdapter);
					noCardAdapter.notifyDataSetChanged();
				} else {
					UtilDialog.showNormalToast("连接服务器失败");
				}
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// The same dialog instance serves every request, and touches outside it don't dismiss it
		// while a request runs.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onRequestEnd(int apiId) {
		dialog.dismiss();
	}

	/**
	 * 拉起系统短信界面，并填充指定号码和内容
	 * 
	 * @param number
	 * @param sms_body
	 */
	public void doSendSMSTo(String number, String sms_body) {
		// Numbers that fail isGlobalPhoneNumber are skipped without any message. The smsto: URI
		// opens a messaging app addressed to that number, and the sms_body extra prefills the
		// text.
		if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));

			intent.putExtra("sms_body", sms_body);

			startActivity(intent);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The profile is reloaded only when the edit screen returns RESULT_OK with data; a cancel
		// leaves the header as it is.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				HandBrushHttpEngine.getInstance().myinfo(this, userData.getSaruNum());
			}
		}
	}

	@Override
	public void onCardClick(View v) {
		// The row index is kept in pendingDeletePosition because the dialog's confirm listener reads it later.
		pendingDeletePosition = (Integer) v.getTag();
		showUpVerDialog("确认删除该信用卡？");
	}

	@Override
	public void onDeleteClick(View v) {
		int position = (Integer) v.getTag();
		CardListAdapter.ViewHolder.swipeListLayout.setStatus(SwipeListLayout.Status.Close, true);
		HandBrushHttpEngine.getInstance().deletecardinfo(this, cardInfo.get(position).getId());
	}

	/**
	 * Set by onCardClick and read in the positive listener of showUpVerDialog.
	 */
	int pendingDeletePosition;

	/**
	 * Builds a confirm dialog whose positive button deletes the card at pendingDeletePosition; the
	 * negative button has no listener.
	 */
	private void showUpVerDialog(String message) {
		final TextView tv = new TextView(this);
		final ImageView ico = new ImageView(this);
		ico.setImageResource(R.drawable.dingdan_zhifubao);
		tv.setTextSize(14);
		tv.setMaxHeight(350);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv.setGravity(Gravity.CENTER);
		tv.setText(message);
		final CustomAlertDialogCreater alertDialogCreater = CustomAlertDialogCreater.build(this);
		alertDialogCreater.setView(ico);
		alertDialogCreater.setTitle("提示").setView(tv);
		alertDialogCreater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
			@Override
			public void onClick(Dialog dialog) {
				// The index is read when the button is pressed, so it is applied to cardInfo as it
				// stands at that moment.
				HandBrushHttpEngine.getInstance().deletecardinfo(CreditCardListActivity.this,
						cardInfo.get(pendingDeletePosition).getId());
			}
		});
		alertDialogCreater.setPositiveText("确定");
		alertDialogCreater.setNegativeText("取消");
		alertDialogCreater.setOnNegativeListener(null);
		final Dialog upVerDialog = alertDialogCreater.create();
		// The dialog can't be cancelled the usual way, so the key listener handles back: it hides
		// any loading dialog and closes the whole activity, not just the dialog.
		upVerDialog.setCancelable(false);
		upVerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					UtilDialog.dismissLoadingDialog(CreditCardListActivity.this);
					CreditCardListActivity.this.finish();
					return true;
				} else {
					return false;
				}
			}
		});
		upVerDialog.show();
	}
}
