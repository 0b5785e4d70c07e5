/*
 * Binds a card reader to the user's account by its serial number. On start it scans for Bluetooth
 * devices through CDCSwiperController, whose CardDatalistener posts events to mHandler. Found
 * devices fill the list, and tapping one stops the scan and copies the digits of its name into the
 * serial field, which the user may also type. The commit button sends that serial with the user's
 * SaruNum, and a successful reply broadcasts action.NoCard and closes the activity.
 */
package com.ixnezo.shoushua.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.CDCSwiperController;
import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.Pay_UN.listener.CardDatalistener;
import com.ixnezo.shoushua.adapter.DLBlueToothAdapter;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BanderDeviceActivity extends BaseActionBarActivity implements HttpEngine.DataListener,AdapterView.OnItemClickListener {
    private LinearLayout prent_ll;
    private ImageView return_btn;
    private EditText inputSn;
    private UserData userData;
    private Button commitBtn;

    private ListView listView;
    /**
     * Devices found by the scan, in discovery order; mAdapter renders this same list, so every
     * change needs notifyDataSetChanged.
     */
    private ArrayList<DcBleDevice> mDeviceInfos;
    private DcBleDevice dcDevice;
    private DLBlueToothAdapter mAdapter;
    BluetoothAdapter bluetoothAdapter=null;
    private CDCSwiperController m_dcswiperController = null;
    private String getSn;
    private CardDatalistener cardDatalistener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bander_device);
        init();
    }

    private void init() {
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // On a failed account check the activity finishes before the reader controller is created
        // or the scan starts.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
            return;
        }
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fullScreen(this, prent_ll);
        listView = (ListView) findViewById(R.id.bluebooth_sn);
        // mHandler is a field initializer, so it already exists when init runs and can be handed
        // to the listener here.
        cardDatalistener = new CardDatalistener(mHandler);
        m_dcswiperController = new CDCSwiperController(getApplicationContext(), cardDatalistener);
        mDeviceInfos = new ArrayList<DcBleDevice>();
        mAdapter = new DLBlueToothAdapter(this, mDeviceInfos);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // Scans for 30 seconds (the controller's unit) with an empty name filter; a -4 message
        // stops the scan.
        m_dcswiperController.startScan(new String[0], 30);
        // saru is read once here; the commit handler keeps sending this value even after
        // onReceivedData replaces userData.
        final String saru = userData.getSaruNum();
        inputSn = (EditText) findViewById(R.id.input_sn);
        // getSn captures the field's text only at init; the commit handler reads inputSn itself at
        // click time, so typed text and the serial set by onItemClick are what get sent.
        getSn = inputSn.getText().toString();
        commitBtn = (Button) findViewById(R.id.bander_device_btn);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; spaces or letters count as text and are sent
                // unchanged.
                if (inputSn.length()!=0) {
                    HandBrushHttpEngine.getInstance().banderDeviceSn(BanderDeviceActivity.this, inputSn.getText().toString(), saru);
                }else{
                    UtilDialog.showNormalToast("sn号不可为空！");
                }
            }
        });
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 34) {
            if (object != null) {
                // The reply replaces the userData field that init loaded.
                userData = (UserData) object;
                // Result code 0 closes the loading dialog, shows a toast, broadcasts action.NoCard
                // and finishes; other codes show the server's message, and a null reply shows a
                // connection-failed toast.
                if (userData.getResultCode() == 0) {
                    //设备绑定成功
                    UtilDialog.dismissLoadingDialog(this);
                    UtilDialog.showNormalToast("绑定成功！");
                    Intent intent = new Intent();
                    intent.setAction("action.NoCard");
                    sendBroadcast(intent);
                    finish();
                } else {
                    UtilDialog.showNormalToast(userData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast("连接服务器失败！");
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        UtilDialog.showDialogLoading(this, "绑定刷卡器中", null, false);
    }

    @Override
    public void onRequestEnd(int apiId) {
        UtilDialog.dismissLoadingDialog(this);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // 接受信息
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001: // 连接成功
                    DebugFlag.logBugTracer("STATE_CONNECT_SUCCESS");
                    m_dcswiperController.getDeviceInfo();
                    break;
                case -5: // 搜索到蓝牙设备
                    dcDevice = (DcBleDevice)msg.obj;
                    // Duplicates are filtered by DcBleDevice equality, so a device reported again
                    // is not added twice; the list is refreshed either way.
                    if(mDeviceInfos.indexOf(dcDevice) == -1){
                        mDeviceInfos.add(dcDevice);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case -4: // 停止搜索蓝牙
                    if (m_dcswiperController != null) {
                        m_dcswiperController.stopScan();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking a device ends the scan so the list stops changing under the selection.
        m_dcswiperController.stopScan();
        String name = mDeviceInfos.get((int) id).getDeviceName();
        // Every non-digit is removed from the device name, so a name such as AB-00123 becomes
        // 00123.
        String regEx = "[^0-9]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(name);
        ImageView iv_state = (ImageView) view.findViewById(R.id.iv_state);
        TextView device_name_tv = (TextView) view.findViewById(R.id.device_name_tv);
        // Only the tapped row is restyled; other rows keep whatever styling they already had.
        device_name_tv.setTextColor(Color.parseColor("#ffffff"));
        TextView textView8 = (TextView) view.findViewById(R.id.textView8);
        textView8.setTextColor(Color.parseColor("#ffffff"));
        iv_state.setImageResource(R.drawable.bluebooth_chose1);
        view.setBackgroundResource(R.color.blue_bg1);
        inputSn.setText(matcher.replaceAll("").trim());
    }
}
