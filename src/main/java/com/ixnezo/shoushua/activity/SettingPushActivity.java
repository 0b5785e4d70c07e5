/*
 * Push-notification toggle screen. After the account check in onCreate it asks the server for the
 * current push state (api 76) and labels the single button from the reply. Pressing the button
 * sends the on/off request (api 77), and a reply with result code 0 shows a top toast and closes
 * the screen. The user data read in onCreate supplies the saruNum sent with both requests.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
 * 推送设置
 * 
 */
public class SettingPushActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

	private Button push_btn;
	private UserData userData;
	private LinearLayout prent_ll;
	private ImageView return_btn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_push);
		initView();
		userData = HandBrushHttpEngine.getInstance().getUserData();
		// On a failed account check the activity finishes before push_btn is looked up or any
		// request is sent.
		if (!HandBrushUtil.checkAccountSign(this, userData)) {
			finish();
		}else{
			push_btn = (Button) findViewById(R.id.push_btn);
			push_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HandBrushHttpEngine.getInstance().push_on_off(SettingPushActivity.this, userData.getSaruNum());
				}
			});
			// The state request is sent at once, so the button label is set only when the api 76
			// reply arrives.
			HandBrushHttpEngine.getInstance().push_state(this, userData.getSaruNum());
		}
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		}else if(apiId == 76){
			if (object!=null) {
				String flag = (String)object;
				// Only the exact string "0" gives the first label; every other value, including an
				// empty string, gives the second.
				if (flag.equals("0")) {
					push_btn.setText("开 启");
				}else{
					push_btn.setText("关 闭");
				}
			}
		}else if(apiId == 77){
			if (object != null) {
				// This local userData shadows the field and only its result code is read.
				UserData userData = (UserData)object;
				// A non-zero result code leaves the screen open without any message.
				if (userData.getResultCode() == 0) {
					UtilDialog.showTopToast(this, "设置成功");
					finish();
				}
				
			}else{
				UtilDialog.showNormalToast("连接服务器失败！");
			}
		}

	}

	@Override
	public void onRequestStart(int apiId) {

	}

	@Override
	public void onRequestEnd(int apiId) {

	}
	private void initView() {
		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		fullScreen(this, prent_ll);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingPushActivity.this.finish();
			}
		});
	}

}
