/*
 * Callback contract that an SDK user implements to hear about a card reader's lifecycle: waiting,
 * scanning, the outcome of a connection attempt, card prompts, results, timeouts and failures.
 * Every method returns void, so a callback can only receive reports. Results arrive as string
 * maps, errors as an int code and found devices as a list of DcBleDevice.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

public interface DCSwiperControllerListener {
	/**
	 * 刷卡器初始化完成后，刷卡器处于等待设备返回的状态
	 */ 
	public void onWaitingForDevice();
	
	/**
	 * sdk获取到刷卡器信息后，返回给用户，用户刷卡
	 * @param results
	 */
	public void onReturnDeviceInfo(Map<String, String> results);
	
	/**
	 * 刷卡器发现设备，开始扫描设备
	 */
	public void onDeviceScanning();
	
	/**
	 * 刷卡器扫描设备结束
	 */
	public void onDeviceScanStopped();
	
	/**
	 * 当前未连接到任何设备，或者连接设备不是支持的设备
	 */
	public void onDeviceDisconnected();
	
	/**
	 * 刷卡器已连接
	 */
	public void onDeviceConnected();
	
	/**
	 * 刷卡器连接失败
	 */
	public void onDeviceConnectedFailed();
	
	/**
	 * 刷卡器等待刷卡
	 */
	public void onWaitingForCardSwipe();
	
	/**
	 * 错误触发回调
	 * @param errorState
	 */
	public void onError(int errorState);
	
	/**
	 * 返回刷卡吸卡信息
	 */
	public void onReturnCardInfo(Map<String, String> results);
	
	/**
	 * 超时 代表操作超时
	 */
	public void onTimeout();
	
	/**
	 * 刷卡器上发可刷卡状态，需要用户插IC卡
	 */
	public void onInsertICCard();
	
	/**
	 * 获取刷卡器或者其他设备中可连接的设备，自用
	 * @param devicesList
	 */
	public void onDeviceListRefresh(List<DcBleDevice> devicesList);
	
}
