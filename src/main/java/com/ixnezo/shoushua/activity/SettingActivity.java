/*
 * Settings screen. onCreate sets the layout, then initView applies fullScreen to the root and
 * wires the back arrow, and init wires the six setting rows and the sign-out button to this
 * activity's onClick. onClick dispatches on the clicked view's id: it opens the password, profile,
 * about and push screens, shows fixed toasts for the update and cache rows, or signs out. The
 * HttpEngine.DataListener callbacks show a loading dialog while a request runs. For api id 9 they
 * compare the server's build number with the installed version code to choose between an update
 * dialog and a toast.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.Util;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.AndroidVersion;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.Utils;

/**
 * 设置选项界面
 */
public class SettingActivity extends BaseActionBarActivity implements
		View.OnClickListener, HttpEngine.DataListener {
	/**
	 * Clickable setting rows, each assigned in init and told apart in onClick by its view id.
	 */
	private LinearLayout setting_cache_ll, update, managerPass, about,
			myinfo,setting_push_ll;
	private LinearLayout prent_ll;
	private ImageView return_btn;
	Button goOut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Both initView and init call findViewById, so they must run after setContentView.
		initView();
		init();

	}

	/**
	 * 控件初始化
	 */
	private void init() {

		setting_cache_ll = (LinearLayout) findViewById(R.id.setting_cache_ll);
		update = (LinearLayout) findViewById(R.id.check_updata_ll);
		managerPass = (LinearLayout) findViewById(R.id.modify_password_ll);
		about = (LinearLayout) findViewById(R.id.about_us_ll);
		goOut = (Button) findViewById(R.id.sign_out_btn);
		myinfo = (LinearLayout) findViewById(R.id.setting_myinfo_ll);
		setting_push_ll = (LinearLayout)findViewById(R.id.setting_push_ll);

		// 监听

		setting_cache_ll.setOnClickListener(this);
		myinfo.setOnClickListener(this);
		update.setOnClickListener(this);
		managerPass.setOnClickListener(this);
		about.setOnClickListener(this);
		goOut.setOnClickListener(this);
		setting_push_ll.setOnClickListener(this);

	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {

		// errorId 1 is handled as a lost connection before any api id is looked at; any other
		// errorId goes on to the api id check.
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else if (apiId == 9) {

			// A null object for api 9 ends in the connect-failed toast below.
			if (object != null) {
				AndroidVersion androidVersion = (AndroidVersion) object;
				// Result code 0 is the only path to the version comparison; any other code shows
				// the server's message.
				if (androidVersion.getResultCode() == 0) {
					Log.e("hand_brush", androidVersion.toString());
					Log.e("hand_brush", "version_code"+Util.getVersionCode(this));
					// Strictly greater is needed for an update, e.g. build 12 against installed
					// version code 12 shows the up-to-date toast, while build 13 opens the update
					// dialog.
					if (androidVersion.getBuild() > Util
							.getVersionCode(SettingActivity.this)) {
						Utils.showVersionUpdateDialog(SettingActivity.this,
								androidVersion);
					} else {
						UtilDialog.showNormalToast("当前版本以为最新版本！");
					}
				} else {
					UtilDialog.showNormalToast(androidVersion.getMessage());
				}
			} else {
				UtilDialog
						.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
			}
		}

	}

	@Override
	public void onRequestStart(int apiId) {
		// Shown for every api id this listener receives, always with the update-check text.
		UtilDialog.showDialogLoading(this, "正在检查更新...", null, true);

	}

	@Override
	public void onRequestEnd(int apiId) {
		
		// Pairs with onRequestStart so the loading dialog closes whatever the result was.
		UtilDialog.dismissLoadingDialog(this);
	}

	@Override
	public void onClick(View v) {
		// return_btn is wired in initView and the other ids in init, all to this same method.
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		case R.id.modify_password_ll:
			startActivity(new Intent(this, ModifyPasswordActivity.class));// 修改密码
			break;
		case R.id.setting_myinfo_ll:
			startActivity(new Intent(this, MyInfoActivity.class)); // 个人信息
			break;
		// Shows the up-to-date toast directly, with no request sent from here.
		case R.id.check_updata_ll:
			UtilDialog.showNormalToast("当前已是最新版本！");
			break;
		case R.id.about_us_ll:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.setting_push_ll:
			startActivity(new Intent(this, SettingPushActivity.class)); // 修改推送状态
			break;
		// Only a toast is shown for this row.
		case R.id.setting_cache_ll:
			UtilDialog.showNormalToast("清除成功");
			break;
		case R.id.sign_out_btn:
			HandBrushUtil.signOut(this);
			break;
		default:
			break;
		}

	}

	private void initView() {
		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		// fullScreen comes from the base activity and is given the root layout prent_ll.
		fullScreen(this, prent_ll);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(this);
	}
}
