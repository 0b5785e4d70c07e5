package com.cylalix.bluetooth.manage.inter;

import com.cylalix.comm.inter.ICommunication;

/**
 * 蓝牙统一接口：通信接口之外另有连接状态与卡槽控制
 */
public interface BlueToothManageInterface<T, V, D> extends ICommunication<T, V, D> {

	boolean isConnected();

	/**
	 * 卡槽上电，返回设备应答（ATR）
	 */
	byte[] powerOn();

	/**
	 * 卡槽下电
	 */
	boolean powerOff();

	/**
	 * 设置卡槽参数
	 */
	boolean setDeviceParam();
}
