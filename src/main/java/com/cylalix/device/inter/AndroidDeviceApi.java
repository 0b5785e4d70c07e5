/*
 * Wraps one concrete communication manager, chosen by init from its first argument: audio,
 * Bluetooth or USB. Connect, disconnect, cancel, command transfer and generic calls are forwarded
 * to that manager. Until a manager is selected, these methods return false or NOT_INIT_ERROR (-15)
 * instead of failing.
 */
package com.cylalix.device.inter;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.usb.manage.USBManage;

/**
 * 组装设备间通信接口
 */
public class AndroidDeviceApi<T, V, D> implements
		ICommunication<Boolean, Context, Object> {
	private ICommunication<Boolean, Context, Object> target = null;
	private static int NOT_INIT_ERROR = -15;
	private Context context = null;
	public static void main(String args[]) {
	}

	@Override
	public Object callMethod(Object[] arg) {
		// With no manager this returns Boolean false rather than null.
		return target == null ? Boolean.valueOf(false) : target
				.callMethod(arg);
	}

	@Override
	public boolean cancel() {
		return target == null ? false : target.cancel();
	}

	@Override
	public boolean connect(Object arg) {
		return target == null ? false : target.connect(arg);
	}

	@Override
	public boolean disConnect() {
		return target == null ? false : target.disConnect();
	}

	public Object getDelegate() {
		return target;
	}

	/**
	 * @param arg
	 * 硬件设备包括蓝牙设备/audio设备/USB设备 
	 * 蓝牙设备：BlueToothDevice 
	 * 音频设备：AudioDevice 
	 * USB设备：USBDevice
	 * 
	 * |对于Audio设备arg的第二个参数表示扩展参数
	 * | ICBC_DRIVER表示使用对应的专用驱动方式
	 */
	@Override
	public Boolean init(Context context, Object... arg) {
		// Re-initialising first disconnects and drops any previous manager. An empty argument
		// array or an unknown type name therefore leaves the wrapper with no manager.
		if(target!=null){
			target.disConnect();
			target =null;
		}
		this.context = context;
		if (arg == null || arg.length == 0) {
			return false;
		}
		if ("AudioDevice".equals(arg[0])) {
			if (arg.length >= 2) {
				Object modInfo = arg[1];
				// Only the exact string ICBC_DRIVER as the second argument selects the dedicated
				// audio manager. A missing or different value falls back to the generic
				// AudioManager.
				if (modInfo != null && modInfo.equals("ICBC_DRIVER")) {
					target = new AudioManager_ICBC();
				}
			}
			if (target == null){
				target = new AudioManager<Boolean, Context, Object>();
			}
			// Audio managers get only an empty string, while the Bluetooth and USB managers get
			// the whole argument array, including the type name.
			return target.init(context, "");
		} else if ("BlueToothDevice".equals(arg[0])) {
			target = new BlueToothManage<Boolean, Context, Object>();
			return target.init(context, arg);
		} else if ("USBDevice".equals(arg[0])) {
			target = new USBManage<Boolean, Context, Object>();
			return target.init(context, arg);
		}
		return false;
	}

	@Override
	public int transCommand(byte[] sendBuffer, int sendOffset,
			byte[] receiveBuffer, long delay) {
		return target == null ? NOT_INIT_ERROR : target.transCommand(
				sendBuffer, sendOffset, receiveBuffer, delay);
	}

}
