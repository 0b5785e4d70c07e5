/*
 * Receives callbacks from the Bluetooth card reader library and turns each into a Message for one
 * Handler, so the screen owning that Handler deals with scanning, connection, device info,
 * timeouts, errors and card data on its own thread. Each callback logs through DebugFlag and then
 * posts a fixed what code; the device-list, device-info and card callbacks also attach an object.
 * Card data arrives as a key-value map and is copied into a BluetoothCardReaderData before
 * posting. The Handler must come through the constructor, since every posting callback
 * dereferences it.
 */
package com.ixnezo.shoushua.Pay_UN.listener;

import android.os.Handler;
import android.os.Message;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.gokuai.library.util.DebugFlag;
import com.ixnezo.shoushua.data.BluetoothCardReaderData;

import java.util.List;
import java.util.Map;

/**
 * 磁条卡事件监听器 ,注册用于接收连接状态监听，交易时获取刷卡模块卡数据.
 */
public class CardDatalistener implements DCSwiperControllerListener {

    /**
     * Target of every posted message; it stays null when the no-argument constructor is used.
     */
    private Handler handler;

    public CardDatalistener() {

    }

    public CardDatalistener(Handler handler) {
        this.handler = handler;
    }

    // 扫描中回调，在蓝牙开始搜索(startScan)后则会立得回调该函数
    @Override
    public void onDeviceScanning() {
        DebugFlag.logBugTracer("onDeviceScanning");
        handler.obtainMessage(-7).sendToTarget();
    }

    // 停止扫描，在蓝牙停止搜索(stopScan)后则会立得回调该函数
    @Override
    public void onDeviceScanStopped() {
        DebugFlag.logBugTracer("onDeviceScanStopped");
        handler.obtainMessage(-4).sendToTarget();
    }

    // 扫描到蓝牙设备，扫描过程会一直回调该方法，直到扫描停止为止
    @Override
    public void onDeviceListRefresh(List<DcBleDevice> devices) {
        // Posts one message per device on each refresh, so a device still in range is posted again
        // on every later refresh; an empty list posts nothing.
        for (DcBleDevice device : devices) {
            DebugFlag.logBugTracer("onDeviceListRefresh" + device.getDeviceName());

            // A fresh Message per device, because a Message that has been sent cannot be sent
            // again.
            Message msg = new Message();
            msg.what = -5;
            msg.obj = device;

            handler.sendMessage(msg);
        }

    }

    // 蓝牙已经连接
    @Override
    public void onDeviceConnected() {
        DebugFlag.logBugTracer("onDeviceConnected");

        handler.obtainMessage(1001).sendToTarget();

    }

    // 蓝牙连接失败
    @Override
    public void onDeviceConnectedFailed() {
        DebugFlag.logBugTracer("onDeviceConnectedFailed");

        handler.obtainMessage(1002).sendToTarget();
    }

    // 蓝牙已经断开
    @Override
    public void onDeviceDisconnected() {
        DebugFlag.logBugTracer("onDeviceDisconnected");
        handler.obtainMessage(1004).sendToTarget();
    }

    // 等待获取设备基本信息
    @Override
    public void onWaitingForDevice() {
        DebugFlag.logBugTracer("onWaitingForDevice");
    }

    // 已经获取到设备基本信息
    // Map中会包含以下内容值：
    // TERMINALSN
    // KSN
    @Override
    public void onReturnDeviceInfo(Map<String, String> deviceInfos) {
        DebugFlag.logBugTracer("onReturnDeviceInfo....\n\tTERMINALSN: " + deviceInfos.get("TERMINALSN")
                + "\n\tKSN: " + deviceInfos.get("KSN"));

        // Only the KSN is forwarded, as the message obj; if the map has no KSN entry, obj is null.
        handler.obtainMessage(-1, deviceInfos.get("KSN")).sendToTarget();
    }

    // 等待刷卡
    @Override
    public void onWaitingForCardSwipe() {
        DebugFlag.logBugTracer("onWaitingForCardSwipe");
    }

    // 超时（主要是操作超时及所有的操作前置步骤：连接、获取基本信息等等）
    @Override
    public void onTimeout() {
        DebugFlag.logBugTracer("onTimeout");

        handler.obtainMessage(-10).sendToTarget();
    }

