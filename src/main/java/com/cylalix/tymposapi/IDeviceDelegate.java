package com.cylalix.tymposapi;

import java.util.HashMap;

/**
 * Callbacks that DeviceApi makes after connect, disconnect, readCard, updateWorkingKey and MAC
 * calculation, each carrying that call's result.
 */
public interface IDeviceDelegate {

	public void onConnectedDevice(boolean result);

	public void onDisconnectedDevice(boolean result);

	/**
	 * 读卡的结果
	 * 
	 * @param source
	 *            读卡返回的数据，含 "errorCode" 等字段
	 */
	public void onReadCard(HashMap source);

	public void onUpdateWorkingKey(boolean[] result);

	public void onGetMacWithMKIndex(byte[] mac);
}
