/*
 * Turns Bluetooth event messages into calls on seven abstract callbacks, one per message number,
 * always on the main thread. Senders such as BlueToothUtil post a Message carrying one of the MSG_
 * codes; for MSG_FOUND the BluetoothDevice rides as obj. A subclass only implements the callbacks,
 * and unknown codes are ignored.
 */
package com.cylalix.bluetooth.manage.abs;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 蓝牙事件回调：按消息号在主线程分发
 */
public abstract class BlueToothConnHandler extends Handler {

	public static final int MSG_FOUND = 1;
	public static final int MSG_CONNECT_SUCCESS = 2;
	public static final int MSG_CONNECT_FAIL = 3;
	public static final int MSG_CONNECTING = 4;
	public static final int MSG_DISCONNECTING = 5;
	public static final int MSG_DISCONNECT = 6;
	public static final int MSG_CLOSE_BLUETOOTH = 7;

	public BlueToothConnHandler() {
		// Bound to the main Looper whatever thread builds it, so the callbacks run where UI work
		// is allowed.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FOUND:
			// For MSG_FOUND, obj must be a BluetoothDevice or this cast throws.
			onBlueToothDevice_Found((BluetoothDevice) msg.obj);
			break;
		case MSG_CONNECT_SUCCESS:
			onBlueToothDevice_ConnectSuccess();
			break;
		case MSG_CONNECT_FAIL:
			onBlueToothDevice_ConnectFail();
			break;
		case MSG_CONNECTING:
			onBlueToothDevice_Connecting();
			break;
		case MSG_DISCONNECTING:
			onBlueToothDevice_Disconnecting();
			break;
		case MSG_DISCONNECT:
			onBlueToothDevice_Disconnect();
			break;
		case MSG_CLOSE_BLUETOOTH:
			onBlueToothDevice_CloseBluetooth();
			break;
		default:
			break;
		}
	}

	public abstract void onBlueToothDevice_Found(BluetoothDevice item);

	public abstract void onBlueToothDevice_ConnectSuccess();

	public abstract void onBlueToothDevice_ConnectFail();

	public abstract void onBlueToothDevice_Connecting();

	public abstract void onBlueToothDevice_Disconnecting();

	public abstract void onBlueToothDevice_Disconnect();

	public abstract void onBlueToothDevice_CloseBluetooth();
}
