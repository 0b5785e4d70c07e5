/*
 * Login screen that validates the phone number and password, sends them with
 * HandBrushHttpEngine.SignIn, and receives the reply through the DataListener callbacks on this
 * same object. onRequestStart and onRequestEnd show and hide the loading dialog around each
 * request, and onReceivedData handles the reply. On success, finishLogin registers an Android
 * account and returns the credentials as the authenticator result before MainActivity is opened.
 * Any existing account of the same type is removed in onCreate, so only the newest login's account
 * is kept. The remember-password state lives in the "user_info" preferences, read in onStart and
 * written in onStop.
 */
package com.ixnezo.shoushua.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gokuai.library.Config;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.R;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.activity.MainActivity;
import com.ixnezo.shoushua.activity.PhoneActiviy;
import com.ixnezo.shoushua.activity.RegisterActivity;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.lang.reflect.Field;

/**
 * 授权登录界面
 * 
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements View.OnClickListener,HttpEngine.DataListener {
	/**
	 * Refers to this activity so code building views can use it as a Context, as testDialog does
	 * when inflating its layout.
	 */
	private AuthenticatorActivity context=this;
	private AccountManager mAccountManager;
	private LoadingDialog dialog;
	private AsyncTask mLogInTask;
	/**
	 * Filled by the login click together with mPassword and read later by finishLogin, so the
	 * saved account always holds the values sent in the most recent SignIn request.
	 */
	private String mPhoneNum;
	private String mPassword;
	private final String mAuthtokenType = "${applicationId}";
	private EditText mEt_Password;
	private TextView mBtn_Rigister;
	private Button mBtn_Login;
	private TextView mTV_ForgetPassword;
	private EditText mEt_Account;
	private String userId;
	private SharedPreferences sharedPreferences;
	private LinearLayout prent_ll;
	private LinearLayout mLL_TopBg;
	private CheckBox RememberPass;
	private String m_pass;
	private String m_phone;
	private int isNew=0;

	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	/**
	 * 手机号
	 */
	public static final String PARAM_PHONENUM = "phonenum";
	private static final String TAG = "AuthenticatorActivity";
	private boolean flags;

	private final int HXLOGIN_SUCCESS=1;
	private final int HXLOGIN_FAIL=2;
	private final int LOGIN=3;
	private final int TIME_TICK=4;

	@Override
	public void onCreate(Bundle icicle) {
		setTheme(R.style.Theme_NoTitle);
		super.onCreate(icicle);
		overridePendingTransition(com.kaxiaozhu.four.R.anim.gk_push_left_in, com.kaxiaozhu.four.R.anim.gk_push_left_out);
		mAccountManager = AccountManager.get(this);
		// Existing accounts of this type are cleared before the form is shown, so after a
		// successful login exactly one account of the type exists.
		if(mAccountManager.getAccountsByType("${applicationId}").length>0){
			HandBrushUtil.clearAccount();
		}
		// Resets the "is_finish_per_info" config flag to false every time this screen is created.
		Config.setSpConfirmFirst(this,"is_finish_per_info",false);
		init();
	}

	private void init() {
		initView();
	}

	private void initView() {
		setContentView(com.kaxiaozhu.four.R.layout.login_layout);
		dialog = new LoadingDialog(this);
		findViewById(com.kaxiaozhu.four.R.id.title_bar_home).setVisibility(View.INVISIBLE);
		TextView titleTv=(TextView) findViewById(com.kaxiaozhu.four.R.id.title_bar_title_tv);
		titleTv.setText("登陆");
		//记住密码
		 RememberPass = (CheckBox) findViewById(com.kaxiaozhu.four.R.id.user_protocol_cb1);

		prent_ll = (LinearLayout) findViewById(com.kaxiaozhu.four.R.id.prent_ll);
		fullScreen(this, prent_ll);

		mBtn_Rigister = (TextView) findViewById(com.kaxiaozhu.four.R.id.regist_tv);
		mBtn_Rigister.setOnClickListener(this);

		mBtn_Login = (Button) findViewById(com.kaxiaozhu.four.R.id.login_btn);
		mBtn_Login.setOnClickListener(this);

		mTV_ForgetPassword = (TextView) findViewById(com.kaxiaozhu.four.R.id.forget_password_tv);
		mTV_ForgetPassword.setOnClickListener(this);

		mEt_Account = (EditText) findViewById(com.kaxiaozhu.four.R.id.account_edit);
		mEt_Password = (EditText) findViewById(com.kaxiaozhu.four.R.id.password_edit);

		// This prefill does not last: onStart runs right after onCreate and replaces the field
		// with the stored "username" preference, even when that is an empty string.
		String accountName = HandBrushUtil.getPhoneNum(this);
		mEt_Account.setText(accountName);

		// 获取屏幕宽度
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// 按比例计算背景视图高度
		int bgHeight = width * 833 / 1563;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.kaxiaozhu.four.R.id.login_btn:
			// Spaces and hyphens are removed after trimming, so "123 4567-890" is sent as
			// "1234567890".
			mPhoneNum = mEt_Account.getText().toString().trim().replace(" ", "").replace("-", "");
			if (TextUtils.isEmpty(mPhoneNum)) {
				Toast.makeText(this,com.kaxiaozhu.four.R.string.account_cannot_null, Toast.LENGTH_SHORT).show();
				UtilDialog.showNormalToast(com.kaxiaozhu.four.R.string.account_cannot_null);
				return;
			}
			// The password is cleaned the same way, so a password typed with a space or hyphen is
			// sent without it, and one made only of such characters counts as empty.
			mPassword = mEt_Password.getText().toString().trim().replace(" ", "").replace("-", "");
			if (TextUtils.isEmpty(mPassword)) {
				UtilDialog.showNormalToast(com.kaxiaozhu.four.R.string.password_cannot_null);
				return;
			}

			// The reply arrives later in onReceivedData, with onRequestStart and onRequestEnd
			// called around the request.
			HandBrushHttpEngine.getInstance().SignIn(this,mPhoneNum,mPassword,"53");
			break;
		case com.kaxiaozhu.four.R.id.forget_password_tv:
			//忘记密码
			Intent forgetIntent=new Intent(this, PhoneActiviy.class);
			startActivity(forgetIntent);
			break;
		case com.kaxiaozhu.four.R.id.regist_tv:
			//注册
			Intent intent=new Intent(this,RegisterActivity.class);
			// The request code lets onActivityResult recognise the registration reply and copy the
			// new phone number into the account field.
			startActivityForResult(intent,REQUEST_RIGISTER_CODE);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		//读取密码
		 if(RememberPass.isChecked()){
			flags = true;
		}else{
			flags =false;
		}
		sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
		boolean flag=sharedPreferences.getBoolean("flags", Boolean.parseBoolean(""));
		m_phone = sharedPreferences.getString("username", "");
		m_pass = sharedPreferences.getString("password", "");
		RememberPass.setChecked(flag);
		// Replaces whatever was typed or prefilled with the stored username, or with "" when
		// nothing was stored.
		mEt_Account.setText(m_phone);
		if(flag){
			mEt_Password.setText(m_pass);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		//保存密码
		WriteUserInfo();
		DebugFlag.logBugTracer("onStop============================================");
	}

	/**
	 * 保存密码并检查复选框
	 */
	private void WriteUserInfo() {
		SharedPreferences userInfo = getSharedPreferences("user_info",
				AuthenticatorActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString("username", mEt_Account.getText().toString());
		// The username is always stored. Unchecking the box deletes the stored password, so
		// onStart will not refill it next time.
		if (RememberPass.isChecked()){
			flags=true;
			editor.putString("password", mEt_Password.getText().toString());
		}else{
			flags=false;
			editor.remove("password");
		}
		editor.putBoolean("flags",flags);
		// commit writes synchronously, so the values are on disk before onStop returns.
		editor.commit();
	}

	/**
	 * Builds and shows a dialog whose text is content. The Dialog object is not kept anywhere, so
	 * only the user can close it.
	 */
	private void testDialog(String content){
		//创建自定义对话框
		Dialog dialogCreater=new Dialog(this,R.style.Translucent_NoTitle);
		LinearLayout mLL_Content=(LinearLayout) LayoutInflater.from(context).inflate(com.kaxiaozhu.four.R.layout.ios_dialog_layout, null);
		TextView textView=(TextView) mLL_Content.findViewById(com.kaxiaozhu.four.R.id.toast_content_txt);
		textView.setText(content);
		dialogCreater.setContentView(mLL_Content);
		dialogCreater.show();
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		// errorId 1 shows the network-disconnected dialog and skips the reply entirely.
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		}else {
			// Only apiId 3 is handled. Replies for any other apiId are ignored.
			if (apiId == 3) {// 登陆接口返回
				if (object != null) {
					UserData data= (UserData) object;
					// Result code 0 saves the account, dismisses the loading dialog, starts
					// MainActivity and finishes this screen. Any other code shows the server's
					// error message as a toast and leaves the form open.
					if (data.getResultCode()==0){
						DebugFlag.logBugTracer("登录测试==================");
						finishLogin(data);
						UtilDialog.dismissLoadingDialog(AuthenticatorActivity.this);
						Intent intent=new Intent(AuthenticatorActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
					}else {
						UtilDialog.showNormalToast(data.getErrorMsg());
					}
				} else {
					UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
				}
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// The dialog cannot be closed by touching outside it, so it stays until onRequestEnd
		// dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onRequestEnd(int apiId) {
		dialog.dismiss();
	}

	/**
	 * Creates the account from the values kept at the last login click, turns on automatic
	 * contacts sync for it, and puts name, type and password in one bundle.
	 * setAccountAuthenticatorResult passes that bundle to the AccountManager caller when this
	 * activity finishes, and setResult passes it to a startActivityForResult caller.
	 */
	protected void finishLogin(UserData data) {
		Account mAccount=new Account(mPhoneNum,"${applicationId}");
		mAccountManager.addAccountExplicitly(mAccount, mPassword, null);
		ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, true);
		// Set the appropriate result.
		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mPhoneNum);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "${applicationId}");
		intent.putExtra(AccountManager.KEY_PASSWORD, mPassword);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}
	private final int REQUEST_RIGISTER_CODE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reply without an Intent is ignored, so the account field changes only when
		// registration returns RESULT_OK with data.
		if (data != null) {
			switch (requestCode) {
			case REQUEST_RIGISTER_CODE:
				if(resultCode==RESULT_OK){
					mEt_Account.setText(data.getStringExtra("phone_num"));
				}
				break;
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An unfinished login task is cancelled with interruption so it does not keep running
		// after the activity is gone.
		if (mLogInTask != null && mLogInTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLogInTask.cancel(true);
			mLogInTask = null;
		}
	}

	/**
	 * From KitKat on, the window draws behind the status bar, and linear_bar is shown at the
	 * status bar's height so it pushes content below the bar. Below KitKat nothing here runs, and
	 * linear_bar keeps its layout settings.
	 */
	public void fullScreen(Activity activity, LinearLayout linear_bar) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = activity.getWindow();

				View decorView = window.getDecorView();

				// On Lollipop and later, content is laid out under the status bar and the bar is
				// coloured with newapp_bg.
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				// 设置状态栏颜色
				window.setStatusBarColor(getResources().getColor(com.kaxiaozhu.four.R.color.newapp_bg));
			} else {
				Window window = activity.getWindow();
				WindowManager.LayoutParams attributes = window.getAttributes();
				// On KitKat, the translucent-status window flag gives the draw-behind effect
				// instead.
				int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				attributes.flags |= flagTranslucentStatus;
				window.setAttributes(attributes);
			}
			linear_bar.setVisibility(View.VISIBLE);
			// 获取系统状态栏高度
			int height = getStatusBarHeight();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linear_bar
					.getLayoutParams();

			params.height = height;
			linear_bar.setLayoutParams(params);

		}
	}
	/**
	 * Looks up the internal status_bar_height dimension id by reflection and converts it to
	 * pixels. Any failure is printed and 0 is returned, which gives the spacer zero height.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
