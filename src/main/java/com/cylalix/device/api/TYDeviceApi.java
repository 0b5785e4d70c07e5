package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Facade over DeviceTotalAbility that always uses the TY_71142 command set, whatever device type
 * is later passed to initDevice.
 */
public class TYDeviceApi {

	private Context context;
	private DeviceTotalAbility ida;

	private IAbilityCommand cmdProvider;

	/**
	 * The command table is built before DeviceTotalAbility is created so that the facade receives
	 * the configured table.
	 */
	public TYDeviceApi(Context context) {
		this.context = context;

		this.cmdProvider = AbilityCommandFactory
				.getAbilityInstance(DeviceType.TY_71142);
		// This repeats the factory's TY_71142 swipe command, so the table keeps that value even if
		// the factory changes.
		this.cmdProvider.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");

		this.ida = new DeviceTotalAbility(cmdProvider, context);
	}

	/**
	 * 获取 MAC
	 * 
	 * @param randomData
	 *            参与mac 计算的数据
	 * @param macType
	 *            mac 计算类型
	 * @return String, Mac 字符串。
	 **/
	public String calculateMac(Object randomData, byte macType) {
		// Only the "resultMac" entry is returned. If the map has no such key, the result is null.
		HashMap<String, String> map = this.ida.calculateMac(randomData,
				macType);
		return map.get("resultMac");
	}

	/**
	 * 交易确认
	 * 
	 * @return 设备是否确认成功。
	 **/
	public Boolean confirmTransaction() {
		return this.ida.confirmTransaction();
	}

	/**
	 * 连接设备
	 * 
	 * @param deviceIdentifier
	 *            设备标识
	 * @return boolean 连接成功为 true，连接失败为 false。
	 **/
	public boolean connectDevice(String deviceIdentifier) {
		// The second argument is always true here. Callers of this facade cannot choose the other
		// mode.
		return this.ida.connectDevice(deviceIdentifier, true);
	}

	/**
	 * 断开设备
	 * 
	 * @return boolean 断开成功为true，断开失败为false。
	 **/
	public boolean disconnect() {
		return this.ida.disconnectDevice();
	}

	/**
	 * 获取 API 版本号
	 * 
	 * @return String 版本号字符串。
	 **/
	public String getAPIVersion() {
		return this.ida.getAPIVersion();
	}

	/**
	 * 获取设备的 CSN 号
	 * 
	 * @return string CSN 字符串
	 **/
	public String getDeviceCSN() {
		return this.ida.getDeviceCSN();
	}

	/**
	 * 获取设备序列号
	 * 
	 * @return 设备序列号字符串。
	 **/
	public String getDeviceSN() {
		return this.ida.getDeviceSN();
	}

	/**
	 * 获得主密钥更新状态
	 * 
	 * @return boolean true 表示已更新, false 表示未更新。
	 **/
	public boolean getMainKeyUpdatedStatus() {
		return this.ida.queryMainKeyUpdated();
	}

	/**
	 * 获取商户号及终端号信息
	 * 
	 * @return HashMap
	 **/
	public HashMap<String, String> getMerTerNum() {
		return this.ida.getMerTerNum();
	}

	/**
	 * 获得工作密钥更新状态
	 **/
	public boolean[] getWorkKeyUpdatedStatus() {
		return this.ida.queryWorkKeysUpdated();
	}

	/**
	 * 初始化设备
	 * 
	 * @param deviceType
	 *            终端类型，参见TYDeviceType枚举
	 * @return boolean 是否初始化正确。
	 **/
	public boolean initDevice(TYDeviceType deviceType) {
		return this.ida.initDevice(deviceType);
	}

	/**
	 * 设备是否连接
	 * 
	 * @return boolean 返回设备连接状态, 即与设备是否是连接正常。
	 **/
	public boolean isDevicePresent() {
		return this.ida.isDeviceConnected();
	}

	/**
	 * 查询电量
	 * 
	 * @return string 电量值。
	 **/
	public String queryPower() {
		// The device reports power as an int; this method turns it into its decimal string.
		return String.valueOf(this.ida.queryPower());
	}

	/**
	 * 请求 pin 密码pinblock数据
	 * 
	 * @return string 返回pinBlock数据。
	 **/
	public String requestPin() {
		// No card number and card type 0 are passed. Only the "encPinblock" entry of the result is
		// returned.
		HashMap<String, String> map = this.ida.getEncPinblock(null,
				(byte) 0);
		return map.get("encPinblock");
	}

	/**
	 * 扫描蓝牙设备
	 * 
	 * @param optional
	 *            扫描超时时长（毫秒），默认5000
	 * @return array 扫描到蓝牙设备BluetoothDevice列表。
	 **/
	public ArrayList<BluetoothDevice> scanDevice(Integer... optional) {
		// With no argument the scan lasts 5000 ms. Only the first argument is used, and any extra
		// ones are ignored.
		int millis = optional.length > 0 ? optional[0] : 5000;
		return this.ida.scanDevice(millis);
	}

	/**
	 * 设置终端的通讯参数
	 * 
	 * @param arg
	 *            终端的通讯参数，该参数有两种格式：
	 *            <ol>
	 *            <li>通讯格式字符串，长度22</li>
	 *            <li>通讯格式字节数组，长度11</li>
	 *            </ol>
	 * @return 是否设置成功
	 **/
	public boolean setDeviceComParams(Object arg) {
		// This changes the shared command table in place, so it affects every later command sent
		// through this facade.
		return this.cmdProvider.setCommandFormat(arg);
	}

	/**
	 * 开始刷卡
	 * 
	 * @param amount
	 *            交易金额
	 * @param others
	 *            其它金额
	 * @param command
	 *            未使用
	 * @return 刷卡数据。
	 **/
	public HashMap<String, String> swipeCard(String amount, String others,
			byte command) {
		// The command argument is not passed on. Timeout is always 0 and currency is always 100.
		return this.ida.swipeCard(amount, others, (byte) 0,
				(byte) 100);
	}

	/**
	 * 交易响应
	 * 
	 * @return boolean 设备是否成功处理交易响应结果。
	 **/
	public boolean tradeResponse(String tradeResult) {
		return this.ida.tradeResponse(tradeResult);
	}

	/**
	 * 更新终端工作密钥
	 * 
	 * @param pinKeyData
	 *            pin密钥
	 * @param macKeyData
	 *            mac密钥
	 * @param trackKeyData
	 *            磁道密钥
	 * @return 各密钥的更新结果（依次为磁道、PIN、MAC密钥），失败为 false，成功为true。
	 **/
	public boolean[] updateWorkKeys(String pinKeyData, String macKeyData,
			String trackKeyData) {
		return this.ida.updateWorkKeys(trackKeyData, pinKeyData, macKeyData);
	}

}
