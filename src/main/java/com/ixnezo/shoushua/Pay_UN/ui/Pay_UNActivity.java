/*
 * Runs a card payment through a Bluetooth card reader. It scans for readers, connects the one the
 * user taps, imports working keys taken from the user's key string, starts a swipe for the amount
 * given in the intent, reads a six-digit PIN and sends the collection request to the server.
 * Reader events reach the activity only as messages to mHandler, and each message code moves the
 * flow one step: device found (-5), connected (1001), ksn received (-1), keys imported (-2), card
 * read (-6), PIN entered (-8). The handler steps and the UI listeners share ksn, cardData, money
 * and isBlueInfoShow. Server replies come back through onReceivedData, and both back paths tear
 * down a connected reader off the UI thread before finishing.
 */
package com.ixnezo.shoushua.Pay_UN.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.CDCSwiperController;
import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.imageutils.AsyncTask;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.Util;
import com.gokuai.library.util.UtilDialog;
import com.jungly.gridpasswordview.GridPasswordView;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.Pay_UN.listener.CardDatalistener;
import com.ixnezo.shoushua.activity.SignActivity;
import com.ixnezo.shoushua.adapter.DLBlueToothAdapter;
import com.ixnezo.shoushua.data.BluetoothCardReaderData;
import com.ixnezo.shoushua.data.NetResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.views.CustomAlterDialogBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Pay_UNActivity extends BaseActionBarActivity implements HttpEngine.DataListener, AdapterView.OnItemClickListener {

    /**
     * Holds the drawable currently in deviceStateIv. It is fetched again after each new scan sets
     * the loading image, so the later stop() calls act on the animation that is showing.
     */
    AnimationDrawable animationDrawable;
    private CDCSwiperController m_dcswiperController = null;             //对象控制
    BluetoothAdapter bluetoothAdapter = null;
    GridPasswordView passGpv;
    Button toastTxtBtn;
    ImageView return_btn;

    TextView cardNumTv;
    TextView tradeAmountTv;

    private Button sarch_btn;            //重新搜索

    LinearLayout swingCardLl;            //刷卡界面
    LinearLayout inputPassLayout;            //输入密码界面

    private String consumeType;             //消费类型

    ImageView audioSwingCardIv;
    LinearLayout audioSwingCardLl;
    ImageView deviceStateIv;
    TextView amountTv;
    LinearLayout deviceStateLl;
    TextView deviceStateTxtTv;               //设备状态

    LinearLayout prent_ll;

    private ListView listView;//显示蓝牙设备的listview
    private DLBlueToothAdapter mAdapter; //listview的适配器adapter
    private ArrayList<DcBleDevice> mDeviceInfos; //扫描到的蓝牙设备
    private DcBleDevice dcDevice;//最近扫描到的蓝牙设备

    TextView audioMakeCollAmount;

    /**
     * Taken from the "amount" extra. It is shown with two decimals but sent as
     * String.valueOf(money), so 12.5f is shown as "12.50" and sent as "12.5".
     */
    private float money;

    /**
     * Set true only when the key import in message -2 succeeds. It is cleared by 1004, by -3 and
     * by a failed import, and while it is true the search button refuses to rescan.
     */
    private boolean isBlueInfoShow;//是否有设备已连接

    /**
     * Arrives in message -1. At -6 it is copied into cardData as the PSAM number, which the
     * request and the sign screen then read.
     */
    private String ksn;
    private final String TAG = Pay_UNActivity.class.getSimpleName();
    /**
     * Stays null until message -6 delivers the card read, and dealPassData checks it before
     * building a request.
     */
    private BluetoothCardReaderData cardData;           //刷卡器数据
    private CardDatalistener cardDatalistener;
    private UserData userData;

    private String type;//交易类型，2：境外
    /**
     * These overseas fields come from the intent and are sent only when type is "2".
     */
    private String jingwai_idcard;
    private String jingwai_phone;
    private String jingwai_name;
    private String area;


    /**
     * 初始化界面
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before the listeners below are set, because they use the views it
        // binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_collection_layout);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        findView();                 // 初始化控件

        // The listener gets mHandler, so every reader callback arrives on the main thread as a
        // message that the switch in mHandler handles.
        cardDatalistener = new CardDatalistener(mHandler);
        m_dcswiperController = new CDCSwiperController(getApplicationContext(), cardDatalistener);

        //返回键
        getHomeBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting mTimeout first keeps a late -10 message from showing the timeout toast
                // and finishing a second time.
                mTimeout = true;
                if (m_dcswiperController != null && m_dcswiperController.isConnected()) {
                    cancleDisConnect();
                } else {
                    finish();
                }
            }
        });

        //搜索蓝牙
        sarch_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBlueInfoShow) {
                    // The address is cleared so that a new scan does not reuse the last chosen
                    // device. The scan runs for up to 30 seconds.
                    address = null;
                    m_dcswiperController.startScan(new String[0], 30l);
                    deviceStateIv.setImageResource(R.drawable.loading_tween);
                    deviceStateTxtTv.setText("搜索中");
                    animationDrawable = (AnimationDrawable) deviceStateIv.getDrawable();
                    animationDrawable.start();
                    toastTxtBtn.setText("正在搜索蓝牙");
                    // The old results are cleared before the list is shown, and -5 messages from
                    // the new scan refill it.
                    mDeviceInfos.clear();
                    mAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                } else {
                    toastTxtBtn.setText("当前有设备连接，请先断开连接再扫描");
                    Toast.makeText(Pay_UNActivity.this, "当前有设备连接，请先断开连接再扫描", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This starts the animation of the image set by the layout, so the first automatic scan
        // shows progress.
        animationDrawable = (AnimationDrawable) deviceStateIv.getDrawable();
        animationDrawable.start();

        //蓝牙操作
        mDeviceInfos = new ArrayList<>();
        mAdapter = new DLBlueToothAdapter(this, mDeviceInfos);
        listView.setOnItemClickListener(this);
        if (m_dcswiperController != null) {
            DebugFlag.logBugTracer("SDK initialized");
        } else {
            DebugFlag.logBugTracer("SDK initialize failed");
        }

        DebugFlag.logBugTracer("---------" + System.currentTimeMillis() + "--------------");
        // The first scan starts without a tap, with an empty filter array and a 30-second limit.
        m_dcswiperController.startScan(new String[0], 30l);


    }

    /**
     * Becomes true once the user leaves through either back path. Message -10 then stays silent
     * and does not finish the activity again.
     */
    private boolean mTimeout;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Stopping the scan first keeps new -5 results from changing the list while the connection
        // is made. The tapped row is then restyled by hand to mark it as chosen.
        m_dcswiperController.stopScan();
        deviceStateTxtTv.setText("正在连接刷卡器");
        deviceStateIv.setImageResource(R.drawable.bluebooth_success);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_state);
        TextView textView = (TextView) view.findViewById(R.id.device_name_tv);
        textView.setTextColor(Color.WHITE);
        TextView textView1 = (TextView) view.findViewById(R.id.textView8);
        textView1.setTextColor(Color.WHITE);
        imageView.setImageResource(R.drawable.bluebooth_chose1);

        view.setBackgroundResource(R.color.blue_bg1);
        animationDrawable.stop();


        // id is used as the index into mDeviceInfos, so it has to match the adapter's row order.
        address = mDeviceInfos.get((int) id).getAddress();
        // The scan is stopped before connecting, and the connection attempt waits up to 30 seconds.
        // Its outcome arrives later as message 1001 or 1002.
        m_dcswiperController.connectDevice(address, 30l);

        if (m_dcswiperController == null) {
            UtilDialog.dismissLoadingDialog(this);
        }
    }


    /**
     * Cleared at the start of every manual scan and set from the tapped device.
     */
    private String address;                //设备地址

    private void findView() {
        deviceStateIv = (ImageView) findViewById(R.id.device_state_iv);
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this, prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deviceStateTxtTv = (TextView) findViewById(R.id.device_state_txt_tv);
        deviceStateLl = (LinearLayout) findViewById(R.id.device_state_ll);
        amountTv = (TextView) findViewById(R.id.amount_tv);
        swingCardLl = (LinearLayout) findViewById(R.id.swing_card_ll);
        toastTxtBtn = (Button) findViewById(R.id.toast_txt_btn);
        cardNumTv = (TextView) findViewById(R.id.card_num_tv);
        tradeAmountTv = (TextView) findViewById(R.id.trade_amount_tv);
        passGpv = (GridPasswordView) findViewById(R.id.pass_gpv);
        inputPassLayout = (LinearLayout) findViewById(R.id.input_pass_layout);

        listView = (ListView) findViewById(R.id.bluebooth_lv);
        sarch_btn = (Button) findViewById(R.id.sarch_btn);

        // Nothing happens until six digits are entered. The PIN is then encrypted by the
        // controller, stored in cardData, and -8 is posted so the request is sent from the
        // handler.
        passGpv.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                if (psw.length() == 6) {
                    String pan = m_dcswiperController.encryptPin(psw);
                    cardData.setPSAMPIN(pan);
                    mHandler.obtainMessage(-8).sendToTarget();
                }
            }

            @Override
            public void onMaxLength(String psw) {

            }
        });

        consumeType = getIntent().getStringExtra("pay_un");
        type = getIntent().getStringExtra("type");
        jingwai_idcard = getIntent().getStringExtra("jingwai_idcard");
        jingwai_name = getIntent().getStringExtra("jingwai_name");
        jingwai_phone = getIntent().getStringExtra("jingwai_phone");
        area = getIntent().getStringExtra("area");
        // When the extra is missing, 0.1f is used, which is shown as "0.10".
        money = getIntent().getFloatExtra("amount", 0.1f);
        DecimalFormat df = new DecimalFormat("######0.00");
        // 格式化数字-整数部分如果没有0   小数点后2位，小数点后面不够用0填充
        amountTv.setText("" + df.format(money));
        // When "pay_un" is missing or empty, the consume type falls back to "02".
        if (TextUtils.isEmpty(consumeType)) {
            consumeType = "02";
        }
    }


    /**
     * This expects the PIN to be set in cardData already, which the password listener does before
     * it posts -8. Both requests pass this activity as listener, so their replies reach
     * onReceivedData, and both carry the fixed "1" and a trailing null.
     */
    private void dealPassData() {
        if (cardData == null) {
            UtilDialog.showTopToast(this, "获取卡数据失败");
        } else {
            DebugFlag.logBugTracer("刷卡器数据：  " + cardData.toString());
            // Type "2" sends the overseas request, which also carries the phone, name, ID card and
            // area from the intent. Every other value, including a null type, takes the normal
            // path.
            if ("2".equals(type)) {
                HandBrushHttpEngine.getInstance().merchatCollection_jingwai(this, userData.getSaruNum(), userData.getTermNum(), "1", userData.getIinvnum(), userData.getLordnum(), String.valueOf(money), cardData.getPSAMTrack(), cardData.getPSAMNo(), cardData.getEmvDataInfo(), consumeType, cardData.getCardSerial(), cardData.getCardexpiryDate(), cardData.getPSAMPIN(), null, jingwai_phone, jingwai_name, jingwai_idcard, area);
            } else {
                HandBrushHttpEngine.getInstance().merchatCollection(this, userData.getSaruNum(), userData.getTermNum(), "1", userData.getIinvnum(), userData.getLordnum(), String.valueOf(money), cardData.getPSAMTrack(), cardData.getPSAMNo(), cardData.getEmvDataInfo(), consumeType, cardData.getCardSerial(), cardData.getCardexpiryDate(), cardData.getPSAMPIN(), null);
            }
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1004:           //连接已断开
                    DebugFlag.logBugTracer("STATE_DISCONNECTED");
                    isBlueInfoShow = false;
                    Toast.makeText(Pay_UNActivity.this, "连接已断开", Toast.LENGTH_SHORT).show();
                    UtilDialog.dismissLoadingDialog(Pay_UNActivity.this);
                    break;

                case 1003:           //未连接
                    DebugFlag.logBugTracer("STATE_NO_CONNECTED");
                    break;

                case 1002:           //连接失败
                    DebugFlag.logBugTracer("STATE_CONNECT_FAIL");
                    upDateConnectFailUI();
                    break;

                case 1001:      //连接成功
                    DebugFlag.logBugTracer("STATE_CONNECT_SUCCESS");
                    // A successful connection only asks for device info. isBlueInfoShow waits for
                    // the key import in -2.
                    m_dcswiperController.getDeviceInfo();
                    break;

                case -3:
                    isBlueInfoShow = false;
                    upDateConnectFailUI();                //更新UI
                    break;

                case -1:
                    deviceStateLl.setVisibility(View.VISIBLE);
                    // The ksn has to be stored before the key import, because -6 reads it later
                    // for the request.
                    ksn = (String) msg.obj;
                    importWorkey();          //导入工作密钥
                    break;

                case -2:
                    UtilDialog.dismissLoadingDialog(Pay_UNActivity.this);
                    // msg.obj is the Boolean that importWorkey posts.
                    boolean state = (Boolean) msg.obj;
                    if (state) {
                        upDateConnectSuccessUI();             //更新UI
                        isBlueInfoShow = true;
                        // The task runs at once on the timer's background thread. UI changes are
                        // posted back with runOnUiThread, while the swiper calls run on the timer
                        // thread.
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // update UI code goes here
                                Pay_UNActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceStateLl.setVisibility(View.GONE);
                                        swingCardLl.setVisibility(View.VISIBLE);
                                    }
                                });
                                if (m_dcswiperController != null) {
                                    // The swiper parameters are set before startSwiper so they
                                    // apply to this transaction, whose amount a chip card signs.
                                    // The swipe waits 30 seconds for a card.
                                    m_dcswiperController.setSwiperParameters(1, new Integer(4));
                                    m_dcswiperController.startSwiper(String.valueOf(money), 30);
                                    DebugFlag.logBugTracer("启动交易");
                                }

                            }
                        };
                        timer.schedule(timerTask, 0);
                    } else {
                        DebugFlag.logBugTracer("更新工作秘钥失败");
                        isBlueInfoShow = false;
                        upDateConnectFailUI();                //更新UI
                    }
                    break;

                case -4:            //停止扫描
                    if (m_dcswiperController != null) {
                        animationDrawable.stop();
                        m_dcswiperController.stopScan();
                    }
                    break;

                case -5:
                    dcDevice = (DcBleDevice) msg.obj;
                    // indexOf uses DcBleDevice equality, so a device reported twice is added only
                    // once. The adapter is still refreshed and set again.
                    if (mDeviceInfos.indexOf(dcDevice) == -1)//只把新的蓝牙设备加入列表中
                        mDeviceInfos.add(dcDevice);
                    mAdapter.notifyDataSetChanged();
                    listView.setAdapter(mAdapter);
                    break;

                case -6:
                    cardData = (BluetoothCardReaderData) msg.obj;
                    // The ksn and the amount are copied into the card data, so the request and the
                    // sign screen read them from cardData.
                    cardData.setPSAMNo(ksn);
                    cardData.setCash(String.valueOf(money));
                    // This turns 5f into "5.00" and 0.1f into "0.10".
                    DecimalFormat df = new DecimalFormat("######0.00");
                    // 格式化数字-整数部分如果没有0   小数点后2位，小数点后面不够用0填充
                    swingCardLl.setVisibility(View.GONE);
                    inputPassLayout.setVisibility(View.VISIBLE);
                    if (m_dcswiperController != null) {
                        cardNumTv.setText(cardData.getCardNo());
                    }
                    tradeAmountTv.setText("" + df.format(money));

                    // The keyboard opens on the password grid, so the user can type the PIN at
                    // once.
                    Util.showSoftKeyBoard(Pay_UNActivity.this, passGpv);
                    break;

                case -8:
                    dealPassData();
                    break;

                case -10:            //超时
                    // Only a timeout that comes before the user left through back shows the toast
                    // and closes the screen.
                    if (!mTimeout) {
                        Toast.makeText(Pay_UNActivity.this, "请求超时···", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;

                case -11:
                    Toast.makeText(Pay_UNActivity.this, "请插入IC卡", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }


        }

    };


    /**
     * A failed connection (1002), message -3 and a failed key import all lead here and show the
     * same text. The device list is hidden and the search button is highlighted, so the user can
     * rescan.
     */
    private void upDateConnectFailUI() {
        deviceStateTxtTv.setVisibility(View.VISIBLE);
        deviceStateTxtTv.setText("蓝牙连接失败");
        listView.setVisibility(View.INVISIBLE);
        sarch_btn.setBackgroundColor(Color.parseColor("#00a0ea"));
        sarch_btn.setTextColor(Color.WHITE);
        deviceStateIv.setImageResource(R.drawable.bluebooth_fail);
        toastTxtBtn.setText("更新工作秘钥失败！");

        UtilDialog.dismissLoadingDialog(Pay_UNActivity.this);
    }


    /**
     * Marks the reader as connected in the status text, its colour and the icon. It is called only
     * after a successful key import.
     */
    private void upDateConnectSuccessUI() {
        toastTxtBtn.setText("更新工作秘钥成功！");
        toastTxtBtn.setText("请刷卡或插卡操作");
        deviceStateTxtTv.setText("蓝牙已连接");
        deviceStateTxtTv.setTextColor(getResources().getColor(R.color.connected_green));
        deviceStateIv.setImageResource(R.drawable.bluebooth_success);
    }


    /**
     * key62 is split by character position: 0 to 40 is the PIN key, 40 to 80 is the MAC key and
     * the rest is the track key, so 120 characters give three 40-character parts. The PIN and
     * track parts go to importWorkingKey, and its result is posted as -2.
     */
    private void importWorkey() {
        String key62 = userData.getKey62();
        Log.e("hand_brush", "key62 length:" + key62.length());
        String pinWorkey = key62.substring(0, 40).toUpperCase();
        Log.e("app_Bug_Tracer", "密码秘钥 length:" + pinWorkey.length());
        String macWorkey = key62.substring(40, 80).toUpperCase();
        Log.e("app_Bug_Tracer", "mac秘钥 length:" + macWorkey.length());
        String trackWorkey = key62.substring(80, key62.length()).toUpperCase();
        Log.e("app_Bug_Tracer", "磁道秘钥 length:" + trackWorkey.length());
        boolean importState = m_dcswiperController.importWorkingKey(pinWorkey, trackWorkey);
        mHandler.obtainMessage(-2, importState).sendToTarget();

    }

    /**
     * Each error dialog in onReceivedData uses this, so dismissing it with a button ends the
     * payment screen.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * errorId 1 shows the network dialog and ignores apiId. A result code of "00" counts as
     * success. For apiId 1 it opens the sign screen with the ksn, amount, reference number and
     * card number, and for apiId 78 it only shows a toast and finishes. Any other code, or a null
     * reply, shows an error dialog that finishes the screen.
     */
    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else {
            if (apiId == 1) {
                if (object != null) {
                    NetResult result = (NetResult) object;
                    if (result.getResultCode().equals("00")) {
                        UtilDialog.dismissLoadingDialog(this);
                        Intent intent = new Intent(Pay_UNActivity.this, SignActivity.class);
                        intent.putExtra("sn", cardData.getPSAMNo());
                        intent.putExtra("money", cardData.getCash());
                        intent.putExtra("refer_num", result.getCankaohao());
                        intent.putExtra("cardNum", cardData.getCardNo());
                        startActivity(intent);
                        finish();
                    } else {
                        CustomAlterDialogBuilder.show(this, result.getMessage(), listener);
                    }
                } else {
                    CustomAlterDialogBuilder.show(this, getResources().getString(com.gokuai.library.R.string.tip_connect_server_failed), listener);
                }
            } else if (apiId == 78) {
                if (object != null) {
                    NetResult result = (NetResult) object;
                    if (result.getResultCode().equals("00")) {
                        UtilDialog.dismissLoadingDialog(this);
                        UtilDialog.showNormalToast("交易成功");
                        finish();
                    } else {
                        CustomAlterDialogBuilder.show(this, result.getMessage(), listener);
                    }
                } else {
                    CustomAlterDialogBuilder.show(this, getResources().getString(com.gokuai.library.R.string.tip_connect_server_failed), listener);
                }
            }
        }
    }

    /**
     * Each request shows a loading dialog that cannot be cancelled, and onRequestEnd dismisses it.
     */
    @Override
    public void onRequestStart(int apiId) {
        UtilDialog.showDialogLoading(this, "正在收款", null, false);
    }

    @Override
    public void onRequestEnd(int apiId) {
        UtilDialog.dismissLoadingDialog(this);
    }


    //断开设备时的处理方式
    private void cancleDisConnect() {
        // Stopping, disconnecting and resetting run in the background so the UI thread stays free.
        // The controller is then set to null, so onDestroy skips a second teardown.
        AsyncTask task = new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UtilDialog.showDialogLoading(Pay_UNActivity.this, "正在断开刷卡器", null, false);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                DebugFlag.logBugTracer("断开刷卡器");
                m_dcswiperController.stopScan();
                m_dcswiperController.disconnectDevice();
                m_dcswiperController.resetSwiperController();
                m_dcswiperController = null;
                return true;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (isFinishing()) {
                    DebugFlag.logBugTracer("isFinshing true");
                }

                // The activity finishes after the disconnect whether or not it was already
                // finishing.
                UtilDialog.dismissLoadingDialog(Pay_UNActivity.this);
                finish();
            }
        };

        task.execute();
    }


    /**
     * Back mirrors the home back button: a connected reader is disconnected first, otherwise the
     * screen finishes. Returning true consumes the key in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugFlag.logBugTracer("isFinishing:" + isFinishing());
        UtilDialog.dismissLoadingDialog(this);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mTimeout = true;
            if (m_dcswiperController != null && m_dcswiperController.isConnected()) {
                cancleDisConnect();
            } else {
                DebugFlag.logBugTracer("finish()");
                finish();
                return true;
            }
            return true;
        } else {
            DebugFlag.logBugTracer("onKeyDown(keyCode, event)");
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Pending handler messages are removed first, so no step runs against a destroyed activity.
     * The teardown runs only if cancleDisConnect has not already cleared the controller, and any
     * exception it throws is printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UtilDialog.dismissLoadingDialog(this);
        if (m_dcswiperController != null) {
            try {
                mHandler.removeCallbacksAndMessages(null);
                m_dcswiperController.stopScan();
                m_dcswiperController.disconnectDevice();
                m_dcswiperController.resetSwiperController();
                m_dcswiperController = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
