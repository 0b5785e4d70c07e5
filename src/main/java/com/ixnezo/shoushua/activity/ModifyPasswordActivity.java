/*
 * Lets the signed-in user change their password. init binds the views and reads the current
 * UserData from the HandBrushHttpEngine singleton, finishing the screen if
 * HandBrushUtil.checkAccountSign rejects it. A tap on the submit button goes through onClick to
 * modifyPassword, which checks the three fields and sends the request with this activity as its
 * listener. onReceivedData then reports the result and closes the screen on success.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

/**
 * @Description: 修改密码页面
 */

public class ModifyPasswordActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

	private UserData userData;
	private Button mBtn_ModifyPass;
	private EditText mET_OldPass;
	private EditText mET_NewPass;
	private EditText mET_ConfirmPass;
	private ImageView return_btn;
	private LinearLayout prent_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password_layout);
		init();
	}

	private void init(){

		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		fullScreen(ModifyPasswordActivity.this, prent_ll);
		return_btn = (ImageView)findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mET_OldPass = (EditText) findViewById(R.id.old_pass_edit);
		mET_NewPass = (EditText) findViewById(R.id.new_pass_edit);
		mET_ConfirmPass = (EditText) findViewById(R.id.confirm_pass_edit);
		mBtn_ModifyPass = (Button) findViewById(R.id.submit_btn);
		mBtn_ModifyPass.setOnClickListener(this);

		// This userData supplies the account number that modifyPassword sends, so it has to be
		// read here, before any submit click.
		userData = HandBrushHttpEngine.getInstance().getUserData();

		if(!HandBrushUtil.checkAccountSign(this, userData))
		{
			finish();
		}
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.submit_btn:
			modifyPassword();
			break;

		default:
			break;
		}
	}

	private void modifyPassword(){

		// replace drops every space, inner ones too, so "ab c" is sent as "abc" and a field of
		// only spaces counts as empty. Checking stops at the first field that fails.
		String old_pass = mET_OldPass.getText().toString().replace(" ", "");
		if(TextUtils.isEmpty(old_pass)){
			UtilDialog.showNormalToast("原密码不可为空！！！");
			return;
		}

		String new_pass = mET_NewPass.getText().toString().replace(" ", "");
		if(TextUtils.isEmpty(new_pass)){
			UtilDialog.showNormalToast("新密码不可为空！！！");
			return;
		}

		String confirm_pass = mET_ConfirmPass.getText().toString().replace(" ", "");
		if(TextUtils.isEmpty(confirm_pass)){
			UtilDialog.showNormalToast("确认密码不可为空！！！");
			return;
		}

		// The comparison uses the stripped values, so "a b" and "ab" count as a match.
		if(!new_pass.equals(confirm_pass)){
			UtilDialog.showNormalToast("两次密码输入不一致！！！");
			return;
		}

		HandBrushHttpEngine.getInstance().modifyPassword(this, userData.getSaruNum(), old_pass, new_pass, "53");
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {

		// Error 1 is handled before apiId is read, so no response data is touched in that case.
		if(errorId == 1){
			UtilDialog.showNetDisconnectDialog();
			return;
		}
		switch(apiId){
		case 10:
			// A null object shows the library's connect-failed string. Otherwise result code 0
			// closes the screen, and any other code shows the server's message and leaves the
			// fields filled in for another try.
			if (object != null) {

				UserData userData = (UserData) object;
				if(userData.getResultCode() == 0){
					UtilDialog.showNormalToast("修改密码成功！");	
					finish();
				}else{
					UtilDialog.showNormalToast(userData.getErrorMsg());
				}
			} else
				UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
			break;
		default:
			break;
		}
	}

	/**
	 * Both request hooks are empty, so nothing shows progress while the request runs.
	 */
	@Override
	public void onRequestStart(int apiId) {
	}

	@Override
	public void onRequestEnd(int apiId) {
	}
}
