/*
 * Runs the user sign-up screen: it reads the phone number, SMS verification code, password and
 * referrer phone, checks them in a fixed order, and sends one registration request through
 * HandBrushHttpEngine. Replies come back through the DataListener callbacks, keyed by API id.
 * These callbacks move the verification-code button between idle, loading and a 60-second
 * countdown, whose Timer thread only decrements seconds and posts TIME_TICK to the main-thread
 * handler. The class also takes Bluetooth search callbacks, collecting found card readers into a
 * name-unique list and opening the picked one on a worker thread.
 */
package com.ixnezo.shoushua.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.Util;
import com.gokuai.library.util.UtilDialog;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.cswiper4.CSwiper;
import com.itron.protol.android.BLECommandController;
import com.itron.protol.android.CommandReturn;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.BlueToothAdapter;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.views.BlueToothDialogCreater;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description:用户注册界面
 */
public class RegisterActivity extends BaseActionBarActivity implements HttpEngine.DataListener, DeviceSearchListener, AdapterView.OnItemClickListener {
    /**
     * Input fields read on each register or code tap; spaces are stripped from every value before
     * it is checked or sent.
     */
    private EditText mET_PhoneNum/*手机号码*/, mET_Password/*密码*/, mET_ConfirmPassword/*确认密码*/,
            mET_AuthCode/*验证码*/,
                    mET_SnNum;//刷卡器序列号
    private Button mBtn_Register/*注册*/, mBtn_ObtainAuthCode/*获取验证码*/;
    private CheckBox mCB_UserProtocol/*阅读用户协议*/,regist_pass_check;
    private EditText recomm_phone;

    private TextView mTV_UserProtocol/*用户协议*/;

    /**
     * Phone number and referrer phone captured by the last register tap; phoneNum is also handed
     * back to the caller on success.
     */
    private String phoneNum,recomm;

    private String password;
    private BlueToothAdapter mAdapter;
    private BLECommandController mBLECommandController;
    /**
     * Bluetooth devices found during a search, kept unique by device name and shown through
     * mAdapter; a tapped row's position indexes straight into this list.
     */
    private ArrayList<DeviceInfo> mDeviceInfos;
    private LinearLayout prent_ll;

    private ImageView return_btn;

