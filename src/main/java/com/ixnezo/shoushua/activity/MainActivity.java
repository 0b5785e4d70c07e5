/*
 * Main tabbed screen shown after login. onCreate saves the display size into Constants, then
 * checks the account and finishes at once if the check fails. Otherwise init sends the update and
 * notice requests with this activity as listener, shows the first tab's fragment and wires tab
 * switching. setAlias then registers the account number as a JPush alias through mHandler. Server
 * replies come back through onReceivedData, which branches on apiid to update the unread badge or
 * show the notice, red-bag or update dialogs. A notice with an empty list, or the last notice
 * dialog's button, sends the red-bag request.
 */
package com.ixnezo.shoushua.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.ShareSDK;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.pgyersdk.tasks.CheckUpdateTask;
import com.pgyersdk.update.PgyUpdateManager;
import com.ixnezo.shoushua.BrushApplication;
import com.ixnezo.shoushua.data.AppBean;
import com.ixnezo.shoushua.data.MainMessageData;
import com.ixnezo.shoushua.data.MessageCountData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Constants;
import com.ixnezo.shoushua.utils.FragmentFactory;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.MPermissionUtils;
import com.ixnezo.shoushua.views.MainNoticeDialog;
import com.ixnezo.shoushua.views.MainRedbagDialog;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    private String mTitle = "true";
    private RadioGroup radioGroup;
    private RadioButton rb_main, rb_account, rb_setting, rb_more;
    private FragmentManager mFragmentManager;
    /**
     * Root layout passed to fullScreen in init.
     */
    private LinearLayout prent_ll;
    private UserData userData;
    /**
     * Notice list from the latest apiid 56 reply. Each notice dialog's button compares its index
     * with this list's size when clicked, not when the dialog was built.
     */
    private ArrayList<MainMessageData> messageDatas;
    private TextView main_tab_new_message;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ShareSDK.initSDK(this);
        // Screen size is written to the shared static fields in Constants before the account
        // check, so they are set even when the activity finishes right away.
        DisplayMetrics dm = new DisplayMetrics();        // 获取屏幕尺寸
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Constants.displayWidth = dm.widthPixels;        // 屏幕宽（像素，如：480px）
        Constants.displayHeight = dm.heightPixels;             // 屏幕高（像素，如：800px）
        DebugFlag.logBugTracer(Constants.displayWidth + "=========" + Constants.displayHeight);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // A failed check finishes the activity and skips init and setAlias. No requests are sent,
        // no fragment is shown and no alias is registered.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
        } else {
            init();
            setAlias();
        }


    }

    /**
     * Message code for alias registration. setAlias sends it first, and the 6002 timeout branch of
     * mAliasCallback reuses it for the retry.
     */
    private static final int MSG_SET_ALIAS = 1001;

    private void setAlias() {
        // The account number travels as msg.obj, and handleMessage casts it to String before
        // handing it to JPush.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, userData.getSaruNum()));
    }

    /**
     * Fires both server requests first, with this activity as the DataListener, so replies may
     * arrive while the views below are still being set up.
     */
    private void init() {
        //判断是否检测新版本
        HandBrushHttpEngine.getInstance().main_update(this, userData.getSaruNum());
        BrushApplication.getInstance().pushActivity(this);
        HandBrushHttpEngine.getInstance().mainmessage(this, userData.getSaruNum());
        //初始化Fragment
        mFragmentManager = getSupportFragmentManager();
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this, prent_ll);
        radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        rb_main = (RadioButton) findViewById(R.id.rb_main);
        rb_account = (RadioButton) findViewById(R.id.rb_account);
        rb_setting = (RadioButton) findViewById(R.id.rb_setting);
        rb_more = (RadioButton) findViewById(R.id.rb_more);
        // The first tab is checked before the group listener is attached at the end of init, so no
        // callback fires here. That is why the first fragment is committed by hand just below.
        rb_main.setChecked(true);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // FragmentFactory is keyed by radio button id, the same ids the group listener passes as
        // checkedId.
        Fragment fragment = FragmentFactory.getInstanceByIndex(R.id.rb_main);
        transaction.replace(R.id.fl_content, fragment);
        transaction.commit();
        setRadioOnclickListener();

    }


    private void setRadioOnclickListener() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab change replaces whatever is in fl_content. No back stack entry is
                // added, so the back key does not step through earlier tabs.
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                Fragment fragment = FragmentFactory.getInstanceByIndex(checkedId);
                transaction.replace(R.id.fl_content, fragment);
                transaction.commit();

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugFlag.logBugTracer("onStart------------");
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugFlag.logBugTracer("onResume------------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopSDK pairs with the initSDK call in onCreate. The update manager is unregistered at
        // the same point.
        ShareSDK.stopSDK(this);
        PgyUpdateManager.unregister();

    }

    @Override
    public void onReceivedData(int apiid, Object object, int errorCode) {
        // errorCode 1 is treated as a lost connection: a dialog is shown and the reply is not
        // processed at all.
        if (errorCode == 1) {
            UtilDialog.showNetDisconnectDialog();
            return;
        }
        // Unread-count reply: the badge shows the total when it is non-zero and is hidden when it
        // is zero. A null object leaves the badge unchanged.
        if (apiid == 73) {
            if (object != null) {
                MessageCountData messageCountData = (MessageCountData) object;
                if (messageCountData.getTotal() != 0) {
                    main_tab_new_message.setVisibility(View.VISIBLE);
                    main_tab_new_message.setText(String.valueOf(messageCountData.getTotal()));
                } else {
                    main_tab_new_message.setVisibility(View.GONE);
                }

            }

        } else if (apiid == 56) {
            if (object !=null){
                messageDatas = (ArrayList<MainMessageData>) object;
                // An empty notice list goes straight to the red-bag request, so the red-bag dialog
                // does not wait on any notice.
                if (messageDatas.size() == 0){
                    HandBrushHttpEngine.getInstance().main_redbag_message(this,userData.getSaruNum());
                }else {
                    MainNoticeDialog.Builder builder;
                    Dialog infoDialog;
                    // All notice dialogs are built and shown in one pass, so the last one is shown
                    // last. Only the dialog whose index equals size-1 sends the red-bag request
                    // when its open button is pressed.
                    for (int i = 0; i < messageDatas.size(); i++) {
                        builder = new MainNoticeDialog.Builder(this, R.style.DialogTask);
                        builder.setMoney(messageDatas.get(i).getMsContent());
                        // Copies the loop index into a final local so the anonymous listener can
                        // capture it.
                        final int finalI = i;
                        builder.setOpenButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finalI == messageDatas.size()-1){
                                    HandBrushHttpEngine.getInstance().main_redbag_message(MainActivity.this,userData.getSaruNum());
                                }
                                dialog.dismiss();
                            }
                        });
                        infoDialog = builder.create();
                        infoDialog.setCanceledOnTouchOutside(false);
                        Window dialogWindow = infoDialog.getWindow();
                        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
                        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                        // On a 1080x1920 display this gives 960 px high and 756 px wide (1080 ×
                        // 0.7).
                        p.height = (int) (d.getHeight() * 0.5); // 高度设置为屏幕的0.5
                        p.width = (int) (d.getWidth() * 0.7); // 宽度设置为屏幕的0.7
                        dialogWindow.setAttributes(p);
                        infoDialog.show();
                    }
                }

            }else {
                // A null notice reply is the only branch here that tells the user the server call
                // failed.
                UtilDialog.showNormalToast("连接服务器失败!");
            }
        }else if (apiid == 106){
            if (object !=null){
                UserData redbagData = (UserData) object;
                // Only resultCode 0 shows the red-bag dialog. For any other code this reply is
                // silently ignored.
                if (redbagData.getResultCode().intValue() == 0){
                    MainRedbagDialog.Builder builder;
                    Dialog infoDialog;
                    builder = new MainRedbagDialog.Builder(this, R.style.DialogTask);
                    builder.setMoney(redbagData.getResultMsg());
                    builder.setOpenButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, DetailsWebActivity.class);
                            intent.putExtra("type","recommredbag");
                            intent.putExtra("name","每日红包");
                            // The web page URL is the API server base plus the account number and
                            // a fixed type of 0. It opens in DetailsWebActivity under the title
                            // 每日红包.
                            intent.putExtra("url",HandBrushHttpEngine.URL_API_SERVER+"/mobile/html/dayredbag/redEnvelope?saruLruid="+userData.getSaruNum()+"&type="+0);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setCloseButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    infoDialog = builder.create();
                    infoDialog.setCanceledOnTouchOutside(false);
                    Window dialogWindow = infoDialog.getWindow();
                    Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
                    WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                    // On a 1080x1920 display the red-bag dialog is 1728 px high and the full 1080
                    // px wide.
                    p.height = (int) (d.getHeight() * 0.9); // 高度设置为屏幕的0.9
                    p.width = d.getWidth() * 1; // 宽度设置为屏幕的1
                    dialogWindow.setAttributes(p);
                    infoDialog.show();
                }

            }
        }else if (apiid == 107){
            if (object !=null){
                final AppBean appBean = (AppBean) object;
                // Unlike the red-bag reply, this resultCode is compared as the string "0".
                if (appBean.getResultCode().equals("0")){
                    TextView textView = new TextView(this);
                    ImageView imageView = new ImageView(this);
                    textView.setTextSize(16);
                    textView.setText("发现新版本,请立即更新使用.");
                    textView.setGravity(Gravity.CENTER);
                    CustomAlertDialogCreater alertDialogCreater = CustomAlertDialogCreater.build(this);
                    alertDialogCreater.setView(imageView);
                    alertDialogCreater.setTitle("版本更新").setView(textView);
                    alertDialogCreater.setOnPositiveListener( new CustomAlertDialogCreater.DialogBtnListner() {
                        @Override
                        public void onClick(Dialog dialog) {
                            // The back key on the loading dialog dismisses it and finishes this
                            // activity.
                            UtilDialog.showDialogLoading(MainActivity.this, "正在下载", new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                    boolean isKeyBack = false;

                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        UtilDialog.dismissLoadingDialog(MainActivity.this);
                                        finish();
                                        isKeyBack = true;
                                    }
                                    return isKeyBack;
                                }
                            },false);
                            // Request code 1 asks for storage read/write access. The download only
                            // starts from the granted callback, using resultMsg as the download
                            // source. A denial shows the settings tips dialog instead.
                            MPermissionUtils.requestPermissionsResult(MainActivity.this, 1, new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    new MPermissionUtils.OnPermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {
                                            // 需要申请的权限已经被授予，开始下载新版本
                                            CheckUpdateTask.startDownloadTask(MainActivity.this, appBean.getResultMsg());
                                        }
                                        @Override
                                        public void onPermissionDenied() {
                                            // 弹出对话框跳转应用设置界面手动开启权限
                                            MPermissionUtils.showTipsDialog(MainActivity.this);
                                        }
                                    });

                        }
                    });
                    Dialog UpVerDialog = alertDialogCreater.create();
                    // Cancel is turned off so back cannot just close the dialog. The key listener
                    // below still sees back and finishes the activity, so the only ways out are to
                    // update or to leave this screen.
                    UpVerDialog.setCancelable(false);
                    UpVerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            boolean isKeyBack = false;

                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                               finish();
                                isKeyBack = true;
                            }
                            return isKeyBack;
                        }
                    });
                    UpVerDialog.show();
                }


            }
        }
    }

    /**
     * Builds a non-cancelable notice dialog with msg as its text and a "我知道了" button with no
     * listener. As with the update dialog, back dismisses any loading dialog and finishes the
     * activity.
     */
    private void showUpVerDialog(String msg){
        TextView textView = new TextView(this);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.dingdan_zhifubao);
        textView.setTextSize(14);
        int maxHeight = 350;
        textView.setMaxHeight(maxHeight);
        // The 350 px cap plus a scrolling movement method lets a long msg scroll inside the text
        // view instead of stretching the dialog.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setGravity(Gravity.CENTER);
        textView.setText(msg);
        CustomAlertDialogCreater alertDialogCreater = CustomAlertDialogCreater.build(this);
        alertDialogCreater.setView(imageView);
        alertDialogCreater.setTitle("温馨提示").setView(textView);
        alertDialogCreater.setOnPositiveListener( null);
        alertDialogCreater.setPositiveText("我知道了");
        Dialog UpVerDialog = alertDialogCreater.create();
        UpVerDialog.setCancelable(false);
        UpVerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                boolean isKeyBack = false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    UtilDialog.dismissLoadingDialog(MainActivity.this);
                    finish();
                    isKeyBack = true;
                }
                return isKeyBack;
            }
        });
        UpVerDialog.show();
    }

    /**
     * Required by HttpEngine.DataListener; this screen shows no progress for its requests.
     */
    @Override
    public void onRequestStart(int apiid) {

    }

    @Override
    public void onRequestEnd(int apiid) {

    }


    /**
     * JPush result for alias registration. Code 0 is logged as success. Code 6002 (timeout)
     * resends MSG_SET_ALIAS with the same alias after 60 000 ms, and may repeat as long as
     * timeouts continue. Any other code is only logged, with no retry.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i("aaa", logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i("aaa", logs);
                    // 延迟 60 秒来调用 Handler 设置别名
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e("aaa", logs);
            }
        }

    };


    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the activity. Both the first alias request and the delayed retry pass through
     * here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d("aaa", "Set alias in handler.");
                    // 调用 JPush 接口来设置别名。
                    JPushInterface.setAliasAndTags(getApplicationContext(),
                            (String) msg.obj,
                            null,
                            mAliasCallback);
                    break;

                default:
                    Log.i("aaa", "Unhandled msg - " + msg.what);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {


        // Forwards the result to MPermissionUtils, which is what invokes the granted or denied
        // listener registered in the update dialog.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