    // 设备错误，只处理错误码 8195 (0x2003)
    @Override
    public void onError(int errorCode) {
        DebugFlag.logBugTracer("errorCode" + "\nonError...."
                + String.valueOf(errorCode));

        // Any other error code is only logged and never reaches the handler.
        if (errorCode == 8195) {
            handler.obtainMessage(-9).sendToTarget();
        }
    }

    // 当收到刷卡回调后，就会触会该回调方法
    // Map中会包含以下内容值：
    // ICCARDFLAG,CARDNUMBER,TRACK2LENGTH,TRACK2,TRACK3LENGTH,TRACK3,NEEDPIN,ICDATA,
    // CRDSQN,KSN,EXPIRED,TERMINALSN
    @Override
    public void onReturnCardInfo(Map<String, String> cardInfos) {
        DebugFlag.logBugTracer("\nonReturnCardInfo....");
        BluetoothCardReaderData linkMicrocardinfodata = new BluetoothCardReaderData();
        String isIC = cardInfos.get("ICCARDFLAG");

        // Only the exact flag "01" takes the IC branch; a missing flag or any other value is
        // handled as a magnetic stripe card.
        if (isIC != null && isIC.equals("01")) {
            // 储存IC刷卡信息
            linkMicrocardinfodata.setCardNo(cardInfos.get("CARDNUMBER"));
            linkMicrocardinfodata.setPSAMTrack(cardInfos.get("TRACK2"));
            linkMicrocardinfodata.setCardSerial(cardInfos.get("CRDSQN"));
            linkMicrocardinfodata.setEmvDataInfo(cardInfos.get("ICDATA"));
            linkMicrocardinfodata.setCardexpiryDate(cardInfos.get("EXPIRED"));

            DebugFlag.logBugTracer("\n当前为IC卡");
            DebugFlag.logBugTracer("\ntrack2length: "
                    + cardInfos.get("TRACK2LENGTH"));
            DebugFlag.logBugTracer("\ntrack3length: "
                    + cardInfos.get("TRACK3LENGTH"));
            DebugFlag.logBugTracer("\nneedpin: " + cardInfos.get("NEEDPIN"));
            DebugFlag.logBugTracer("\nCRDSQN: " + cardInfos.get("CRDSQN"));
            DebugFlag.logBugTracer("\nsn: " + cardInfos.get("KSN"));
            DebugFlag.logBugTracer("\nEXPIRED received");
            DebugFlag.logBugTracer("\nEXPIRED: " + cardInfos.get("TERMINALSN"));
        } else {
            // 储存刷卡信息
            linkMicrocardinfodata.setCardNo(cardInfos.get("CARDNUMBER"));
            linkMicrocardinfodata.setPSAMTrack(cardInfos.get("TRACK2"));
            linkMicrocardinfodata.setCardSerial(cardInfos.get("CRDSQN"));
            linkMicrocardinfodata.setEmvDataInfo(cardInfos.get("ICDATA"));
            linkMicrocardinfodata.setCardexpiryDate(cardInfos.get("EXPIRED"));

            DebugFlag.logBugTracer("\n当前为磁条卡");

            DebugFlag.logBugTracer("\ntrack2length: "
                    + cardInfos.get("TRACK2LENGTH"));
            DebugFlag.logBugTracer("\ntrack3length: "
                    + cardInfos.get("TRACK3LENGTH"));
            DebugFlag.logBugTracer("\nneedpin: " + cardInfos.get("NEEDPIN"));
        }
        DebugFlag.logBugTracer("\nonReturnCardInfo..end.");
        // 转卡数据对象
        Message msg = new Message();
        // The object is posted even when some keys are absent, in which case the matching setters
        // were given null.
        msg.what = -6;
        msg.obj = linkMicrocardinfodata;
        // 发送Handler使主类来处理
        handler.sendMessage(msg);
    }

    @Override
    public void onInsertICCard() {
        DebugFlag.logBugTracer("\nonInsertICCard.....");
        // Posted with no object attached, unlike the card-data message sent from onReturnCardInfo.
        handler.obtainMessage(-11).sendToTarget();

    }
}
