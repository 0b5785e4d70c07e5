/*
 * Keeps at most one Bluetooth connection in static fields. connectDevice opens a socket through
 * ConnectCallable and wraps it in a CommThread, every outgoing message is built by CCID.pack, and
 * disconnectDevice tears the connection down. BlueToothUtil.ACL_BT_CONN_STATE follows whether a
 * CommThread exists. The methods are static and not synchronized, so every caller shares the same
 * socket and thread.
 */
package com.cylalix.bluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.Protocols;

/**
 * 蓝牙SDK底层接口：建立RFCOMM连接，APDU以CCID帧收发
 */
public class BlueToothApi {

	private static final String TAG = "BlueToothApi";

	private static BluetoothSocket socket = null;

	private static CommThread commThread = null;

	/**
	 * 按连接方式（低4位方式，高4位信道）连接设备；连上后链路标志置位
	 */
	public static boolean connectDevice(BluetoothDevice device, int connType) {
		// The previous connection is dropped first, so a failed attempt also leaves nothing
		// connected.
		disconnectDevice();
		try {
			socket = new ConnectCallable(device, connType).call();
		} catch (Exception e) {
			e.printStackTrace();
			socket = null;
		}
		if (socket == null) {
			Log.d(TAG, "连接失败");
			return false;
		}
		// From here on the CommThread owns the socket, and closing it goes through
		// commThread.disconnect.
		commThread = new CommThread(socket);
		BlueToothUtil.ACL_BT_CONN_STATE = true;
		return true;
	}

	/**
	 * 关闭当前连接，链路标志清零
	 */
	public static boolean disconnectDevice() {
		if (commThread != null) {
			commThread.disconnect();
		}
		commThread = null;
		socket = null;
		BlueToothUtil.ACL_BT_CONN_STATE = false;
		return true;
	}

	/**
	 * 发送中止指令，不等应答（应答由transCommand(null, 0, buffer, timeout, true)读取）
	 */
	public static boolean cancel() {
		if (commThread == null) {
			return false;
		}
		byte[] frame = CCID.pack(CCID.ABORT, null, 0);
		commThread.send(frame, 0, frame.length);
		return true;
	}

	/**
	 * 发送一条APDU并等待应答，返回应答长度，超时为-3，未连接为-1；
	 * receiveOnly为true时不发送，只等下一条应答
	 */
	public static int transCommand(byte[] apdu, int len, byte[] response, long timeout,
			boolean receiveOnly) {
		if (commThread == null) {
			return -1;
		}
		// On the normal path the CommThread sends the frame and waits for the reply itself.
		if (!receiveOnly) {
			byte[] frame = CCID.pack(CCID.XFR_BLOCK, apdu, len);
			return commThread.transCommand(frame, frame.length, response, timeout);
		}
		// The receive-only path polls the reply queue and sleeps
		// CommThread.TIME_UNIT_DELAY_IN_COMM after each empty poll. For example, after cancel this
		// path picks up the abort reply.
		long start = SystemClock.elapsedRealtime();
		while (SystemClock.elapsedRealtime() - start <= timeout) {
			int received = Protocols.getNextCCID(response);
			if (received > 0) {
				return received;
			}
			SystemClock.sleep(CommThread.TIME_UNIT_DELAY_IN_COMM);
		}
		return -3;
	}

	/**
	 * 卡槽控制：0下电，1上电，2设置参数；返回应答长度
	 */
	public static int transCommand(int type, byte[] response) {
		if (commThread == null) {
			return -1;
		}
		// type indexes this array, so it must be 0 to 2; any other value throws
		// ArrayIndexOutOfBoundsException.
		byte[] types = { CCID.ICC_POWER_OFF, CCID.ICC_POWER_ON, CCID.SET_PARAMETERS };
		byte[] frame = CCID.pack(types[type], null, 0);
		return commThread.transCommand(frame, frame.length, response, CommThread.timeout);
	}
}
