/*
 * Bridges Android Bluetooth broadcasts to a Handler. A receiver registered in the constructor
 * forwards found devices and link drops as BlueToothConnHandler messages and keeps the link state
 * in a static flag. The class also manages one reusable progress dialog and a static list of found
 * devices. Each instance registers on its Context, so unRegisteReceiver must be called when the
 * instance is done with.
 */
package com.cylalix.bluetooth.manage.util;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetoothsdk.BlueToothApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙工具：监听搜索结果与链路（ACL）状态，管理进度框
 */
public class BlueToothUtil {

	/**
	 * 链路状态：连接建立时置位，断开时清零
	 */
	public static volatile boolean ACL_BT_CONN_STATE = false;

	/**
	 * 已搜索到的蓝牙设备
	 */
	public static final List<BluetoothDevice> items = new ArrayList<BluetoothDevice>();

	private final Context context;
	private final Handler handler;
	private ProgressDialog progressDialog = null;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The found device travels as the message's obj, which BlueToothConnHandler casts
				// back.
				handler.obtainMessage(BlueToothConnHandler.MSG_FOUND,
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).sendToTarget();
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// A link coming up only sets the flag; no message is sent.
				ACL_BT_CONN_STATE = true;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// The device extra is not checked, so a link drop from any device clears the flag
				// and posts a disconnect.
				ACL_BT_CONN_STATE = false;
				handler.obtainMessage(BlueToothConnHandler.MSG_DISCONNECT).sendToTarget();
			}
		}
	};

	public BlueToothUtil(BlueToothManage<?, ?, ?> manage, Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Each instance registers its own receiver, and each receiver posts to that instance's
		// handler.
		context.registerReceiver(receiver, filter);
	}

	public void unRegisteReceiver() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException;
			// catching it makes repeated calls do nothing.
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException alreadyUnregistered) {
			// 接收器已随其Context注销
		}
	}

	public static boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}

	/**
	 * 断开当前蓝牙连接
	 */
	public void closeBluetoothConnection() {
		// MSG_DISCONNECTING is queued before the disconnect call, so the handler sees it before
		// the MSG_DISCONNECT that the ACL broadcast sends later.
		handler.obtainMessage(BlueToothConnHandler.MSG_DISCONNECTING).sendToTarget();
		BlueToothApi.disconnectDevice();
	}

	public void showProgressDialog(String message) {
		// One dialog per instance, created on first use and reused, with its message replaced each
		// time.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void closeProgressDialog() {
		// Does nothing when no dialog was made or it is not showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 用搜索到的设备刷新设备列表
	 */
	public void listDevice(Context ctx, Map<String, BluetoothDevice> devices, Handler callback) {
		// Replaces rather than merges: the list ends up holding exactly the map's values, in the
		// map's iteration order.
		items.clear();
		items.addAll(devices.values());
	}
}
