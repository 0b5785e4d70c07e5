/*
 * Lists every phone entry from the device contacts with a checkbox each, and sends the chosen
 * names and numbers to the server as an invitation request. onCreate builds the views first, then
 * reads the contacts; list and mAdapter only exist after that read, so the click handlers depend
 * on it having succeeded. Selection state lives in the adapter's static map keyed by list
 * position, which item clicks, select-all and clear-all write and the submit handler reads. The
 * loading dialog is shown and hidden through the HttpEngine listener callbacks.
 */
package com.ixnezo.shoushua.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.SmsInviteAdapter;
import com.ixnezo.shoushua.data.SmsData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 短信邀请
 */
public class SmsInviteActivity extends BaseActionBarActivity implements
		View.OnClickListener, HttpEngine.DataListener {
	private ImageView return_btn, sms_invite_cancel, sms_invite_select;
	private Button sms_invite_submit;
	private UserData userData;
	/**
	 * Running count of checked rows, raised and lowered by item clicks and reset by select-all and
	 * clear-all; the submit path reads the map, not this count.
	 */
	private int checkNum;// 选中的条目数量
	private SmsInviteAdapter mAdapter;
	private ListView listview;
	private String phoneNumber = "";
	private String name = "";
	private LoadingDialog dialog;
	private LinearLayout all_submit;// 全选
	private LinearLayout cancle_submit;// 取消全选
	private TextView sms_invite_context;
	private LinearLayout prent_ll;
	private List<SmsData> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_invite);
		dialog = new LoadingDialog(this);
		initView();

		// Any failure while reading contacts is only printed, and list and mAdapter then stay
		// null.
		try {
			testGetAllContact();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * 读取所有联系人的名字和电话
	 * 
	 * @throws Throwable
	 */
	public void testGetAllContact() throws Throwable {
		Uri mContactsUri = ContactsContract.Contacts.CONTENT_URI;
		list = new ArrayList<SmsData>();

		// Queries the phone data table, so a contact with several numbers yields one row, and one
		// SmsData, per number.
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				null, null, null);
		while (cursor.moveToNext()) {
			// 取得联系人名字和电话
			String contactName = cursor.getString(cursor
					.getColumnIndex("display_name"));
			String contactNumber = cursor.getString(cursor
					.getColumnIndex("data1"));
			SmsData n = new SmsData(contactName.trim(), contactNumber.trim());
			// 保存联系人
			list.add(n);
		}

		mAdapter = new SmsInviteAdapter((ArrayList<SmsData>) list, this);
		listview.setAdapter(mAdapter);

		listview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks every position as selected, the same as the select-all button does.
				for (int i = 0; i < list.size(); i++) {
					SmsInviteAdapter.getIsSelected().put(i, true);
				}
				// 选中的条目数量
				checkNum = list.size();
				dataChanged();
			}
		});
	}

	private void dataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		userData = HandBrushHttpEngine.getInstance().getUserData();
		// If the account check fails the activity finishes and no view is bound, so every view
		// field below stays null.
		if (!HandBrushUtil.checkAccountSign(this, userData)) {
			finish();
		} else {
			listview = (ListView) findViewById(R.id.listview);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row's ViewHolder is read from the view tag, so the adapter must have set
					// it when it built the row.
					SmsInviteAdapter.ViewHolder vh = (SmsInviteAdapter.ViewHolder) view.getTag();
					// 在每次获取点击的item时将对于的checkbox状态改变，同时修改map的值。
					vh.cb.toggle();
					// The list position is the key, the same index the submit loop uses to look up
					// list entries.
					SmsInviteAdapter.getIsSelected().put(position,
							vh.cb.isChecked());
					if (vh.cb.isChecked()) {
						checkNum++;
					} else {
						checkNum--;
					}
				}
			});
			sms_invite_submit = (Button) findViewById(R.id.sms_invite_submit);
			sms_invite_context = (TextView) findViewById(R.id.sms_invite_context);
			// The invitation text shown on screen includes the app name from resources.
			sms_invite_context.setText("您的好友邀请您使用"
					+ getResources().getString(R.string.app_name)
					+ "APP，可收款，能赚钱，费率最低至0.32%。");
			sms_invite_submit.setOnClickListener(this);
			all_submit = (LinearLayout) findViewById(R.id.all_submit);
			all_submit.setOnClickListener(this);
			cancle_submit = (LinearLayout) findViewById(R.id.cancle_submit);
			cancle_submit.setOnClickListener(this);
			sms_invite_select = (ImageView) findViewById(R.id.sms_invite_select);
			sms_invite_cancel = (ImageView) findViewById(R.id.sms_invite_cancel);
			prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
			fullScreen(this, prent_ll);
			return_btn = (ImageView) findViewById(R.id.return_btn);
			return_btn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		case R.id.sms_invite_submit:
			// Builds comma-separated strings with spaces removed and a trailing comma; e.g.
			// selecting name "A B" with phone "12 34" and name "C" with phone "56" gives names
			// "AB,C," and phones "1234,56,".
			String phones = "", names = "";
			for (int i = 0; i < list.size(); i++) {
				// Relies on the map holding an entry for every list index, since the Boolean is
				// unboxed directly.
				if (SmsInviteAdapter.getIsSelected().get(i)) {
					names += list.get(i).getName().replaceAll(" ", "") + ",";
					phones += list.get(i).getPhone().replaceAll(" ", "") + ",";
				}
			}
			// Sends the number from userData with both strings; the reply arrives in
			// onReceivedData, and the dialog callbacks show progress.
			HandBrushHttpEngine.getInstance().sms_push(this,
					userData.getSaruNum(), phones, names);
			break;
		case R.id.all_submit:
			// Swaps the two indicator icons to show the select-all state.
			sms_invite_select
					.setImageResource(R.drawable.sms_invite_select2);
			sms_invite_cancel
					.setImageResource(R.drawable.sms_invite_cancel1);
			// 全选功能
			for (int i = 0; i < list.size(); i++) {
				SmsInviteAdapter.getIsSelected().put(i, true);
			}
			// 选中的条目数量
			checkNum = list.size();
			dataChanged();
			break;
		case R.id.cancle_submit:
			sms_invite_select
					.setImageResource(R.drawable.sms_invite_select1);
			sms_invite_cancel
					.setImageResource(R.drawable.sms_invite_cancel2);
			// Only entries that are currently true are flipped, so checkNum drops by exactly the
			// number that were selected.
			for (int i = 0; i < list.size(); i++) {
				if (SmsInviteAdapter.getIsSelected().get(i)) {
					SmsInviteAdapter.getIsSelected().put(i, false);
					checkNum--;
				}
			}
			dataChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onReceivedData(int apiId, Object data, int errorId) {
		// errorId 1 is treated as a lost connection; any other value falls through to result
		// handling.
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else {
			// Only api id 91 is handled; a result code of 0 shows a success toast, any other code
			// shows the server's error message.
			if (apiId == 91) {
				if (data != null) {
					UserData userData = (UserData) data;
					if (userData.getResultCode() == 0) {
						UtilDialog.showNormalToast("发送成功");
					} else {
						UtilDialog.showNormalToast(userData.getErrorMsg());
					}
				}
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// Outside touches are blocked so the dialog stays until onRequestEnd dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onRequestEnd(int apiId) {
		dialog.dismiss();
	}

}