    /**
     * Device picker dialog; discoverOneDevice shows it when a new device is added and the dialog
     * exists but is not already on screen.
     */
    private Dialog dialog;
    private BlueToothDialogCreater dialogCreater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.gokuai.library.R.layout.register_layout);
        initViews();

    }

    private void getBanks() {
        HandBrushHttpEngine.getInstance().getBanks(this);
    }

    private void initViews() {
        mET_PhoneNum = (EditText) findViewById(R.id.phone_num_edit1);
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this,prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mET_Password = (EditText) findViewById(R.id.password_edit1);
        mET_ConfirmPassword = (EditText) findViewById(R.id.password_edit2);
        mBtn_Register = (Button) findViewById(R.id.regist_btn1);
        mCB_UserProtocol = (CheckBox) findViewById(R.id.user_protocol_cb);
        mTV_UserProtocol = (TextView) findViewById(R.id.user_protocol_tv);
        recomm_phone = (EditText) findViewById(R.id.recomm_phone);
        regist_pass_check = (CheckBox) findViewById(R.id.regist_pass_check);
        mTV_UserProtocol.setOnClickListener(this);
        mBtn_Register.setOnClickListener(this);
        mBtn_ObtainAuthCode = (Button) findViewById(R.id.obtian_auth_code_btn);
        mBtn_ObtainAuthCode.setOnClickListener(this);
        mET_AuthCode = (EditText) findViewById(R.id.auth_code_edit1);
        // Toggles only the confirm-password field between plain and masked text; when the text is
        // shown, the cursor is moved to the end so typing continues after the existing characters.
        regist_pass_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mET_ConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mET_ConfirmPassword.setSelection(mET_ConfirmPassword.getText().length());
                } else {
                    mET_ConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
              }
          });
    }

    /**
     * 判断手机号码是否合理
     */
    public static boolean isMobileNO(String mobiles) {

        // The pattern demands exactly 11 digits, starting with 1 and then a second digit from 3 to
        // 9. For example, 13812345678 matches, 12812345678 fails on the second digit, and
        // 1381234567 fails on length.
        String telRegex = "[1][3456789]\\d{9}";//"[1]"代表第1位为数字1，"[3456789]"代表第二位可以为3到9中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
        // The pattern text is 17 characters long, so the length test is always true and the guard
        // returns false exactly when the input is null or empty; any other string goes to matches,
        // which must cover the whole input.
        if (TextUtils.isEmpty(mobiles) && telRegex.length() != 11) return false;
        else return mobiles.matches(telRegex);
    }


    private String authCode;
    private CSwiper cSwiperController;
    private LinearLayout next_ll;
    private Button next_btn;
    private LinearLayout commit_ll;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.obtian_auth_code_btn: {//获取验证码
                // Spaces are removed first, so a number typed as 138 1234 5678 still passes the
                // check.
                String phoneNum = mET_PhoneNum.getText().toString().replace(" ", "");
                if (isMobileNO(phoneNum)) {
                    HandBrushHttpEngine.getInstance().obtainAuthCode(this, phoneNum, "0", "53");
                } else {
                    UtilDialog.showNormalToast("请输入正确的手机号码");
                }
            }
            break;
            case R.id.regist_btn1: {//注册
                Util.hideSoftKeyBoard(this);
                // Checks run in order: agreement box, phone format, verification code, password,
                // then referrer phone. The first failure shows a toast and returns without sending
                // any request.
                if (!mCB_UserProtocol.isChecked()) {
                    UtilDialog.showNormalToast("未同意用户协议的用户不可注册！");
                    return;
                }else{
                    phoneNum = mET_PhoneNum.getText().toString().replace(" ", "");
                    if (!isMobileNO(phoneNum)) {
                        UtilDialog.showNormalToast("手机号码格式不正确");
                        return;
                    }else{
                        authCode= mET_AuthCode.getText().toString().replace(" ", "");
                        if(TextUtils.isEmpty(authCode)){
                            UtilDialog.showNormalToast("验证码不可为空！");
                            return;
                        }else{
                            // The confirm-password field's text is what gets sent as the password;
                            // it is the only password value this handler reads.
                            String confirmPassword = mET_ConfirmPassword.getText().toString().replace(" ", "");
                            if (TextUtils.isEmpty(confirmPassword)) {
                                UtilDialog.showNormalToast("密码不可为空！");
                                return;
                            }else{
                                recomm = recomm_phone.getText().toString().replace(" ","");
                                if(TextUtils.isEmpty(recomm)){
                                    UtilDialog.showNormalToast("推广人手机号不可为空");
                                    return;
                                }
                                // The reply arrives in onReceivedData under API id 4, with the
                                // loading dialog shown by onRequestStart and hidden by
                                // onRequestEnd.
                                HandBrushHttpEngine.getInstance().regist(this, phoneNum, confirmPassword, recomm, authCode, "53");
                            }
                        }
                    }
                }

            }
            break;
            case R.id.user_protocol_tv://用户协议页面
                startActivity(new Intent(this, UserProtocolActivity.class));
                break;
        }
    }

    /**
     * Message codes posted by the Bluetooth worker threads: connection success, connection
     * failure, and a KSN string carried in obj.
     */
    private final int SUCCESSED_CONNECTED_BLUETOOTH_DEVICE = 11;
    private final int FAIL_CONNECTED_BLUETOOTH_DEVICE = 12;
    private final int FILL_BLUETOOTH_KSN = 13;
    /**
     * Created while the activity is built on the main thread, so it runs on the main looper; this
     * is where the Timer's ticks safely reach the button.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                 case TIME_TICK://倒计时结束后重新设置按钮可用
                     // seconds reaches 0 sixty ticks after getCodeAgainLoadingOver sets it to 60.
                     // The task is cancelled there so no more ticks are posted, and the button
                     // becomes usable again with the resend label.
                     if (seconds == 0) {
                         timerTask.cancel();
                         mBtn_ObtainAuthCode.setEnabled(true);
                         mBtn_ObtainAuthCode.setBackgroundResource(R.color.color_f);
                         mBtn_ObtainAuthCode.setText("重发验证码");
                     } else {
                         // Only non-negative counts are written to the label; for example, 59
                         // shows as 重发验证码(59).
                         if (seconds >= 0) {
                             mBtn_ObtainAuthCode.setText("重发验证码(" + seconds + ")");
                         }
                     }
                     break;
            }
        }
    };
    //验证码倒计时
    private Timer timer;
    private TimerTask timerTask;
    private final int TIME_TICK=1;
    private int seconds;

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 is handled by the network-disconnect dialog alone, skipping the per-API
        // branches.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else {
            switch (apiId) {
                // API id 4 is the registration reply, and a result code of 0 means success.
                case 4:
                    if (object != null) {
                        UserData data = (UserData) object;
                        if (data.getResultCode() == 0) {
                            Log.e("wadexi", "注册成功！");
                            UtilDialog.dismissLoadingDialog(this);
                            UtilDialog.showNormalToast("注册成功！");
                            // On success, the phone number goes back to the starting activity in
                            // the result intent under phone_num before the screen closes.
                            setResult(RESULT_OK, getIntent().putExtra("phone_num", phoneNum).putExtra("password", password));
                            finish();
                        } else {
                            UtilDialog.showNormalToast(data.getErrorMsg());
                        }
                    } else {
                        UtilDialog.showNormalToast( "连接服务器失败！");
                    }
                    break;
                // API id 14 is the verification-code reply. Success starts the 60-second
                // countdown, while an error or a null reply re-enables the button with its
                // original label so the user can retry.
                case 14:
                    if (object != null) {
                        UserData userData = (UserData) object;
                        if (userData.getResultCode() == 0) {
                            getCodeAgainLoadingOver();
                        } else {
                            UtilDialog.showNormalToast(userData.getErrorMsg());
                            mBtn_ObtainAuthCode.setEnabled(true);
                            mBtn_ObtainAuthCode.setText("获取验证码");
                        }
                    } else {
                        mBtn_ObtainAuthCode.setEnabled(true);
                        mBtn_ObtainAuthCode.setText("获取验证码");
                        UtilDialog.showNormalToast( "连接服务器失败！");
                    }
                    break;
                case 15:
                    if(object!=null){
                        ResponseResult result=(ResponseResult)object;
                        if(result.getResultCode()==0){
                            next_ll.setVisibility(View.GONE);
                            commit_ll.setVisibility(View.VISIBLE);
                        }else{
                            UtilDialog.showTopToast(this,result.getMessage());
                        }
                    }else{
                        UtilDialog.showTopToast(this,( com.gokuai.library.R.string.tip_connect_server_failed));
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // Registration shows a modal loading dialog that onRequestEnd hides; the code request only
        // changes the button.
        if (apiId == 4) {
            UtilDialog.showDialogLoading(this, "正在注册...", null, true);
        } else if (apiId == 14) {//获取验证码
            // The button is disabled before the reply arrives, so a second code request can't be
            // fired while one is in flight.
            getCodeAgainLoading();
        }
    }

    @Override
    public void onRequestEnd(int apiId) {
        if (apiId == 4) {
            UtilDialog.dismissLoadingDialog(this);
        }
    }

    @Override
    public void discoverOneDevice(DeviceInfo deviceInfo) {
        Log.e("hand_brush", "发现蓝牙设备");
        // Devices are matched by name, so a later report with an already listed name is dropped
        // even if its identifier differs.
        for (DeviceInfo info : mDeviceInfos){
            if (deviceInfo.name.equals(info.name)) {
                return;
            }
        }
        mDeviceInfos.add(deviceInfo);
        mAdapter.notifyDataSetChanged();
        // The dialog is shown only when it exists and is hidden, so repeated discoveries don't
        // reopen it.
        if ((this.dialog == null) || (this.dialog.isShowing())) {
            return;
        }
        this.dialog.show();
    }

    @Override
    public void discoverComplete() {
        Log.e("hand_brush", "搜索蓝牙结束");
    }

    @Override
    public void disConnected() {
        Log.e("hand_brush", "蓝牙断开");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped device's identifier is copied into a final local so the worker thread can use
        // it.
        final String mac = this.mDeviceInfos.get(position).identifier;
        // The device is opened on a new thread, off the UI thread. The outcome is posted to
        // handler as SUCCESSED_CONNECTED_BLUETOOTH_DEVICE when openDevice returns 0; otherwise it
        // is posted as FAIL_CONNECTED_BLUETOOTH_DEVICE with the return code appended to the text.
        new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                int result = RegisterActivity.this.mBLECommandController.openDevice(mac);
                Bundle bundle = new Bundle();
                if (result == 0) {
                    msg.what = SUCCESSED_CONNECTED_BLUETOOTH_DEVICE;
                    bundle.putString("content", "蓝牙刷卡器设备连接成功");
                } else {
                    msg.what = FAIL_CONNECTED_BLUETOOTH_DEVICE;
                    bundle.putString("content", "蓝牙刷卡器设备连接失败" + result);
                }
                msg.setData(bundle);
                RegisterActivity.this.handler.sendMessage(msg);
            }
        }).start();
    }

    public void getBluteToothKsn() {
        // Returns at once if no BLE controller exists.
        if (mBLECommandController == null) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CommandReturn cmret = mBLECommandController.getKsnI21();
                // A null reply or a nonzero Return_Result ends the thread without posting
                // anything.
                if (cmret == null || cmret.Return_Result != 0) return;

                if (cmret.ksn != null && cmret.ksn.length > 0)

                {
                    // The raw KSN bytes become a hex string with two characters per byte, which is
                    // posted with FILL_BLUETOOTH_KSN in msg.obj.
                    String ksn = com.itron.android.ftf.Util.BinToHex(cmret.ksn, 0, cmret.ksn.length);
                    handler.sendMessage(handler.obtainMessage(FILL_BLUETOOTH_KSN, ksn));
                    Log.e("wadexi", "ksn:" + ksn);

                } else {
                    UtilDialog.dismissLoadingDialog(RegisterActivity.this);
                    UtilDialog.showNormalToast("获取蓝牙刷卡器sn号失败！！");
                    Log.e("wadexi", "ksn为null");
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The swiper's service receiver is registered only if a swiper controller exists when the
        // activity becomes visible.
        if (cSwiperController != null) {
            cSwiperController.registerServiceReceiver();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    protected void onDestroy() {
        // Reader resources are released before super.onDestroy, and the swiper reference is
        // cleared after it is deleted.
        if (cSwiperController != null) {
            cSwiperController.deleteCSwiper();
            cSwiperController = null;
        }
        if (mBLECommandController != null) {
            mBLECommandController.release();
        }
        super.onDestroy();
    }

    /**
     * Hides the device dialog only when it exists and is showing.
     */
    private void dissmissDialog() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }
    /**
     * Called from onRequestStart for the code request. The button stays disabled until the reply
     * either starts the countdown or re-enables it.
     */
    private void getCodeAgainLoading() {
        mBtn_ObtainAuthCode.setEnabled(false);
        mBtn_ObtainAuthCode.setText("正在获取验证码...");
    }
    /**
     * Starts the resend countdown. seconds is set to 60, and a TimerTask first runs after 1000 ms,
     * then every 1000 ms. Each run decrements seconds on the Timer thread and posts TIME_TICK, so
     * the label goes from 60 to 59 one second after success.
     */
    private void getCodeAgainLoadingOver() {
        mBtn_ObtainAuthCode.setEnabled(false);
        mBtn_ObtainAuthCode.setText("重发验证码(" + 60 + ")");
        mBtn_ObtainAuthCode.setBackgroundResource(R.color.color_f);
        seconds = 60;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                seconds--;
                handler.sendEmptyMessage(TIME_TICK);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 1000, 1000);
    }
}
